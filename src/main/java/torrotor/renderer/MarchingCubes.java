package torrotor.renderer;

public class MarchingCubes {
}
