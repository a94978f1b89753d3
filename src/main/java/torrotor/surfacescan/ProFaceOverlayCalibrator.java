package torrotor.surfacescan;

public class ProFaceOverlayCalibrator {
}
