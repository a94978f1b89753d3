/*
 * Shows the licenses chosen through FindDlg in a single-selection table and, for the selected row,
 * its licensed features and the history read from the license proxy. A change of selection runs
 * onSelect, which fills the two detail tables. onNew appends a newly stored license, and onEdit
 * reopens the selected one in LicenseDlg and then refreshes the details. setUser must be called
 * before the new or upgrade button is used, since both read m_CLicUser for permissions.
 */
package velrinia.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;

import velrinia.res.LicResource;

import ralradex.res.RxText;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.PermissionCode;

/**
 * License tab: the licenses found, and the features and history of the selected one. New and
 * upgraded licenses are made in LicenseDlg.
 */
public class LicensePanel extends JPanel {
	private Frame m_Frame;
	private ILicenseProxy m_LicenseProxy;
	private ILeanProxy m_LeanProxy;
	private CLicUser m_CLicUser;
	/**
	 * getSelected maps the selected row index into this model to get the CLicense.
	 */
	private LicenseModel m_LicenseModel = new LicenseModel();
	private TableModelLicensedFeature m_FeatureModel = new TableModelLicensedFeature();
	private TableModelLicenseHistory m_HistoryModel = new TableModelLicenseHistory();
	private RxTable m_LicenseTable = new RxTable(m_LicenseModel);
	private JButton m_NewButton;
	private JButton m_EditButton;

	public LicensePanel(Frame frame, ILicenseProxy proxy, ILeanProxy leanProxy) {
		m_Frame = frame;
		m_LicenseProxy = proxy;
		m_LeanProxy = leanProxy;
		setLayout(new BorderLayout());

		JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttons.add(new JButton(new AbstractAction(LicResource.L_Find) {
			public void actionPerformed(ActionEvent e) { onFind(); }
		}));
		m_NewButton = new JButton(new AbstractAction(LicResource.L_NewLicense) {
			public void actionPerformed(ActionEvent e) { onNew(); }
		});
		m_EditButton = new JButton(new AbstractAction(LicResource.L_EditLicense) {
			public void actionPerformed(ActionEvent e) { onEdit(); }
		});
		buttons.add(m_NewButton);
		buttons.add(m_EditButton);
		add(buttons, BorderLayout.NORTH);

		m_LicenseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_LicenseTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events arrive while a selection is still changing; skipping them runs
				// onSelect once for each finished change.
				if (!e.getValueIsAdjusting()) onSelect();
			}
		});
		JPanel details = new JPanel(new GridLayout(1, 2));
		details.add(new JScrollPane(new RxTable(m_FeatureModel)));
		details.add(new JScrollPane(new RxTable(m_HistoryModel)));
		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_LicenseTable), details), BorderLayout.CENTER);
	}

	/** Only users allowed to create and edit licenses get the new and upgrade buttons. */
	public void setUser(CLicUser user) {
		m_CLicUser = user;
		boolean edit = user.hasPermission(PermissionCode.CREATE_AND_EDIT_LICENSES);
		m_NewButton.setEnabled(edit);
		m_EditButton.setEnabled(edit);
	}

	private CLicense getSelected() {
		int row = m_LicenseTable.getSelectedRow();
		return row < 0 ? null : m_LicenseModel.get(row);
	}

	private void onSelect() {
		CLicense clicense = getSelected();
		// Starts empty, so no selection or a failed history read shows an empty history next to
		// the features.
		LinkedList history = new LinkedList();
		try {
			if (clicense != null) history = m_LicenseProxy.selectLicenseHistory(clicense.getLicenseID());
		} catch (Exception ex) {
			// The error is reported, but the features are still refreshed below.
			JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		m_FeatureModel.setData(clicense == null ? new LinkedList() : clicense.getLicensedFeatures());
		m_HistoryModel.setData(history);
	}

	private void onFind() {
		FindDlg dlg = new FindDlg(m_Frame, m_LicenseProxy);
		dlg.setVisible(true);
		// A null result leaves the current rows in place.
		if (dlg.getCLicenses() != null) {
			m_LicenseModel.setData(dlg.getCLicenses());
		}
	}

	/** The LEAN order data is offered only to users allowed to retrieve it. */
	private void onNew() {
		// Without the permission, LicenseDlg is given a null proxy instead.
		ILeanProxy lean = m_CLicUser.hasPermission(PermissionCode.RETRIEVE_LEAN_DATA) ? m_LeanProxy : null;
		LicenseDlg dlg = new LicenseDlg(m_Frame, m_LicenseProxy, lean, m_CLicUser);
		dlg.setVisible(true);
		CLicense clicense = dlg.getCLicenseNew();
		// Only an inserted license has got an ID from the server
		if (clicense != null && clicense.getLicenseID() != 0) {
			// setData replaces all rows, so the existing ones are copied first and the new license
			// is appended after them.
			LinkedList list = new LinkedList();
			for (int i = 0; i < m_LicenseModel.getRowCount(); i++) list.add(m_LicenseModel.get(i));
			list.add(clicense);
			m_LicenseModel.setData(list);
		}
	}

	private void onEdit() {
		CLicense clicense = getSelected();
		if (clicense == null) {
			JOptionPane.showMessageDialog(m_Frame, LicResource.MSG_SelectLicense);
			return;
		}
		new LicenseDlg(m_Frame, m_LicenseProxy, clicense, m_CLicUser).setVisible(true);
		// Rereads the selected license's features and history after the dialog has closed.
		onSelect();
	}

	/** The license table's model, giving the license of a row */
	private static class LicenseModel extends TableModelLicense {
		/**
		 * The cast relies on the model holding only CLicense rows, as set in onFind and onNew.
		 */
		CLicense get(int row) { return (CLicense) m_listData.get(row); }
	}
}
