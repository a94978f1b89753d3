/*
 * Measures HU along the current implant for a non-modal dialog. setValues reads the implant's
 * first and last control points in voxel coordinates and splits that axis into 1 mm sections. It
 * samples a square of the implant's diameter across the axis at each section centre and fills the
 * table and summary from the results. Closing by OK or Cancel only hides the dialog and releases
 * the toggle that opened it.
 */
package torrotor.implant;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import belsatec.uikit.RxDialog;

import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/**
 * Implant verification: the bone density (HU) inside the current implant, per 1 mm cross-section
 * from the first to the second control point, and over the whole implant.
 */
public class HUDlg extends RxDialog {

	private final VoxelCube m_VoxelCube;
	private final PlanActionController m_Controller;
	private final JLabel m_Summary = new JLabel();
	private final JTable m_Table = new JTable();
	/**
	 * The toggle that opened the dialog. It is deselected on close so it matches the hidden
	 * dialog.
	 */
	private JToggleButton m_Source;

	public HUDlg(Frame owner, VoxelCube cube, AbstractUI container, PlanActionController controller) {
		super(owner, ResImg3D.L_IMPLANT_VERIFICATION, false);
		m_VoxelCube = cube;
		m_Controller = controller;
		getContentPane().add(m_Summary);
		getContentPane().add(new JScrollPane(m_Table));
		addOkCancelPanel();
		setSize(320, 400);
		setLocationRelativeTo(owner);
	}

	public void setSource(JToggleButton source) {
		m_Source = source;
	}

	/** Measures the current implant; false when there is none. */
	public boolean setValues() {
		ImplantModel implant = m_Controller.getPlanController().getCurrentImplantModel();
		// Returns false with no implant or no volume data, and then the table and summary keep
		// their last values.
		if (implant == null || !m_VoxelCube.dataAvailable()) {
			return false;
		}
		LinkedList<RxPoint3d> ctrl = implant.getCtrlPoints();
		Vec3 a = new Vec3(ctrl.getFirst().m_X, ctrl.getFirst().m_Y, ctrl.getFirst().m_Z);
		// The axis runs from the first to the last control point. Any points in between are not
		// used.
		Vec3 axis = new Vec3(ctrl.getLast().m_X, ctrl.getLast().m_Y, ctrl.getLast().m_Z).sub(a);
		double px = m_VoxelCube.getPixelSizeMM();
		double length = axis.len();
		// Two control points at the same place give no direction, so nothing is measured.
		if (length == 0) {
			return false;
		}
		Vec3 dir = axis.scale(1 / length);
		// two unit vectors across the axis
		Vec3 u = Vec3.crossProduct(dir, Math.abs(dir.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
		u = u.scale(1 / u.len());
		// dir and u are unit length and at right angles, so v comes out unit length with no extra
		// scaling.
		Vec3 v = Vec3.crossProduct(dir, u);
		// The diameter in voxels; for example, 4 mm at 0.2 mm per voxel gives 20.
		double d = implant.getDisplayDiameter_mm() / px;
		// Axis length in mm, truncated, with at least one section: 50 voxels at 0.2 mm gives 10
		// sections.
		int sections = Math.max(1, (int) (length * px));
		Object[][] rows = new Object[sections][2];
		double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < sections; i++) {
			// The centre of section i lies (i + 0.5) section lengths along the axis, so section 0
			// sits half a section from the first point.
			Vec3 centre = a.add(dir.scale((i + 0.5) * length / sections));
			// Moves half a diameter back along u and v, so the sampled square is centred on the
			// axis.
			Vec3 corner = centre.sub(u.scale(d / 2)).sub(v.scale(d / 2));
			// The sample size is at least one voxel. The code averages hu[0] over sections and
			// takes the minimum of hu[1] and the maximum of hu[2].
			double[] hu = m_VoxelCube.getEllipticalHU(corner, u, v, Math.max(1, d), Math.max(1, d));
			// Distance in mm from the first point: 0.5 * 50 * 0.2 / 10 = 0.5 for the first of 10
			// sections.
			rows[i][0] = String.format("%.1f", (i + 0.5) * length * px / sections);
			rows[i][1] = String.format("%.0f", hu[0]);
			sum += hu[0];
			min = Math.min(min, hu[1]);
			max = Math.max(max, hu[2]);
		}
		m_Table.setModel(new javax.swing.table.DefaultTableModel(rows, new Object[] {"mm", "HU"}));
		// The summary mean is the plain mean of the section values, each section weighted equally.
		m_Summary.setText(String.format("%s: %.0f HU (%.0f .. %.0f)", implant.getName(), sum / sections, min, max));
		return true;
	}

	@Override
	protected void onOK() {
		// OK does the same as Cancel, since there is nothing to apply.
		onCancel();
	}

	@Override
	protected void onCancel() {
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		// Hidden, not disposed, so the same dialog can be shown again with fresh values.
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
