/*
 * Shows the login screen as an application module and checks credentials against the resource
 * proxy. The host calls initModule and then createUI, which builds a login-dialog subclass inside
 * the inner panel and sends its OK and change-password actions back to this module. The first
 * parent size that arrives goes through calcSize, which sizes spacer labels to centre that panel.
 * paintComponent draws the background images around it. The static login path looks the user up,
 * checks password age, the wrong-attempt counter and the password, writes the counter back and
 * records user events.
 */
package vallanix.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.tools.RxCr;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.tools.ChangePasswordDlg;
import vallanix.tools.LoginDialog;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.ChangePasswordException;
import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;

/**
 * Panel that is both the module shown by the host application and the painted backdrop of the
 * login form; the host drives it through the IRxModule methods.
 */
public class LoginModule extends JPanel implements IRxModule
{
	/**
	 * User ID looked up by getDefaultUser.
	 */
	private static final int DEFAULT_UID = 1;
	private RxTextField m_FieldUsername;
	private RxPasswordField m_FieldPassword;
	private String m_LastUsername;
	/**
	 * When true, login checks the password, and setInitialFocus clears only the password field.
	 */
	private boolean m_bPwdRequired;
	/**
	 * Passed to the dialog's createUI when the form is built, so it must be set before createUI.
	 */
	private boolean m_bSwipeRequired;
	/**
	 * Built by createUI; onOK, onChangePassword, onCancel and getUser dereference it, so they need
	 * createUI to have run first.
	 */
	private LoginDialog m_LD;
	/**
	 * Set to this in createUI so the local dialog subclass can forward to this module's handlers.
	 */
	private LoginModule m_LM;
	
	private JPanel m_InnerPanel; 
	private Component m_parentComponent;
	private IResourceProxy m_ResourceProxy;
	/**
	 * Hidden spacer above the inner panel inside the vertical buffer panel; its height pushes the
	 * form down.
	 */
	private JLabel m_BufferV;
	/**
	 * Hidden spacer added straight to this horizontal box, before the buffer panel; its width
	 * pushes the form right, and paintComponent reads its width to place the splash image.
	 */
	private JLabel m_BufferH;
	private Frame m_ParentFrame;
	private String m_ImageName = null;
	boolean m_isClinicCare;
	
	/**
	 * One colour used for the painted fill and for the backgrounds of the panels, so the whole
	 * area looks uniform.
	 */
	private static final Color m_BGC = new Color(0x97A9CF);
	
	private IRxApplication m_App;

	private boolean once = true;
	
	/**
	 * Static, so all instances share these; every paint that finds the background image rewrites
	 * them.
	 */
	public static int m_SplashPosX;
	public static int m_SplashPosY;
	
	/**
	 * Paints the fill and images itself and calls super last. The panel is non-opaque, so super
	 * does not paint over them.
	 */
	public void paintComponent(Graphics g)
	{
		
		g.setColor(m_BGC);
		
		int ph = getHeight();
		int pw = getWidth();
		
		g.fillRect(0, 0, pw, ph);
		
		// If this icon is missing, the splash image is not drawn either, because the splash code
		// sits inside the same branch.
		ImageIcon image = ResResource.loadIcon(m_ImageName, false);
		
		if (image!=null) {
			Image im = image.getImage();
			int ih = im.getHeight(null);
			int iw = im.getWidth(null);
			
			Rectangle r = m_BufferH.getBounds();
			
			// The silhouette is anchored to the bottom-right corner and drawn even when it sticks
			// out to the left by up to 400 pixels. Example: a 600-wide image is drawn at x = pw -
			// 600 for any pw of 200 or more.
			if (pw >= iw - 400) {
				g.drawImage(im, pw - iw, ph - ih, null);
			}
			
			im = ResBase.loadIcon("romexis_splash.png").getImage();
			iw = im.getWidth(null);
			ih = im.getHeight(null);
			
			// The splash is centred over the inner panel, starting from the horizontal spacer
			// width. Example: spacer 400, inner panel 400 and splash 500 give x = 400 - 50 = 350.
			// On panels 700 or taller, its bottom edge sits one inner-panel height above the
			// middle; otherwise it is pinned to the top.
			if (ph > 700) {
				m_SplashPosX  = r.width - (iw - m_InnerPanel.getWidth()) / 2;
				m_SplashPosY = getHeight() / 2 - m_InnerPanel.getHeight() - ih;
			} else {
				m_SplashPosX = r.width - (iw - m_InnerPanel.getWidth()) / 2;
				m_SplashPosY = 0;
			}
			
			g.drawImage(im, m_SplashPosX, m_SplashPosY, null);
		}

		super.paintComponent(g);
	}
	
	/**
	 * Chooses the background image and builds the layout: a horizontal box holding the width
	 * spacer and then a vertical buffer panel with the height spacer above the inner panel.
	 */
	public LoginModule(boolean isClinicCare)
	{
		
		m_isClinicCare = isClinicCare;
		
		if (m_isClinicCare) {
			m_ImageName = "bg_compacti_silhouette.png";
		} else {
			 
			// Outside clinic care, one of two images is chosen at random per instance, seeded from
			// nanoTime.
			Random r = new Random(System.nanoTime());
			
			if (r.nextBoolean()) {
				m_ImageName = "bg_sovereign_silhouette.png";
			} else {
				m_ImageName = "bg_promax_silhouette.png";
			}
		}
		
		setAlignmentX(0.0f);
		setAlignmentY(0.0f);
		
		m_InnerPanel = new JPanel();
		
		m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel, BoxLayout.Y_AXIS));
		
		// Non-opaque so the inherited paint does not cover what paintComponent has drawn.
		this.setOpaque(false);
		
		setBackground(m_BGC);
		m_InnerPanel.setBackground(m_BGC);
		
		m_InnerPanel.setAlignmentX(0.5f);
		m_InnerPanel.setAlignmentY(0.5f);
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				
		m_BufferV = new JLabel(" ");
		m_BufferV.setVisible(false);
		
		m_BufferH = new JLabel("");
		add(m_BufferH);
		m_BufferH.setVisible(false);
		
		// The buffer panel is also non-opaque, so the painted background shows around the form.
		JPanel bufferpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		bufferpanel.setOpaque(false);
		
		bufferpanel.add(m_BufferV);
		bufferpanel.add(m_InnerPanel);
		bufferpanel.setBackground(m_BGC);

		javax.swing.Box.createHorizontalGlue();
		
		add(bufferpanel);
		
		// Waits for the first hierarchy change that finds a parent with a non-zero width. It then
		// removes itself, so the parent listeners are attached only once.
		HierarchyListener hl = new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if (getParent() != null) {
					Dimension parentsize = getParent().getSize();
					if (parentsize.width > 0) {
						removeHierarchyListener(this);
						// the listeners stay on this parent, also while the module is not shown in it
						final Container parent = getParent();
						// Every parent change, move, show, hide or resize calls calcSize without
						// force. Because calcSize sets never on its first run, these later calls
						// return at once.
						parent.addPropertyChangeListener(new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent pce) {
								calcSize(parent.getSize(), false);
							}
						});
						
						parent.addComponentListener(new ComponentListener() {

							@Override
							public void componentShown(ComponentEvent pce) {
								calcSize(parent.getSize(), false);
							}
							
							@Override
							public void componentMoved(ComponentEvent pce) {
								calcSize(parent.getSize(), false);
							}
							
							@Override
							public void componentHidden(ComponentEvent pce) {
								calcSize(parent.getSize(), false);
							}
							
							@Override
							public void componentResized(ComponentEvent pce) {
								calcSize(parent.getSize(), false);
							}
							
						});
					}
				}
			}
		};
		addHierarchyListener(hl);
		
		// Own resizes feed back the preferred size. This is also blocked once never is set.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent co) {
				calcSize(getPreferredSize(), false);
			}
		});
	}
	
	/**
	 * Set at the end of the first calcSize. From then on, only calls with force = true resize the
	 * panel.
	 */
	boolean never = false;
	
	/**
	 * Sets this panel's preferred size and actual size to newsize, and sizes the spacers so the
	 * inner panel ends up centred. An oversized request is only logged and still applied.
	 */
	public void calcSize(Dimension newsize, boolean force) {
		
		if (never && !force) {
			return;
		}
		Dimension old = getSize();
		
		if (old.equals(newsize)) {
			if (newsize.width>0) {
			}			
		} 
		
		// m_App must already be set by initModule, or this line fails.
		Dimension scrd = UITools.getScreenSize(m_App.getMainFrame());
		if (newsize.width > scrd.width || newsize.height > scrd.height) {
			System.out.println("LoginModule:calcSize:BAD PARENT SIZE");
		}
		
		setPreferredSize(newsize);
		setSize(newsize);
		
		// Example: newsize 1200x800 with a 400x300 inner panel gives a vertical spacer of 20x250
		// and a horizontal spacer of 400x20. The inner panel size must already be set by createUI
		// for this to centre.
		Dimension buffersize = new Dimension(20, newsize.height / 2 - m_InnerPanel.getHeight() / 2);
		m_BufferV.setMinimumSize(buffersize);
		m_BufferV.setPreferredSize(buffersize);
		m_BufferV.setMaximumSize(buffersize);
		m_BufferV.setSize(buffersize);
		// Under 700 pixels wide, both spacers are hidden, so the form sits in the top-left corner.
		if (newsize.width < 700)
			m_BufferV.setVisible(false);
		else
			m_BufferV.setVisible(true);
		
		buffersize = new Dimension(newsize.width / 2 - m_InnerPanel.getWidth() / 2, 20);
		m_BufferH.setMinimumSize(buffersize);
		m_BufferH.setPreferredSize(buffersize);
		m_BufferH.setMaximumSize(buffersize);
		m_BufferH.setSize(buffersize);
		if (newsize.width < 700)
			m_BufferH.setVisible(false);
		else
			m_BufferH.setVisible(true);
		
		// Revalidation is deferred to a later event-queue turn rather than done during the
		// listener callback that triggered this.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				revalidate();
			
			}
		});
		
		never = true;
	
	}
	
	
	public void setSwipeRequired(boolean bRequired)
	{
		m_bSwipeRequired = bRequired;
	}

	public void setPwdRequired(boolean bRequired)
	{
		m_bPwdRequired = bRequired;
	}

	public void setLastUsername(String strUsername)
	{
		m_LastUsername = strUsername;
	}

	/**
	 * Must run before createUI and before any login, because those use the application, the
	 * resource proxy and the main frame kept here.
	 */
	public void initModule(IRxApplication app) throws Exception
	{
		m_App = app;
		m_ResourceProxy = app.getResourceProxy();
		m_parentComponent = app.getMainFrame();
	}

	public void loadServices()
	{
	}

	public void exitModule()
	{
	}

	public String getName()
	{
		return "Login";
	}

	public int[] getVersion()
	{
		int[] version = { 0, 0, 0, 1 };
		return version;
	}

	public int getHelpCode()
	{
		return 800;
	}

	
	/**
	 * Each time the module is selected, focus is moved and one field is cleared.
	 */
	public void setSelected()
	{
		setInitialFocus();
	}

	public void frameMoved()
	{
	}

	public JComponent getMainPanel()
	{
		return this;
	}

	public IAdminModule getAdminModule()
	{
		return null;
	}

	public boolean canClose()
	{
		return true;
	}

	public void setPatient(CPatient cpatient)
	{
	}

	public void setUser(CUser cuser)
	{
	}

	public boolean needsPatient()
	{
		return false;
	}

	/**
	 * Runs later on the event thread. It focuses this panel first and then the username field of
	 * the dialog, if one exists.
	 */
	public void setInitialFocus()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				requestFocusInWindow();
				
				if (m_LD != null) {
					m_LD.setUsernameFocus();
					// When a password is required, the username is kept and only the password is
					// cleared.
					if (!m_bPwdRequired) {
						m_LD.clearUsername();
					} else {
						m_LD.clearPassword();
					}
					
				}
				
			}
		});
	}
	
	/**
	 * Keeps BoxLayout parents from stretching the panel beyond the size calcSize set.
	 */
	public Dimension getMaximumSize() {
		
		return getPreferredSize();
		
	}

	/**
	 * Runs after the dialog's own OK handling. It hands the user built from the dialog fields to
	 * login.
	 */
	protected void onOK()
	{
		User user = getUser();

		CUser savedUser = null;

		try
		{
			Device ws = m_App.getClientWorkstation();

			savedUser = login(m_ResourceProxy, ws, m_bPwdRequired, user);
		}
		catch (Exception ex)
		{
			// The exact class is compared, so subclasses of these exceptions take the stack-trace
			// branch. Credential errors clear the password, and also the username when a swipe was
			// used.
			if (ex.getClass() == IncorrectUserException.class || ex.getClass() == ChangePasswordException.class)
			{
				if (m_LD.isSwipe())
				{
					m_LD.clearUsername();
				}
				
				m_LD.clearPassword();
			} else {
				ex.printStackTrace();	
			}
			
			String strCaption = ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(m_parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
			
			// Opens the change-password dialog only after the error message has been acknowledged.
			if (ex.getClass() == ChangePasswordException.class)
			{
				onChangePassword();
			}
				
			return;
		}

		// Only a successful login reaches this point. It reports the user to the host and then
		// clears both fields.
		m_App.loginDone(savedUser);
		m_LD.clearPassword();
		m_LD.clearUsername();
	}

	/**
	 * Opens the change-password dialog for the current field values and clears the password
	 * afterwards. Any exception is shown as a login error.
	 */
	protected void onChangePassword()
	{
		User user = getUser();

		try
		{
			ChangePasswordDlg changePasswordDlg = new ChangePasswordDlg(m_ParentFrame, user, m_ResourceProxy, m_App);
			changePasswordDlg.setVisible(true);

			m_LD.clearPassword();
		}
		catch (Exception ex)
		{
			String strMsg = "";
			String strCaption = ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(this, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reports a cancelled login as a null user. The local dialog subclass overrides onCancel
	 * without calling this, so it only clears the fields and refocuses.
	 */
	protected void onCancel()
	{
		m_App.loginDone(null);
		m_LD.clearPassword();
	}
	
	/**
	 * Builds the login form into the inner panel through the dialog subclass, then fixes the panel
	 * to its preferred size.
	 */
	public void createUI()
	{
	
		m_LM = this;
		
		class LoginDialogM extends LoginDialog
		{
			LoginDialogM(Frame f)
			{
				super(f);
						
				setHelpText("Welcome to Planmeca Romexis");
				
				// The dialog places its controls in m_InnerPanel rather than in a window of its
				// own.
				createUI(m_InnerPanel, m_ResourceProxy, false, m_bPwdRequired, ResResource.L_LOGIN,
						ResResource.T_ERR_LOGIN,
						false, m_bSwipeRequired, true);
			}

			/**
			 * Runs the dialog's own handling first, then this module's login.
			 */
			public void onOK()
			{
				super.onOK();
				m_LM.onOK();
			}

			public void onChangePassword()
			{
				super.onChangePassword();
				m_LM.onChangePassword();
			}

			public void onCancel()
			{
				m_LD.clearUsername();
				m_LD.clearPassword();
				LoginModule.this.setInitialFocus();
			}
		}

		// The main frame is passed in, so initModule must have run.
		m_LD = new LoginDialogM(m_App.getMainFrame());
		
		// Fixing minimum and maximum to the preferred size keeps BoxLayout from stretching the
		// form, and gives calcSize a stable size to centre.
		Dimension si = m_InnerPanel.getPreferredSize();
		
		m_InnerPanel.setMinimumSize(si);
		m_InnerPanel.setMaximumSize(si);
		m_InnerPanel.setSize(si);
		if (getParent()!=null) {
			getParent().setBackground(m_BGC);
		}
	}

	/**
	 * Builds a new User from the dialog's current username and password on each call.
	 */
	public User getUser()
	{
		User user = new User();

		user.setUsername(m_LD.getUsername());
		user.setPassword(m_LD.getPassword());

		return user;
	}

	public static String crPwd(String strOriginal)
	{
		return RxCr.crypt(strOriginal);
	}
	
	/**
	 * Returns false only when a positive maximum age is configured and the day difference from
	 * getDateDiff exceeds it. Example: maximum 90 and difference 91 gives false, and difference 90
	 * gives true. With the default -1, the check is disabled.
	 */
	public static boolean checkPasswordAge(int date1, int date2) {
		
		int days = 0;
		
		int maxAge = RxSettings.getGN(3, -1);
		
		if (maxAge > 0) {
			
			days = RxTimeTools.getDateDiff(date1, date2);
			if (days > maxAge) {
				return false;
			}
			return true;		
		} 
		return true;
	}
	

	
	
	
	/**
	 * Reloads the user by name, clones the person record, stamps the attribute that login reads as
	 * the password update date with today, and writes it back.
	 */
	public static void updatePwdUpdateDate(CUser cuser, IResourceProxy resourceProxy) throws Exception 
	{
		User quser = new User();
		quser.setUsername(cuser.getUser().getUsername());
		
		User saved_user = null;
		CUser saved_cuser = null;
		CPerson new_cperson = null;
	
		try
		{
			saved_user = resourceProxy.getUser(quser);
			saved_cuser = resourceProxy.getCUser(saved_user);
			
			new_cperson = saved_cuser.getCPerson().clone();
			new_cperson.setAttrib(109, RxTimeTools.getDateInt());   
	
			resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
			
			return;
			
		} catch (Exception e){
			// Any failure, including lookup errors, becomes one fixed IncorrectUserException
			// message, and the original exception is dropped.
			throw new IncorrectUserException(ResResource.E_PWD_UPDATE_MISSED);
		}
	}
	
	
	/**
	 * Returns the reloaded CUser on success. Every rejection is thrown: IncorrectUserException for
	 * input, lookup and password problems, and ChangePasswordException for an expired password.
	 */
	public static CUser login(IResourceProxy resourceProxy, Device clientWorkstation, boolean bPwdRequired, User user)
			throws Exception
	{
		String strUsername = user.getUsername();

		if (strUsername == null || strUsername.length() == 0)
		{
			throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
		}

		String strPwd = user.getPassword();

		// The password is checked only when it is required, so without it an empty password passes
		// this step.
		if (bPwdRequired && (strPwd == null || strPwd.length() == 0))
		{
			throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);
		}

		User quser = new User();
		quser.setUsername(user.getUsername());
		
		User saved_user = null;
		CUser saved_cuser = null;
		CPerson new_cperson = null;
	
		// Lookup errors are rethrown as IncorrectUserException carrying the original message, so
		// onOK treats them as credential errors.
		try
		{
			saved_user = resourceProxy.getUser(quser);
			saved_cuser = resourceProxy.getCUser(saved_user);
			
			new_cperson = saved_cuser.getCPerson().clone();
		}
		catch (Exception e)
		{
			throw new IncorrectUserException(e.getMessage());
		}
		
		// With the default -1, the wrong-attempt limit is off, because both limit checks below
		// need a positive value.
		int nMaxPwdCount = RxSettings.getGN(17, -1);
		
		// If any of the three attributes is missing, all three are reset together, with the
		// counter and block flag at 0 and the update date at today. The reset reaches the server
		// only through a later updateCPerson.
		if (new_cperson.getAttrib(108) == null || new_cperson.getAttrib(107)==null || new_cperson.getAttrib(109)==null) { 
			new_cperson.setAttrib(108, 0);
			new_cperson.setAttrib(107, 0);
			
			new_cperson.setAttrib(109, RxTimeTools.getDateInt());
		}
		
		int nWrongPwdCount = new_cperson.getAttribInteger(108);
		int nPwdUpdateDate = new_cperson.getAttribInteger(109);
		System.out.println("nWrongPwdCount:" + nWrongPwdCount + ":nPwdUpdateDate:" + nPwdUpdateDate);

		// The order matters. Age is checked before the attempt limit, and both come before the
		// password comparison, so a blocked or expired account is rejected before its password is
		// tried.
		if (bPwdRequired)
		{
			// the password age check is skipped for users with this permission
			if (!saved_cuser.hasPermission(168)) {
				if (checkPasswordAge(new_cperson.getAttribInteger(109), RxTimeTools.getDateInt())==false) {
					throw new ChangePasswordException(ResResource.E_CHANGE_PASSWORD);
				}
			}
			
			// Example: limit 5 and a stored count of 5 rejects at once, even with the right
			// password.
			if (nWrongPwdCount >= nMaxPwdCount && nMaxPwdCount > 0)
			{
				throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
			}
			
			// The stored value is passed to crypt together with the given password, and the result
			// is compared against the stored value.
			String pwd = RxCr.crypt(saved_user.getPassword(), user.getPassword()); // the given password, crypted
			
			// short stored passwords are compared on their first 12 characters only
			if (saved_user.getPassword().length() < 14) {
				
				// Only the first 12 characters of each side are compared here.
				String spwd = pwd.substring(0, 12);
				String scmp = saved_user.getPassword().substring(0, 12);
				if (!spwd.equals(scmp)) {
					if (!saved_cuser.hasPermission(168)) {
						nWrongPwdCount++;
						new_cperson.setAttrib(108, nWrongPwdCount);
						
						// The wrong attempt that brings the count up to the limit sets the block
						// flag, saves the record, logs event type 6 and reports too many attempts.
						// Earlier misses are saved and reported as incorrect passwords. Users with
						// permission 168 never have the counter raised.
						if (nWrongPwdCount == nMaxPwdCount)
							new_cperson.setAttrib(107, 1); // user blocked
						resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
						if (nWrongPwdCount == nMaxPwdCount) {
							addUserEvent(resourceProxy, clientWorkstation, saved_cuser, 6, null);
							throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
						}
					}
					throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
				}				
			} else {
				
				if (!pwd.equals(saved_user.getPassword()))
				{
					if (!saved_cuser.hasPermission(168)) {
						nWrongPwdCount++;
						new_cperson.setAttrib(108, nWrongPwdCount);
						if (nWrongPwdCount == nMaxPwdCount)
							new_cperson.setAttrib(107, 1); // user blocked
						resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
						if (nWrongPwdCount == nMaxPwdCount) {
							addUserEvent(resourceProxy, clientWorkstation, saved_cuser, 6, null);
							throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
						}
					}
					
					throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
				}
				
			}
			
		}
		// Reached on success, including every call without a required password. The counter is
		// reset to 0 and saved, which also persists any defaults set above.
		new_cperson.setAttrib(108, 0);
		resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
		
		CUser cuser = resourceProxy.getCUser(saved_user);
		
		// The success event of type 1 is logged only when a workstation is given.
		if (clientWorkstation != null)
		{
			addUserEvent(resourceProxy, clientWorkstation, cuser, 1, null);
		}
		return cuser;
	}

	/**
	 * Looks the user up by the fixed DEFAULT_UID and returns its CUser.
	 */
	public static CUser getDefaultUser(IResourceProxy resourceProxy) throws Exception
	{
		User quser = new User();
		quser.setUserID(DEFAULT_UID);
		User user = resourceProxy.getUser(quser);

		return resourceProxy.getCUser(user);
	}

	/**
	 * Looks the user up by the given directory user name instead of by the login name.
	 */
	public static CUser getADUser(IResourceProxy resourceProxy, String strADUserName)
			throws Exception
	{
		User quser = new User();
		quser.setAduserName(strADUserName);
		User user = resourceProxy.getUser(quser);

		return resourceProxy.getCUser(user);
	}

	/**
	 * Stamps the event with the user, the current date and time, and the workstation ID.
	 * clientWorkstation is dereferenced here, so it must not be null.
	 */
	public static void addUserEvent(IResourceProxy resourceProxy, Device clientWorkstation,
			CUser cuser, int eventType, CPatient cpatient) throws Exception
	{
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		UserEvent userEvent = new UserEvent();

		userEvent.setUserID(cuser.getUser().getUserID());
		userEvent.setEventType(eventType);
		userEvent.setEventDate(dateTime.m_Date);
		userEvent.setEventTime(dateTime.m_Time);
		userEvent.setClientWsID(clientWorkstation.getDeviceID());

		// Event types 4 and 5 also record the patient and access reason, but only when a patient
		// is passed.
		if (eventType == 4 && cpatient != null)
		{
			userEvent.setPatientID(cpatient.getPersonID());
			userEvent.setEventParam(cpatient.getAccessReason());
		}

		if (eventType == 5 && cpatient != null)
		{
			userEvent.setPatientID(cpatient.getPersonID());
			userEvent.setEventParam(cpatient.getAccessReason());
		}
		
		// Type 3 refreshes the password update date first. If that refresh throws, the event is
		// not inserted.
		if (eventType == 3) { 
			updatePwdUpdateDate(cuser, resourceProxy);
		}
		 
		resourceProxy.insertUserEvent(userEvent);
		
	}

}
