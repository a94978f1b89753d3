/*
 * Lets the user pick one surface scan of a patient from a modal list and, on OK, reads the chosen
 * image. The constructor queries the imaging proxy once and fills the list. onOK then maps the
 * selected row back to its ImageInfo by index. The caller reads the result with getSelectedImage
 * after the dialog closes.
 */
package torrotor.surfacescan;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;

/**
 * Lists the patient's surface scans (image type 8) to pick one. OK with a scan chosen gives
 * return value 0 and the chosen image, without its pixels.
 */
public class SurfaceScanSelectionDlg extends RxDialog {

	private final IImagingProxy m_ImagingProxy;
	/**
	 * Filled in the same loop and order as the list model, so row i of m_List stands for
	 * m_Infos.get(i).
	 */
	private final LinkedList<ImageInfo> m_Infos = new LinkedList<ImageInfo>();
	private final JList<String> m_List;
	private CImage m_SelectedImage;

	public SurfaceScanSelectionDlg(Frame owner, IImagingProxy imagingProxy, CPatient patient) {
		super(owner, "Surface scans", true);
		m_ImagingProxy = imagingProxy;
		// Cancel is the starting value, so closing the window or a failed listing reports cancel.
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
		DefaultListModel<String> names = new DefaultListModel<String>();
		try {
			ImageInfo filter = new ImageInfo();
			filter.setPatientID(patient.getPersonID());
			filter.setImageType(8);
			for (ImageInfo info : imagingProxy.getImageInfos(filter)) {
				m_Infos.add(info);
				names.addElement(info.getImageID() + "  " + info.getImageDate());
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanSelectionDlg: failed to list the surface scans", e);
		}
		m_List = new JList<String>(names);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getContentPane().add(new JScrollPane(m_List));
		addOkCancelPanel();
		pack();
	}

	/**
	 * Null until onOK reads a scan. It also stays null after cancel, no selection or a read error.
	 */
	public CImage getSelectedImage() {
		return m_SelectedImage;
	}

	@Override
	protected void onOK() {
		int i = m_List.getSelectedIndex();
		// No row selected (index -1): the result is cancel and nothing is read.
		if (i < 0) {
			m_ReturnValue = JOptionPane.CANCEL_OPTION;
		} else {
			try {
				// The two false flags are passed as they stand. The class comment says the image
				// comes without its pixels.
				m_SelectedImage = m_ImagingProxy.getCImage(m_Infos.get(i), false, false);
			} catch (Exception e) {
				m_ReturnValue = JOptionPane.CANCEL_OPTION;
				RxLogWriter.writeLogMsg("SurfaceScanSelectionDlg: failed to read the chosen scan", e);
			}
		}
		// Disposed on every path, so a failed read still closes the dialog.
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
