/*
 * A modal Swing dialog that creates a new user account or edits an existing one, together with its
 * person record, roles, group memberships, flags and online account. The constructor loads the
 * groups and, if given a user, fetches the stored record again by username. create_GUI builds the
 * tabs, and setUserFields then fills them for an existing user. onOK collects the User, the
 * Person, the attributes, the address and the memberships from the panels, checks them, and calls
 * insertUser or updateUser; both run setCloudKeys before writing through the resource proxy.
 * m_CUser is the shared state: null means add mode, and after a save it holds the stored user
 * returned by getCUser.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.cloud.ICloudServices;
import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.module.LoginModule;
import vallanix.patient.InputPanelAddress;
import vallanix.patient.InputPanelContact;
import vallanix.patient.InputPanelPerson;
import vallanix.patient.InputPanelPhoto;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.KeysGenerator;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TxtEncrypter;
import ralradex.types.RxSettings;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CGroup;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Group;
import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.User;

//------------------------------------------------------------------------------
public final class UserAdmDlg extends RxDialog {

	/**
	 * Null in add mode. It is set from the stored record in the constructor, replaced by the
	 * inserted result in onOK, and updated in place by updateUser. If insertUser refuses the input
	 * it becomes null again, so a retry stays in add mode.
	 */
	private CUser						m_CUser = null;

	/**
	 * All groups, loaded once in the constructor. setUserFields and getGroupsFromUI assume that
	 * index n of this list matches m_groupBoxes[n].
	 */
	private LinkedList<CGroup>			m_CGroups = null;
	
	private IResourceProxy				m_ResourceProxy;
	private IRxApplication				m_App;

	private String[]					m_labelStringsUser;
	private JTextField[]				m_entryFieldsUser;
	private JCheckBox[]					m_groupBoxes;
	
	/**
	 * Parallel to m_ProviderCodes: combo index n shows m_ProviderTypes[n] and stores
	 * m_ProviderCodes[n]. For example, index 1 (student) is saved as code 3 and index 2
	 * (hygienist) as code 2.
	 */
	private String[]					m_ProviderTypes = {ResResource.L_DOCTOR, ResResource.L_STUDENT, ResResource.L_HYGIENIST };
	private int[]						m_ProviderCodes = {1, 3, 2 };
	
	/**
	 * Its action enables and disables m_ComboProviderType, so it must be created after the combo
	 * in createRolePanel.
	 */
	private JCheckBox                   m_CheckBoxIsProvider;
	private JCheckBox                   m_CheckBoxIsPatient;
	private JComboBox                   m_ComboProviderType;
	private JCheckBox                   m_CheckBoxDAListener;

	/**
	 * Labelled L_UNLOCK_USER. setUserFields selects it when attribute 107 holds 1. In onOK an
	 * unchecked box clears attributes 107 and 108, and a checked box keeps the stored 107
	 * attribute.
	 */
	private JCheckBox                   m_CheckBoxLockedUser;

	private InputPanelPerson			m_InputPanelPerson;
	private InputPanelAddress			m_InputPanelHomeAddress;
	private InputPanelContact			m_InputPanelContact;
	private InputPanelPhoto				m_InputPanelPhoto;
	
	private String[]					m_labelStringsOnlineAccount;
	private JTextField[]				m_entryFieldsOnlineAccount;
	/**
	 * This field, the subscription field and the verify button are created disabled in
	 * CreateOnlineSubscriptionPanel.
	 */
	private JCheckBox					m_CheckBoxUseOtherAccount;
	private JTextField					m_InputSubscription;

	/**
	 * Tab order is User, Personal, Contact, then Photo (only when editing), then Online.
	 * selectCloudTab depends on this order.
	 */
	private JTabbedPane					m_TabbedPane;
	private JPanel						m_TabUser;
	private JPanel						m_TabContact;
	private JPanel						m_TabPhoto;
	private JPanel						m_TabOnline;
	/**
	 * Indexes into m_labelStringsUser and m_entryFieldsUser. Slots 1 and 2 hold RxPasswordField,
	 * which getUserFromUI and isInputOk cast to JPasswordField.
	 */
	private static final int			IDXU_USERNAME = 0;
	private static final int			IDXU_PASSWORD = 1;
	private static final int			IDXU_RT_PASSWORD = 2;
	private static final int			IDXU_ADUSERNAME = 3;
	
	/**
	 * Index of the online tab when the photo tab is present. In add mode the online tab sits at 3.
	 */
	private static final int			IDX_CLOUD_TAB = 4;
	private static final int			NUM_U_FIELDS = 4;
	
	/**
	 * Indexes into the two online account arrays. Slot 1 is an RxPasswordField, which
	 * getOnlineAttribute casts to JPasswordField.
	 */
	private static final int			IDXU_USERNAMEONLINE = 0;
	private static final int			IDXU_PASSWORDONLINE = 1;
	private static final int			NUM_U_FIELDSONLINE = 2;
	
	// key for encrypting the online password
	public static final String 		passwE = "<ENCRYPTION_KEY>";


	//--------------------------------------------------------------------------
	public UserAdmDlg(Frame frameParent,
			          CUser cuser,
			          IResourceProxy resourceProxy, IRxApplication app) {

		super(frameParent, "", true,true);
		m_ResourceProxy = resourceProxy;
		m_App = app;
		
		// query user with the same username
		User quser = new User();

		// Only the username goes into the query, so the stored record is looked up by username
		// alone. A null cuser or a null inner user leaves the query blank.
		if (cuser != null && cuser.getUser() != null) {
			quser.setUsername(cuser.getUser().getUsername());
		}

		User saved_user = null;

		// Groups must be loaded before create_GUI, because createGroupPanel builds checkboxes only
		// when this list is non-empty.
		m_CGroups = AdmTools.getCGroups(this, resourceProxy);
		
		
		if (cuser == null) {
			m_CUser = null;
		} else {
			// The caller's CUser is not edited directly; the record is fetched fresh from the
			// proxy. If this throws, m_CUser stays null and the dialog opens in add mode.
			try {
				saved_user = resourceProxy.getUser(quser);
				m_CUser = m_ResourceProxy.getCUser(saved_user);
			} catch (Exception e) {

				e.printStackTrace();
				// The log entry holds the full exception text, while the dialog below shows only
				// its message.
				String msg = AdmText.M_USER_WAS_NOT_FOUND + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);

				msg = AdmText.M_USER_WAS_NOT_FOUND + "\n\n" + e.getMessage();
				JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
			}
		}

		// create_GUI reads m_CUser, which decides the admin lock and the photo tab, so it must run
		// after the lookup. setUserFields fills widgets that create_GUI creates, so it must run
		// after it.
		create_GUI(frameParent);
		setLocationRelativeTo(frameParent);
		if(m_CUser == null) {
			setTitle(AdmText.L_ADD_USER);
		} else {
			setTitle(AdmText.L_UPDATE_USER);
			setUserFields();
		}
		
		// Packs again after setUserFields, so filled fields get their final sizes.
		pack();
		
	}
	//--------------------------------------------------------------------------
	public CUser getCUser() {
		
		return m_CUser;
	}

	//--------------------------------------------------------------------------
	private void create_GUI(Frame frameParent) {
		
		// Must run first, because the user input panel and the online account panel are built from
		// the arrays it creates.
		createUserFields();

		// User's tab
        //-----------
		m_TabUser = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel userPanel = PanelFactory.createInputPanel(m_labelStringsUser,
														 m_entryFieldsUser,
														 null);

		userPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER));

		JPanel rolePanel = createRolePanel();
		
		// m_TabUser is passed only for its maximum width, which createGroupPanel uses to spread
		// the two checkbox columns.
		JPanel groupPanel = createGroupPanel(m_TabUser);
		
		// For the user with ID 1, the panel, its children and their children are disabled, two
		// levels deep. For example, in the role panel the label and combo inside the indented row
		// are reached at the second level.
		if (m_CUser != null 														// if not creating new user
			&& m_CUser.getUser() != null 											// if there is a user
			&& m_CUser.getUser().getUserID() == 1) {								// if this is the admin user
			
			groupPanel.setEnabled(false);
			int comps = groupPanel.getComponentCount();
			for(int i=0; i<comps; i++) {
				Component c = groupPanel.getComponent(i);
				c.setEnabled(false);
				if(c instanceof Container) {
					int ccomps = ((Container) c).getComponentCount();
					for(int ii=0; ii<ccomps; ii++) {
						Component cc = ((Container) c).getComponent(ii);
						cc.setEnabled(false);
					}
				}
			}
			// The same two-level disabling is applied to the roles panel.
			rolePanel.setEnabled(false);
			comps = rolePanel.getComponentCount();
			for(int i=0; i<comps; i++) {
				Component c = rolePanel.getComponent(i);
				c.setEnabled(false);
				if(c instanceof Container) {
					int ccomps = ((Container) c).getComponentCount();
					for(int ii=0; ii<ccomps; ii++) {
						Component cc = ((Container) c).getComponent(ii);
						cc.setEnabled(false);
					}
				}
			}
		}
		
		JPanel propertiesPanel = createPropertiesPanel();

		JPanel userLockingPanel = createUserLockingPanel();
		
		JComponent [] ucomponents = {userPanel,
									 m_InputPanelContact,
									 rolePanel,
									 groupPanel,
									 propertiesPanel,
									 userLockingPanel};
		
		LayoutTools.makeSameSize(ucomponents, (short) 1);	
		
		// The User tab stacks the account fields, groups, roles, properties and locking panels,
		// with a vertical filler between each pair.
		m_TabUser.add(userPanel);
		m_TabUser.add(PanelFactory.createFillerY());
		
		m_TabUser.add(groupPanel);
		m_TabUser.add(PanelFactory.createFillerY());

		m_TabUser.add(rolePanel);
		m_TabUser.add(PanelFactory.createFillerY());
		
		m_TabUser.add(propertiesPanel);		
		m_TabUser.add(PanelFactory.createFillerY());
		
		m_TabUser.add(userLockingPanel);

		
		
		// Personal tab
        //-------------
		boolean isProvider = true;

		// The personal panel is always built in provider mode, whatever roles the user has.
		m_InputPanelPerson = new InputPanelPerson(isProvider,frameParent);
		m_InputPanelPerson.setBorder(BorderFactory
				.createTitledBorder(ResResource.L_REG_PERSONAL));

		// Address Tab
        //------------
		m_InputPanelHomeAddress = new InputPanelAddress(1);

		m_InputPanelHomeAddress.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ADDRESS));

		m_InputPanelContact = new InputPanelContact();
		
		m_InputPanelContact.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_CONTACT));

		
		// Photo Tab
		//-----------------
		m_InputPanelPhoto = new InputPanelPhoto(m_App,null,null);
	    	 
		m_TabContact = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);


		// The home address panel was built with address number 1, the same number setUserFields
		// reads back with getAddress(1).
		m_TabContact.add(m_InputPanelHomeAddress);
		m_TabContact.add(PanelFactory.createFillerY());
		m_TabContact.add(m_InputPanelContact);
		
		
		
		// Add Photo Tab
		//--------------
		m_TabPhoto = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Glue on both sides centres the photo panel horizontally.
		m_TabPhoto.add(Box.createHorizontalGlue());
		m_TabPhoto.add(m_InputPanelPhoto);
		m_TabPhoto.add(Box.createHorizontalGlue());
		

	                
        // Tab For Logging Into Online Store
        //----------------------------------
		
		// info texts about the online store

		boolean [] sepIdx  = new boolean[] { true, false };
		// The descriptions are read-only text fields, not labels.
		JTextField onlineDescr1 = new JTextField(ResResource.L_ONLINE_DESCRIPTION1);
		onlineDescr1.setEditable(false);
		
		JTextField onlineDescr2 = new JTextField(ResResource.L_ONLINE_DESCRIPTION2);
		onlineDescr2.setEditable(false);
		
		JComponent [] comps = { onlineDescr1,
								onlineDescr2 };
		
		JPanel onlineDescr = PanelFactory.createVerticalComponentPanel(comps, sepIdx);

		// button opening the online store web link
		
		JButton onlineShopBut = new JButton(ResResource.L_ONLINE_SHOP_LINK);
		
		onlineShopBut.addActionListener(new ActionListener() {
		
			  public void actionPerformed(ActionEvent ae) {
				String url = RxSettings.getGS(902, "http://");
				boolean success = false;

				try {
					// browse catches and logs its own Exceptions, so the fallback message below
					// appears only when a Throwable escapes the wrapper.
					UserAdmDlg.DesktopWrapper dw = new UserAdmDlg.DesktopWrapper();
					dw.browse(url);
					success = true;
				} catch (Throwable t) {  
					t.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("UserAdmDlg: Failed to open browser: " + t.getMessage());	
					success = false;
				} 			
				
				if(!success) {
	                try {
	    				// Uses a null parent, so the message is not tied to this dialog's window.
	    				JOptionPane.showMessageDialog(null, "Web link not found at\n" + url);
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
				}
			  }      
		});
		

		JComponent []onlinebutts = { onlineShopBut };

		JPanel onlineShopPanel = PanelFactory.createButtonPanel(onlinebutts);
		
		
		// Group with user's on-line account connection settings field
		//------------------------------------------------------------

		JPanel onlineAccountPanel = PanelFactory.createInputPanel(m_labelStringsOnlineAccount,
																  m_entryFieldsOnlineAccount,
																  null);
		// Holds the online username and password fields that setUserFields fills from attributes
		// 110 and 111.
		onlineAccountPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_ONLINE_ACCOUNT_GB));

		// Online Subscription Panel
        //--------------------------
		JPanel subscription = CreateOnlineSubscriptionPanel();
		
		
		// layout all elements to same size
		//----------------------------------
		JComponent [] onlinecomponents = { onlineDescr,
											onlineShopPanel,
											onlineAccountPanel,
											subscription };

		LayoutTools.makeSameSize(onlinecomponents, (short) 1);	

		
		
		// layout all components to the tab
		//---------------------------------
		m_TabOnline = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Add the Online Store info panel to the tab
		m_TabOnline.add(onlineDescr);
		// The shop button row sits directly under the description, with no filler between them.
		m_TabOnline.add(onlineShopPanel);
		
		// Add the User's Account Connection to Tab
		m_TabOnline.add(onlineAccountPanel);
		
		m_TabOnline.add(PanelFactory.createFillerY());
		
		
		// Tabbed Panel for Tab Components
        //--------------------------------
		m_TabbedPane = new JTabbedPane();
		  
		m_TabbedPane.add(AdmText.L_USER, m_TabUser);
		m_TabbedPane.add(ResResource.L_REG_PERSONAL, m_InputPanelPerson);
		m_TabbedPane.add(ResResource.L_REG_CONTACT, m_TabContact);
		// With this tab missing in add mode, every later tab shifts down by one index.
		if(m_CUser != null) m_TabbedPane.add(ResResource.L_PHOTO, m_TabPhoto); // photo tab only for an existing user
		m_TabbedPane.add(ResResource.L_ONLINE_TAB, m_TabOnline);
		

		
		// The cast assumes RxDialog's content pane is a JPanel.
		JPanel contentPane = (JPanel) getContentPane();

		contentPane.setBorder(PanelFactory.createFillerBorder());
		contentPane.add(m_TabbedPane);
		addOkCancelPanel();

		pack();

		// Puts the cursor in the username field. For an existing user, setUserFields later makes
		// that field unfocusable.
		m_entryFieldsUser[0].requestFocusInWindow();
	}
	//--------------------------------------------------------------------------
	private JPanel createGroupPanel(JPanel userPanel) {


		// An empty titled panel is still returned when there are no groups; in that case
		// m_groupBoxes is never set.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		if (m_CGroups != null && m_CGroups.isEmpty() == false) {
			
			// The checkbox labels come from AdmTools.getGroupNames, not from m_CGroups. Index
			// matching between the two depends on both giving the same order.
			String [] groupNames = AdmTools.getGroupNames();
			
			final boolean bMinMargin = true;
			
			m_groupBoxes = UITools.createCheckBoxes(groupNames, bMinMargin);
			
			JComponent [] comp1 = new JComponent[m_groupBoxes.length];
			JComponent [] comp2 = new JComponent[m_groupBoxes.length];
			
			// The left column takes the larger half. With 5 boxes, 5 - 5/2 = 3 go left and 2 go
			// right. With fewer than 4 boxes, all of them go left.
			int nBeg2 = m_groupBoxes.length - (m_groupBoxes.length/2);

			if(m_groupBoxes.length < 4) nBeg2 = m_groupBoxes.length;
			
			// first column
			for(int n=0; n<nBeg2; n++) comp1[n] = m_groupBoxes[n];
			
			// second column
			for(int n=nBeg2; n<m_groupBoxes.length; n++) comp2[n] = m_groupBoxes[n];
				
			
			JPanel panelLeft = PanelFactory.createVerticalComponentPanel(comp1, null);
			JPanel panelRight = PanelFactory.createVerticalComponentPanel(comp2, null);
			
			Dimension dLeft = panelLeft.getMaximumSize(); 
			Dimension dRight = panelRight.getMaximumSize(); 
			Dimension dU = userPanel.getMaximumSize();

			// Splits the spare width into three equal gaps: before, between and after the columns.
			// For example, a width of 600 with two 150-wide columns gives gaps of 100.
			int nDelta = (dU.width - (dLeft.width + dRight.width)) / 3;
			
			// When the columns are as wide as the reference or wider, no spacers are added.
			if(nDelta > 0)
				panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));
			
			panel.add(panelLeft);
			
			if(nDelta > 0)
				panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));

			panel.add(panelRight);

			if(nDelta > 0)
				panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));

			
			
		}

		
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_MEMBER_OF_GROUPS));
		
		return panel;
	}
	//--------------------------------------------------------------------------
	private JPanel createRolePanel() {

		
		m_ComboProviderType = PanelFactory.createComboBox(m_ProviderTypes);


		
		// Unchecking clears the combo selection to -1 and disables it, so onOK's index check then
		// skips attribute 50. setSelected in setUserFields does not fire this action, so only
		// clicks change the combo's enabled state.
		final Action action = new AbstractAction(AdmText.L_USER_IS_PROVIDER) {
			public void actionPerformed(ActionEvent e) {

				AbstractButton button = (AbstractButton) e.getSource();
				if (!button.isSelected()) {
					m_ComboProviderType.setSelectedIndex(-1);
					m_ComboProviderType.setEnabled(false);
				}
				else {
					m_ComboProviderType.setEnabled(true);
				}
			}
		};

		m_CheckBoxIsProvider = new JCheckBox(action);
		
		m_CheckBoxIsPatient = new JCheckBox(AdmText.L_USER_IS_PATIENT);
		
		m_CheckBoxIsProvider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckBoxIsProvider.setAlignmentY(Component.TOP_ALIGNMENT);

		m_CheckBoxIsPatient.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckBoxIsPatient.setAlignmentY(Component.TOP_ALIGNMENT);

		// panel for Provider stuff
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_ROLES));

		// Two fillers indent the provider type row under the provider checkbox.
		JPanel cpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(new JLabel(AdmText.L_PROVIDER_TYPE));
		cpanel.add(m_ComboProviderType);

		panel.add(m_CheckBoxIsProvider);
		panel.add(cpanel);
		panel.add(m_CheckBoxIsPatient);

		return panel;
	}
	
	//--------------------------------------------------------------------------
	private JPanel CreateOnlineSubscriptionPanel() {
		
		final Action CBaction = new AbstractAction(ResResource.L_ONLINE_CB_OTHER_ACC) {
			public void actionPerformed(ActionEvent e) {

				AbstractButton button = (AbstractButton) e.getSource();
				if (!button.isSelected()) {

				}
				else {

				}
			}
		};
		m_CheckBoxUseOtherAccount = new JCheckBox(CBaction);
		// The checkbox is disabled from the start, so it cannot be toggled.
		m_CheckBoxUseOtherAccount.setEnabled(false);
		
		final Action butAction = new AbstractAction(ResResource.L_ONLINE_VERIFY) {
			public void actionPerformed(ActionEvent e) {

				AbstractButton button = (AbstractButton) e.getSource();
				if (!button.isSelected()) {
					
				}
				else {
				}
			}
		};
		
		JButton butVerify = new JButton(butAction);
		butVerify.setEnabled(false); 
		
		m_CheckBoxUseOtherAccount.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckBoxUseOtherAccount.setAlignmentY(Component.TOP_ALIGNMENT);

		// A 40-column field shown in the row next to its label and the verify button.
		m_InputSubscription = new JTextField(40);
		m_InputSubscription.setEnabled(false);
		
		// panel for Subscription stuff
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(ResResource.L_ONLINE_SUBSCRIPTION_GB));

		// Sub panel One: Checkbox alone in row
		
		// Sub panel Two: Label + Input field + Buttton
		
		JPanel cpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(new JLabel(ResResource.L_ONLINE_SUBSCR_USER));
		cpanel.add(m_InputSubscription);
		cpanel.add(butVerify);


		panel.add(m_CheckBoxUseOtherAccount);
		panel.add(cpanel);


		return panel;
	}

	//--------------------------------------------------------------------------
	JPanel createPropertiesPanel() {

        // Stands for attribute 70, which setUserFields checks by status only and onOK adds or
        // removes.
        m_CheckBoxDAListener = new JCheckBox(AdmText.L_LISTENS_DEV_ALERTS);
		
		m_CheckBoxDAListener.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckBoxDAListener.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_PROPERTIES));

		panel.add(m_CheckBoxDAListener);

		return panel;
	}

	//--------------------------------------------------------------------------
	JPanel createUserLockingPanel() {

        // Starts unchecked; setUserFields selects it only for a stored locked value of 1.
        m_CheckBoxLockedUser = new JCheckBox(AdmText.L_UNLOCK_USER, false);
		
        m_CheckBoxLockedUser.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxLockedUser.setAlignmentY(Component.TOP_ALIGNMENT);
		
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER_LOCKING));

		panel.add(m_CheckBoxLockedUser);

		return panel;
	}

	//--------------------------------------------------------------------------
	private void createUserFields() {

		// Both arrays are sized by NUM_U_FIELDS and filled at the IDXU_ indexes, so labels and
		// fields line up by position.
		m_labelStringsUser = new String[NUM_U_FIELDS];
		m_entryFieldsUser  = new JTextField[NUM_U_FIELDS];

		m_labelStringsUser[IDXU_USERNAME] = ResourceLabels.L_Username;
		m_labelStringsUser[IDXU_PASSWORD] = ResourceLabels.L_Password;
		m_labelStringsUser[IDXU_RT_PASSWORD] = ResResource.L_RETYPE_PASSWORD;
		m_labelStringsUser[IDXU_ADUSERNAME] = ResResource.L_AD_USERNAME;

		m_entryFieldsUser[IDXU_USERNAME] = new RxTextField(25);
		m_entryFieldsUser[IDXU_PASSWORD] = new RxPasswordField(25);
		m_entryFieldsUser[IDXU_RT_PASSWORD] = new RxPasswordField(25);
		m_entryFieldsUser[IDXU_ADUSERNAME] = new RxTextField(25);

		
		// Online Credentials Fields
		
		m_labelStringsOnlineAccount = new String[NUM_U_FIELDSONLINE];
		m_entryFieldsOnlineAccount  = new JTextField[NUM_U_FIELDSONLINE];
		
		m_labelStringsOnlineAccount[IDXU_USERNAMEONLINE] = ResResource.L_ONLINE_USER;
		m_labelStringsOnlineAccount[IDXU_PASSWORDONLINE] = ResourceLabels.L_Password;

		
		// Created here rather than in the online tab code, because create_GUI builds the online
		// panel from these arrays.
		m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE] = new RxTextField(40);
		m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE] = new RxPasswordField(40);

	}

	//--------------------------------------------------------------------------
	// when updating a user
	//
	private final void setUserFields() {

		// With no person record, only the account fields and groups below are filled.
		CPerson cperson = m_CUser.getCPerson();

		if (cperson != null) {

			m_InputPanelPerson.setPerson(cperson.getPerson());

			// home address
			m_InputPanelHomeAddress.setAddress(cperson.getAddress(1));
			
			m_InputPanelContact.setAttributeTexts(cperson);
			
			// The photo panel gets the application's current user and the person wrapped as a
			// patient.
			m_InputPanelPhoto.setPatientPhoto(m_App.getCurrentUser(), new CPatient(m_CUser.getCPerson()));
			 
			
			// check user's roles (1 = patient, 2 = provider)
			PersonAttrib attrib = cperson.getAttrib(1);

			// A role counts only when its attribute has status 1 and a non-zero value.
			if (attrib != null && attrib.getStatus() == 1		
									&& attrib.getIntValue() != 0) {
				m_CheckBoxIsPatient.setSelected(true);
			}

			attrib = cperson.getAttrib(2);

			if (attrib != null && attrib.getStatus() == 1		
					&& attrib.getIntValue() != 0) {
				
				m_CheckBoxIsProvider.setSelected(true);
				
				// provider type
			    attrib = cperson.getAttrib(50);
				
				// Maps the stored code back to a combo index. The loop keeps the last match, so
				// code 2 selects index 2. An unknown code leaves the combo as it is.
				if (attrib != null && attrib.getStatus() == 1) {
					int index = -1;
					int type = attrib.getIntValue();
					for(int n=0; n<m_ProviderCodes.length; n++) 
						if(type == m_ProviderCodes[n]) index = n;
					if(index > -1) m_ComboProviderType.setSelectedIndex(index);
					
				}
				
				// check user's online account info (110 = username, 111 = password)
				
			    attrib = cperson.getAttrib(110);
			    
			    // Online account fields are only filled inside the provider branch. The stored
			    // password is decrypted with the same TxtEncrypter settings that setCloudKeys uses
			    // to encrypt it.
			    if(attrib != null && attrib.getStatus() == 1) {
					m_entryFieldsOnlineAccount[0].setText(attrib.getStringValue());

					attrib = cperson.getAttrib(111);
					m_entryFieldsOnlineAccount[1].setText(new TxtEncrypter(20, passwE).decrypt(attrib.getStringValue()));
			    	
			    }
				
			}
			
			// check user's "get device alerts" flag
			
		    attrib = cperson.getAttrib(70);
		    
		    // The alerts flag depends only on the attribute having status 1; its value is not
		    // read.
		    if(attrib != null && attrib.getStatus() == 1) {
				m_CheckBoxDAListener.setSelected(true);
		    	
		    }

		    // user is locked
		    attrib = cperson.getAttrib(107);
		    
		    if(attrib != null && attrib.getStatus() == 1) {
		    	// Only the value 1 checks the box; any other value leaves it unchecked.
		    	int user_locked =  cperson.getAttribInteger(107);
		    	
		    	if(user_locked == 1) {
					m_CheckBoxLockedUser.setSelected(true);

		    	} else {
					m_CheckBoxLockedUser.setSelected(false);
		    	}

		    }
			
		}

		User user = m_CUser.getUser();

		// The username is shown read-only. getUserFromUI still reads it back, so an update keeps
		// the same username.
		m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
		
		m_entryFieldsUser[IDXU_USERNAME].setEditable(false);

		// do not allow focus on the username while updating it
		m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
		// The next two lines put the stored password into both password fields. isInputOk
		// therefore sees them matching, and updateUser sees the password unchanged unless a new
		// one is typed.
		m_entryFieldsUser[IDXU_ADUSERNAME].setText(user.getAduserName());
		
		// password
		m_entryFieldsUser[IDXU_PASSWORD].setText(user.getPassword());
		// retyped password
		m_entryFieldsUser[IDXU_RT_PASSWORD].setText(user.getPassword());

		LinkedList<GroupMembership> groupMemberships = m_CUser
				.getGroupMemberships();

		if (groupMemberships != null) {

			Iterator<GroupMembership> iter = groupMemberships.iterator();

			while (iter.hasNext()) {

				GroupMembership membership = iter.next();
				
				// Only memberships with status 1 check a box.
				if (membership.getStatus() != 1)
					continue;

				int groupID = membership.getGroupID();

				// get the group and set the checkbox accordingly
				int nGroups = m_CGroups.size();
				
				// Scans every group for the membership's ID and checks the box at the same index.
				for (int n = 0; n < nGroups; n++) {

					CGroup cgroup = m_CGroups.get(n);

					Group group = cgroup.getGroup();

					if (group.getGroupID() == groupID)
						m_groupBoxes[n].setSelected(true);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	private final User getUserFromUI(User oldUser) {

		User user = null;

		if (oldUser != null) {
			// Starts from a copy of the stored user, so fields this dialog does not edit carry
			// over. Username, password and AD username are then taken from the form.
			user = new User(oldUser);
		} else {
			user = new User();
		}

		user.setUsername(m_entryFieldsUser[IDXU_USERNAME].getText());
		// The password is read as plain text here; insertUser or updateUser passes it through
		// LoginModule.crPwd before saving.
		user.setPassword(new String(((JPasswordField) m_entryFieldsUser[IDXU_PASSWORD]).getPassword()));
		user.setAduserName(m_entryFieldsUser[IDXU_ADUSERNAME].getText());

		return user;
	}
	//--------------------------------------------------------------------------
	private void getOnlineAttribute(LinkedList<PersonAttrib> attributes) {

					// online username
					PersonAttrib attrib = new PersonAttrib();

					// Both online attributes are always added, even when empty. The password stays
					// plain here, and setCloudKeys encrypts it later.
					attrib.setAttribType(110);
					attrib.setStringValue(m_entryFieldsOnlineAccount[0].getText());
					
					attributes.add(attrib);
					
					// online password
					attrib = new PersonAttrib();
					
					attrib.setAttribType(111);
					attrib.setStringValue(new String(((JPasswordField) m_entryFieldsOnlineAccount[1]).getPassword()));
					
					attributes.add(attrib);
	}

	
	
	//--------------------------------------------------------------------------
	private LinkedList<GroupMembership> getGroupsFromUI() {

		// Go through the checkboxes and mark the membership-
		// structures for those groups, the user belongs to
		//
		LinkedList<GroupMembership> groupMemberships = new LinkedList<GroupMembership>();

		// Builds one membership per checked box, with only the group ID set. When nothing is
		// checked the list is empty, and onOK rejects that.
		int size = m_CGroups.size();

		for (int n = 0; n < size; n++) {
			

			if (m_groupBoxes[n].isSelected()) {
				
				CGroup cgroup = m_CGroups.get(n);

				GroupMembership groupMembership = new GroupMembership();
				groupMembership.setGroupID(cgroup.getGroup().getGroupID());
				groupMemberships.add(groupMembership);
			}
		}

		return groupMemberships;
	}

	//--------------------------------------------------------------------------
	private boolean isInputOk(User user, Person person) {

		// The password check runs first and returns at once, before any field check.
		String strMissingField = null;

		// check matching passwords
		String pwd = new String(((JPasswordField) m_entryFieldsUser[IDXU_PASSWORD]).getPassword());
		String pwd_rt = new String(((JPasswordField) m_entryFieldsUser[IDXU_RT_PASSWORD]).getPassword());

		if (pwd.equals(pwd_rt) == false) {

			String strMsg = ResResource.E_PASSWORDS_DONT_MATCH;
			String strCaption = "";
			JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
			m_TabbedPane.setSelectedComponent(m_TabUser);
			
			return false;
		}

		// Check person ...
		if (person.getFirstName().length() == 0) {
			// The three checks run in order and each overwrites strMissingField, so only the last
			// missing field is reported and its tab shown. For example, an empty last name and an
			// empty username give a username message with the User tab selected.
			strMissingField = ResourceLabels.L_FirstName;
			m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
			m_InputPanelPerson.setInitialFocus();
		}

		if (person.getLastName().length() == 0) {
			strMissingField = ResourceLabels.L_LastName;
			
			m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
			m_InputPanelPerson.setInitialFocus();
		}

		// Check username ...
		if (user.getUsername().length() == 0) {

			m_entryFieldsUser[IDXU_USERNAME].requestFocus();
			strMissingField = m_labelStringsUser[IDXU_USERNAME];

			m_TabbedPane.setSelectedComponent(m_TabUser);
			
		}

		if (strMissingField != null) {

			String strCaption = RxText.E_REQ_FIELD_MISSING;
			String strMsg = strCaption + "\n" + strMissingField;
			JOptionPane.showMessageDialog(this, strMsg, strCaption,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	//--------------------------------------------------------------------------
	private LinkedList findUser(User user) throws Exception {

		// The query holds only the username; the proxy returns the list of users matching it.
		User quser = new User();
		quser.setUsername(user.getUsername());

		return m_ResourceProxy.selectUser(quser);
	}

	//--------------------------------------------------------------------------
	private boolean findADlogon(User user) {

		boolean bRet = false;
		CUser cuser = null;

		// An empty AD username gives false without a lookup.
		String strADlogon = user.getAduserName();

		if (strADlogon.length() != 0) {
			try {

				// The AD name counts as taken when getADUser returns normally. Any exception is
				// treated as not found.
				cuser = LoginModule.getADUser(m_ResourceProxy, strADlogon);
				bRet = true;

			} catch (Exception ex) {

			}
		}

		return bRet;
	}

	//--------------------------------------------------------------------------
	private boolean areMembershipsEqual(CUser cuser_old, CUser cuser_new) {

		boolean equals = true;

		LinkedList<GroupMembership> memberships_old = cuser_old
				.getGroupMemberships();
		LinkedList<GroupMembership> memberships_new = cuser_new
				.getGroupMemberships();

		// A null list counts as size 0, so old null and new empty compare as equal sizes.
		int size_old = memberships_old != null ? memberships_old.size() : 0;
		int size_new = memberships_new != null ? memberships_new.size() : 0;

		if (size_old != size_new)
			equals = false;

		if (memberships_old != null) {

			for (GroupMembership mem_old : memberships_old) {
			
				// Each old membership is looked up in the new user by group ID. A match with the
				// same status is marked clean as a side effect. For example, old {A,B} and new
				// {A,C} have equal size, but B is missing, so the result is false and A is marked
				// clean.
				GroupMembership mem_new = cuser_new.getMembership(mem_old.getGroupID());
				
				if (mem_new != null && mem_new.getStatus() == mem_old.getStatus()) {
					if (mem_new != null) mem_new.setClean();
					
				} else {
				
					equals = false;
				}
			}
		}

		return equals;
	}

	//--------------------------------------------------------------------------
	private void markRemovedMemberships(CUser cuser_old, CUser cuser_new) {

		LinkedList<GroupMembership> memberships_old = cuser_old
				.getGroupMemberships();
		LinkedList<GroupMembership> memberships_new = cuser_new
				.getGroupMemberships();

	  // 1. go through the old memberships and look, if some has been removed
	  // 2. for those mark STATUS_REMOVE into the new memberships
	  //    and add them into the new ones
	  //
		if (memberships_old != null) {

			for (GroupMembership mem_old : memberships_old) {

				// Old groups with no new membership are copied with status 3 and added to the new
				// list, so the proxy can see the removal. updateUser calls this after
				// areMembershipsEqual, so the added entries do not affect the size check.
				GroupMembership mem_new = cuser_new.getMembership(mem_old.getGroupID());
				
				if (mem_new == null) {
					// Mark STATUS_REMOVE into the new
					mem_new = new GroupMembership(mem_old);
					mem_new.setStatus(3);
					memberships_new.add(mem_new);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	private CUser insertUser(CUser cuser) throws Exception {

		// failed, if a user exists with this name
		User user = cuser.getUser();
		// Three checks run in order: person external ID, username, then AD logon. Each failure
		// shows a warning and returns null, so onOK keeps the dialog open.
		Person person = cuser.getCPerson().getPerson();

		if (ResTools.findPersonByExtID(m_ResourceProxy, person.getExternalID(), null) != null) {

			JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, ResResource.T_PERSON_EXISTS,
													JOptionPane.WARNING_MESSAGE);
			m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
			m_InputPanelPerson.setInitialFocus();
			return null;
		}


		LinkedList list = findUser(user);

		if (list != null && list.size() > 0) {

			JOptionPane.showMessageDialog(this, AdmText.M_USER_EXISTS, AdmText.T_USER_EXISTS, 
													JOptionPane.WARNING_MESSAGE);
			return null;
		}

		if (findADlogon(user)) {
			JOptionPane.showMessageDialog(this, AdmText.M_ADUSER_EXISTS, AdmText.T_USER_EXISTS,
													JOptionPane.WARNING_MESSAGE);
			return null;
		}

		// The typed password is replaced by the crPwd result before the record is stored.
		String pwd = LoginModule.crPwd(user.getPassword());
		user.setPassword(pwd);

		// set password set date
		cuser.getCPerson().setAttrib(109, RxTimeTools.getDateInt());
		
		// Runs before the insert so the encrypted online password and any new keys are saved with
		// the user.
		setCloudKeys(cuser);
		
		// Returns whatever the proxy returns as the stored user.
		cuser = m_ResourceProxy.insertUser(cuser);


		return cuser;
	}

	//--------------------------------------------------------------------------
	private boolean updateUser(User user, CPerson cperson, LinkedList<GroupMembership> groupMemberships) throws Exception {

		User old_user = m_CUser.getUser();

		boolean isDirty = false;

		Person old_person = m_CUser.getCPerson().getPerson();
		Person new_person = cperson.getPerson();

		// Takes over the stored person ID so the update targets the same person.
		new_person.setPersonID(old_person.getPersonID());

		// The AD name is checked for duplicates only when it differs from the stored one.
		if (user.getAduserName() != null) {

			if (!user.getAduserName().equals(old_user.getAduserName())) {

				if (findADlogon(user)) {
					JOptionPane.showMessageDialog(this, AdmText.M_ADUSER_EXISTS, AdmText.T_USER_EXISTS,
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}

		// eventually surname etc could be null,
		// i.e. the person was stored without all above defined
		if ( (old_person.getGender() == null && new_person.getGender() != null)
				|| (old_person.getInitials() == null && new_person.getInitials() != null)
				|| (old_person.getMaidenName() == null && new_person.getMaidenName() != null)
				|| (old_person.getMaritalStatus() == null && new_person.getMaritalStatus() != null)
				|| (old_person.getNameSuffix() == null && new_person.getNameSuffix() != null)
				|| (old_person.getNickName() == null && new_person.getNickName() != null)
				|| (old_person.getOccupation() == null && new_person.getOccupation() != null)
				|| (old_person.getSecondName() == null && new_person.getSecondName() != null)
				|| (old_person.getThirdName() == null && new_person.getThirdName() != null)
				|| (old_person.getTitle() == null && new_person.getTitle() != null)) {

			isDirty = true;

 		} else if (old_person.isEqual(new_person) == false) {

			isDirty = true;

		} else if (cperson.isDirty()) {
			
		    // cperson's addresses have changed?
		    
			isDirty = true;

		} else {

			new_person.setClean();

		}

	    
		// check if attributes have been changed
	    boolean setEqClean = true;
	    
	    // Compares the stored person's attributes with the new ones; any difference marks the
	    // update dirty.
	    if(!m_CUser.getCPerson().attributesEqual(cperson, setEqClean)) {
	    	isDirty = true;
	    	
	    }

		// Copies the stored user and person IDs so the update targets the existing rows.
		user.setUserID(m_CUser.getUser().getUserID());
		user.setPersonID(m_CUser.getUser().getPersonID());

		user.setExternalID(m_CUser.getUser().getExternalID());

		user.setSystemID(m_CUser.getUser().getSystemID());

		// A non-null AD name that differs from the stored one, or replaces a stored null, marks
		// the user dirty. A null new name changes nothing here.
		if (user.getAduserName() != null) {

			if (old_user.getAduserName() != null) {
				
				if (!user.getAduserName().equals( old_user.getAduserName())) {
					isDirty = true;
				}
				
			} else {
				isDirty = true;
			}
		}
		
		// The user is marked clean only when username and password equal the stored values and
		// nothing above is dirty. Any person or attribute change therefore also sends the user
		// through the else branch.
		if (user.getUsername().equals(old_user.getUsername())
				&& user.getPassword().equals(old_user.getPassword()) && 
				isDirty == false) {

			user.setClean();

		} else {

			// A typed password differs from the stored value and is passed through crPwd. The lock
			// counter, attribute 108, is reset, and attribute 109 gets today's date.
			if (!user.getPassword().equals(old_user.getPassword())) {
				
				String pwd = LoginModule.crPwd(user.getPassword());
				user.setPassword(pwd);
				
				// if a user has been locked, then resetting the user's password will clear it
				
				cperson.setAttrib(108, 0);
				
				// password set date
				cperson.setAttrib(109, RxTimeTools.getDateInt());
				
				
			}

			// Clears the updated date and time on every user that is not clean.
			user.setUpdatedDate(0);
			user.setUpdatedTime(0);

			isDirty = true;
		}
		

		// check if the online password has been changed
		boolean bUpdatePW = false;

		CPerson oldCPerson = m_CUser.getCPerson();

		try {
			// Compares the stored and the new online password attributes as strings. Any
			// exception, such as from a missing attribute, counts as a change.
			if(!oldCPerson.getAttrib(111).getStringValue().
								equals(cperson.getAttrib(111).getStringValue()))
					bUpdatePW = true;
		} catch(Exception ex) {
			bUpdatePW = true;
		}

		if(bUpdatePW) isDirty = true;
		
		
		CUser cuser = new CUser(cperson, user, groupMemberships,    null);

		// Check, if the memberships of the user have changed
		if (areMembershipsEqual(m_CUser, cuser) == false)
			isDirty = true;

		markRemovedMemberships(m_CUser, cuser);
		
		// Runs whether or not anything changed, so keys may still be created or sent to the cloud.
		setCloudKeys(cuser);
		
		if (isDirty) {
			// Only a dirty update is written. The stored user is refreshed in place, and its
			// permissions are reloaded from the new memberships. The method returns true either
			// way so onOK closes the dialog.
			cuser = m_ResourceProxy.updateUser(m_CUser, cuser);

			m_CUser.updateContents(cuser);

			if (groupMemberships != null) {
				// Select permissions
				int[] permissions = m_ResourceProxy.getPermissions(m_CUser
						.getGroupMemberships());
				m_CUser.setPermissions(permissions);
			}
		}

		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	protected int getHelpCode() {
		return 913;
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onOK() {

		User oldUser = null;

		if (m_CUser != null) {
			oldUser = m_CUser.getUser();
		}

		// Copies the stored user when editing, so its IDs survive into updateUser.
		User user = getUserFromUI(oldUser);

		Person oldPerson = null;
		CPerson oldCPerson = null;
		
		if (m_CUser != null) {
			oldPerson = m_CUser.getCPerson().getPerson();
			oldCPerson = m_CUser.getCPerson();
		}

		// The personal panel builds the Person from the stored one when editing.
		Person person = m_InputPanelPerson.getPerson(oldPerson);

		if (isInputOk(user, person) == false) return;

		LinkedList<GroupMembership> groupMemberships = getGroupsFromUI();

		// At least one group must be checked before saving.
		if (groupMemberships == null || groupMemberships.isEmpty()) {
			JOptionPane.showMessageDialog(this,  AdmText.M_GROUP_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Attributes are gathered in order: contact, personal tab, then online account. Role and
		// flag attributes are set on the CPerson afterwards.
		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
		m_InputPanelContact.getAttributes(attributes);
		
		// Get the attributes from personal tab
		m_InputPanelPerson.getAttributes(attributes);
		
		getOnlineAttribute(attributes);

		
		// addresses
		Address address = m_InputPanelHomeAddress.getAddress();

		LinkedList<Address> addresses = new LinkedList<Address>();

		// With no address, the list stays empty. Otherwise the address takes the person's language
		// ID.
		if (address != null) {
			// Use language field from the new person ...
			address.setLanguageID(person.getLanguageID());
			addresses.add(address);
		}

		CPerson cperson = new CPerson(person, attributes, addresses);

		// An invalid PIN lets the user save anyway or go back to editing.
		if(!m_InputPanelPerson.isPinValid()) {

			int res = JOptionPane.showConfirmDialog(this, ResResource.Q_SAVE_ANYWAY,
					ResResource.E_MSG_INVALID_SSN_NUMBER,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if(res != JOptionPane.YES_OPTION) {
				return;
			}
		}

		
		// set roles according to the check-boxes
		
		if(m_CheckBoxIsPatient.isSelected()) {

			// When editing, an unchecked role becomes a copy of the old attribute with status 3,
			// the same value markRemovedMemberships uses for removal.
			cperson.setAttrib(1, 1);

		} else {
			if(oldCPerson != null) {
			   PersonAttrib oldAttrib = oldCPerson.getAttrib(1);
			   if(oldAttrib != null) {
				   PersonAttrib newAttrib = new PersonAttrib(oldAttrib); // copy, save id
				   newAttrib.setStatus(3);
				   cperson.addAttrib(newAttrib);
			   }
			}
		}
				
		if(m_CheckBoxIsProvider.isSelected()) {

			cperson.setAttrib(2, 1);
			
			// The provider type is written only when a combo item is selected; -1 writes nothing.
			int index = m_ComboProviderType.getSelectedIndex();

			if (index >= 0) 
				cperson.setAttrib(50, m_ProviderCodes[index]);
		
		} else {
			
			if(oldCPerson != null) {
				   PersonAttrib oldAttrib = oldCPerson.getAttrib(2);
				   if(oldAttrib != null) {
					   PersonAttrib newAttrib = new PersonAttrib(oldAttrib); // copy, save id
					   newAttrib.setStatus(3);
					   cperson.addAttrib(newAttrib);
				   }
			}
		}
		
		
		// set "get device alerts" flag according to the check-box
		// only add it if it was unchecked previously
		
		if(m_CheckBoxDAListener.isSelected()) {

			// A checked box adds attribute 70 only when the stored person lacks it, so an existing
			// one is not added again.
			if(oldPerson != null) {
				PersonAttrib oldAttrib = oldCPerson.getAttrib(70);

				if(oldAttrib == null) {
					PersonAttrib newAttrib = new PersonAttrib();
					newAttrib.setAttribType(70);
					cperson.addAttrib(newAttrib);
				}
			} else {
				PersonAttrib newAttrib = new PersonAttrib();
				newAttrib.setAttribType(70);
				cperson.addAttrib(newAttrib); // no copy, does not have id
			}
		}
		else {
			// An unchecked box turns a stored attribute 70 into a copy with status 3.
			if(oldPerson != null) {
				   PersonAttrib oldAttrib = oldCPerson.getAttrib(70);
				   if(oldAttrib != null) {
					   PersonAttrib newAttrib = new PersonAttrib(oldAttrib); // copy, save id
					   newAttrib.setStatus(3);
					   cperson.addAttrib(newAttrib);
				   }
			}
		}
		
		// set "user is locked" flag according to the check-box
		
		if(!m_CheckBoxLockedUser.isSelected()) {

			// An unchecked box clears attributes 107 and 108 and stamps attribute 109 with today's
			// date. A checked box only carries over a stored 107, so checking it for a user with
			// no stored 107 adds no lock.
			cperson.setAttrib(107, 0);
			cperson.setAttrib(108, 0);
			cperson.setAttrib(109, RxTimeTools.getDateInt());
			

		} else {
			if(oldCPerson != null) {
				   PersonAttrib oldAttrib = oldCPerson.getAttrib(107);
				   if(oldAttrib != null) {
					   PersonAttrib newAttrib = new PersonAttrib(oldAttrib); // copy, save id: the lock stays
					   cperson.addAttrib(newAttrib);
				   }
			}
		}
		
		
		// add role 'user'
		
		cperson.setAttrib(3, 1);
		
		try {

			// In add mode m_CUser is assigned before insertUser. A refused insert returns null,
			// which sets it back to null and keeps the dialog open.
			if (m_CUser == null) {

				// insert into database
				m_CUser = new CUser(cperson, user, groupMemberships, null);
				m_CUser = insertUser(m_CUser);
				if (m_CUser == null) return;

			} else if (updateUser(user, cperson, groupMemberships) == false) {

				return;
			}

		} catch (Exception ex) {

			ex.printStackTrace();

			// Any proxy or key error shows its message and leaves the dialog open for another try.
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The dialog is disposed only after a successful insert or update.
		dispose();
	}

	//--------------------------------------------------------------------------
	@Override
	protected final void onCancel() {

		dispose();
	}

	//--------------------------------------------------------------------------
	protected void setCloudKeys(CUser cuser) {
		
		// online username
		String strCloudUser = cuser.getCPerson().getAttribString(110);
		
		// An empty online username returns at once, so no password encryption and no key
		// generation happen.
		if(strCloudUser.isEmpty()) return;

		// online password
		String strPwd = cuser.getCPerson().getAttribString(111);
		
		// handle users password for online
		
		TxtEncrypter encrypter = null;
		
		if(strCloudUser != null) {
			
			// encrypt the user's online password
			
			try {
				// The stored attribute 111 becomes the encrypted text, while strPwd stays plain
				// for cloud authentication below. If encryption fails, the plain value is kept.
				encrypter = new TxtEncrypter(20, passwE);
				String pwdOL = encrypter.encrypt(strPwd);
	
				// set the encrypted password as the user's password for online
				
				cuser.getCPerson().setAttrib(111, pwdOL);
				
			} catch (Exception ex) {
				System.out.println("FAILED to handle online cloud user data");

			}

		}

		// always handle the user's pub/prv keys
		
		// get current private key. If it doesn't exist, create the keys 
		String strprvKeyOL = null;
		String strpubKey = null;
		
		// A new key pair is generated only when the person has no private key. Both keys are then
		// set on the person, so the following proxy call stores them.
		String prvKey = cuser.getCPerson().getPrivateKey();
		
		if(prvKey == null) {
		
			KeysGenerator kGen = new KeysGenerator(); 
			
			if(kGen != null) {
				kGen.createKeys();
				strpubKey = kGen.getPublicKey();
				cuser.getCPerson().setPublicKey(strpubKey);
				String strprvKey = kGen.getPrivateKey();
				cuser.getCPerson().setPrivateKey(strprvKey);

			} else {
				System.out.println("Could not create pub/prv key for the user");
			}

			
		    // send public key to online server

			if(strpubKey != null && strCloudUser != null) {
				
				// The cloud service comes from the application. When none is available, the key is
				// not sent.
				ICloudServices cloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class); 
				
				if(cloudServices != null) {
					
					// The new public key is sent only when authenticate returns 200.
					int nRet = cloudServices.authenticate(strCloudUser, strPwd);

					if(nRet == 200)	{

						nRet = cloudServices.setUsersPublicKey(strpubKey);

					} else {
						System.out.println("FAILED to send public key into cloud because "
								+ "user was not autheticated on cloud. Wrong password? "
								+ "Network down/cloud unavailable? Wrong user?");
					}
				}
			}
		}
		
		if(strCloudUser != null) {
			
			ICloudServices cloudServices = (ICloudServices) m_App.getServiceProvider(ICloudServices.class); 
			
			if(cloudServices != null) {
				
				// Checks whether the cloud holds a public key for this user. If getUsersPublicKey
				// returns null, it authenticates again and re-sends the key just made or, failing
				// that, the one stored on the person.
				int nRet = cloudServices.authenticate(strCloudUser, strPwd);

				if(nRet == 200)	{

					String temp = cloudServices.getUsersPublicKey(strCloudUser);
					
					if (temp == null) {
						System.out.println("WARNING! Public key is not saved on cloud!");					
					}
					
					if (temp == null) {
						System.out.println("WARNING! Public key empy on cloud! Try to re-send");	
						
						if(strpubKey == null)
							strpubKey = cuser.getCPerson().getPublicKey();
						
						if(strpubKey != null) {
						
							nRet = cloudServices.authenticate(strCloudUser, strPwd);
							
							if(nRet == 200) {
								nRet = cloudServices.setUsersPublicKey(strpubKey);
								
							}
							
						} else {
							System.out.println("Public key empty. Cloud not save key into cloud!");							
						}
					}
				}
			} else {
				System.out.println("FAILED to send public key into cloud because "
						+ "user was not autheticated on cloud. Wrong password? "
						+ "Network down/cloud unavailable? Wrong user?");
			}
		}
		

	}
	//--------------------------------------------------------------------------
	// selects the cloud tab; falls back to the previous index when the
	// photo tab is missing
	//----------------------------------------
	public void selectCloudTab() {
		// In edit mode there are five tabs and index 4 is the online tab. In add mode there are
		// four, so index 4 throws and index 3 is selected.
		try {
			m_TabbedPane.setSelectedIndex(IDX_CLOUD_TAB);
		} catch (Exception ex) {
			m_TabbedPane.setSelectedIndex(3);		
		}
		return;
	}
	//------------------------------------------------------------------------------
	/**
	 * Opens a web page in the desktop's default browser.
	 */
	public class DesktopWrapper
	{

		public DesktopWrapper() throws Error
		{

		}

		/**
		 * open a browser with a specific web page
		 * @param URLStr
		 */
		public void browse(String URLStr)
		{
			try{

				// A malformed URL, a platform without Desktop support, or a failure to browse is
				// caught below and only logged.
				URL myUrl = new URL(URLStr);
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(myUrl.toURI());

			}catch(Exception e){

				RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());

			}


		}


	}

	
}
