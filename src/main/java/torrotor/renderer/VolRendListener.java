package torrotor.renderer;

public interface VolRendListener {
}
