package torrotor.ui;

import javax.swing.JPanel;

public abstract class SlicePanel extends JPanel {
}
