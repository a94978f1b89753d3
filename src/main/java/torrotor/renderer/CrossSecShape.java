package torrotor.renderer;

public class CrossSecShape {
}
