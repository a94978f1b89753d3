package torrotor.surfacescan;

public class SurfaceScanSelectionDlg {
}
