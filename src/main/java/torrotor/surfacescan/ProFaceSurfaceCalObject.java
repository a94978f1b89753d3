package torrotor.surfacescan;

public class ProFaceSurfaceCalObject {
}
