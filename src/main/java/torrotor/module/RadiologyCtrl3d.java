/*
 * Shows the volumes from set3DImageList as rows in a scrolling list added to the caller's panel.
 * On every image change it selects the row whose image ID matches the cube's current image. Row i
 * always describes m_Images element i, and the selection search depends on that.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import romexis_lib_imaging.typesg.ImageInfo;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.ui.VoxelCube;

/**
 * Fills the radiology panel with the patient's volumes (date and ID) and selects the one the
 * cube shows whenever the image changes.
 */
public class RadiologyCtrl3d implements ImageChangeListener {

	private final VoxelCube m_Cube;
	private final DefaultListModel<String> m_Model = new DefaultListModel<String>();
	private final JList<String> m_List = new JList<String>(m_Model);
	private LinkedList<ImageInfo> m_Images = new LinkedList<ImageInfo>();

	public RadiologyCtrl3d(VoxelCube cube, JPanel panel) {
		m_Cube = cube;
		panel.add(new JScrollPane(m_List), BorderLayout.CENTER);
	}

	public void set3DImageList(LinkedList<ImageInfo> images) {
		// A null list is treated as an empty one.
		m_Images = (images != null) ? images : new LinkedList<ImageInfo>();
		m_Model.clear();
		for (ImageInfo info : m_Images) {
			m_Model.addElement(info.getImageDate() + " (" + info.getImageID() + ")");
		}
	}

	public void imageChangePerformed(ImageChangeEvent e) {
		// Clearing comes first, so no row stays selected when the cube has no image or its image
		// is not in the list.
		m_List.clearSelection();
		if (m_Cube.getCImage() == null) {
			return;
		}
		for (int i = 0; i < m_Images.size(); i++) {
			// Each setSelectedIndex replaces the previous selection, so if several rows match, the
			// last one stays selected.
			if (m_Images.get(i).getImageID() == m_Cube.getCImage().getImageID()) {
				m_List.setSelectedIndex(i);
			}
		}
	}
}
