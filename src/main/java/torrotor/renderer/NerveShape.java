package torrotor.renderer;

public class NerveShape {
}
