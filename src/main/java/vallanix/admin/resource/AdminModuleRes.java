/*
 * Lists the user names read from the resource server and lets an admin add a user or edit the
 * selected one in a UserAdmDlg. m_Usernames is the one model behind every list that getAdminPanel
 * builds, and listUsers refills it when a panel is built and again after each dialog returns.
 * editUser passes the dialog a CUser that holds only the user name, or null for a new user.
 */
package vallanix.admin.resource;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;

import ralradex.res.RxText;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;

/**
 * Administration of the patient module's resources: the users, added and edited in UserAdmDlg.
 */
public class AdminModuleRes implements IAdminModule {
	private final Frame m_Frame;
	private final IRxApplication m_App;
	private final IResourceProxy m_ResourceProxy;
	/**
	 * Cleared and refilled by listUsers, so every JList built on it shows the change at once.
	 */
	private final DefaultListModel<String> m_Usernames = new DefaultListModel<String>();

	public AdminModuleRes(Frame frame, IRxApplication app, IResourceProxy resourceProxy) {
		m_Frame = frame;
		m_App = app;
		m_ResourceProxy = resourceProxy;
	}

	/** The users shown are the server's; the logged-in user changes nothing here. */
	public void setUser(CUser cuser) {
	}

	/** The user list with buttons to add a user and to edit the selected one. */
	public JComponent getAdminPanel() {
		JList<String> list = new JList<String>(m_Usernames);
		JButton add = new JButton(AdmText.L_ADD_USER);
		add.addActionListener(e -> editUser(null));
		JButton edit = new JButton(AdmText.L_UPDATE_USER);
		edit.addActionListener(e -> {
			// With nothing selected the edit button does nothing.
			if (list.getSelectedValue() != null)
				editUser(list.getSelectedValue());
		});
		JPanel buttons = new JPanel();
		buttons.add(add);
		buttons.add(edit);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		// Each call builds a new JList on the shared model and reloads the names from the server.
		listUsers();
		return panel;
	}

	private void listUsers() {
		m_Usernames.clear();
		try {
			// Asks the server with a fresh User whose fields are all unset, and adds each result's
			// user name in the order the server returns them.
			for (User user : m_ResourceProxy.selectUser(new User()))
				m_Usernames.addElement(user.getUsername());
		} catch (Exception ex) {
			// The model was cleared first, so after a failure the list stays empty and only the
			// error message is shown.
			JOptionPane.showMessageDialog(m_Frame, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Opens the user dialog for the user of the name, or for a new user when it is null. */
	public void editUser(String username) {
		CUser cuser = null;
		if (username != null) {
			User user = new User();
			user.setUsername(username);
			// Only the user name is set; the other CUser parts are passed as null.
			cuser = new CUser(null, user, null, null);
		}
		new UserAdmDlg(m_Frame, cuser, m_ResourceProxy, m_App).setVisible(true);
		// Reread after setVisible returns, so added or changed users show up in the list.
		listUsers();
	}
}
