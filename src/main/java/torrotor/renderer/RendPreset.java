package torrotor.renderer;

public class RendPreset {
}
