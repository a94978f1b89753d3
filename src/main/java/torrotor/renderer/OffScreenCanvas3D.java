package torrotor.renderer;

public class OffScreenCanvas3D extends javax.media.j3d.Canvas3D {
  public OffScreenCanvas3D(java.awt.GraphicsConfiguration gc, boolean off) { super(gc, off); }
}
