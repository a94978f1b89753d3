/*
 * Shows the module's volume list in a two-column table of date and image ID, and reacts to
 * double-clicks. setVolumeImagesToVolumesTab() rebuilds the model's three parallel arrays from the
 * module's list. The mouse listener then either hands the row's list index to the callback set by
 * setPickMode(), or asks the module to select the row's image. readDicomPreview() stands apart and
 * reads a single frame from a DICOM file with the PixelMed library.
 */
package torrotor.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * The Volumes tab: a table of the patient's volumes (the module's image list), the local file of
 * each where it has one; a double-click opens the volume, or in pick mode reports it.
 */
public class VolumePreview {

	/** told the list row of a double-clicked volume in pick mode. */
	public interface IPickInterface {
		public void picked(int row);
	}

	/** rows of the table: the volume infos, their local files and their module list indices. */
	public class VolumeTableModel extends AbstractTableModel {

		/**
		 * The three arrays are parallel, one entry per row, and setVolumeImagesToVolumesTab()
		 * replaces them together before firing the change.
		 */
		public CImage[] m_CImages = new CImage[0];
		public File[] m_Files = new File[0];
		public int[] m_Indices = new int[0];

		public int getRowCount() {
			return m_CImages.length;
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int c) {
			return c == 0 ? ResImg3D.L_DATE : ResImg3D.L_IMAGE_ID;
		}

		public Object getValueAt(int r, int c) {
			CImage ci = m_CImages[r];
			return c == 0 ? ci.getImageDateTime() : Integer.toString(ci.getImageID());
		}
	}

	private final Img3DModule m_Module;
	public final VolumeTableModel m_VolumeTableModel = new VolumeTableModel();
	public final JTable m_VolumeTable = new JTable(m_VolumeTableModel);
	/**
	 * Non-null only in pick mode; double-clicks then report the row instead of opening the volume.
	 */
	private IPickInterface m_Picker;

	public VolumePreview(Img3DModule module) {
		m_Module = module;
		m_VolumeTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The selected view row is used directly as a model row, which holds while the
				// table has no sorter.
				int row = m_VolumeTable.getSelectedRow();
				if (e.getClickCount() > 1 && row >= 0 && m_Picker != null) {
					m_Picker.picked(m_VolumeTableModel.m_Indices[row]);
				}
				else if (e.getClickCount() > 1 && row >= 0) {
					m_Module.setSelectedWithImage(m_VolumeTableModel.m_CImages[row].getImageID());
				}
			}
		});
	}

	/** puts the table (in a scroll pane) into the panel. */
	public void addVolumeList(JPanel panel) {
		panel.add(new JScrollPane(m_VolumeTable));
	}

	public void setPickMode(boolean on, IPickInterface picker) {
		m_Picker = on ? picker : null;
	}

	/** fills the table from the module's list of volumes. */
	public void setVolumeImagesToVolumesTab() {
		LinkedList<ImageInfo> infos = m_Module.m_CTImages;
		int n = (infos == null) ? 0 : infos.size();
		CImage[] cimages = new CImage[n];
		File[] files = new File[n];
		int[] indices = new int[n];
		for (int i = 0; i < n; i++) {
			// A CImage built from the list info alone is the fallback when there is no imaging
			// proxy or the proxy call throws.
			cimages[i] = new CImage(infos.get(i), null);
			// Rows keep the list order, so each stored index equals its row.
			indices[i] = i;
			ImageAttrib ia = null;
			try {
				if (m_Module.m_ImagingProxy != null) {
					cimages[i] = m_Module.m_ImagingProxy.getCImage(infos.get(i), false, false);
					ia = cimages[i].getAttrib(1);
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
			}
			// Attribute 1's string is taken as a file path, and rows whose path is not an existing
			// file keep a null entry.
			if (ia != null && ia.getStringValue() != null && new File(ia.getStringValue()).isFile()) {
				files[i] = new File(ia.getStringValue());
			}
		}
		m_VolumeTableModel.m_CImages = cimages;
		m_VolumeTableModel.m_Files = files;
		m_VolumeTableModel.m_Indices = indices;
		m_VolumeTableModel.fireTableDataChanged();
	}

	/** one frame (the middle one for -1) of a 16-bit DICOM volume file, null when unreadable. */
	public RawImage readDicomPreview(File file, CImage cimage, int frame) {
		try {
			AttributeList list = new AttributeList();
			list.read(file.getPath());
			int w = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
			int h = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
			int frames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
			short[] all = list.get(TagFromName.PixelData).getShortValues();
			// A missing or out-of-range frame falls back to the middle one: 5 frames and frame -1
			// give frame 2, copied from offset 2*w*h of the pixel data.
			int f = (frame < 0 || frame >= frames) ? frames / 2 : frame;
			short[] data = new short[w * h];
			// Only the chosen frame is copied, so the result owns its own single-frame array.
			System.arraycopy(all, f * w * h, data, 0, w * h);
			return new RawImage(w, h, 1, new short[][] {data}, file.getPath());
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}
}
