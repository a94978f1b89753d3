/*
 * Defines the fixed table of numeric diagnostic codes and their display texts, and a small Swing
 * tool that turns an XML list of messages into source lines in the same shape. The static
 * initializer fills the error table once, when the class loads, so getDiagnosticText can answer
 * from its first call. The nested CodeGenerator opens a window with a Browse button. A chosen file
 * is shown raw on the left. Its msg elements are then parsed, checked and printed on the right as
 * defineError calls and retList.add lines, after a summary of parsed and failed elements.
 */
package fenririo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import garrerex_shared.GarrerexTools;

/**
 * Every member that holds data is static, and the private constructor blocks instances, so callers
 * use the class only through its static lookup methods.
 */
public class SovereignDiagnosticCodes
{
    /**
     * Maps a code to its help text. Entries arrive only through defineHelp, so getHelpText returns
     * null for any code that was never put here.
     */
    private static Hashtable<Integer, String> m_HelpTexts = new Hashtable<Integer, String>();
    /**
     * Maps a code to its diagnostic text. The static block below fills it before any static method
     * of the class can run. Keys are autoboxed ints, so a lookup by int finds an entry put by int.
     */
    private static Hashtable<Integer, String> m_ErrorTexts = new Hashtable<Integer, String>();

    static {
    	// Common PANEL and BUTTON errors
    	defineError( 1001, "Emergency stop button is down  Emergency stop button is pressed down.  The unit can be returned to operating mode by releasing the emergency button with a turn." );
    	// The longer texts follow the pattern "title  problem.  solution", with two spaces between
    	// the parts, which is the same layout XmlErrorStruct.toString builds. A text can also be a
    	// title alone, as 1006 is. A second defineError with the same code would replace the first
    	// text.
    	defineError( 1002, "Delivery arm safety switch is activated  All chair movements upwards are stopped by delivery arm safety switch.  Check that delivery arm can move freely and move arm downwards." );
    	defineError( 1003, "Delivery arm safety switch is activated  All chair movements downwards are stopped by delivery arm safety switch.  Check that delivery arm can move freely and move arm upwards." );
    	defineError( 1004, "Suction arm safety switch is activated  All chair movements upwards are stopped by suction arm safety switch.  Check that suction arm can move freely and move arm downwards." );
    	defineError( 1005, "Suction arm safety switch is activated  All chair movements downwards are stopped by suction arm safety switch.  Check that suction arm can move freely and move arm upwards." );
    	defineError( 1006, "Safety switch trigged: MAMCO-SEAT-UP" );
    	defineError( 1007, "Chair safety switch is activated  All chair movements downwards are stopped by chair safety switch.  Check that there is nothing beneath the chair and move chair upwards." );
    	defineError( 1008, "Cuspidor front panel/door/ bowl safety switch is activated  All chair movements are stopped by cuspidor front panel/door/bowl safety switch.  Check that there is nothing between the chair, its support arm and the cuspidor/door/bowl." );
    	defineError( 1009, "Power supply temperature error  Power supply has been overheated.  Please wait for a few minutes." );

    	//Instrument errors: 2000 series
    	defineError( 2001, "Open fail: Wrong instrument opened." );
    	defineError( 2002, "Close fail: Wrong instrument closed." );
    	defineError( 2003, "Timeout: Open timeout when opening." );
    	defineError( 2004, "Timeout: Close timeout when closing." );
    	defineError( 2005, "Open failed when opening." );
    	defineError( 2006, "Open failed when closing." );
    	defineError( 2007, "Close failed when opened." );
    	defineError( 2008, "Close failed when opening." );
    	defineError( 2009, "Close failed when closing." );
    	defineError( 2010, "Close ok when instrument in use." );
    	defineError( 2011, "Wrong close ok when waiting to close instrument." );
    	defineError( 2012, "Scaler module failed." );
    	// The %d stays in the stored text as written. getDiagnosticText returns it unformatted,
    	// and the trailing comment says a slot id is the parameter that fills it.
    	defineError( 2013, "Instrument recognition failed.  Slot %d." ); //Slot id as para.
    	defineError( 2014, "Spray water outage error." );
    	defineError( 2015, "Spray air outage error." );
    	defineError( 2016, "Instrument drive air outage error." );
    	defineError( 2017, "Instrument drive blocked.  Instrument drive blocked because water container is missing.  Use external water source, configure instrument not to use water or insert container." ); 
    	defineError( 2018, "Scaler error.  Scaler drive blocked because of fault current protection.  Scaler handpiece is loose or cable is broken." );

    	// General software errors: 3000 series
    	defineError( 3001, "Operation timeout: START REQ." );
    	defineError( 3002, "Operation timeout: START CMD" );
    	defineError( 3003, "Operation timeout: RUN" );
    	defineError( 3004, "Operation timeout: STOP REQ" );
    	defineError( 3005, "Operation timeout: STOP CMD" );
    	defineError( 3006, "Operation error: starting req failed" );
    	defineError( 3007, "Operation error: starting cmd nak" );
    	defineError( 3008, "Operation error: stopping req failed" );
    	defineError( 3009, "Operation error: stopping cmd nak" );
    	defineError( 3010, "Operation error: ackerr stopping cmd" );
    	defineError( 3011, "Operations err: statusstoppederr stopping req" );
    	defineError( 3012, "Operations err: statusstoppederr stoppingcmd" );
    	defineError( 3013, "Operations err: statusrunning when idle" );
    	defineError( 3014, "Operations err: statusstopped when running" );
    	defineError( 3015, "Operations err: statusrunning when stoppingcmd" );
    	defineError( 3016, "Internal err: uistateman" );
    	defineError( 3017, "Gui err: release msg was lost" );
    	defineError( 3018, "Operation stopped because of user input." );
    	defineError( 3019, "No connection to foot control." );
    	defineError( 3020, "No connection to headrest control." );
    	defineError( 3021, "No connection to water container." );
    	defineError( 3022, "No connection to GUI." );                       
    	defineError( 3023, "GUI and headrest joystick pushed at the same time.  Headrest joystick must be idle when using GUI.  Release headrest joystick." );
    	defineError( 3024, "Foot control and headrest joystick pushed at the same time.  Headrest joystick must be idle when using foot control.  Release headrest joystick." );
    	defineError( 3025, "System clock error.  System clock time is invalid.  Adjust system clock to current time." );
    	defineError( 3026, "Initialization failure: mamco seat  Mamco seat did not initialize correctly." );
    	defineError( 3027, "Initialization failure: mamco base  Mamco base did not initialize correctly." );
    	defineError( 3028, "Initialization failure: herco  Herco did not initialize correctly." );
    	defineError( 3029, "Initialization failure: wmc  WMC did not initialize correctly." );
    	// Codes jump from 3029 to 3036, so a lookup of 3030 to 3035 returns null. The "\n" inside
    	// this text breaks it across two lines when it is displayed.
    	defineError( 3036, "Headrest joystick is not idle.  At least one joystick is  " +
    			                   "pushed.\n" +
    			                   "If this is not the case, joystick might be malfunctioning.  " +
    			                   "Release joystick or push and release it a few times." ); 
    	defineError( 3037, "Foot control battery low.  " +
    					"Battery charge is low.  Recharge foot control soon." );
    	defineError( 3038, "Foot control battery critically low.  " +
					"Battery charge is very low. Device may shut down at any moment.  Recharge foot control immediately." );
    			                   
    	// Water and air errors: 4000 series
    	defineError( 4001, "Main water valve failure." );
    	defineError( 4002, "Main air valve failure." );
    	defineError( 4003, "Water leak.  Main water valve has been closed. Container can't be automatically filled. Treatment may be continued by manually filling container.  Call service. If this warning is a false alarm, turning unit off for a while may help." );
    	defineError( 4004, "Separator 95 % full." );
    	defineError( 4005, "Separator 100 % full." );
    	defineError( 4006, "Too low air pressure.  Too low air pressure detected.  Check air regulator." );
    	defineError( 4007, "Too high air pressure.  Too high air pressure detected.  Check air regulator." );
    	defineError( 4008, "Too low water pressure.  Too low water pressure detected.  Check water level in container." );
    	defineError( 4009, "Too high water pressure.  Too high water pressure detected." );    
    	defineError( 4010, "Container missing.  Container is not in place." );
    	defineError( 4011, "Water container sensor faulty.  Sensor reading is invalid.  Reboot unit and if error occurs again, contact service" );
    	defineError( 4012, "Suction system error. Check suction motor." );

    	// Movement error codes: 5000 series
    	defineError( 5001, "Movement stopped because of user input." );
    	defineError( 5002, "Please wait. After a few moments try again." );
    	defineError( 5003, "Movement limitation  Backrest cannot move downwards because it could collide with bowl.  Rotate chair backrest away from the bowl." );
    	defineError( 5004, "Moving prevented because of swivel position." );
    	defineError( 5005, "Swiveling prevented because backrest is too far down." );
    	defineError( 5006, "Movement limitation  Patient size can not be changed because backrest is too far down.  Lift backrest up, so the patient size can be changed." );
    	defineError( 5007, "Movement prevented because backrest is too far down." );
    	defineError( 5008, "Movement limitation  Chair movements are limited because the bowl is turned out.  Turn bowl back to its place if you want to move chair." );
    	// The + joins string literals, so the stored value is one constant string. The same
    	// pattern is used in the entries that follow.
    	defineError( 5009, "Movement limitation  Chair swivel movements are stopped due to motor drive time-out.  Please wait." +
    	                    " After a few moments the unit can be moved again.");
    	defineError( 5010, "Movement limitation  Chair lift movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	defineError( 5011, "Movement limitation  Chair angle movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	
    	defineError( 5012, "Movement limitation  Chair length movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	
    	defineError( 5013, "Movement limitation  Headrest length movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	
    	defineError( 5014, "Movement limitation  Headrest angle A movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	
    	defineError( 5015, "Movement limitation  Headrest angle B movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	
    	defineError( 5016, "Movement limitation  Base swivel movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");
    	
    	defineError( 5017, "Movement limitation  Bowl movements are stopped due to motor drive time-out.  Please wait." +
                " After a few moments the unit can be moved again.");

    	// 5018 to 5026 cover automatic movement and 5029 to 5037 cover manual movement, for the
    	// same nine motors in the same order, so the manual code is the automatic code plus 11
    	// (bowl: 5026 becomes 5037). The time-out codes 5009 to 5017 list the same nine axes, so
    	// adding 9 to one gives the matching automatic error (chair swivel: 5009 becomes 5018).
    	defineError( 5018, "Movement error  Automatic position movement was stopped. Chair swivel motor error.  Check that chair can move freely and try again." +
    						" If error occurs even after restart, please call service.");
    	defineError( 5019, "Movement error  Automatic position movement was stopped. Chair lift motor error.  Check that chair can move freely and try again."+
    						" If error occurs even after restart, please call service.");
    	defineError( 5020, "Movement error  Automatic position movement was stopped. Chair angle motor error.  Check that chair can move freely and try again."+
                " If error occurs even after restart, please call service.");
    	defineError( 5021, "Movement error  Automatic position movement was stopped. Backrest length motor error.  Check that chair can move freely and try again."+
    					" If error occurs even after restart, please call service.");
    	defineError( 5022, "Movement error  Automatic position movement was stopped. Headrest length motor error.  Check that chair can move freely and try again."+
    					" If error occurs even after restart, please call service.");
    	defineError( 5023, "Movement error  Automatic position movement was stopped. Headrest angle A motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5024, "Movement error  Automatic position movement was stopped. Headrest angle B motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5025, "Movement error  Automatic position movement was stopped. Base swivel motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5026, "Movement error  Automatic position movement was stopped. Bowl motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5027, "Movement error  Automatic position movement was stopped. Legrest is too long." );
    	defineError( 5028, "Movement error  Automatic position movement was stopped. Side arm is in the way." );
    	defineError( 5029, "Movement error  Manual movement was stopped. Chair swivel motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5030, "Movement error  Manual movement  was stopped. Chair lift motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5031, "Movement error  Manual movement was stopped. Chair angle motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5032, "Movement error  Manual movement was stopped. Backrest length motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5033, "Movement error  Manual movement was stopped. Headrest length motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5034, "Movement error  Manual movement was stopped. Headrest angle A motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5035, "Movement error  Manual movement was stopped. Headrest angle B motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5036, "Movement error  Manual movement was stopped. Base swivel motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	defineError( 5037, "Movement error  Manual movement was stopped. Bowl motor error.  Check that chair can move freely and try again."+
                    " If error occurs even after restart, please call service.");
    	// Common MECH error codes
    	defineError( 5038, "Movement error  Bowl swivel is disabled because armest is in the way.  Drive chair down." );
    	defineError( 5039, "Movement error  The movement is disabled because armrest is out.  Close armrest." );
    	defineError( 5040, "Movement error  Backrest angle over upper limit  Drive backrest down manually.");
    	defineError( 5041, "Movement error  Backrest angle over lower limit  Drive backrest up manually.");

    	// Sensor error codes
    	defineError( 5042, "Movement error  Side arm angle sensor failure" );
    	defineError( 5043, "Movement error  Backrest angle sensor failure" );
    	defineError( 5044, "Movement error  Chair swivel angle sensor failure" );
    	defineError( 5045, "Movement error  Chair lift sensor failure" );
    	defineError( 5046, "Movement error  Patient size sensor failure" );
    	defineError( 5047, "Movement error  Base angle sensor failure" );

    	// 5048 to 5052 (current limit) and 5053 to 5057 (motor overload) list the same five axes
    	// in the same order, so an overload code is its current-limit code plus 5 (chair lift:
    	// 5050 becomes 5055).
    	defineError( 5048, "Movement error  Backrest current limit failure" );
    	defineError( 5049, "Movement error  Chair swivel current limit failure" );
    	defineError( 5050, "Movement error  Chair lift current limit failure" );
    	defineError( 5051, "Movement error  Patient size current limit failure" );
    	defineError( 5052, "Movement error  Base current limit failure" );
      	defineError( 5053, "Movement error  Backrest motor overload failure" );
    	defineError( 5054, "Movement error  Chair swivel motor overload failure" );
    	defineError( 5055, "Movement error  Chair lift motor overload failure" );
    	defineError( 5056, "Movement error  Patient size motor overload failure" );
    	defineError( 5057, "Movement error  Base motor overload failure" );
    	defineError( 5058, "Movement error  Chair swivel movement is blocked by mouse tray" );
       	defineError( 5059, "Movement error  Manual movement is blocked because of safety switch" );
    	defineError( 5060, "Movement error  Automatic position movement is blocked because of safety switch" );
    	defineError( 5061, "Movement error  Movement is blocked because of container is missing or container cover is open" );
    	defineError( 5062, "Movement error  Automatic position movement was prevented. Side arm is in the way.  Check that chair can move freely and try again."+
                " If error occurs even after restart, please call service.");
    	defineError( 5063, "Movement error  Manual movement was prevented. Side arm is in the way.  Check that chair can move freely and try again."+
                " If error occurs even after restart, please call service.");


    	// 6000 series
    	defineError( 6001, "Dental unit waterline cleaning has been interrupted.  " +
    						"Stage: Pour cleaning agent  Operation may be restarted on maintenance page" );
    	defineError( 6002, "Dental unit waterline cleaning has been interrupted.  " +
						"Stage: Flushing container  Operation may be restarted on maintenance page" );
    	defineError( 6003, "Dental unit waterline cleaning has been interrupted.  " +
				"Stage: Dental unit waterline cleaning  Operation may be restarted on maintenance page" );
    	defineError( 6004, "Dental unit waterline cleaning has been interrupted.  " +
				"Stage: Dental unit waterline flushing  Operation may be restarted on maintenance page" );
    	defineError( 6005, "Suction tube cleaning has been interrupted.  Operation may be restarted on maintenance page" );
    	defineError( 6006, "Instrument flushing has been interrupted.  Operation may be restarted on maintenance page" );
    	defineError( 6007, "Instrument flushing has been interrupted.  Operation may be restarted on maintenance page" );
    	defineError( 6008, "Dental unit waterline flushing not done.  Dental unit waterline cleaning or effect time has been stopped or error has occurred.  Operation may be restarted on maintenance page." );
    }
    
    /**
     * Private so that the class cannot be instantiated; all access goes through the static
     * methods.
     */
    private SovereignDiagnosticCodes() {
    }

    /**
     * Called only from the static initializer. Hashtable.put throws NullPointerException for a
     * null text, and replaces the text of a code that is already present.
     */
    private static void defineError( int code, String text) {
    	m_ErrorTexts.put(code, text);
    }
    
    /**
     * Returns the diagnostic text defined for the given code.
     *
     * @return the text, or null if the code is not defined
     */
    public static String getDiagnosticText(int code) {
    	// The int is autoboxed to an Integer key. A code absent from the table, such as 3030,
    	// gives null rather than an exception.
    	return m_ErrorTexts.get(code);
    }

    /**
     * Works like defineError but writes to the help table, which getHelpText reads.
     */
    private static void defineHelp(int code, String text) {
    	m_HelpTexts.put(code, text);
    }
    
    /**
     * Returns null for any code that has no entry in m_HelpTexts.
     */
    public static String getHelpText(int code) {
    	return m_HelpTexts.get(code);
    }
    

    /**
     * Desktop helper, started from main. It reads an XML file of msg elements and prints generated
     * defineError and retList.add lines for pasting into source. Its state lives in instance
     * fields that each Browse action resets.
     */
    private static class CodeGenerator {
    	private JFrame m_frame;
    	private JTextArea m_sourceArea;
    	private JTextArea m_outputArea;

    	/**
    	 * Stays null until clearOutput creates it, so addToOutput must not run before clearOutput.
    	 * Each parse starts it over, and it holds everything that flushOutputToScreen writes.
    	 */
    	StringBuffer m_output;
    	
    	/**
    	 * Messages for elements or files that could not be parsed. parseXmlFile clears it at its
    	 * start, and parseXmlToGui reads it after that call returns, so the order of those two
    	 * calls matters.
    	 */
    	LinkedList<String> m_errors = new LinkedList<String>();
    	/**
    	 * Number of lines of the last file that loaded. readXml resets it to 0 before reading, so
    	 * a failed read reports 0.
    	 */
    	private int m_lineCount = 0;
    	
    	/**
    	 * Building the window here means that constructing the object is enough to show the tool,
    	 * which is all main does.
    	 */
    	protected CodeGenerator() {
    		createAndShowGui();
    	}
    	
    	private void createAndShowGui() {
    		// Any exception while building the window is printed and swallowed, so a look-and-feel
    		// failure can leave a partly built frame.
    		try {
	    		m_frame = new JFrame( "Generate java-code");
	    		// Closing this window ends the whole JVM, not only the frame.
	    		m_frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	    		UIManager.setLookAndFeel(
		                UIManager.getSystemLookAndFeelClassName());

	    		// The default content pane of a JFrame is a JPanel, which is what makes this cast
	    		// hold.
	    		JPanel contentPane = (JPanel)m_frame.getContentPane();
	    		contentPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
	    		contentPane.setLayout( new BorderLayout() );
	    		
	    		JPanel leftPanel = new JPanel();
	    		BoxLayout leftLayout = new BoxLayout( leftPanel, BoxLayout.Y_AXIS );
	    		leftPanel.setLayout( leftLayout );
	    		leftPanel.setPreferredSize( new Dimension( 600, 600 ) );
	    		
	    		m_sourceArea = new JTextArea();
	    		leftPanel.add( new JScrollPane( m_sourceArea ) );
	    		// WEST keeps the 600-pixel preferred width for the raw file text. The output panel
	    		// in CENTER then takes whatever width is left.
	    		contentPane.add(leftPanel, BorderLayout.WEST );

	    		JPanel rightPanel = new JPanel();
	    		BoxLayout rightLayout = new BoxLayout( rightPanel, BoxLayout.Y_AXIS );
	    		rightPanel.setLayout( rightLayout );
	    		rightPanel.setPreferredSize( new Dimension( 600, 600 ) );

	    		m_outputArea = new JTextArea();
	    		rightPanel.add( new JScrollPane( m_outputArea ) );
	    		contentPane.add(rightPanel, BorderLayout.CENTER );
	    		
	    		JPanel topPanel = new JPanel();
	    		BoxLayout topLayout = new BoxLayout( topPanel, BoxLayout.X_AXIS );
	    		topPanel.setLayout( topLayout );
	    		final JLabel xmllabel = new JLabel( "<select file>" );
	    		topPanel.add( xmllabel );
	    		JButton browsebutton = new JButton("Browse...");
	    		// Each click runs choose, load, then parse, in that order. readXml fills the left
	    		// area and m_lineCount before parseXmlToGui prints the count. Any exception is
	    		// printed instead of escaping into the Swing event thread.
	    		browsebutton.addActionListener( new ActionListener() {
	    			@Override
					public void actionPerformed(ActionEvent e) {
	    				try {
	    					String filename = showFileChooser();
	    					if ( filename != null ) {
	    						readXml( filename );
	    						xmllabel.setText( filename );
	    					} else {
	    						xmllabel.setText( "<select file>");
	    					}
	    					// This also runs when the dialog was cancelled. In that case filename
	    					// is null, and parseXmlToGui prints "Invalid input file" instead of
	    					// leaving the old output on screen.
	    					parseXmlToGui(filename);
	    				} catch ( Exception ex ) {
	    					print( "btnAction: ", ex );
	    				}
	    			}
	    		});
	    		topPanel.add( Box.createHorizontalGlue() );
	    		topPanel.add( browsebutton );
	    		contentPane.add(topPanel, BorderLayout.NORTH);
	    		
	    		m_frame.pack();
	    		m_frame.validate();
	    		m_frame.setVisible(true);
    		} catch ( Exception e ) {
    			print( "createAndShowGui: ", e );
    		}
    	}
    	
		/**
		 * Shows the file text, with each line ending in "\n", in the source area. On any failure
		 * it prints the stack trace and empties the area, leaving m_lineCount at 0.
		 */
		private void readXml( final String filename) {
			m_lineCount = 0;
			try {
				LinkedList<String> lines = GarrerexTools.readTextFile( new File(filename), true );
				StringBuffer buf = new StringBuffer();
				for( String line : lines ) {
					buf.append( line + "\n"  );
				}
				m_sourceArea.setText(buf.toString());
				// This is set only after the area has been filled, so a file that fails partway
				// through still reports 0 lines.
				m_lineCount = lines.size();
			} catch ( Exception e ) {
				e.printStackTrace();
				m_sourceArea.setText( "" );
			}
		}
    	
    	/**
    	 * Opens a modal dialog in the working directory, offering folders and files whose names
    	 * end in .xml. It returns the absolute path of the approved file, or null when the user
    	 * cancels or closes the dialog.
    	 */
    	private String showFileChooser() {
    		JFileChooser chooser = new JFileChooser( "." );
    		chooser.setFileFilter( new FileFilter() {
    			@Override
				public boolean accept( File file ) {
    				if ( file != null ) {
    					// Directories are accepted so that they can be opened.
    					if ( file.isDirectory() ) {
    						return true;
    					}
    					// The match is case-insensitive, so "CODES.XML" is accepted as well as
    					// "codes.xml". Any other name not ending in .xml is rejected.
    					String name = file.getName().toLowerCase();
    					return name.endsWith( ".xml" );
    				}
    				return false;
    			}
    			@Override
				public String getDescription() {
    				return "xml";
    			}
    		});
    		int result = chooser.showOpenDialog( m_frame );
    		if ( result == JFileChooser.APPROVE_OPTION ) {
    			File file = chooser.getSelectedFile();
    			return file.getAbsolutePath();
    		}
    		return null;
    	}
    	
    	/**
    	 * Must run first in each parse. It creates the buffer that addToOutput appends to, and
    	 * blanks the visible area.
    	 */
    	private void clearOutput() {
    		m_output = new StringBuffer();
    		m_outputArea.setText("");
    	}
    	
    	/**
    	 * Appends to the buffer only. Nothing appears on screen until flushOutputToScreen runs.
    	 */
    	private void addToOutput( String line ) {
    		m_output.append( line + "\n" );
    	}
    	
    	/**
    	 * Replaces the whole visible text with everything buffered so far. Calling it several
    	 * times during one parse shows the output grow in stages, without duplicating earlier
    	 * lines.
    	 */
    	private void flushOutputToScreen() {
    		m_outputArea.setText( m_output.toString() );
    	}
    	
    	/**
    	 * Holds one parsed msg element. The two ints start at -1, so a negative romexis id marks
    	 * an element that parseXmlFile rejects. The string fields are null when their tag is
    	 * missing or empty.
    	 */
    	static class XmlErrorStruct {
    		int m_idx= -1; 
    		int m_romexisId = -1;
    		String m_sovereignId;
    		String m_header;
    		String m_title;
    		String m_problem;
    		String m_solution;
    		
    		@Override
			public String toString() {
    			// m_title must be non-null, because the StringBuffer constructor throws on null.
    			// parseXmlFile adds only structs with a title. Example: title "Container
    			// missing.", problem "Container is not in place." and an empty solution give
    			// "Container missing.  Container is not in place.".
    			StringBuffer buf = new StringBuffer( m_title );
    			if ( m_problem != null && m_problem.length() > 0 ) {
	    			buf.append("  ");
	    			buf.append(m_problem);
    			}
    			if ( m_solution != null && m_solution.length() > 0 ) {
	    			buf.append("  ");
	    			buf.append(m_solution);
    			}
    			return buf.toString();
    		}
    	}
    	
    	/**
    	 * Prints a summary first: lines read, structs accepted and failures, followed by the
    	 * failure messages between separator lines. Then it prints one defineError line per
    	 * struct, then the ErrorFilter.java section. All of it goes through the shared buffer.
    	 */
    	private void parseXmlToGui( String filename ) {
    		clearOutput();
    		
    		if ( filename == null ) {
    			addToOutput( "Invalid input file" );
    			flushOutputToScreen();
    		} else {
    			LinkedList<XmlErrorStruct> structs = parseXmlFile( filename );
    			int listSize = structs != null ? structs.size() : 0;
    			addToOutput( "Lines in input file: " + m_lineCount );
    			addToOutput( "Succesfully parsed error messages: " + listSize );
    			addToOutput( "Failed: " + m_errors.size() );
    			addToOutput( "====================================================\n" );
    			if ( m_errors.size() > 0 ) {
	    			for( String error : m_errors ) {
	    				addToOutput(error);
	    			}
	    			addToOutput( "====================================================\n" );
    			}
    			flushOutputToScreen();

    			if ( structs != null ) {
	    			for( XmlErrorStruct s : structs ) {
	    				// Each struct becomes a source line indented by two tabs. For id 4010 with
	    				// the text above, the line is: defineError( 4010, "Container missing.
	    				// Container is not in place." );
	    				addToOutput( "\t\tdefineError( " + s.m_romexisId + ", \"" + s.toString() + "\" );" );
	    			}
	    			flushOutputToScreen();
	    			// The second section repeats the same ids, in the same document order, as
	    			// retList.add calls. The buffer still holds the first section, so the final
	    			// flush shows both.
	    			addToOutput( "= ErrorFilter.java ===================================================\n" );
	    			for( XmlErrorStruct s : structs ) {
		    			int id = s.m_romexisId;
		    			addToOutput( "\t\tretList.add(" + id + ");" );
	    			}
	    			flushOutputToScreen();
    			}
    		}
    	}
    	
    	/**
    	 * Returns every msg element that carries a numeric idx, a non-negative romexis_id and a
    	 * title. Each other element adds a message to m_errors. A failure of the whole document
    	 * leaves the list empty or partial, and the list itself is never null.
    	 */
    	private  LinkedList<XmlErrorStruct> parseXmlFile( String filename){
    		LinkedList<XmlErrorStruct> structs = new LinkedList<XmlErrorStruct>(); 
    		try {
    			m_errors.clear();
	    		//get the doc builder factory
	    		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    		// do not resolve external entities or load external DTDs
	    		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    		//get the doc builder
	            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	            //load and parse the xml doc
	            Document doc = docBuilder.parse (new File(filename));
	    		//normalize text representation
	            doc.getDocumentElement().normalize();
	            
	    		// Console diagnostics only. They do not reach the output area.
	    		System.out.println ("Root element of the doc is " + 
	    		   doc.getDocumentElement().getNodeName());
	
	    		//get the list of all msg elements.
	    		NodeList listOfErrors = doc.getElementsByTagName("msg");
	    		int totalElements = listOfErrors.getLength();
	    		System.out.println("Total no of errcodes : " + totalElements );
	    		
	    		// The try sits inside the loop, so one bad element only adds its index to m_errors
	    		// and the remaining elements are still parsed.
	    		for( int i = 0; i < listOfErrors.getLength(); i++) {
	    			try {
	    				Node msgNode = listOfErrors.item(i);
	    				if ( msgNode.getNodeType() == Node.ELEMENT_NODE ) {
	    					Element msgElement = (Element) msgNode;
	    					XmlErrorStruct struct = new XmlErrorStruct();
	    					String idx = parseValue(msgElement, "idx");
	    					// A missing idx makes parseValue return null, and Integer.parseInt
	    					// then throws NumberFormatException, as it does for any non-numeric
	    					// text. The inner catch records that as a failure, so a missing idx or
	    					// romexis_id is never reported through the "missing required info"
	    					// message.
	    					struct.m_idx = Integer.parseInt(idx);
	    					String rxId = parseValue(msgElement, "romexis_id");				
	    					struct.m_romexisId = Integer.parseInt(rxId);
	    					struct.m_sovereignId = parseValue(msgElement, "sovereign_id");				
	    					struct.m_header = parseValue(msgElement, "header");
	    					struct.m_title = parseValue(msgElement, "title");
	    					struct.m_problem = parseValue(msgElement, "problem");
	    					struct.m_solution = parseValue(msgElement, "solution");
	    					// check if critical info is present
	    					if ( struct.m_romexisId >= 0 && struct.m_title != null ) {
	    						structs.add( struct );
	    					} else {
	    						m_errors.add("Xml Element missing required info, check romexis_id and title tags!  idx = " +  idx );
	    					}
	    				}
	    			} catch ( Exception e) {
	    				m_errors.add("Failed to parse element number : " + i);
	    				e.printStackTrace();
	    			}
	    		}
	    		
    		} catch ( SAXParseException err ) {
    			// A malformed document stops the whole parse. The line number and system id are
    			// stored so the GUI can show where parsing stopped.
    			m_errors.add( "SAX-Parsing error, line " + err.getLineNumber () + ", uri " + err.getSystemId () );
    			System.out.println(" " + err.getMessage ());
	    	} catch ( SAXException e ) {
    			// A SAXException may wrap another exception. The wrapped cause, when present, is
    			// printed because its trace is the more specific one.
    			Exception cause = e.getException ();
    			((cause == null) ? e : cause).printStackTrace();
    			m_errors.add(  e.getMessage() );
    		} catch (Throwable t) {
    			// Other failures, such as a file that cannot be read, are printed only and not
    			// added to m_errors. The GUI then reports 0 parsed and 0 failed.
    			t.printStackTrace ();
    		}
    		return structs;
    	}
    	
    	
		/**
		 * Returns the trimmed text of the first descendant element named tag. A missing tag, an
		 * empty element, or a first child with no node value (such as a nested element) throws
		 * inside the try, and that case yields null.
		 */
		private String parseValue(Element msgElement, String tag) {
			String value = null;
			try {
				NodeList tagNodeList = msgElement.getElementsByTagName(tag);
				Element tagElement = (Element) tagNodeList.item(0);
				NodeList textFNList = tagElement.getChildNodes();
				Node node = textFNList.item(0);
				value = node.getNodeValue().trim();
			} catch (Exception e ) {
				// missing tag or empty content yields null
			}
		    return value;
		}
		
    }

    /**
     * Writes to standard output; the GUI code uses it to report exceptions.
     */
    public static void print( String msg ) {
    	System.out.println(msg);
    }
    
    /**
     * Prints the message, then the stack trace of e.
     */
    public static void print( String msg, Exception e ) {
    	print(msg);
    	e.printStackTrace();
    }
    

    /**
     * Creating the generator builds and shows its window. The frame's EXIT_ON_CLOSE ends the
     * program when the window is closed.
     */
    public static void main(String[] args) {
    	new CodeGenerator();
    }
}
