/*
 * A dialog that lists the patient's studies and the study templates and returns the one chosen,
 * with a template turned into a new unsaved study. A caller builds it, calls fill and shows it
 * only when fill returns true, then reads getSelectedStudy or the return value set by the extra
 * button. Each selection in the list rebuilds the slot panel through showSlots, and the list
 * renderer gets its text from label.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.typesg.Study;

/**
 * Chooses a study of the patient or a template for a new study. The return value is 0 on OK and
 * 3 for "without study" (when allowed). A selection template shows its image slots to tick.
 */
public class StudySelectionDlg extends RxDialog {
	/**
	 * The extra button puts this into the inherited return value before closing the dialog.
	 */
	public static final int WITHOUT_STUDY = 3;

	private final DefaultListModel<Object> m_Model = new DefaultListModel<Object>();
	private final JList<Object> m_List = new JList<Object>(m_Model);
	private final JPanel m_SlotPanel = new JPanel();

	public StudySelectionDlg(Frame owner, String title, boolean studiesOnly, boolean allowWithoutStudy) {
		super(owner, title, true);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The rows hold CStudy or CTemplate objects, so the renderer swaps each one for its text
		// from label before the default rendering.
		m_List.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
					boolean focus) {
				return super.getListCellRendererComponent(list, label(value), index, sel, focus);
			}
		});
		m_List.addListSelectionListener(e -> showSlots());
		JPanel center = new JPanel(new BorderLayout());
		JScrollPane scroll = new JScrollPane(m_List);
		scroll.setPreferredSize(new Dimension(360, 240));
		center.add(scroll, BorderLayout.CENTER);
		m_SlotPanel.setLayout(new javax.swing.BoxLayout(m_SlotPanel, javax.swing.BoxLayout.Y_AXIS));
		center.add(new JScrollPane(m_SlotPanel), BorderLayout.EAST);
		getContentPane().add(center);
		JPanel buttons = addOkCancelPanel();
		if (allowWithoutStudy) {
			JButton without = new JButton(RxText.L_NO);
			without.addActionListener(e -> {
				m_ReturnValue = WITHOUT_STUDY;
				dispose();
			});
			// The button is inserted at index 1 of the panel from addOkCancelPanel, so it sits
			// after that panel's first component.
			buttons.add(without, 1);
		}
		pack();
		setLocationRelativeTo(owner);
	}

	/** Lists the context's studies and/or the templates; false (and a message) when there is nothing to choose. */
	public boolean fill(IImagingProxy imagingProxy, ImgContext ctx, boolean getStudies, boolean getTemplates) {
		// The list is cleared first, so a second fill replaces the rows. Studies go in before
		// templates, so the preselected row 0 is a study when there is one.
		m_Model.clear();
		if (getStudies && ctx != null && ctx.getCStudies() != null)
			for (CStudy cstudy : ctx.getCStudies())
				m_Model.addElement(cstudy);
		if (getTemplates) {
			try {
				for (CTemplate ctemplate : imagingProxy.selectCTemplates())
					m_Model.addElement(ctemplate);
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("StudySelectionDlg: templates could not be read", e);
				JOptionPane.showMessageDialog(getOwner(), e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				// A failed template read gives false even when studies were already listed.
				return false;
			}
		}
		if (m_Model.isEmpty())
			return false;
		m_List.setSelectedIndex(0);
		return true;
	}

	/** The chosen study; a template gives a new study (not stored yet) made from it. */
	public CStudy getSelectedStudy() {
		Object item = m_List.getSelectedValue();
		// A template becomes a fresh Study that carries only its template ID, wrapped with the
		// template; with no row selected, the cast below gives null.
		if (item instanceof CTemplate) {
			CTemplate ctemplate = (CTemplate) item;
			Study study = new Study();
			study.setTemplateID(ctemplate.getTemplateID());
			return new CStudy(study, ctemplate);
		}
		return (CStudy) item;
	}

	private String label(Object item) {
		if (item instanceof CTemplate)
			return ((CTemplate) item).getDescription();
		CStudy cstudy = (CStudy) item;
		String name = null;
		if (cstudy.getCTemplate() != null)
			name = cstudy.getCTemplate().getDescription();
		// A study shows its template's description, or nothing when it has none, then two spaces
		// and its formatted date.
		return (name != null ? name : "") + "  " + RxTimeTools.formatDate(cstudy.getStudy().getStudyDate());
	}

	/** The slots of a selection template, to tick. */
	private void showSlots() {
		m_SlotPanel.removeAll();
		Object item = m_List.getSelectedValue();
		if (item instanceof CTemplate && ((CTemplate) item).isSelection() && ((CTemplate) item).getCTemplateImages() != null) {
			// n counts only non-void slots, so slots [a, void, b] are labelled 1 and 2.
			int n = 1;
			for (final CTemplateImage ctimage : ((CTemplate) item).getCTemplateImages()) {
				if (ctimage.isVoid())
					continue;
				final JCheckBox box = new JCheckBox(Integer.toString(n++), ctimage.isSelected());
				// Ticking a box writes straight into the template image's selected flag, so the
				// choice stays on the template object whichever button closes the dialog.
				box.addActionListener(e -> ctimage.setSelected(box.isSelected()));
				m_SlotPanel.add(box);
			}
		}
		m_SlotPanel.revalidate();
		m_SlotPanel.repaint();
	}

	protected void onOK() {
		// OK with no row chosen leaves the dialog open.
		if (m_List.getSelectedValue() == null)
			return;
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
