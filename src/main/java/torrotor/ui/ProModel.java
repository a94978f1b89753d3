/*
 * Exports the current volume's surface as an STL file. setVisible(true) asks for a file named
 * after the image ID and calls ExportSTLDlg.writeSTL with the image controller's rendering
 * threshold. Nothing happens for false, or when the cube has no image or no raw data. Write errors
 * are shown in a message box.
 */
package torrotor.ui;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import romexis_lib_imaging.types.CImage;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * A 3D print model of the volume: the surface at the rendering threshold written as an STL file
 * where the user chooses.
 */
public class ProModel {

	private final Img3DModule m_Module;
	private final ImageController m_Controller;

	public ProModel(Img3DModule module, ImageController controller) {
		m_Module = module;
		m_Controller = controller;
	}

	public void setVisible(boolean visible) {
		CImage ci = m_Module.m_VoxelCube.getCImage();
		if (!visible || ci == null || ci.getRawImage() == null) {
			return;
		}
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(ci.getImageID() + ".stl"));
		if (fc.showSaveDialog(m_Module) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// A pixel size of 0 or below falls back to 1, which leaves the coordinates in voxels.
		double ps = ci.getPixelSize_mm();
		try {
			ExportSTLDlg.writeSTL(ci.getRawImage(), (short) m_Controller.getRendThreshold(), (float) (ps > 0 ? ps : 1),
					fc.getSelectedFile());
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(m_Module, e.getMessage(), ResImg3D.TIP_PROMODEL, JOptionPane.ERROR_MESSAGE);
		}
	}
}
