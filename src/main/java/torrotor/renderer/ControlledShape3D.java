package torrotor.renderer;

public class ControlledShape3D {
}
