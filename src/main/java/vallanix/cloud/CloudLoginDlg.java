/*
 * Shows a login dialog for the cloud service, pre-filled from the current user's person
 * attributes. Credentials are checked through the application's ICloudServices provider. The
 * constructor builds the whole UI and wires three buttons. Login passes getUsername and
 * getPassword to authenticate and stores the returned code. On 200 it disposes the dialog as a
 * success; on any other code it reports an error and clears the password. isSucceeded and
 * getRetCode expose the outcome, and a setup button opens the user administration dialog on its
 * cloud tab.
 */
package vallanix.cloud;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import belsatec.cloud.ICloudServices;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import vallanix.admin.resource.UserAdmDlg;

import ralradex.tools.HttpClientTools;
import ralradex.tools.TxtEncrypter;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.PersonAttrib;

@SuppressWarnings("serial")
public class CloudLoginDlg extends JDialog {
    /**
     * Both input fields are static, so the fields of the most recently constructed dialog are the
     * ones getUsername and getPassword read.
     */
    private static JTextField tfUsername;
    private static JPasswordField pfPassword;
    private JLabel lbUsername;
    private JLabel lbPassword;
    private JButton btnLogin;
    private JButton btnCancel;
    private boolean succeeded;
    private static String m_hostName;
    private static short m_hostPort;
    /**
     * Starts at the HTTP client's OK code, so getRetCode returns that before any login attempt;
     * each authenticate call overwrites it.
     */
    private int m_retCode = HttpClientTools.E_HTTPCLIENT_OK;
    private ICloudServices m_CloudServices;
    private IRxApplication m_App;
    /**
     * Key given to TxtEncrypter below to decrypt the stored password in attribute 111: the one
     * the user dialog encrypts it with.
     */
    private static final String passwE = UserAdmDlg.passwE;

    public CloudLoginDlg(IRxApplication app, String title, boolean modal) {
        super(app.getMainFrame(), title, modal);
        m_App = app;
        m_CloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class);
        // Two-row grid: labels in column 0 and input fields spanning columns 1–2, with HORIZONTAL
        // fill stretching each field to its cell width.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints cs = new GridBagConstraints();
        cs.fill = GridBagConstraints.HORIZONTAL;
        lbUsername = new JLabel("Username: ");
        cs.gridx = 0;
        cs.gridy = 0;
        cs.gridwidth = 1;
        panel.add(lbUsername, cs);
        tfUsername = new JTextField(20);
        cs.gridx = 1;
        cs.gridy = 0;
        cs.gridwidth = 2;
        panel.add(tfUsername, cs);
        lbPassword = new JLabel("Password: ");
        cs.gridx = 0;
        cs.gridy = 1;
        cs.gridwidth = 1;
        panel.add(lbPassword, cs);
        pfPassword = new JPasswordField(20);
        cs.gridx = 1;
        cs.gridy = 1;
        cs.gridwidth = 2;
        panel.add(pfPassword, cs);
        panel.setBorder(new LineBorder(Color.GRAY));
        /*
         * Fill previous login
         */
        CPerson curCPerson = m_App.getCurrentUser().getCPerson();
        PersonAttrib perAtt;
        // Attribute 110 holds the saved cloud account name. The password in attribute 111 is read
        // only when that name is non-null, and is decrypted before it goes into the field.
        perAtt = curCPerson.getAttrib(110); // cloud account
        if (perAtt != null) {
            String userName = perAtt.getStringValue();
            String pwdC = null;
            if (userName != null) {
                tfUsername.setText(userName);
                PersonAttrib pwdAtt = curCPerson.getAttrib(111);
                if (pwdAtt != null) {
                    String pwd = pwdAtt.getStringValue(); // encrypted cloud password
                    TxtEncrypter enc = new TxtEncrypter(20, passwE);
                    pwdC = enc.decrypt(pwd);
                    pfPassword.setText(pwdC);
                }
            }
        }
        /*
         * Cloud setup button
         */
        JButton onlineBut = new JButton(ResBase.L_CLOUD_SETUP);
        // Declared final so the anonymous listener below can use it as the owner of the
        // administration dialog.
        final Frame frame = m_App.getMainFrame();
        onlineBut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                IResourceProxy resourceProxy = m_App.getResourceProxy();
                CUser cuser = m_App.getCurrentUser();
                // Opens the current user's administration dialog. selectCloudTab runs before
                // setVisible so the cloud tab is already showing when the dialog appears.
                UserAdmDlg admDlg = new UserAdmDlg(frame, cuser, resourceProxy, m_App);
                admDlg.selectCloudTab();
                admDlg.setVisible(true);
            }
        });
        JPanel onlinep = new JPanel();
        onlinep.add(onlineBut);
        /*
         * Login button
         */
        btnLogin = new JButton("Login");
        btnLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The returned status code picks the branch: 200 marks success and closes the
                // dialog, negative values get the connection message, and any other value is
                // treated as rejected credentials.
                m_retCode = m_CloudServices.authenticate(getUsername(), getPassword());
                if (m_retCode == 200) {
                    succeeded = true;
                    dispose();
                } else {
                    if (m_retCode < 0) {
                        JOptionPane.showMessageDialog(CloudLoginDlg.this, "Server down? Proxy?", "Login (Errno: " + Integer.toString(m_retCode) + ")", JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(CloudLoginDlg.this, "Invalid username or password", "Login (Errno: " + Integer.toString(m_retCode) + ")", JOptionPane.ERROR_MESSAGE);
                    }
                    // On failure the dialog stays open with the password emptied so it can be
                    // retyped; the user name is kept.
                    pfPassword.setText("");
                    succeeded = false;
                }
            }
        });
        btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closes without calling authenticate, so succeeded and m_retCode keep whatever
                // values they already had.
                dispose();
            }
        });
        JPanel bp = new JPanel();
        bp.add(btnLogin);
        bp.add(btnCancel);
        // Setup button on top, credential grid in the centre, Login and Cancel at the bottom. pack
        // sizes the non-resizable dialog before it is centred on the main frame.
        getContentPane().add(onlinep, BorderLayout.PAGE_START);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(bp, BorderLayout.PAGE_END);
        pack();
        setResizable(false);
        setLocationRelativeTo(m_App.getMainFrame());
    }

    public String getUsername() {
        // Surrounding whitespace is trimmed from the name, while the password below is returned
        // exactly as typed.
        return tfUsername.getText().trim();
    }

    public String getPassword() {
        return new String(pfPassword.getPassword());
    }

    public String getHostName() {
        return m_hostName;
    }

    public short getPort() {
        return m_hostPort;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public int getRetCode() {
        return m_retCode;
    }

    public static void main(String[] args) {
    }
}
