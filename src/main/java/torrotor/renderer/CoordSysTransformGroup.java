package torrotor.renderer;

public class CoordSysTransformGroup extends javax.media.j3d.TransformGroup {
}
