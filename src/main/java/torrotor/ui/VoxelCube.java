package torrotor.ui;

public class VoxelCube {
}
