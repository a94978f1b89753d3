/*
 * Builds a modal license form: header fields, user-count summary labels and a list of serial rows
 * on the left, and one tab of ModulePanels per software type on the right. The new-license
 * constructor keeps a LEAN proxy so onLean can fill dealer, name, country, modules and user totals
 * from an order number; the upgrade constructor fills everything from an existing CLicense via
 * setUserFields. The software combo box index is also used as the tab index, so onSoftwareChange,
 * getUserFields, getCModulesFromUI and the fill methods all act on the selected tab. On OK the
 * form is checked, turned into a CLicense by readCLicenseFromUI and inserted or updated through
 * the license proxy before the dialog closes.
 */
package velrinia.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import velrinia.res.LicLabels;
import velrinia.res.LicResource;

import ralradex.res.ResCountry;
import ralradex.res.RxText;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.types.LicenseConstants;
import obrera.typesg.Feature;
import obrera.typesg.License;


public class LicenseDlg extends RxDialog
{
	/* #p# [INSTANCE VARIABLES] */

	private ILicenseProxy 					m_LicenseProxy;
	/**
	 * Set only by the new-license constructor and stays null in upgrade mode, so onLean then shows
	 * a warning instead of fetching.
	 */
	private ILeanProxy 						m_LeanProxy;

	private CLicUser 						m_CLicUser;
	/**
	 * Null when creating a new license; onOK uses that to choose insert over update, and
	 * setUserFields returns early.
	 */
	private CLicense						m_CLicenseOld;
	/**
	 * Built by readCLicenseFromUI during onOK and null until OK passes its checks.
	 */
	private CLicense						m_CLicenseNew;

	/**
	 * Parallel with m_Comps: entry i labels component i, both indexed by the IDUX_ constants and
	 * passed together to createInputPanel.
	 */
	private String[]						m_Labels;
	/**
	 * At IDUX_ORDER_NUMBER, IDUX_USERS_INSTRUCTONS and IDUX_SERIAL_NUMS this holds a panel rather
	 * than an input, so those values are reached through m_OrderNumberField, the panel's label
	 * children or m_serialInputPanel instead.
	 */
	private JComponent[]					m_Comps;
	private JPanel                          m_ModulesPanel;

	/**
	 * One tab per entry of SOFTWARE_ARRAY, in the same order as the software combo box, so the
	 * combo's selected index is used directly as a tab index throughout.
	 */
	private JTabbedPane						m_TabbedPane;
	private JTextField                      m_OrderNumberField;
	
	private JButton							m_LeanButton;
	private JButton							m_serialAddButton;
	private JButton							m_serialDelButton;
	/**
	 * Each child is a row panel whose component 0 is the 3D check box and component 1 the serial
	 * text field; getLicenseFromUI and setUserFields depend on that order.
	 */
	private JPanel							m_serialInputPanel;
	/**
	 * Label suffixes in the same order as the array from getUserFields (total, 3D, clinic, 2D);
	 * updateUserInfo prefixes each with its count.
	 */
	private String[]                        m_userInfoStrings;
	/**
	 * Driven by change2DImplant; stays null if no module panel has code 26.
	 */
	private ModulePanel                     m_2DImplantsModule;

   /**
    * Row positions in m_Labels and m_Comps; NUMBER_FIELDS is the length of both arrays.
    */
   private static final int  IDUX_SOFTWARE_ID = 0;
   private static final int  IDUX_ORDER_NUMBER = 1;
   private static final int  IDUX_NAME = 2;
   private static final int  IDUX_EMAIL = 3;
   private static final int  IDUX_DEALER = 4;
   private static final int  IDUX_COUNTRY = 5;
   private static final int  IDUX_COMMENTS = 6;
   private static final int  IDUX_EXPIRY_DATE = 7;
   private static final int  IDUX_NUMBER_USERS = 8;
   private static final int  IDUX_USERS_INSTRUCTONS = 9;
   private static final int  IDUX_SERIAL_NUMS = 10;   
   private static final int  NUMBER_FIELDS = 11;
   private static final int  MAX_SERIAL_LENGTH = 12;
   private static final int  INITIAL_SERIAL_COUNT = 5;
   /**
    * Indices into the array returned by getUserFields.
    */
   private static final int USERS_ALL = 0;
   private static final int USERS_3D = 1;
   private static final int USERS_CLINIC = 2;
   private static final int USERS_2D = 3;
	
	
	/**
	 * Set by the upgrade constructor before createUI runs, so the LEAN button is built disabled
	 * and TextFieldListener never re-enables it.
	 */
	boolean bUpgrade = false;

 


	/**
	 * Opens an empty form for a new license; m_CLicenseOld stays null, so OK inserts rather than
	 * updates.
	 */
	public LicenseDlg( Frame ownerFrame,  ILicenseProxy proxy, ILeanProxy leanProxy, CLicUser licuser )
	{
		super( ownerFrame,  "New License", true, true );
		m_LicenseProxy = proxy;
		m_LeanProxy = leanProxy;
		m_CLicUser = licuser;
		createUI();
		setLocationRelativeTo( ownerFrame );
	}


	/**
	 * Opens the form pre-filled from clicense; no LEAN proxy is kept, and OK passes both the old
	 * and new licenses to updateCLicense.
	 */
	public LicenseDlg( Frame ownerFrame,  ILicenseProxy proxy, CLicense clicense, CLicUser licuser )
	{
		super( ownerFrame,  "Upgrade License", true, true );
		m_LicenseProxy = proxy;
		m_CLicenseOld = clicense;
		m_CLicUser = licuser;
		bUpgrade = true;
		
		createUI();
		// setUserFields needs the widgets made by createUI; updateUserInfo then recomputes the
		// summary labels from the restored user count and module panels.
		setUserFields();
		updateUserInfo();
		setLocationRelativeTo( ownerFrame );
	}


	
	
	
	
	private void createUI()
	{


		

		// The license panel is built before the module tabs, which is why onSoftwareChange guards
		// against m_TabbedPane being null.
		JComponent license = createLicensePanel();
		JComponent modules = createModulePanel();
		license.setAlignmentY( JComponent.TOP_ALIGNMENT );
		modules.setAlignmentY( JComponent.TOP_ALIGNMENT );
		JComponent[] comps = { license, modules };
		// After sizing, the combo is set to index 0, which fires its action listener; with both
		// panels now built, onSoftwareChange shows and enables only the first tab's modules.
		LayoutTools.makeSameSize( comps, (short) 1 );
		
		((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).actionPerformed( null );
		((JComboBox)m_Comps[IDUX_SOFTWARE_ID]).setSelectedIndex( 0 );

		JPanel panel = PanelFactory.createEmptyPanel( 0 );
		panel.add( PanelFactory.createFillerX() );
		panel.add( license );
		panel.add( PanelFactory.createFillerX() );
		panel.add( PanelFactory.createFillerX() );
		panel.add( PanelFactory.createFillerX() );
		panel.add( modules );
		panel.add( PanelFactory.createFillerX() );
		
		getContentPane().add( panel );

		addOkCancelPanel();
		pack();
	}


	
	private JPanel createLicensePanel()
	{

		// Labels line up with the IDUX_ indices; the last two are blank because those rows hold
		// the user summary and the serial panel.
		m_Labels =
			new String[] {
				LicLabels.L_SoftwareID,
				LicLabels.L_OrderNumber,
				LicResource.L_EndUser + " " + LicLabels.L_Name,
				LicResource.L_EndUser + " " + LicLabels.L_Email,
				LicLabels.L_Dealer,
				LicLabels.L_Country,
				LicLabels.L_Comments,
				LicLabels.L_ExpiryDate,
				LicLabels.L_NumberUsers,
				"",
				""
			};
		m_userInfoStrings = new String[]{" simultaneous Romexis logins consisting of maximum:", " 3D + 2D users,", " Clinic Management + 2D users,", " 2D users." };
			

		// Disables itself and warns, without stopping, when an active license already uses the
		// typed order number, then fetches; editing the order number re-enables it through
		// TextFieldListener.
		AbstractAction leanAction = new AbstractAction( "Fetch from LEAN" )
		{
		    public void actionPerformed( ActionEvent ae )
		    {
				if( m_LeanButton != null)
					m_LeanButton.setEnabled( false );
		    	if( !checkLicense( m_OrderNumberField.getText()) ){
		    		JOptionPane.showMessageDialog( LicenseDlg.this, "License with same order number already exists.", RxText.T_ERR_DB, JOptionPane.INFORMATION_MESSAGE );
		    	}
		    	onLean();
		    	
		    }
		};

		AbstractAction swAction = new AbstractAction( "Software change" )
		{
		    public void actionPerformed( ActionEvent ae )
		    {
		       onSoftwareChange();
		    }
		};

		// Adds one more empty serial row below the existing ones; unlike the initial rows, the new
		// row carries no tooltips.
		AbstractAction serialAddAction = new AbstractAction( "New Serial" )
		{
		    public void actionPerformed( ActionEvent e )
		    {
		    	JPanel serialInputPanelRow = PanelFactory.createEmptyPanel(0);
		    	serialInputPanelRow.add(new JCheckBox()); //TODO default value
		    	serialInputPanelRow.add( new RxTextField( MAX_SERIAL_LENGTH ) );
		    	
		    	m_serialInputPanel.add( serialInputPanelRow );
		    	// Revalidating the serial section makes the scroll pane lay out again so the new
		    	// row is included.
		    	m_Comps[IDUX_SERIAL_NUMS].revalidate();

		    	SwingUtilities.invokeLater(new Runnable() {
				     public void run() {
				        JScrollPane SPane = (JScrollPane)m_Comps[IDUX_SERIAL_NUMS].getComponent(0);
				        SPane.getVerticalScrollBar().setValue(m_serialInputPanel.getHeight());
				     }
				 });
		    }
		};



		m_Comps = new JComponent[NUMBER_FIELDS];

		// The combo index doubles as the software ID written to the license and as the tab index
		// in m_TabbedPane.
		m_Comps[IDUX_SOFTWARE_ID] = PanelFactory.createComboBox( LicenseConstants.SOFTWARE_ARRAY );
		((JComboBox) m_Comps[IDUX_SOFTWARE_ID] ).addActionListener( swAction );

		m_OrderNumberField = new JTextField( 21 );

		m_OrderNumberField.getDocument().addDocumentListener( new TextFieldListener() );
		
		m_LeanButton = new JButton( leanAction );
		m_LeanButton.setEnabled( !bUpgrade );

		JPanel leanPanel = PanelFactory.createEmptyPanel( 0 );
		leanPanel.add( m_OrderNumberField );
		leanPanel.add( PanelFactory.createFillerX() );
		leanPanel.add( m_LeanButton );
		
		m_Comps[IDUX_ORDER_NUMBER] = leanPanel;

		m_Comps[IDUX_NAME] = new JTextField( 31 );
		m_Comps[IDUX_EMAIL] = new JTextField( 31 );
		m_Comps[IDUX_DEALER] = new JTextField( 31 );
		m_Comps[IDUX_COUNTRY] = PanelFactory.createComboBox( ResCountry.COUNTRY_STRINGS );
		// Years range from 2006 up to ten years beyond the current year.
		m_Comps[IDUX_EXPIRY_DATE] =
			new DateComboBox( 2006, Calendar.getInstance().get( Calendar.YEAR )+10, true, false){
			@Override
			public Dimension getPreferredSize()
			{

				// Width is fixed at 100 and height follows the name field's current height so the
				// date row matches the text rows.
				return new Dimension( 100,  m_Comps[IDUX_NAME].getSize().height );
			}
		};
		// Every insert or removal in this field runs updateUserInfo, so the summary labels and
		// module code 11's user count follow each keystroke.
		m_Comps[IDUX_NUMBER_USERS] = new RxTextField( 5 );
		m_Comps[IDUX_NUMBER_USERS].setToolTipText( LicLabels.L_Tooltip_Users );
		((JTextField) m_Comps[IDUX_NUMBER_USERS]).getDocument().addDocumentListener( new NumberFieldListener() {
			
			public void focusGained( FocusEvent e ) {}
			public void focusLost( FocusEvent e )
			{
				updateUserInfo();
			}
		}  );

		
		 
		m_Comps[IDUX_COMMENTS] = new JTextField( 31 );
		
		JPanel userInfoPanel = PanelFactory.createEmptyPanel( 1 );
		JLabel userInfoLabel;
		// Labels start with count 0; updateUserInfo later replaces the number and reaches them by
		// child index 0 to 3, so this order must be kept.
		for( int i = 0; i <m_userInfoStrings.length; i++  ){
			userInfoLabel = new JLabel( 0 + m_userInfoStrings[i] );
			userInfoLabel.setPreferredSize( new Dimension( 350, 15 ));
			userInfoPanel.add( userInfoLabel );
		}
		m_Comps[IDUX_USERS_INSTRUCTONS] = userInfoPanel;
		
		
		// SERIAL LIST 
		
		m_serialInputPanel = PanelFactory.createEmptyPanel( 1 );
		// TODO default value for additional inputs
		for( int i=0; i<= INITIAL_SERIAL_COUNT; i++){
			// The loop runs while i <= INITIAL_SERIAL_COUNT, so six rows are created at first,
			// each with a tooltipped 3D box and a field MAX_SERIAL_LENGTH columns wide.
			JPanel serialInputPanelRow = PanelFactory.createEmptyPanel(0);
			JCheckBox dimensionBox = new JCheckBox();
			dimensionBox.setToolTipText(LicLabels.L_Tooltip_3DBox);
			serialInputPanelRow.add(dimensionBox); //TODO default value
			RxTextField serialInput = new RxTextField( MAX_SERIAL_LENGTH );
			serialInput.setToolTipText( LicLabels.L_Tooltip_SerialInput );
			serialInputPanelRow.add( serialInput );
			m_serialInputPanel.add( serialInputPanelRow );
		}
		 
		// The vertical bar is always shown and horizontal scrolling is off, so rows stack
		// vertically inside a fixed-width area.
		JScrollPane serialScrollPane = new JScrollPane( m_serialInputPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		
		////LABELS FOR  INPUT PANEL         
		JPanel inputHeader= new JPanel();
		inputHeader.setLayout(new BorderLayout());
		 
		inputHeader.add(new JLabel(" 3D"),BorderLayout.WEST);
		inputHeader.add(PanelFactory.createFillerX());
		inputHeader.add( new JLabel(LicLabels.L_SerialNumber, JLabel.CENTER), BorderLayout.CENTER);
		// The column header stays fixed above the rows while they scroll.
		serialScrollPane.setColumnHeaderView(inputHeader);
		
		 
		m_serialAddButton = new JButton(serialAddAction);
		m_serialAddButton.setToolTipText( LicLabels.L_Tooltip_SerialAddButton );
		
		JPanel serialPanel = PanelFactory.createEmptyPanel( 1 );
		
		// serialPanel's children are, in order, this spacer, the info label and the
		// scroll-plus-add-button row.
		serialPanel.add(Box.createRigidArea(new Dimension(0,20)));
		
		JPanel serialScrollAddPanel = PanelFactory.createEmptyPanel( 0 );
		JLabel info = new JLabel( "With following additional equipment:" );
		
		serialPanel.add(info);
		
		serialScrollAddPanel.add( serialScrollPane );		
		serialScrollAddPanel.add( PanelFactory.createFillerX() );
		serialScrollAddPanel.add(m_serialAddButton);
		
		serialPanel.add(serialScrollAddPanel);
		
		m_Comps[IDUX_SERIAL_NUMS] = serialPanel;


		((JTextField)m_Comps[IDUX_NAME]).setScrollOffset( 75 );
		((JTextField)m_Comps[IDUX_EMAIL]).setScrollOffset( 75 );
		((JTextField)m_Comps[IDUX_DEALER]).setScrollOffset( 75 );
		((JTextField)m_Comps[IDUX_COMMENTS]).setScrollOffset( 75 );

		// Passes NUMBER_FIELDS false flags along with the label and component arrays, which are
		// paired by index.
		return PanelFactory.createInputPanel( m_Labels, m_Comps, new boolean[NUMBER_FIELDS], false );
	}

	
	
	
	/**
	 * Forwards a button's selected state to change2DImplant; the event source must be an
	 * AbstractButton or the cast throws.
	 */
	ActionListener implantListener = new ActionListener() {
		  public void actionPerformed(ActionEvent actionEvent) {
		    AbstractButton abstractButton = (AbstractButton) actionEvent.getSource();
		    boolean selected = abstractButton.getModel().isSelected();
		    change2DImplant( selected );
		  }
		};
		
	/**
	 * Mirrors selected onto the module check box of m_2DImplantsModule and does nothing when no
	 * such panel was found.
	 */
	public void change2DImplant( boolean selected )
	{
		if( m_2DImplantsModule != null ){
			if( selected ){
				m_2DImplantsModule.setModuleCBSelected( true );
				
			}else
				m_2DImplantsModule.setModuleCBSelected( false );
		}
	}


	private JComponent createModulePanel()
	{
		
		m_ModulesPanel = PanelFactory.createEmptyPanel( 1 );
		m_TabbedPane = new JTabbedPane();

		// Tab i holds one ModulePanel for each module-type FeatureCode of software index i;
		// nothing else is added to a tab, which lets later loops cast every child.
		for( int i=0; i<LicenseConstants.SOFTWARE_ARRAY.length; i++ )
		{
			JPanel swPanel = PanelFactory.createEmptyPanel( 1 );
			swPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
			for( FeatureCode code : FeatureCode.values( i ) )
			{
				if( code.isModule() ){
					// Each panel gets this dialog as its owner; across all tabs, the first one
					// with module code 26 is kept.
					ModulePanel modPanel = new ModulePanel( code, this );
					// first 2D implants module
					if( modPanel.getModuleCodeInt() == 26 && m_2DImplantsModule == null)
						m_2DImplantsModule =  modPanel;
					
					swPanel.add( modPanel );
				}
			}
			JLabel label = new JLabel( LicenseConstants.SOFTWARE_ARRAY[i] );
			label.setAlignmentX( JLabel.LEFT_ALIGNMENT );
			// The tab title and tooltip are the software name, with no icon.
			m_TabbedPane.addTab( LicenseConstants.SOFTWARE_ARRAY[i], null, swPanel, LicenseConstants.SOFTWARE_ARRAY[i] );
		}

		return m_TabbedPane;
	}


	/**
	 * Returns null until onOK has read the form; it is already set even if the later insert or
	 * update fails.
	 */
	public CLicense getCLicenseNew()
	{
		return m_CLicenseNew;
	}

	
	

	/**
	 * Only the name is required here; when it is empty, its label is shown in an error dialog and
	 * false is returned.
	 */
	private boolean isInputOk()
	{
		String strMissingField = null;

		if(  ((JTextField)m_Comps[IDUX_NAME]).getText().length() == 0 )
			strMissingField = m_Labels[IDUX_NAME];
				
		if( strMissingField != null ){
			JOptionPane.showMessageDialog( this, strMissingField, RxText.E_REQ_FIELD_MISSING, JOptionPane.ERROR_MESSAGE );
			return false;
		}

		return true;
	}


	private void readCLicenseFromUI()
	{
		// The header comes from the left-hand fields and the module list only from the selected
		// software tab.
		License license = getLicenseFromUI();
		LinkedList<CModule> modules = getCModulesFromUI();

		m_CLicenseNew = new CLicense( license, modules );
	}





	private License getLicenseFromUI()
	{
		License license = new License();
		// Stored as the combo index, and setUserFields reads it back as a combo index, so the
		// order of SOFTWARE_ARRAY defines saved IDs.
		license.setSoftwareID( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() );
		license.setOrderNumber( m_OrderNumberField.getText() );
		license.setName( ((JTextField) m_Comps[IDUX_NAME]).getText() );
		license.setEmail( ((JTextField) m_Comps[IDUX_EMAIL]).getText() );
		license.setDealer( ((JTextField) m_Comps[IDUX_DEALER]).getText() );
		// Maps the selected country entry to its code through COUNTRY_CODES.
		license.setCountry(
			UITools.getSelectedComboBoxCode( 
				(JComboBox)m_Comps[IDUX_COUNTRY], 
				ResCountry.COUNTRY_CODES 
			)
		);
		int date = ( ( DateComboBox)m_Comps[IDUX_EXPIRY_DATE]).getDateInt();
		// A non-positive date from the combo leaves the expiry unset.
		if( date > 0 )
			license.setExpiryDate( date );
		String strNumberUsers = ((JTextField) m_Comps[IDUX_NUMBER_USERS]).getText();
		// Empty or non-numeric text leaves the user count unset, because the parse error is
		// swallowed.
		if( !strNumberUsers.equals( "" ) ){
			try{	
				int numberUsers = Integer.parseInt( strNumberUsers );
				license.setNumberUsers( numberUsers );
			}
			catch( Exception ex ){
			}
		}

		
		//SERIAL LIST
		String serialNumber = "";
		// Each row adds its text plus one space, and non-blank text is preceded by 3D_ or 2D_ from
		// the check box; rows A1 (ticked), empty, B2 (unticked) give "3D_A1  2D_B2 ", so row
		// positions survive the round trip in setUserFields.
		int fieldCount = m_serialInputPanel.getComponentCount();
		for( int i = 0; i < fieldCount; i++){
			JPanel tempPanel = (JPanel)m_serialInputPanel.getComponent(i);
			String temp =((JTextField)tempPanel.getComponent(1)).getText(); 
			if ( temp != null && !temp.equals( "" ) && !temp.equals(" ")){
				if( ((JCheckBox)tempPanel.getComponent(0)).isSelected() )
					serialNumber += "3D_";
				else
					serialNumber += "2D_";
			}
			serialNumber +=  temp+" ";
		}
		
		license.setSerialNumber( serialNumber );
		
		license.setComments( ((JTextField) m_Comps[IDUX_COMMENTS]).getText() );
		// Every license saved from this form is marked version 2.
		license.setVersion( 2 );

		return license;
	}


	private LinkedList<CModule> getCModulesFromUI()
	{

		LinkedList<CModule> cmodules = new LinkedList<CModule>();

		// Only the selected software tab contributes; modules with zero users are left out, and
		// any non-ModulePanel child is skipped by the catch.
		Component[] modules = ((JPanel) m_TabbedPane.getComponentAt( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() )).getComponents();

		for (int i = 0; i < modules.length; i++) {
			try {

				ModulePanel modulePanel = (ModulePanel) modules[i];
				if( modulePanel.getNumberUsers() != 0 )
					cmodules.add( modulePanel.getCModule() );
			}
			catch (ClassCastException e) {
			}
		}

		return cmodules;
	}





	/**
	 * Restores the form from m_CLicenseOld and returns at once in new-license mode.
	 */
	private void setUserFields()
	{
		if( m_CLicenseOld == null )
			return;

		License license = m_CLicenseOld.getLicense();
		
		
		// Setting the software index fires onSoftwareChange, so the matching tab is shown and
		// enabled before its module panels are filled below.
		m_OrderNumberField.setText( license.getOrderNumber() );
		((JComboBox) m_Comps[IDUX_SOFTWARE_ID] ).setSelectedIndex( license.getSoftwareID() );
		((JTextField) m_Comps[IDUX_NAME]).setText( license.getName() );
		((JTextField) m_Comps[IDUX_EMAIL]).setText( license.getEmail() );
		((JTextField) m_Comps[IDUX_DEALER]).setText( license.getDealer() );
		UITools.setComboBoxSelection(
			(JComboBox)m_Comps[IDUX_COUNTRY],
			ResCountry.COUNTRY_CODES,
			license.getCountry()
		);
		
		int no = license.getNumberUsers();
		// A count of zero or less leaves the field empty instead of showing 0.
		if( no > 0 ){
			((JTextField) m_Comps[IDUX_NUMBER_USERS]).setText( String.valueOf(no));
		}
		
		
		((DateComboBox)m_Comps[IDUX_EXPIRY_DATE] ).setDateInt( license.getExpiryDate() );
		((JTextField) m_Comps[IDUX_COMMENTS]).setText( license.getComments() );
		
		
		//SERIAL LIST
		String serialNumber = license.getSerialNumber();
		// Splitting on single spaces keeps inner empty entries but drops trailing ones, so "3D_A1
		// 2D_B2 " yields A1 with the box ticked, an empty row, then B2.
		String[] serialArray = serialNumber.split(" ");
		int fieldCount = m_serialInputPanel.getComponentCount();
		
		for(int i = 0;  i < serialArray.length; i++){
			// Rows are appended when the stored string has more entries than the panel has rows,
			// so no entry is dropped.
			if (i >= fieldCount){
				JPanel serialInputPanelRow = PanelFactory.createEmptyPanel(0);
		    	serialInputPanelRow.add(new JCheckBox()); //TODO default value
		    	serialInputPanelRow.add( new RxTextField( MAX_SERIAL_LENGTH ) );
		    	m_serialInputPanel.add( serialInputPanelRow );
			}
			JPanel tempPanel = (JPanel)m_serialInputPanel.getComponent(i);
			String tempString;
			// Only the 3D_ prefix ticks the box; 2D_ and unprefixed entries leave it as it is.
			if( serialArray[i].startsWith( "3D_" ) ){
				((JCheckBox)tempPanel.getComponent(0)).setSelected( true);
				tempString = serialArray[i].substring( 3 );
			}
			else if (serialArray[i].startsWith( "2D_" ) ){
				tempString = serialArray[i].substring( 3 );
			}
			else
				tempString = serialArray[i];
			((JTextField)tempPanel.getComponent(1)).setText(tempString);			
		}
		
		
		
		
		// For each panel on the selected tab, the old license's module with the same code restores
		// the user count and ticks each stored feature; modules missing from the old license keep
		// their defaults.
		Component[] modulePanels = ((JPanel) m_TabbedPane.getComponentAt( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() )).getComponents();

		for (int i = 0; i < modulePanels.length; i++)
		{
			try
			{

				ModulePanel modulePanel = (ModulePanel) modulePanels[i];
				CModule cmodule = m_CLicenseOld.getCModule( modulePanel.getModuleCodeInt() );
				if( cmodule != null ){
					modulePanel.setNumberUsers( cmodule.getNumberUsers() );
					LinkedList<Feature> features = cmodule.getFeatures();
					for( Feature feature : features )
						modulePanel.setFeatureSelected( feature.getFeatureCode(), true );
				}
			}
			catch (ClassCastException e) {
			}
		}
	}

	
	/**
	 * Resets every ModulePanel on the currently selected tab only; other tabs keep their state.
	 */
	private void clearModuleForm(){
		Component[] modulePanels = ((JPanel) m_TabbedPane.getComponentAt( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() )).getComponents();

		for (int i = 0; i < modulePanels.length; i++)
		{
			if( modulePanels[i] != null && modulePanels[i] instanceof ModulePanel){ 
				((ModulePanel) modulePanels[i]).reset();
			}
		}
	}

	
	
	 

	/**
	 * Fetches order data for the typed order number and fills the form; it needs the LEAN proxy,
	 * which exists only in new-license mode.
	 */
	private void onLean()
	{


		if( m_LeanProxy == null ){
			JOptionPane.showMessageDialog( this, "Cannot fetch from LEAN", LicResource.E_LeanConnection, JOptionPane.WARNING_MESSAGE );
			return;
		}
		String orderNo = m_OrderNumberField.getText();
		if( orderNo.equals( "" ) )
		{
			JOptionPane.showMessageDialog( this, LicResource.MSG_InsertOrderNumber, RxText.E_REQ_FIELD_MISSING, JOptionPane.INFORMATION_MESSAGE );
			m_OrderNumberField.requestFocus();
			return;
		}
		
		// Clearing happens before the fetch, so module settings are reset even when the fetch then
		// fails.
		clearModuleForm();
		
		try {
			Hashtable<String, Integer> codeTable = m_LeanProxy.getFECodes( orderNo );
			// The list is read by position: 0 is the dealer, 1 the end-user name, 2 a country code
			// that may be null.
			ArrayList<String> names = m_LeanProxy.getDealer( orderNo );
			((JTextField) m_Comps[IDUX_DEALER]).setText( names.get( 0 ) );
			((JTextField) m_Comps[IDUX_NAME]).setText( names.get( 1 ) );
			
			// setFECodes may switch the software combo, which decides which code groups
			// countNumberUsers adds up below.
			setFECodes( codeTable );
			
			((JTextField) m_Comps[IDUX_NUMBER_USERS]).setText( countNumberUsers(codeTable) );
			updateUserInfo();
			
			if( names.get(2) != null )
				UITools.setComboBoxSelection( (JComboBox)m_Comps[IDUX_COUNTRY], ResCountry.COUNTRY_CODES, names.get( 2 ) );
			  
		} catch( Exception ex)
		{
		 	// Any failure from the proxy or from reading the names list is shown to the user as
		 	// the exception itself.
		 	JOptionPane.showMessageDialog( this, ex );
		}
		
		
	}

	
	/**
	 * Picks the software from the fetched codes, then pushes the codes into each module panel of
	 * that software's tab.
	 */
	private void setFECodes( Hashtable<String, Integer> codeTable )
	{

		
	    
	    boolean isClinicSoftware = false;
	    // Any code from feature group 19 in the table selects software index 1; otherwise index 0.
	    LinkedList<String> clinicFEs = FeatureCode.getFECodes( 19 );
	    if( null != clinicFEs && clinicFEs.size() > 0){
	    	for(String s: clinicFEs){
	    		if( codeTable.containsKey( s )){
	    			isClinicSoftware = true;
	    		}
	    	}
	    }
	    
	    
	    
		// The combo's listener also reaches onSoftwareChange; the direct call keeps tab and
		// enabled state in step either way.
		if( isClinicSoftware){
		  ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).setSelectedIndex( 1 );
		  onSoftwareChange();
		}
		else{
			((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).setSelectedIndex( 0 );
			onSoftwareChange();
		}
		
		Component[] modulePanels = ((JPanel) m_TabbedPane.getComponentAt( 
				((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() )).getComponents();
		
        
		boolean containsDicomFull = false;
        boolean contains3DImplant = false;
        
		// Module code 7 is ticked when any group 8 code is present in the order.
		LinkedList<String> dicomFullFEs = FeatureCode.getFECodes( 8 );
		LinkedList<String> implantFEs = FeatureCode.getFECodes( 4 );

		if( null != dicomFullFEs && dicomFullFEs.size() > 0)
	    	for(String s: dicomFullFEs)
	    		if( codeTable.containsKey( s )) containsDicomFull = true;
		if( null != implantFEs && implantFEs.size() > 0)
	    	for(String s: implantFEs)
	    		if( codeTable.containsKey( s )) contains3DImplant = true;
		
		
		for (int i = 0; i < modulePanels.length; i++)
		{
			// Each panel is handled in its own try, so an exception skips only the remaining steps
			// for that panel.
			try
			{

				ModulePanel modulePanel = (ModulePanel) modulePanels[i];
				modulePanel.set( codeTable );
				if( modulePanel.getModuleCodeInt() == 7 && containsDicomFull)
					modulePanel.setModuleCBSelected( true );
				
				// When the JVM's user.language is FI in any case, module code 20 is ticked as
				// well.
				Properties props = System.getProperties();
				if ( ((String)props.get( "user.language")).equalsIgnoreCase( "FI" ) 
			               && modulePanel.getModuleCodeInt() == 20)
			        modulePanel.setModuleCBSelected( true );
			
				// Module code 11 gets the same total that countNumberUsers returns for the whole
				// order.
				if( modulePanel.getModuleCodeInt() == 11 ){
					try{
						int numberUsers = Integer.parseInt( countNumberUsers( codeTable ) );
						modulePanel.setNumberUsers( numberUsers );
					}catch( Exception ex){
						//do nothing
					}
				}
				
			}
			catch (Exception e) {
			}
		}
		
		
	}


	/**
	 * Sums order quantities by software: index 0 adds groups 0, 1 and 10, index 1 adds group 19,
	 * anything else gives 0. For {x:2, y:3} with x in group 0 and y in group 10 the result is "5";
	 * a code listed in two groups is added once per group.
	 */
	private String countNumberUsers( Hashtable<String, Integer> codeTable )
	{
		int nNumberUsers = 0;
		int softwareId = ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex();
		
		if( softwareId == 0 ){
			
			LinkedList<String> codes2DImaging = FeatureCode.getFECodes( 0 );
		    LinkedList<String> codes3DExplorer = FeatureCode.getFECodes( 1 );
		    LinkedList<String> codesClinic = FeatureCode.getFECodes( 10 );
		    
		    for(String s : codes2DImaging)
		    	 if( codeTable.get(s) != null)
		    		 nNumberUsers += codeTable.get(s); 
		    
		    for( String s : codes3DExplorer)
		    	 if( codeTable.get(s) != null)
		    		 nNumberUsers += codeTable.get(s); 
		    
		    for( String s : codesClinic)
		    	 if( codeTable.get(s) != null)
		    		 nNumberUsers += codeTable.get(s); 
		    
		}else if(softwareId == 1 ){
			LinkedList<String> codesClinicCare = FeatureCode.getFECodes( 19 );
			for( String s : codesClinicCare)
		    	 if( codeTable.get(s) != null)
		    		 nNumberUsers += codeTable.get(s);
			
			

		}
		return String.valueOf(nNumberUsers);
	}
	
	
	
	/**
	 * Shows the tab matching the software combo and enables the children of that tab only,
	 * disabling every other tab's panels.
	 */
	private void onSoftwareChange()
	{
		// Returns while the dialog is still being built, since the combo exists before the tabbed
		// pane.
		if( m_Comps[IDUX_SOFTWARE_ID] == null || m_TabbedPane == null )
			return;

		// An index of -1, meaning no selection, is treated as 0.
		int selectedIndex = Math.max( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex(),0  );
		m_TabbedPane.setSelectedIndex( selectedIndex );
		Component[] modules = null;

		for (int i = 0; i < LicenseConstants.SOFTWARE_ARRAY.length; i++)
		{
			modules = ((JPanel) m_TabbedPane.getComponentAt( i )).getComponents();
			

			
			if( modules == null )
				continue;

			for (int j = 0; j < modules.length; j++)
			{
				if (i == selectedIndex)
					modules[j].setEnabled( true );
				else
					modules[j].setEnabled( false );
			}
		}
		
	}

   @Override
   protected int getHelpCode()
   {
      return 0;
   }
   
   
   /**
    * Starts checking the input and shows modal dialogs in case of problems.
    * If input is ok, gets CLicense from UI and inserts/updates it into the database.
    */
   @Override
   protected void onOK()
   {
	   //* CHECKING LICENSE
	   int softwareId = ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex();
	   // The duplicate order number check runs only for new licenses of software 0 or 1.
	   boolean checkOrderNumber = false;
	   if (softwareId != 2
			   && !bUpgrade && softwareId != 3 ) 
		   checkOrderNumber = true;
	   
	   if( checkOrderNumber ){
		   if( !checkLicense( m_OrderNumberField.getText())){
				JOptionPane.showMessageDialog( this, "License with same order number already exists.", RxText.T_ERR_DB, JOptionPane.YES_OPTION);
				return;
			} 
	   }

      int[] usersArray = new int[4];
      usersArray = getUserFields();
      // A negative 2D count means the 3D and clinic module users together exceed the total typed
      // in.
      if( usersArray[ LicenseDlg.USERS_ALL] < 0 || usersArray[ LicenseDlg.USERS_3D] < 0 || usersArray[ LicenseDlg.USERS_2D] < 0 || usersArray[ LicenseDlg.USERS_CLINIC] < 0   )
      {
    	  JOptionPane.showMessageDialog( this, "Negative User number, check user fields.", RxText.T_ERR_DB, JOptionPane.YES_OPTION);
  	      return;
      }
      
      readCLicenseFromUI();
      String str = "";
      // The logged-in user's ID is stored as the updater.
      m_CLicenseNew.getLicense().setUpdatedBy( m_CLicUser.getUserID() );
      
      try
      {
    	  // New mode inserts and copies the returned ID into the new license; upgrade mode passes
    	  // the old license along for the update.
    	  if (m_CLicenseOld == null )
          {
             str = "Failed to insert CLicense";
             int id = m_LicenseProxy.insertCLicense( m_CLicenseNew );
             m_CLicenseNew.getLicense().setLicenseID( id );
          }
          else
          {
             str = "Failed to update CLicense";
             m_LicenseProxy.updateCLicense( m_CLicenseOld, m_CLicenseNew );
          }
      }
      catch( Exception ex)
      {
      	// On failure the error is printed and shown, but the dialog still closes below.
      	ex.printStackTrace();
         JOptionPane.showMessageDialog( getOwner(), str, RxText.T_ERR_DB, JOptionPane.YES_OPTION);
         System.out.println( str );
      }
      // Reached on success and failure alike.
      dispose();
   }
   
   
   /**
    * Returns {total, 3D, clinic, 2D}: 3D and clinic come from module codes 1 and 10 on the
    * selected tab, total from the users field, and 2D is the remainder. Total 10 with 3 and 2
    * gives {10, 3, 2, 5}; with the field empty, total and 2D stay 0.
    */
   private int[] getUserFields(){
	   
	   int[] usersArray= new int[4]; //allusers, usersWith3d, usersWithClinic, usersWith2d
	   
	   String strAllUsers = "0";
	      
	   LinkedList cmodules = new LinkedList<CModule>();

	   Component[] modules = ((JPanel) m_TabbedPane.getComponentAt( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() )).getComponents();

	   for (int i = 0; i < modules.length; i++) {
			   // Every child is cast to ModulePanel, which holds because createModulePanel adds
			   // nothing else to the tabs.
			   ModulePanel modulePanel = (ModulePanel) modules[i];
			   modulePanel.getFeatureCodes( );
			   if( modulePanel.getModuleCodeInt() == 1) usersArray[ LicenseDlg.USERS_3D] = modulePanel.getNumberUsers();
			   else if( modulePanel.getModuleCodeInt() == 10) usersArray[ LicenseDlg.USERS_CLINIC] = modulePanel.getNumberUsers(); 
	   }
   
	   strAllUsers= ((JTextField) m_Comps[IDUX_NUMBER_USERS]).getText();
	   if( !strAllUsers.equals("")){
		   usersArray[ LicenseDlg.USERS_ALL] = Integer.parseInt(strAllUsers);
		   usersArray[ LicenseDlg.USERS_2D ] = usersArray[ LicenseDlg.USERS_ALL] - usersArray[ LicenseDlg.USERS_3D] - usersArray[ LicenseDlg.USERS_CLINIC];
	   }
	   return usersArray;
   }
   
   
   /**
    * Refreshes the four summary labels from getUserFields and, when a total is typed, resets
    * module code 11 on the selected tab and sets its user count to that total.
    */
   public void updateUserInfo (){
	   int[] usersArray= new int[4];
	   usersArray = getUserFields();
	   
	   ((JLabel) m_Comps[IDUX_USERS_INSTRUCTONS].getComponent( 0 )).setText( usersArray[0] + m_userInfoStrings[0]);
	   ((JLabel) m_Comps[IDUX_USERS_INSTRUCTONS].getComponent( 1 )).setText( usersArray[1] + m_userInfoStrings[1]);
	   ((JLabel) m_Comps[IDUX_USERS_INSTRUCTONS].getComponent( 2 )).setText( usersArray[2] + m_userInfoStrings[2]);
	   ((JLabel) m_Comps[IDUX_USERS_INSTRUCTONS].getComponent( 3 )).setText( usersArray[3] + m_userInfoStrings[3]);
	   
	   LinkedList cmodules = new LinkedList<CModule>();
	   
	   Component[] modules = ((JPanel) m_TabbedPane.getComponentAt( ((JComboBox) m_Comps[IDUX_SOFTWARE_ID]).getSelectedIndex() )).getComponents();

	   for (int i = 0; i < modules.length; i++) {
		   ModulePanel modulePanel = (ModulePanel) modules[i];
		   modulePanel.getFeatureCodes( );
		   if( modulePanel.getModuleCodeInt() == 11 ){
			   String strAllUsers = ((JTextField) m_Comps[IDUX_NUMBER_USERS]).getText();
			   if( !strAllUsers.equals("")){
				   modulePanel.reset();
				   modulePanel.setNumberUsers( Integer.parseInt(strAllUsers));
			   }
		   }
	   }
	   
   }
   /**
    * True when no license with status 0 and this order number is found; a failed query also gives
    * true, so the check never blocks saving.
    */
   private boolean checkLicense( String orderNumber){
	   try{
		   	License lic = new License();
		   	lic.setStatus( 0 );
		   	lic.setOrderNumber( orderNumber );
			LinkedList<License> licenses = m_LicenseProxy.selectLicense( lic );
			if( licenses != null && licenses.size() > 0 )
				 return false;
			else
				return true;
		}catch( Exception e){
			return true;
		}

	}
   
   
	/**
	 * Re-enables the LEAN button after any order number edit, except in upgrade mode.
	 */
	private class TextFieldListener implements DocumentListener
	{
		public void changedUpdate( DocumentEvent e ) { enableLeanButton(); }
		public void insertUpdate( DocumentEvent e ) {	enableLeanButton(); }
		public void removeUpdate( DocumentEvent e ) {
			enableLeanButton();
		}

		private void enableLeanButton()
		{
			if (  !bUpgrade  && m_LeanButton != null )
				m_LeanButton.setEnabled( true );
		}
	}
		  
		/**
		 * Recomputes the user summary on inserts and removals and ignores attribute changes.
		 */
		public class NumberFieldListener implements DocumentListener
		{
			public void changedUpdate( DocumentEvent e ) {
			}
			public void insertUpdate( DocumentEvent e ) {	
				updateUserInfo();
			}
			public void removeUpdate( DocumentEvent e ) {
				updateUserInfo();
			}

			
		}
}
