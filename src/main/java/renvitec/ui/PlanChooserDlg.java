package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import ralradex.tools.StrTools;

import romexis_lib_imaging.types.CImagingPlan;

/**
 * Chooses one of the imaging plans that have an image of the wanted type open.
 */
public class PlanChooserDlg extends RxDialog {
	private final JList<CImagingPlan> m_List;

	public PlanChooserDlg(Frame owner, Component source, ArrayList<CImagingPlan> cplans) {
		super(owner, ResImg.L_ADD_TO_PLAN, true);
		m_List = new JList<CImagingPlan>(cplans.toArray(new CImagingPlan[0]));
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				return super.getListCellRendererComponent(list, StrTools.stripTags(((CImagingPlan) value).getPlanTitle()), index,
						sel, focus);
			}
		});
		m_List.setSelectedIndex(0);
		JScrollPane scroll = new JScrollPane(m_List);
		scroll.setPreferredSize(new Dimension(360, 160));
		getContentPane().add(scroll);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	public CImagingPlan getSelectedPlan() {
		return m_List.getSelectedValue();
	}

	protected void onOK() {
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
