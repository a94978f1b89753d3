/*
 * A modal dialog that changes a user's password after checking the current one against the stored
 * crypted value. onOK hands the three field texts to changePassword. Any exception's message is
 * shown in an error box and the dialog stays open; it is disposed only on success. changePassword
 * checks the new password for emptiness and a match before any server call. It then reads the
 * stored user, verifies the current password, stores the new one crypted and logs the change.
 */
package vallanix.tools;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.tools.RxCr;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.User;

/**
 * Changes a user's password: the current one must be given, the new one twice.
 */
public class ChangePasswordDlg extends RxDialog {
	private final User m_User;
	private final IResourceProxy m_ResourceProxy;
	private final IRxApplication m_App;
	private final RxPasswordField m_OldPassword = new RxPasswordField(20);
	private final RxPasswordField m_NewPassword = new RxPasswordField(20);
	private final RxPasswordField m_RetypedPassword = new RxPasswordField(20);

	/**
	 * @param user the user name, and the current password as typed (may be empty)
	 */
	public ChangePasswordDlg(Frame owner, User user, IResourceProxy resourceProxy, IRxApplication app) {
		super(owner, ResResource.L_CHANGE_PASSWORD, true);
		m_User = user;
		m_ResourceProxy = resourceProxy;
		m_App = app;
		// The current password field is prefilled from the given user, so a caller that already
		// has it typed saves a retype.
		m_OldPassword.setText(user.getPassword());
		String[] labels = { ResourceLabels.L_Username, ResourceLabels.L_Password, "New " + ResourceLabels.L_Password,
				ResResource.L_RETYPE_PASSWORD };
		JComponent[] fields = { new JLabel(user.getUsername()), m_OldPassword, m_NewPassword, m_RetypedPassword };
		getContentPane().add(PanelFactory.createInputPanel(labels, fields, null));
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	protected int getHelpCode() {
		return 801;
	}

	@Override
	protected void onOK() {
		try {
			changePassword(new String(m_OldPassword.getPassword()), new String(m_NewPassword.getPassword()),
					new String(m_RetypedPassword.getPassword()));
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), ResResource.T_ERR_LOGIN, JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
	}

	/**
	 * Checks the current password and stores the new one crypted; the change is logged as user
	 * event 3, which also restarts the password's age.
	 */
	public void changePassword(String strOld, String strNew, String strRetyped) throws Exception {
		// Only the new password must be non-empty. An empty current password goes on to the crypt
		// check.
		if (strNew.length() == 0)
			throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);
		if (!strNew.equals(strRetyped))
			throw new IncorrectUserException(ResResource.E_PASSWORDS_DONT_MATCH);
		User quser = new User();
		quser.setUsername(m_User.getUsername());
		User saved = m_ResourceProxy.getUser(quser);
		// The check passes when crypting the typed password with the stored crypted value
		// reproduces that stored value.
		if (!RxCr.crypt(saved.getPassword(), strOld).equals(saved.getPassword()))
			throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
		CUser cuser = m_ResourceProxy.getCUser(saved);
		User user = new User(saved);
		user.setPassword(LoginModule.crPwd(strNew));
		// The person and group memberships of the stored user are carried into the update; only
		// the password changes.
		cuser = m_ResourceProxy.updateUser(cuser, new CUser(cuser.getCPerson(), user, cuser.getGroupMemberships(), null));
		// Logging runs only after the update succeeded. If logging throws, the password is already
		// changed, yet onOK shows the error and keeps the dialog open.
		LoginModule.addUserEvent(m_ResourceProxy, m_App.getClientWorkstation(), cuser, 3, null);
	}
}
