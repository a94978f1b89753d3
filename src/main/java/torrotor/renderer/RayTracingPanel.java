package torrotor.renderer;

import javax.swing.JPanel;

public class RayTracingPanel extends JPanel {
}
