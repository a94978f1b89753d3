/*
 * Ties a list of a patient's images to a findings text area. Choosing an image first saves the
 * text of the image being left into its CImage, then loads the findings of the new one. The last
 * controller built can be reached statically through getInstance.
 */
package romexis_client_dr.radiology;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextArea;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.ImgContext;

/**
 * Keeps the radiological findings of the patient's images: a list of the images and the findings
 * text of the chosen one, which is written back into that image.
 */
public class RadiologyController {
	private static RadiologyController s_Instance;

	private final DefaultListModel<CDecodedImage> m_Images = new DefaultListModel<CDecodedImage>();
	private final JList<CDecodedImage> m_ImageList = new JList<CDecodedImage>(m_Images);
	private final JTextArea m_Findings = new JTextArea(4, 40);
	private CDecodedImage m_Edited;

	public RadiologyController() {
		s_Instance = this;
		// Saving before switching keeps the edits; without it, setText would overwrite the text
		// typed for the previous image.
		m_ImageList.addListSelectionListener(e -> {
			if (m_Edited != null)
				updateFindingsToCImage(m_Edited.getCImage(), true);
			m_Edited = m_ImageList.getSelectedValue();
			m_Findings.setText(m_Edited == null ? "" : m_Edited.getCImage().getRadiologicalFindings());
		});
	}

	/** The controller made last, null before. */
	public static RadiologyController getInstance() {
		return s_Instance;
	}

	public JList<CDecodedImage> getImageList() { return m_ImageList; }
	public JTextArea getFindingsArea() { return m_Findings; }

	/** Lists the context's 2D images (types 1 to 4 and 7). */
	public void updateThumbnails(ImgContext ctx) {
		m_Images.clear();
		ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>();
		// Images are added type by type in the order 1, 2, 3, 4, 7, so the list is grouped by
		// type.
		for (int type : new int[] { 1, 2, 3, 4, 7 })
			list.addAll(ctx.getImages(type));
		for (CDecodedImage cdimage : list)
			m_Images.addElement(cdimage);
	}

	/**
	 * Writes the findings being edited into the image when it is the edited one; setModified also
	 * marks the image changed.
	 */
	public void updateFindingsToCImage(CImage cimage, boolean setModified) {
		if (m_Edited == null || m_Edited.getCImage() != cimage)
			return;
		String text = m_Findings.getText();
		// Text equal to the stored findings, with null counting as empty, changes nothing, so
		// selecting an image and leaving it never marks it modified.
		if (text.equals(cimage.getRadiologicalFindings() == null ? "" : cimage.getRadiologicalFindings()))
			return;
		cimage.setRadiologicalFindings(text);
		if (setModified)
			m_Edited.setModifiedFlag();
	}
}
