package torrotor.ui;

public class Levels3dDlg {
}
