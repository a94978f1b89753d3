package torrotor.renderer;

public class ExitKeyBehavior extends javax.media.j3d.Behavior {
  public void initialize() {}
  public void processStimulus(java.util.Enumeration e) {}
}
