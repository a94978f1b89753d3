package torrotor.renderer;

public class STLModelRenderer {
}
