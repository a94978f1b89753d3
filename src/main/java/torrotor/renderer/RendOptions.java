package torrotor.renderer;

public class RendOptions {
}
