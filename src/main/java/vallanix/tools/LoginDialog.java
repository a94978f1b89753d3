/*
 * Collects a username and password and, in verify mode, checks them with LoginModule.login. The
 * eight-argument constructor builds a modal dialog around createUI; the one-argument constructor
 * builds nothing, so createUI must run on some panel before any getter or onOK, which read the
 * fields it creates. onOK stores the checked user in m_ApprovedUser, which getApproval returns
 * once the modal setVisible comes back. A failed check keeps the dialog open with the password
 * cleared and m_ApprovedUser null.
 */
package vallanix.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

/**
 * Username and password entry. As a dialog of its own (the 8-argument constructor) it asks another
 * user to approve an action: getApproval checks the login and returns that user. The login module
 * instead builds the same fields into its own panel with createUI and checks the login itself in
 * onOK.
 */
public class LoginDialog extends RxDialog {
	private IResourceProxy m_ResourceProxy;
	/**
	 * Decides what OK does: when false, onOK returns at once, so the login is left to whoever
	 * embeds the fields.
	 */
	private boolean m_bVerify;
	private boolean m_bPwdRequired;
	/**
	 * Only read back through isSwipe; the choice of field type is made once, in createUI.
	 */
	private boolean m_bSwipe;
	private String m_ErrTitle;
	private JTextField m_FieldUsername;
	private JPasswordField m_FieldPassword;
	/**
	 * Set only by a successful onOK; getApproval clears it before showing, so an earlier approval
	 * is never returned again.
	 */
	private CUser m_ApprovedUser;

	public LoginDialog(Frame owner) {
		super(owner, "", true);
	}

	public LoginDialog(Frame owner, IResourceProxy resourceProxy, boolean bVerify, boolean bPwdRequired,
			String title, String errTitle, boolean bCancelButton, boolean bSwipe) {
		super(owner, title, true);
		// The content pane is cast to JPanel because createUI adds to a JPanel; the
		// change-password button is always left out here.
		createUI((JPanel) getContentPane(), resourceProxy, bVerify, bPwdRequired, title, errTitle, bCancelButton,
				bSwipe, false);
		// m_ButtonOK exists only after createUI has run, so this line must follow it; Enter
		// anywhere in the dialog then presses OK.
		getRootPane().setDefaultButton(m_ButtonOK);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Builds the fields and buttons into panel. With bVerify, OK checks the login and closes on
	 * success; without, OK only calls onOK for a subclass to act on.
	 */
	public void createUI(JPanel panel, IResourceProxy resourceProxy, boolean bVerify, boolean bPwdRequired,
			String title, String errTitle, boolean bCancelButton, boolean bSwipe, boolean bChangePwdButton) {
		m_ResourceProxy = resourceProxy;
		m_bVerify = bVerify;
		m_bPwdRequired = bPwdRequired;
		m_bSwipe = bSwipe;
		m_ErrTitle = errTitle;

		// A swiped card types its data into the username field, so it is hidden like a password.
		m_FieldUsername = bSwipe ? new JPasswordField(20) : new JTextField(20);
		m_FieldPassword = new JPasswordField(20);

		// The label tells the two uses apart: the OK text when approving, the login text when
		// embedded.
		Action ok = new AbstractAction(bVerify ? RxText.L_OK : ResResource.L_LOGIN) {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		};
		Action cancel = new AbstractAction(RxText.L_CANCEL) {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};
		// Enter in either field runs onOK directly, which also works when the panel is embedded in
		// a window with no default button.
		m_FieldUsername.addActionListener(ok);
		m_FieldPassword.addActionListener(ok);
		if (!bVerify) {
			// Built into another window: Escape there cancels too.
			panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			panel.getActionMap().put("cancel", cancel);
		}

		JLabel titleLabel = new JLabel(title);
		titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		panel.add(titleLabel);
		String[] labels = { ResourceLabels.L_Username, ResourceLabels.L_Password };
		JComponent[] fields = { m_FieldUsername, m_FieldPassword };
		panel.add(PanelFactory.createInputPanel(labels, fields, new boolean[2], false));

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		m_ButtonOK = new JButton(ok);
		buttons.add(m_ButtonOK);
		if (bChangePwdButton) {
			buttons.add(new JButton(new AbstractAction(ResResource.L_CHANGE_PASSWORD) {
				public void actionPerformed(ActionEvent e) {
					onChangePassword();
				}
			}));
		}
		if (bCancelButton) {
			buttons.add(new JButton(cancel));
		}
		panel.add(buttons);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/** Shows the dialog; the approving user, or null when cancelled. */
	public CUser getApproval(Component parent) {
		m_ApprovedUser = null;
		setLocationRelativeTo(parent);
		// The dialog is modal, so this blocks until onOK or onCancel disposes it; by then
		// m_ApprovedUser holds the result.
		setVisible(true);
		return m_ApprovedUser;
	}

	@Override
	public void onOK() {
		if (!m_bVerify) {
			return;
		}
		User user = new User();
		user.setUsername(getUsername());
		user.setPassword(getPassword());
		try {
			// Any exception here, a refused login included, goes to the catch below: its message
			// is shown and the dialog stays open for another try.
			m_ApprovedUser = LoginModule.login(m_ResourceProxy, null, m_bPwdRequired, user);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), m_ErrTitle, JOptionPane.ERROR_MESSAGE);
			// Only the password is cleared, so the user retypes it under the same username.
			clearPassword();
			return;
		}
		// Set only after the login succeeded; onCancel sets CANCEL_OPTION instead.
		m_ReturnValue = JOptionPane.OK_OPTION;
		dispose();
	}

	@Override
	public void onCancel() {
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
		m_ApprovedUser = null;
		dispose();
	}

	public void onChangePassword() {
	}

	public String getUsername() {
		return m_FieldUsername.getText();
	}

	public String getPassword() {
		// JPasswordField gives a char array, which is turned into a String here.
		return new String(m_FieldPassword.getPassword());
	}

	public void clearUsername() {
		m_FieldUsername.setText("");
	}

	public void clearPassword() {
		m_FieldPassword.setText("");
	}

	public boolean isSwipe() {
		return m_bSwipe;
	}

	public void setUsernameFocus() {
		m_FieldUsername.requestFocusInWindow();
	}

	/** Centres window on component, or on the screen when component is not showing. */
	public static void centerOnComponent(Component component, Component window) {
		Dimension size = window.getSize();
		Point origin;
		Dimension area;
		if (component != null && component.isShowing()) {
			origin = component.getLocationOnScreen();
			area = component.getSize();
		} else {
			origin = new Point(0, 0);
			area = Toolkit.getDefaultToolkit().getScreenSize();
		}
		// Example: a component at (100, 50) sized 800x600 and a window of 200x100 give (100 + 300,
		// 50 + 250) = (400, 300).
		window.setLocation(origin.x + (area.width - size.width) / 2, origin.y + (area.height - size.height) / 2);
	}
}
