package torrotor.surfacescan;

public class ProFaceXRayCalObject {
}
