/*
 * Shows username and password fields with OK and Cancel; onOK sends both to ILicenseProxy.login
 * and keeps the returned user. Callers read passed() and getLicUser() after the modal setVisible
 * returns.
 */
package velrinia.ui;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import obrera.iserver.ILicenseProxy;
import obrera.typesg.LicUser;

/**
 * Modal login: the license server checks the username and password. OK closes the dialog also
 * after a refused login; passed() tells whether the server accepted the user.
 */
public class LoginDlg extends RxDialog {
	private ILicenseProxy m_LicenseProxy;
	private JTextField m_UsernameField;
	private JPasswordField m_PasswordField;
	/**
	 * On a new dialog this stays null after a cancel, a refused login or a failed call, which
	 * passed() reports as false.
	 */
	private LicUser m_LicUser;

	public LoginDlg(Frame ownerFrame, ILicenseProxy proxy) {
		super(ownerFrame, "Login", true, true);
		m_LicenseProxy = proxy;
		m_UsernameField = new JTextField(20);
		m_PasswordField = new JPasswordField(20);
		String[] labels = { LicLabels.L_Username, LicLabels.L_Password };
		JComponent[] comps = { m_UsernameField, m_PasswordField };
		getContentPane().add(PanelFactory.createInputPanel(labels, comps, new boolean[2], false));
		addOkCancelPanel();
		getRootPane().setDefaultButton(m_ButtonOK);
		pack();
		setLocationRelativeTo(ownerFrame);
	}

	protected int getHelpCode() {
		return 0;
	}

	protected void onOK() {
		try {
			m_LicUser = m_LicenseProxy.login(m_UsernameField.getText(), new String(m_PasswordField.getPassword()));
			// A null user means the server refused the login; an exception is shown as it is,
			// under the same title.
			if (m_LicUser == null)
				JOptionPane.showMessageDialog(this, LicResource.E_InvalidUser, LicResource.E_LoginError, JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex, LicResource.E_LoginError, JOptionPane.ERROR_MESSAGE);
		}
		// Runs after every attempt, success or not, so there is no retry within the same dialog.
		dispose();
	}

	public boolean passed() {
		return m_LicUser != null;
	}

	public LicUser getLicUser() {
		return m_LicUser;
	}
}
