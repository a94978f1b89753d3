/*
 * Shows a threshold slider that moves the rendering panel's threshold live, and on OK writes a
 * binary STL of the volume's surface at that threshold to a file the user picks. writeSTL runs
 * marching cubes over the 16-bit volume, using the pixel size as voxel spacing on all three axes,
 * and streams the triangles in little-endian STL layout; ProModel calls it too. A successful
 * export and Cancel both restore the panel's saved mode, threshold and transparency and then
 * close. A cancelled file choice or a write error leaves the dialog open.
 */
package torrotor.ui;

import java.awt.GridLayout;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.vecmath.Vector3f;

import belsatec.uikit.RxDialog;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;

import torrotor.renderer.MarchingCubes;
import torrotor.res.ResImg3D;

/**
 * Exports the volume's surface at a threshold as a binary STL file (mm). Closing the dialog puts
 * the rendering's mode, threshold and transparency back as they were before the export.
 */
public class ExportSTLDlg extends RxDialog {

	private final CImage m_CImage;
	private final AbstractRenderingPanel m_Panel;
	private final int m_OldMode, m_OldThreshold;
	private final double m_OldTransparency;
	/**
	 * The range 0..4095 fits in the short that writeSTL takes.
	 */
	private final JSlider m_Threshold = new JSlider(0, 4095);

	public ExportSTLDlg(JFrame owner, CImage cimage, AbstractRenderingPanel panel, int oldMode, int oldThreshold,
			double oldTransparency) {
		super(owner, ResImg3D.L_EXPORT_STL, true);
		m_CImage = cimage;
		m_Panel = panel;
		m_OldMode = oldMode;
		m_OldThreshold = oldThreshold;
		m_OldTransparency = oldTransparency;
		m_Threshold.setValue(panel.getThreshold());
		// Moves the rendering threshold during dragging and passes whether the slider is still
		// being dragged.
		m_Threshold.addChangeListener(e -> panel.setThreshold(m_Threshold.getValue(), m_Threshold.getValueIsAdjusting()));
		JPanel p = new JPanel(new GridLayout(1, 2, 4, 4));
		p.add(new JLabel(ResImg3D.L_THRESHOLD));
		p.add(m_Threshold);
		getContentPane().add(p);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** writes the surface of the raw volume at the threshold (voxels of pixelSize mm) to the file. */
	public static int writeSTL(RawImage raw, short threshold, float pixelSize, File file) throws IOException {
		MarchingCubes mc = new MarchingCubes(false, null);
		mc.GenerateSurface2(raw.getData16(), threshold, raw.getWidth(), raw.getHeight(), raw.getNumFrames(), pixelSize,
				pixelSize, pixelSize);
		float[] c = mc.getCoordinates();
		int n = mc.getTriangleCount();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			// An 80-byte zero header comes first, then the triangle count as a 4-byte
			// little-endian int; DataOutputStream writes big-endian on its own, so the ByteBuffer
			// does the byte order.
			out.write(new byte[80]);
			ByteBuffer b = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
			// putInt(0, n) writes at index 0 without moving the position, so the clear() and
			// relative puts in the loop start at 0 again.
			out.write(b.putInt(0, n).array(), 0, 4);
			for (int i = 0; i < n; i++) {
				b.clear();
				Vector3f nv = mc.getNormal(i);
				b.putFloat(nv.x).putFloat(nv.y).putFloat(nv.z);
				for (int k = 0; k < 9; k++) {
					// Nine floats per triangle: three vertices of x, y, z in mm, that is voxels ×
					// pixelSize.
					b.putFloat(c[i * 9 + k]);
				}
				// The attribute byte count is always 0, which makes 12 floats × 4 + 2 = 50 bytes
				// per record.
				b.putShort((short) 0);
				out.write(b.array(), 0, 50);
			}
		}
		return n;
	}

	protected void onOK() {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(m_CImage.getImageID() + ".stl"));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		double ps = m_CImage.getPixelSize_mm();
		try {
			// A pixel size of 0 or below falls back to 1, which leaves the coordinates in voxels.
			writeSTL(m_CImage.getRawImage(), (short) m_Threshold.getValue(), (float) (ps > 0 ? ps : 1), fc.getSelectedFile());
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), ResImg3D.L_EXPORT_STL, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// After a successful write, onCancel restores the saved rendering state and closes the
		// dialog.
		onCancel();
	}

	protected void onCancel() {
		m_Panel.setMode(m_OldMode);
		m_Panel.setThreshold(m_OldThreshold, false);
		m_Panel.setTransparency(m_OldTransparency, false);
		m_Panel.updateImage();
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
