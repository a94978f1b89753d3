package torrotor.ui;

/**
 * The list of the volume's overlays; OverlayPropertiesDlg shows and edits it.
 */
public class OverlayListDlg {
}
