/*
 * The left table lists the CLicUser rows loaded once from ILicenseProxy.selectCLicUser when the
 * panel is built. The right table shows the permissions of the selected user. The proxy is not
 * kept, so the user list is never reloaded afterwards.
 */
package velrinia.ui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import obrera.iserver.ILicenseProxy;
import obrera.types.CLicUser;

/**
 * User tab: the license manager's users, and the permissions of the selected one.
 */
public class UserPanel extends JPanel {
	private UserModel m_UserModel = new UserModel();
	private TableModelLicUserPerm m_PermModel = new TableModelLicUserPerm();
	private RxTable m_UserTable = new RxTable(m_UserModel);

	public UserPanel(Frame frame, ILicenseProxy proxy) {
		super(new GridLayout(1, 2));
		m_UserTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_UserTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) onSelect();
			}
		});
		add(new JScrollPane(m_UserTable));
		add(new JScrollPane(new RxTable(m_PermModel)));
		try {
			// On failure the error is shown and no users from the server are added to the table.
			m_UserModel.setData(proxy.selectCLicUser());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(frame, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onSelect() {
		int row = m_UserTable.getSelectedRow();
		// With no selection (row -1) the permission table is emptied rather than left showing the
		// previous user.
		m_PermModel.setData(row < 0 ? new LinkedList() : m_UserModel.get(row).getPermissions());
	}

	/** The user table's model, giving the user of a row */
	private static class UserModel extends TableModelLicUser {
		/**
		 * The cast relies on setData having been given only CLicUser rows, as in the constructor.
		 */
		CLicUser get(int row) { return (CLicUser) m_listData.get(row); }
	}
}
