package torrotor.module;

public class RadiologyCtrl3d {
}
