/*
 * Shows imaging plans by title and lets the user pick one, optionally adding a plan made on demand
 * by the given supplier. The caller reads getSelectedPlan after the modal dialog closes; onOK only
 * disposes it.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import ralradex.tools.StrTools;

import romexis_lib_imaging.types.CImagingPlan;

/**
 * Chooses one of the imaging plans that have an image of the wanted type open, or a new plan made
 * by newPlan (from a template) when it is not null.
 */
public class PlanChooserDlg extends RxDialog {
	private final JList<CImagingPlan> m_List;

	public PlanChooserDlg(Frame owner, Component source, ArrayList<CImagingPlan> cplans, Supplier<CImagingPlan> newPlan) {
		super(owner, ResImg.L_ADD_TO_PLAN, true);
		DefaultListModel<CImagingPlan> model = new DefaultListModel<CImagingPlan>();
		model.addAll(cplans);
		m_List = new JList<CImagingPlan>(model);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Shows each plan by its title with tags removed by StrTools.stripTags, not by toString.
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				return super.getListCellRendererComponent(list, StrTools.stripTags(((CImagingPlan) value).getPlanTitle()), index,
						sel, focus);
			}
		});
		// Preselects the first plan; with an empty list nothing is selected and getSelectedPlan
		// returns null.
		m_List.setSelectedIndex(0);
		JScrollPane scroll = new JScrollPane(m_List);
		scroll.setPreferredSize(new Dimension(360, 160));
		getContentPane().add(scroll);
		if (newPlan != null) {
			JButton button = new JButton("New plan from template...");
			// A null from the supplier adds nothing; otherwise the new plan joins the list and is
			// selected and scrolled into view.
			button.addActionListener(e -> {
				CImagingPlan cplan = newPlan.get();
				if (cplan != null) {
					model.addElement(cplan);
					m_List.setSelectedValue(cplan, true);
				}
			});
			getContentPane().add(button);
		}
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
