/*
 * Runs a modal camera capture dialog that shows a live Processing video preview, lets the user
 * freeze a frame, and stores the frozen frame as a patient image. Construction reads Intracam.ini,
 * sizes the dialog, builds the GUI and then starts the preview. The GUI must exist first because
 * the preview layout reads the OK button height. Freeze, resume and save can be triggered by
 * buttons, by letter keys typed in the preview (picked up by a one-second polling timer), and by
 * dental unit events that arrive through a listener or an RMI registry. Saving passes the frame
 * through the system clipboard, optionally stretches its levels, then either inserts it through
 * the imaging proxy or writes a temporary PNG, and appends it to the thumbnail list.
 */
package renvitec.cam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.IntraCamComm;

import processing.core.PApplet;
import processing.video.Capture;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.ui.ImageList;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * The dialog also registers itself in a static listener list, so RefreshAll can resync the device
 * combo of every dialog created in this JVM.
 */
public class IntraCamQTDlg extends RxDialog implements IRefreshListenerCam {

    /**
     * Dental unit whose events drive capture; the listener sets it to null when the connection is
     * reported lost.
     */
    private DentalUnit m_GarreRexUnit;
    private IntraCamComm m_IntraCamComm;
    /**
     * Shared handler for unit, IntraCamComm or RMI events; the constructor creates it only for
     * whichever event source applies.
     */
    private GarreRexListener m_GarreRexListener;

    private final IImagingProxy m_ImagingProxy;
    private final CPatient m_CPatient;
    private final CUser m_CUser;
    private final int m_ClientWsID;
    /**
     * Dialog bounds: the owner frame's bounds, or a screen-derived rectangle when there is no
     * owner; the preview and full-screen sizes are computed from it.
     */
    private Rectangle m_RectBounds;

    
    private JPanel m_VideoPanel;
    
    
    /**
     * Current preview applet; startMonitoring stops, destroys and replaces it each time the
     * device, size or settings change.
     */
    Embedded m_embedVideo;
    /**
     * Format and source-input indexes, 0-based as in the setup dialog's combos; read from the ini
     * file and applied in Embedded.setup.
     */
    private int m_nFormat = 1;
    private int m_nSource = 1;

	private JButton m_ButtonSetup;
    private JButton m_ButtonFreeze;
    private JButton m_ButtonResume;
    private JButton m_ButtonSave;
    
    private JRadioButton m_RadioWin;

    /**
     * Runs the key-polling task once a second; cancelled in closeDlg.
     */
    private Timer m_TimerDLL;

    private final ImageList m_ImageList = new ImageList();

    
    private JScrollPane m_ImageListScrollPane;

    private static final int IMAGE_CELL_WIDTH = 240;
    private static final int IMAGE_CELL_HEIGHT = 180;
    private static final int INITIAL_CAPACITY = 20;
    /**
     * Frames saved in this session, in save order; the list view and getImages share this same
     * list.
     */
    private final ArrayList<CDecodedImage> m_Images = new ArrayList<CDecodedImage>(INITIAL_CAPACITY);

    private final int m_UnsavedID = -1;
    private Component m_Monitor = null;
    
    /**
     * Index into m_VideoDevices, persisted as CurDevice; reset to 0 when it is out of range.
     */
    private int m_CurrentCaptureDevice = 0;
    private Vector m_VideoDevices = null;
    private static String m_DefaultDevice =null;

  	/**
  	 * Requested preview size in pixels: 640x480 in normal mode, recomputed by onFullScreen.
  	 */
  	private int m_curWidth = 640;
   	private int m_curHeight = 480;
    private static int m_nPrevKey=0;
    
    /**
     * Stays null when Intracam.ini is absent; every settings change checks it, so without the file
     * the choices are kept only in memory.
     */
    RxIniReader m_CIniReader;
    
    /**
     * True for the 640x480 preview, false for the enlarged one; toggled by onFullScreen.
     */
    private boolean  m_bNormal;
	//GUI
	
	private JComboBox m_sourceDevices = null;//list of available  sdevices

	/**
	 * Static registry that every constructor call adds to; nothing shown removes entries, so
	 * closed dialogs stay referenced.
	 */
	private static LinkedList <IRefreshListenerCam> m_list = new LinkedList <IRefreshListenerCam> ();


	/**
	 * Calls OnRefresh on each registered dialog in insertion order.
	 */
	public static void RefreshAll()
	{
		for (int i=0; i<m_list.size();i++)
		{
			IRefreshListenerCam iref = m_list.get(i);
			iref.OnRefresh();
		}
	}
	public static void AddRefreshListener(IRefreshListenerCam iref)
	{
		m_list.add(iref);
	}
	/**
	 * Reselects the current device; the combo's action listener sees an unchanged index and does
	 * not restart the preview.
	 */
	public void OnRefresh()
	{
	    m_sourceDevices.setSelectedIndex(m_CurrentCaptureDevice);//set selection to current device
	}
    
	/**
     * Creates new IntraCamQTDlg dialog
     */
    public IntraCamQTDlg(final Frame frameOwner, final String title, final IImagingProxy imagingProxy, DentalUnit garrerexUnit, IntraCamComm intraCam,
	    final CPatient cpatient, final CUser cuser, final int clientWsID) {
		super(frameOwner, title, true);
		
		// Registration happens first, but OnRefresh depends on m_sourceDevices, which exists only
		// after create_GUI below.
		AddRefreshListener(this);
		m_ImagingProxy = imagingProxy;
		m_GarreRexUnit = garrerexUnit;
		m_IntraCamComm = intraCam;
		
		m_bNormal=true;
		m_embedVideo =null;
		m_curWidth=640;
		m_nPrevKey=0;
		//read current camera from ini file
		String szIniFile="Intracam.ini";
		// On macOS the file is looked up explicitly in the working directory.
		if (RxTools.isMacOS()) szIniFile = "./Intracam.ini";
		File file = new File(szIniFile);
		if(file.exists() && file.canRead())
		{
			try 
			{
				m_CIniReader = new RxIniReader(szIniFile);

				// Each key falls back to its default when absent: device 0, format 1, source 1. A
				// non-numeric value throws, and the catch below resets the device to 0. A format
				// parsed before a failing source value keeps its parsed value.
				String szCurDev =m_CIniReader.getParameter("General", "CurDevice", "0");
				m_CurrentCaptureDevice = Integer.parseInt(szCurDev);

				String szFormat =m_CIniReader.getParameter("General", "Format", "1");
				m_nFormat = Integer.parseInt(szFormat);

				String szInput =m_CIniReader.getParameter("General", "Source Input", "1");
				m_nSource = Integer.parseInt(szInput);
			}catch(Throwable e){System.out.println("IntraCamQTDlg: Intracam.ini file not found. Using default camera (device 0)");m_CurrentCaptureDevice=0;}
		}
		else
		{
			System.out.println("IntraCamDLLDlg: Note! Intracam.ini file not found. Using default camera (device 0)");
			m_CurrentCaptureDevice=0;
		}
		
		// Only the standalone case, with no unit and no IntraCamComm as in main, opens its own RMI
		// registry so remote callers can deliver dental unit events under the bound name.
		if (garrerexUnit == null && intraCam == null) 
		{
			/* Listen for dental unit commands, if not already done at the dialog's caller */
			m_GarreRexListener = new GarreRexListener();
			try 
			{
	            // Uses m_RMIPort, so main must set the port before construction. If a registry
	            // already runs on that port, createRegistry throws; the error is printed and the
	            // dialog gets no remote events.
	            Registry registry = LocateRegistry.createRegistry(m_RMIPort, 
	            new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory());
	            RMIEventListener rel = new RMIEventListener(m_GarreRexListener);
	            registry.bind("ROMEXIS_INTRACAM", rel);
	            System.out.println("IntraCamDLLDlg:RMI Event listener initialized at port:"+m_RMIPort);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
			
		}
		
		m_CPatient = cpatient;
		m_CUser = cuser;
	
		m_ClientWsID = clientWsID;
		// With an owner, the dialog covers the owner's bounds; otherwise it is sized from the
		// usable screen area.
		if (frameOwner!=null) {
		    m_RectBounds = new Rectangle(frameOwner.getBounds());
		}else {
			Dimension iconSize = new Dimension(); // no tray: no room for it	
		       if (SystemTray.isSupported()) {
				        SystemTray tray = SystemTray.getSystemTray();
				       
				        iconSize = tray.getTrayIconSize();
				         
				    }
		       Dimension scr = UITools.getUsableScreenSize(null);
		
		
		    // For these listed screen heights the tray icon height is subtracted; for example, a
		    // 1920x1080 area with a 24-pixel tray icon gives 1920x1056. Other heights use the full
		    // area, and a width or height under 100 is replaced by 1024 or 768.
		    if (scr.height==768 || scr.height==800 || scr.height==960 || scr.height==1024 || scr. height==1050  || scr. height==1080 ||  scr. height==1200)
		       m_RectBounds = new Rectangle(0,0,scr.width, scr.height-(int)iconSize.getHeight());
		    else {
		    	if(scr.height < 100) scr.height = 768;
		    	if(scr.width < 100) scr.width = 1024;
		       m_RectBounds = new Rectangle(0,0,scr.width, scr.height);
		    } 
		}
		 System.out.println("Bounds:"+ m_RectBounds);
	
		// Minimum, maximum, preferred and actual size are all pinned to the same bounds, so the
		// dialog keeps one size.
		Dimension d = new Dimension(m_RectBounds.width, m_RectBounds.height);
		this.setMinimumSize(d);
		this.setMaximumSize(d);
		this.setPreferredSize(d);
		this.setSize(d);
		this.setBounds(m_RectBounds);

		// create_GUI must run before startMonitoring, because that method reads m_ButtonOK's
		// height and adds the applet to m_VideoPanel.
		create_GUI();
		
		    startMonitoring();
		    
		    // poll the key typed into the video applet: f = freeze, r = resume, s = save
		    m_TimerDLL = new Timer("Timer - IntraCamQT");
		    // Polls once a second, starting after one second. The applet records characters in
		    // keyTyped and codes in keyPressed. Both must be set (character above zero, code above
		    // 32), so the initial blank character with code 0 does not fire. Each handled key
		    // clears both fields so it acts once. The task runs on the Timer's own thread, not the
		    // Swing event thread.
		    m_TimerDLL.scheduleAtFixedRate(new TimerTask()
		    {	
			 public void run() 
			 {
				 if(m_embedVideo==null)return;
				 int nKey =m_embedVideo.m_nKeyCode;
				 char c =m_embedVideo.m_cKeyChar ;

				 if(c> 0 && nKey >32 )
				 {
					 
					 if(c=='f' || c=='F')
					 {
						m_embedVideo.m_nKeyCode=0;
						m_embedVideo.m_cKeyChar =0;
						onFreeze();
					 }
					 if(c=='r' || c=='R')
					 {
						 m_embedVideo.m_nKeyCode=0;
						 m_embedVideo.m_cKeyChar =0;
						 onResume();
					 }
					 if(c=='s' || c=='S')
					 {
						 m_embedVideo.m_nKeyCode=0;
						 m_embedVideo.m_cKeyChar =0;
						 onSave();
					 }
				 }
			}}, 1000, 1000);
		    // The unit takes precedence: when both a unit and an IntraCamComm are given,
		    // IntraCamComm gets no listener.
		    if (m_GarreRexUnit != null) {
				m_GarreRexListener = new GarreRexListener();
				m_GarreRexUnit.addEventListener(m_GarreRexListener);
		    }else if (m_IntraCamComm != null) {
		    	
				m_GarreRexListener = new GarreRexListener();
				m_IntraCamComm.addListener(m_GarreRexListener);
		    }

		    
	
	}

	/**
	 * Returns the live list itself, so callers see later saves.
	 */
	public ArrayList<CDecodedImage> getImages() {
	return m_Images;
    }

    /**
     * With more than one screen device the dialog moves to the fixed point (200, 300); with one
     * screen nothing changes.
     */
    public void SendToAnotherScreen( ) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment( );

        GraphicsDevice[] gs = ge.getScreenDevices( );
      
        if(gs.length > 1){
            Rectangle r = ge.getDefaultScreenDevice( ).getDefaultConfiguration( ).getBounds( );
            
            int left = (int)r.getWidth(); 
            setLocation(200,300 );
        }
    }
    
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void create_GUI() {
    	//create panels
    	
 
        setLayout(new BorderLayout());
   	     // Preview applets are added to this panel; the empty border that startMonitoring sets
   	     // centers them.
   	     m_VideoPanel = new PreviewPanel();
   	    
   	     Container contentPane = getContentPane();
            contentPane.add(m_VideoPanel, BorderLayout.CENTER);
            
            // Creates m_ButtonOK, which is used here and later for layout sizes.
            createOkCancelButtons();
            m_ButtonOK.setText(RxText.L_DONE);
			    Action action = null;
				action = new AbstractAction(RxText.L_SETUP) {
			    @Override
			    public void actionPerformed(ActionEvent e) {
				onSetup();
			    }
			};
			m_ButtonSetup = new JButton(action);
			
			
		     action = new AbstractAction(ResImg.L_FREEZE) {
				@Override
			    public void actionPerformed(ActionEvent e) {
				onFreeze();
			    }
			};
			m_ButtonFreeze = new JButton(action);
			
			 
			 action = new AbstractAction(ResImg.L_RESUME) {
			    @Override
			    public void actionPerformed(ActionEvent e) {
				onResume();
			    }
			};
			m_ButtonResume = new JButton(action);
			// Resume and Save start disabled. The enabled states of the three buttons encode
			// whether the frame is frozen, and the dental unit listener reads them.
			m_ButtonResume.setEnabled(false);
			
			 action = new AbstractAction(RxText.L_SAVE) {
			    @Override
			    public void actionPerformed(ActionEvent e) {
				onSave();
			    }
			};
			m_ButtonSave = new JButton(action);
			m_ButtonSave.setEnabled(false);
			
			
			 action = new AbstractAction(ResImg.L_FULLSCREEN) {
				@Override
			    public void actionPerformed(ActionEvent e) {
				onFullScreen();
			    }
			};
			// Each click toggles full-screen mode through onFullScreen.
			m_RadioWin = new JRadioButton(action);
			m_RadioWin.setSelected(false);
			m_RadioWin.setOpaque(false);	
			
			
			
			
			// Exceptions are swallowed; an empty or failed device list becomes a single "No
			// Devices" entry, so the combo and the index checks have something to show.
			try
			{				
				m_VideoDevices = getQTCaptureSources(); //populate video Devices list and insert combo
			} catch (Exception ex) {}

			if(m_VideoDevices ==null || m_VideoDevices.isEmpty())
			{
				m_VideoDevices = new Vector();
			m_VideoDevices.add("No Devices");
			}
	
		String szDevName=null;
        // Names longer than 20 characters are cut to their first 19: a 25-character name becomes
        // 19 characters, while a 20-character one is kept. The names are replaced in the shared
        // vector, which the setup dialog also shows.
        for(int i=0;i<m_VideoDevices.size();i++)
		{
        	szDevName = m_VideoDevices.get(i).toString();
        	if (szDevName.length()>20)
        	{
        		szDevName= szDevName.substring(0, 19);
        		m_VideoDevices.setElementAt(szDevName, i);
        	}
		}
			m_sourceDevices = new JComboBox (m_VideoDevices);				
			// On a real change of selection, the preview restarts at 640x480 on the new device,
			// and the index is saved to the ini file when one was loaded.
			m_sourceDevices.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				
				int cursel = m_sourceDevices.getSelectedIndex();
				if(cursel != m_CurrentCaptureDevice)
				{
					m_CurrentCaptureDevice = cursel;
					m_curWidth = 640;
					m_curHeight = 480;
					startMonitoring();
					
					String szCurDev = Integer.toString(m_CurrentCaptureDevice);
					
					if(m_CIniReader!=null)
					{
						m_CIniReader.setParameter("General", "CurDevice", szCurDev);
						m_CIniReader.saveIni(); 
					}
				}
            }
		});
	
	
			// A stored index beyond the list is clamped to 0 before selecting; for example,
			// CurDevice 3 with two devices becomes 0. The listener is already attached, but the
			// selected index then equals m_CurrentCaptureDevice, so the preview does not restart.
			if(m_VideoDevices.size()-1<m_CurrentCaptureDevice)m_CurrentCaptureDevice=0;
			m_sourceDevices.setSelectedIndex(m_CurrentCaptureDevice);
			
			JComponent buttons[] =
				    {
					m_RadioWin,
					
					null,m_ButtonSetup,m_sourceDevices,
					null,m_ButtonFreeze,m_ButtonResume,
					null,m_ButtonSave,
					null,m_ButtonOK
				    };
			JPanel panel = PanelFactory.createButtonPanel(buttons);
			panel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
			contentPane.add(panel, BorderLayout.SOUTH);
			
			// Thumbnails are 240x180; the same width is reserved from the dialog width when sizing
			// the preview.
			m_ImageList.setCellSize(IMAGE_CELL_WIDTH, IMAGE_CELL_HEIGHT);
			m_ImageListScrollPane = new JScrollPane();
			m_ImageListScrollPane.getViewport().add(m_ImageList);
			m_ImageListScrollPane.setAlignmentX(LEFT_ALIGNMENT);
			m_ImageListScrollPane.setAlignmentY(TOP_ALIGNMENT);
			m_ImageListScrollPane.setHorizontalScrollBarPolicy(
			    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			contentPane.add(m_ImageListScrollPane, BorderLayout.EAST);
    }
	

    /**
     * Copies the names from Processing's Capture.list into a raw Vector. Any exception is printed
     * and returns the vector built so far, which may be empty.
     */
    public Vector getQTCaptureSources()
    {
        Vector v = new Vector( );
       try {
   
           String[] list = null;
           list = Capture.list( );

           if( list != null) {
               
               for(String so:list)
               {

                v.add (new String(so));
               }
           }
      
            
       } catch( Exception e ) {
       	
       	e.printStackTrace(System.out);
       }
       

	return v;
    }

    /**
     * Opens a modal setup dialog and, after it closes, restarts the preview so a changed source,
     * format or device takes effect in Embedded.setup.
     */
    private final void onSetup()
    {
		
    
    	class IntraCamSetupDlg extends RxDialog {

	
	    /**
	     * 
	     * Constructor of camera setup dialog
	     * 
	     * @param parent parent Dialog
	     */
	    public IntraCamSetupDlg(final Dialog parent) {
		super(parent, "IntraCam Setup", true, true/* hasHelpButton */);
		JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttons.setBorder(BorderFactory.createTitledBorder("Setup"));
		JButton setup_format = new JButton("Extra Settings");
		setup_format.addActionListener(new ActionListener(){
				    public void actionPerformed(final ActionEvent ae) {
					// Opens the capture driver's own settings on the applet that is running when
					// the button is clicked.
					Embedded temp =m_embedVideo;
					temp.cam.settings();
				   }
		});
		JPanel buttons_inner = PanelFactory.createButtonPanel(new JComponent[] 
				{ setup_format});
		
		
		       
		   
		
	     buttons.add(buttons_inner);

		JPanel sources = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sources.setBorder(BorderFactory.createTitledBorder("Capture Sources"));
		// Reuses the list from create_GUI when present, so the device names shown here are the
		// truncated ones.
		if( m_VideoDevices ==null) //refresh video capture list
		{
			try {				
				m_VideoDevices = getQTCaptureSources(); //populate video Devices list and insert combo
			} catch (Exception ex) {}
		}
		if(m_VideoDevices ==null || m_VideoDevices.isEmpty())
		{
			m_VideoDevices = new Vector();
		m_VideoDevices.add("No Devices");
		}
		
			// Same change logic as the main device combo: restart at 640x480 and persist
			// CurDevice. The main dialog's combo is not updated from here.
			JComboBox sou = new JComboBox (m_VideoDevices);	
		
			sources.add(sou);
			sou.addActionListener(new ActionListener() {
					public void actionPerformed(final ActionEvent ae) {
					
					    int cursel = sou.getSelectedIndex();
						if(cursel != m_CurrentCaptureDevice)
						{
							m_CurrentCaptureDevice = cursel;
							m_curWidth = 640;
							m_curHeight = 480;
							startMonitoring();
							
							String szCurDev = Integer.toString(m_CurrentCaptureDevice);
							if(m_CIniReader!=null)
							{
								m_CIniReader.setParameter("General", "CurDevice", szCurDev);
								m_CIniReader.saveIni();
							}
						}
					    }
			});

			int nDevices =  m_VideoDevices.size();
			if(nDevices-1<m_CurrentCaptureDevice)m_CurrentCaptureDevice=0;
			sou.setSelectedIndex(m_CurrentCaptureDevice);
			
			
			add(sources);
			
			// The format index (0, 1 or 2) is stored in m_nFormat and in the ini file as Format. A
			// stored value above 2 is replaced by 1 before selection, and that programmatic
			// selection fires the listener, which writes the value back to the ini file.
			Vector <String> form = new Vector<String>();
			form.add("NTSC");form.add("PAL");form.add("SECAM");
			
			JPanel panformats = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panformats.setBorder(BorderFactory.createTitledBorder("Formats"));
			
		     final JComboBox format = new JComboBox (form);	
		     format.addActionListener(new ActionListener()
		     {
		    	 public void actionPerformed(final ActionEvent ae) 
		    	 {
				    int cursel = format.getSelectedIndex();
					m_nFormat = cursel;
					String szInput = Integer.toString(cursel);
					if(m_CIniReader!=null)
					{
						m_CIniReader.setParameter("General", "Format", szInput);
						m_CIniReader.saveIni();
					}
			     }
		     
		     });
		     
		     panformats.add(format);
		     
			if(form.size()-1 < m_nFormat)m_nFormat=1;
			format.setSelectedIndex(m_nFormat);
			add(panformats);
			
			Vector <String> inp = new Vector<String>();
			inp.add("Composite");
			inp.add("S-video");
			inp.add("rgb Component");
			inp.add("rgb ComponentSync");
			inp.add("yuv Component");
			inp.add("yuv ComponentSync");
			inp.add("tv Tuner");
			inp.add("sdi");
			
	//Input
		    JPanel paninputs = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			paninputs.setBorder(BorderFactory.createTitledBorder("Source Input"));
			final JComboBox input = new JComboBox (inp);	
			paninputs.add(input);
			
			     input.addActionListener(new ActionListener(){
		    	 public void actionPerformed(final ActionEvent ae) {
				    int cursel = input.getSelectedIndex();
					m_nSource = cursel;
					String szInput = Integer.toString(cursel);
					
					if(m_CIniReader!=null)
					{
						m_CIniReader.setParameter("General", "Source Input", szInput);
						m_CIniReader.saveIni();
					}
				
			     }});
		        

				// An input index above 7 falls back to 1; as with formats, the initial selection
				// also triggers a save.
				if(inp.size()-1 < m_nSource)m_nSource = 1;
				input.setSelectedIndex(m_nSource);
			    add (paninputs);
			    
				
			    add (buttons);
		
		addOkCancelPanel();
		// Only OK stays visible; both close paths just dispose.
		m_ButtonCancel.setVisible(false);
        pack();
        setLocationRelativeTo(m_ImageListScrollPane);
	    }

	    @Override
		protected final void onCancel() {
		dispose();
	    }

	    @Override
		protected final void onOK() {
		dispose();
	    }

	    @Override
		protected int getHelpCode() {
		return 0;
	    }
	}

		
		// setVisible blocks until the modal setup dialog closes, so startMonitoring runs
		// afterwards.
		IntraCamSetupDlg setup =	new IntraCamSetupDlg(this);
			setup.setVisible(true);
		startMonitoring();	
    }
    


	/**
	 * Freezing only sets the applet's pause flag, so draw stops reading new frames. The last frame
	 * stays on screen and is what onSave grabs. The buttons switch so that only Resume and Save
	 * are usable.
	 */
	private final void onFreeze() {
		try
		{
			
			m_ButtonFreeze.setEnabled(false);
			m_ButtonResume.setEnabled(true);
			m_ButtonSave.setEnabled(true);

			m_embedVideo.m_bPause =true;
		
		}catch(Throwable e){System.out.println("Failed to Freeze\n"+e);}
	
	}
	/**
	 * Each call flips between 640x480 and a 4:3 size that fits the space left of the thumbnail
	 * column and above three button heights, with a minimum width of 640. Example: 1920x1080
	 * bounds and 30-pixel buttons give a 1680x990 area; width 1660 needs height 1245, which is too
	 * tall, so the height becomes 990 and the width 1320.
	 */
	private final void onFullScreen() {
		m_bNormal=!m_bNormal;
		m_nPrevKey=0;
		if(m_bNormal)
		{
			m_curWidth = 640;
			m_curHeight = 480;
		}
		else
		{
			int cw = m_RectBounds.width-IMAGE_CELL_WIDTH;
			int ch = m_RectBounds.height-3*m_ButtonOK.getHeight();

			m_curWidth = cw-20;
			if(m_curWidth <640)m_curWidth=640;//smallest fullscreen
			 m_curHeight=m_curWidth*3/4;
			
			 if(m_curHeight > ch){m_curHeight=ch;m_curWidth=4* m_curHeight/3;}
		}
		
		startMonitoring();
	}

	/**
	 * Clears the pause flag and restores the live-state buttons.
	 */
	private final void onResume() {
		try
		{
		
			m_ButtonFreeze.setEnabled(true);
			m_ButtonResume.setEnabled(false);
			m_ButtonSave.setEnabled(false);

			m_embedVideo.m_bPause =false;
		}catch(Throwable e){System.out.println("Failed to resume Video\n"+e);}
	    
	}
  
	/**
	 * Enables the per-channel level stretch applied in onSave.
	 */
	boolean m_AutoLevels=true;
	boolean m_AutoColor = true;

	public static final int ERR_NONE = 0;
    public static final int ERR_CREATE_FILTER_GRAPH = 100;
    public static final int ERR_DEVICE_DRIVER_NOT_FOUND = 101;
    
    public static final int ERR_SET_MEDIA_TYPE = 104;
    public static final int ERR_SET_MEDIA_INPUT = 109;
    public static final int ERR_GET_VIDEO_WINDOW = 110;
    
    public static CamWrapper m_CamWrapper;
    Thread m_CamMonitor;
    
    int m_CamWrapperCmd;
    
    
	/**
	 * Takes the camera's current image, passes it through the system clipboard, redraws it into an
	 * RGB BufferedImage, stretches its levels, stores it and queues a resume. A failure while
	 * getting the image resets the buttons to the live state and returns.
	 */
	private final void onSave() {

		try
		{			
		Image img = null;
		Embedded temp =m_embedVideo;
		img = 	temp.cam.getImage();
		setClipboard(img);
		}catch(Throwable e){System.out.println("Failed to Save\n"+e);
		m_ButtonFreeze.setEnabled(true);
		m_ButtonResume.setEnabled(false);
		m_ButtonSave.setEnabled(false);
		return;
		}

	

      	 // Reading back from the clipboard yields an AWT Image; null means no image flavor was
      	 // offered, and the save stops with the buttons still in the frozen state.
      	 Image clip  = getImageFromClipboard();
      	   if (clip == null) {
      	   System.out.println("no image in clipboard");
      	   return;
      	   }
      	   
      	 int imagew =clip.getWidth(null); 
		 int imageh =clip.getHeight(null);
		 // Drawing into a TYPE_INT_RGB image gives a packed int raster, which the DataBufferInt
		 // cast below relies on.
		 BufferedImage image= new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);
		 Graphics gr = image.createGraphics();
		 gr.drawImage(clip, 0, 0, null);
		 gr.dispose();
	        
       
	        if(image!=null)
	        {
	        	if(m_AutoLevels) //auto color and brightness correction
	        	{
	        		// getData returns a copy of the raster, so this array is only read for the
	        		// histogram; the pixels are changed later through setRGB.
	        		final int data[] = ((DataBufferInt)image.getData().getDataBuffer()).getData();
	        		
	        		float[] histo_r  = new float[256];
	        		float[] histo_g  = new float[256];
	        		float[] histo_b  = new float[256];
	        		int[] lut_r  = new int[256];
	        		int[] lut_g  = new int[256];
	        		int[] lut_b  = new int[256];
	        		
	        		// Counts the 0–255 values of each channel: bits 16–23 are red, 8–15 green and
	        		// 0–7 blue.
	        		for(int i=0;i<data.length;i++)
	        		{
	        			int b = data[i] &0xff;
	        			int g = (data[i] &0xff00) >>8;
	        			int r = (data[i] &0xff0000) >>16;
	        			
	        			histo_b[b] +=1.f;
	        			histo_g[g] +=1.f;
	        			histo_r[r] +=1.f;
	        		}
	        		// Normalize
	        		float max_r =histo_r[0];
	        		// Each histogram is divided by its own tallest bin, so the bins lie in 0..1
	        		// and the tallest one is 1.
	        		float max_g =histo_g[0];
	        		float max_b =histo_b[0];
	        		
	        		for(int i=1;i<256;i++)
	        		{
	        			if(histo_r[i] > max_r)max_r = histo_r[i];
	        			if(histo_g[i] > max_g)max_g = histo_g[i];
	        			if(histo_b[i] > max_b)max_b = histo_b[i];
	        		}
	        		for(int i=0;i<256;i++)
	        		{
	        			histo_r[i]/=max_r;
	        			histo_g[i]/=max_g;
	        			histo_b[i]/=max_b;
	        		}
	        		
	        		//find Low index
	        		int cut_low_r=-1;
	        		// Walking up from 0, the low cut is the first level where the running sum of
	        		// normalized bins reaches 0.01. Because the bins are scaled to the tallest
	        		// one, the threshold is 1% of the peak bin's count, not 1% of the pixels; with
	        		// a peak of 5000 pixels, the cut lands where 50 pixels have accumulated.
	        		int cut_low_g=-1;
	        		int cut_low_b=-1;
	        		float cut_lowp_r = 0.01f;
	        		float cut_lowp_g = 0.01f;
	        		float cut_lowp_b = 0.01f;
	        		
	        		float cur_p_r =0.f;
	        		float cur_p_g =0.f;
	        		float cur_p_b =0.f;
	        		
	        		for(int i=0;i<256;i++)
	        		{
	        			cur_p_r +=histo_r[i];
	        			if(cur_p_r >=cut_lowp_r && cut_low_r <0){cut_low_r =i; }
	        			
	        			cur_p_g +=histo_g[i];
	        			if(cur_p_g >=cut_lowp_g && cut_low_g <0){cut_low_g =i; }
	        			
	        			cur_p_b +=histo_b[i];
	        			if(cur_p_b >=cut_lowp_b && cut_low_b <0){cut_low_b =i;}
	        			
	        		}
	        		//find High index
	        		int cut_high_r=-1;
	        		// The same search, run downward from 255, gives the high cut.
	        		int cut_high_g=-1;
	        		int cut_high_b=-1;
	        		float cut_highp_r = 0.01f;
	        		float cut_highp_g = 0.01f;
	        		float cut_highp_b = 0.01f;
	        		
	        		  cur_p_r =0.f;
	        		  cur_p_g =0.f;
	        		  cur_p_b =0.f;
	        		
	        		for(int i=255;i>=0;i--)
	        		{
	        			cur_p_r +=histo_r[i];
	        			if(cur_p_r >=cut_highp_r && cut_high_r <0){cut_high_r =i;}
	        			
	        			cur_p_g +=histo_g[i];
	        			if(cur_p_g >=cut_highp_g && cut_high_g <0){cut_high_g =i; }
	        			
	        			cur_p_b +=histo_b[i];
	        			if(cur_p_b >=cut_highp_b && cut_high_b <0){cut_high_b =i; }
	        			
	        		}

	        		//compute slopes
	        		
	        		float r_step=255.f/(cut_high_r-cut_low_r);
	        		float g_step=255.f/(cut_high_g-cut_low_g);
	        		float b_step=255.f/(cut_high_b-cut_low_b);
	        		
	        		 cur_p_r =0.f;
	        		 cur_p_g =0.f;
	        		 cur_p_b =0.f;

	        		// Levels below the low cut map to 0, levels at or above the high cut map to
	        		// 255, and levels in between rise from 0 by 255/(high-low) per level. Example:
	        		// cuts 20 and 220 give a step of 1.275, so level 21 maps to 1 and level 120 to
	        		// 127.
	        		for(int i=0;i<256;i++)//create look up table
	        		{
	        			if(i< cut_low_r)lut_r[i]=0;
	        			else
	        			{
	        				if(i>= cut_high_r)lut_r[i]=255;
	        				else{
	        				lut_r[i]=(int) cur_p_r;
	        				cur_p_r+=r_step;
	        				}
	        			}
	        			if(i< cut_low_g)lut_g[i]=0;
	        			else
	        			{
	        				if(i>= cut_high_g)lut_g[i]=255;
	        				else{
	        					lut_g[i]=(int) cur_p_g;
	        					cur_p_g+=g_step;
	        				}
	        			}
	        			if(i< cut_low_b)lut_b[i]=0;
	        			else
	        			{
	        				if(i>= cut_high_b)lut_b[i]=255;
	        				else{
	        					lut_b[i]=(int) cur_p_b;
	        					cur_p_b+=b_step;
	        				}
	        			}
	        				
	        		}
	        		
	        		// Applies the three tables pixel by pixel; the rebuilt value has no alpha
	        		// bits, which a TYPE_INT_RGB image ignores.
	        		gr = image.createGraphics();
	        		for(int y=0;y<imageh;y++)
	        			for(int x=0;x<imagew;x++)
	        			{
	        				int da = image.getRGB(x, y);
	        				
	        				int b = da &0xff;
	        	        	int g = (da &0xff00) >>8;
	        	        	int r = (da &0xff0000) >>16;
	        			
	        				b =lut_b[b];
	        				g =lut_g[g];
	        				r =lut_r[r];
	        			
	        				int newrgb=b;
	        				newrgb |=g<<8; 
	        				newrgb |= r<<16;
	        			 	        				 image.setRGB(x, y, newrgb);
	        			}
	        		image.flush();
	        	}
            
            // Metadata for the stored image: bit depth taken from the final image, JPEG encoding,
            // and the patient and updater IDs when they are known.
            final ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBitDepth(ImageTools.getBitDepth(image));
            imageInfo.setImageFormat("jpg");
            if (m_CPatient != null) {
                imageInfo.setPatientID(m_CPatient.getPersonID());
            }
            if (m_CUser != null) {
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
            }
            imageInfo.setImageType(4);
            imageInfo.setImageSource(2);

            LinkedList imageParams = null;
            LinkedList mimeTypes = new LinkedList();

            try {

                // The byte array is the JPEG encoding of the leveled image; both CImage and the
                // proxy receive it.
                byte[] arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());

                CImage capturedImage = new CImage(imageInfo, arrImage);
                if (m_CUser != null) {
                	capturedImage.replaceAttribute(23, m_CUser.getPersonID()); // operator ID attribute
                    imageInfo.setOperatorID(m_CUser.getPersonID());
                }

            
                boolean returnData = false;
                CStudy cstudy = null;
                // With a proxy, the image the server returns replaces the local one, and no study
                // is passed. Without a proxy, the image is written as PmIntraCamN.png in the temp
                // directory and gets the current date, time and a local ID. N is the count before
                // this save and the ID is count+1; the third save writes PmIntraCam2.png with ID
                // 3.
                if(m_ImagingProxy != null){
                	
                    	capturedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy, capturedImage, arrImage, m_ClientWsID, returnData);
                	
                    }
                else{
                    try {
                        String path = FileTools.getTempDir() + "PmIntraCam" + (m_Images.size()) + ".png";
                
                    	ImageIO.write(image,"png", new File(path));
                    
                    } catch ( Exception e) {
                    	System.out.println("write failed\n"+e);
                    }
                    capturedImage.getImageInfo().setImageDate(RxTimeTools.getDateInt());
                    capturedImage.getImageInfo().setImageTime(RxTimeTools.getTimeInt());
                    capturedImage.getImageInfo().setImageID(m_Images.size() + 1);
                }
                CDecodedImage cdimage = new CDecodedImage(capturedImage);
                cdimage.setImage(image);
                m_Images.add(cdimage);

                // Refreshes the list view from the shared list and scrolls to the newest
                // thumbnail.
                m_ImageList.setImages(m_Images);
			    Dimension d = m_ImageListScrollPane.getViewport().getViewSize();
			    m_ImageListScrollPane.getViewport().setViewPosition(new Point(0, d.height));
			    m_ImageList.scrollRectToVisible(m_ImageList.getCellBounds(0, m_Images.size() - 1));
            }
            catch (Throwable e) {
            	e.printStackTrace(System.out);
                // A failure before the add leaves the list unchanged and is reported in an error
                // dialog.
                JOptionPane.showMessageDialog(this,
                    "Failed to save image\n" + e.getMessage(),
                    ResImg.L_CAPTURE_CAM,
                    JOptionPane.ERROR_MESSAGE);
            }
	        }
       
			// The resume is queued on the event thread after a 500 ms sleep there, so the frozen
			// frame stays briefly before live video returns. It runs whenever the method gets this
			// far, including after a storage error.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					    try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// mute
						}
						onResume();
				}
				});
	}	
	
	
	
	/**
	 * Returns the clipboard content as an Image when it offers DataFlavor.imageFlavor, otherwise
	 * null; flavor and IO errors are printed and also give null.
	 */
	public static Image getImageFromClipboard ()
	{
	  Clipboard systemClipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
	  Transferable clipboardContents = systemClipboard.getContents (null);
	  if (clipboardContents != null) {
	     try {
	      	if (clipboardContents.isDataFlavorSupported (DataFlavor.imageFlavor))           {
	      		     Image image = (Image) clipboardContents.getTransferData (DataFlavor.imageFlavor);
	     		
	                     return image; 	}
		 } 
	      catch (UnsupportedFlavorException ufe)
		   {       ufe.printStackTrace();     }
	      catch (IOException ioe)
	       {       ioe.printStackTrace();     }
	   }
	  return null;
	}
	
	
	@Override
    	protected final void onCancel() {closeDlg();}

    @Override
    protected final void onOK() {closeDlg();}

    @Override
    protected int getHelpCode() { return 421; }
 
    /**
     * Common close path for OK and Cancel, also reached through the dental unit's OK event.
     */
    private void closeDlg() {
 	// Cancelling the timer first keeps the polling task from calling onFreeze or onSave on an
 	// applet that is being destroyed.
 	m_TimerDLL.cancel();
 	// Only a DentalUnit listener is detached here; an IntraCamComm or RMI registration stays in
 	// place.
 	if (m_GarreRexUnit != null && m_GarreRexListener != null) {
	            m_GarreRexUnit.removeEventListener(m_GarreRexListener);
	        }
 	try{
 	
           
 			// Any exception here, including one from a missing applet, is printed, and dispose
 			// still runs.
 			m_embedVideo.stop();
 		
 			m_embedVideo.destroy();
 			Thread.sleep(500);

 		
 	}catch(Exception ex){ex.printStackTrace(System.out);}

        dispose();
    }
    
    
    /**
     * Tears down any running applet and builds a new one at m_curWidth x m_curHeight on the
     * current device. An empty border centers it in the area left of the thumbnails and above
     * three button heights; for example, a 1680x990 area with 640x480 video gives deltaX 520 and
     * deltaY 255.
     */
    private void startMonitoring() {

		m_VideoPanel.setBorder(null);
		
		if(m_embedVideo!=null)
		{
			m_VideoPanel.remove(m_embedVideo);
			m_embedVideo.stop();
			m_embedVideo.destroy();
		}
		int cw = m_RectBounds.width-IMAGE_CELL_WIDTH;
		int deltaX=(cw-m_curWidth)/2;
		int ch = m_RectBounds.height-3*m_ButtonOK.getHeight();
		int deltaY=(ch-m_curHeight)/2;

		System.out.println("Deltax = "+cw+";"+deltaX+" DeltaY= "+
				ch+";"+deltaY);
   		m_VideoPanel.setBorder(BorderFactory.createEmptyBorder(deltaY,deltaX,deltaY,deltaX));
		this.createCamPreviewThread();
		
    }
    

    /**
     * init starts the Processing applet, whose setup opens the camera; the applet is added to the
     * panel afterwards.
     */
    public void createCamPreviewThread()
    {
    	        
    	  	m_embedVideo = new Embedded(m_CurrentCaptureDevice,m_curWidth,m_curHeight);
    	  	m_embedVideo.init();

    	  	m_VideoPanel.add(m_embedVideo);
    }

    /**
     * Maps dental unit event codes to dialog actions. Events arrive on a non-Swing thread, so UI
     * work is posted with invokeLater.
     */
    class GarreRexListener implements DentalUnitEventListener {

	@Override
	public void eventReceived(DentalUnitEvent dentalUnitEvent) {
	    
        final int type = dentalUnitEvent.getWhat();
        switch (type) {
        case 13: // connection to the dental unit lost
        	
            // Detaches from the unit and forgets it, so closeDlg does not try to detach again.
            if (m_GarreRexUnit != null) {
                m_GarreRexUnit.removeEventListener(this);
                m_GarreRexUnit = null;
                RxLogWriter.writeLogMsg("Connection to dental unit lost", true);
                
            }
        break;
        
            case 18: // capture request

                // call from worker thread
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                
            	// A capture request saves only while the frame is frozen, that is, while Save is
            	// enabled; otherwise it is ignored.
            	if (m_ButtonSave.isEnabled()) 
                	{
            	
            		onSave(); 
            		
                	}

                    }
                });
                break;
            case 19: // toggle freeze / resume
        
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
				// The Freeze button's state decides the direction: enabled means live, so freeze;
				// disabled means frozen, so resume.
				if (m_ButtonFreeze.isEnabled()) {				
			
				    onFreeze();
				}
				else
				{				
				    onResume();
				}
                    }
                });
	    break;
        case 21: // OK pressed at the dental unit
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    	
                	onOK();
                }
            });
    
            break;
            
        }
	}
    }
    /**
     * Processing applet that owns the Capture device and paints each new frame at a 1-pixel offset
     * inside a canvas 2 pixels larger than the video. Its key handlers store the last key for the
     * dialog's polling timer.
     */
    protected class Embedded extends PApplet {

	/**
	 * Null when no device matched or opening failed; draw checks for this.
	 */
	Capture cam;

	/**
	 * Set by stop, destroy and die.
	 */
	public boolean m_bFinished = false;
	public boolean m_bPause =false;
	protected int m_nSelDevice=0;
	protected int m_nWidth=640;
	protected int m_nHeight=480;
	
	/**
	 * Last key code and character, written here and read and cleared by the dialog's timer; the
	 * initial code 0 keeps the timer from acting.
	 */
	public int m_nKeyCode=0;
	public char m_cKeyChar=' ';
	
	public Embedded (int nDev, int width, int height) 
	{

	m_nSelDevice = nDev;
	// Non-positive sizes keep the 640x480 defaults.
	if( width >0 && height>0)
	{
		m_nHeight =height;
		m_nWidth = width;
	}

	System.out.println("Video:"+width+";"+m_nWidth+" Height="+height+";"+m_nHeight);

	}
    
	public void setup() {

	// The two extra pixels leave room for the 1-pixel offset used in draw.
	size(m_nWidth+2, m_nHeight+2);
	int rate =15;
	String[] list = null;
		
	list = Capture.list( );
	int nNum=list.length;
	if(nNum <1)
	{
		System.out.println("No QT camera found");
		return;
	}

	// A device index past the end of Capture.list leaves cam null, for example index 2 with two
	// devices.
	if( m_nSelDevice+1 > nNum)
	{
		System.out.println("No camera found for selected index!");
	    return;
	}
	
	for(int i=0;i<nNum;i++)
		System.out.println(list[i]);

	try	{
	    // The Capture is requested at the preview size; a failure is printed and leaves cam null.
	    cam = new Capture(this, m_nWidth,m_nHeight,list[m_nSelDevice] );
	}catch(Exception ex){System.out.println("Could not open QT camera : "+list[m_nSelDevice]);}
	
			// Source and format come from the dialog fields at setup time; with cam null the call
			// throws and the exception is swallowed.
			try
		    {
			    int nInput = m_nSource;
				cam.source (nInput);
				int  nFormat = m_nFormat;
				cam.format(nFormat);			 
		    }
		    catch(Exception ex){}
	}

	public void draw() 
	{
			   // When paused, with no new frame, or with no camera, nothing is redrawn, so the
			   // last frame remains.
			   if (cam != null && cam.available() && !m_bPause)
			   {
				try
			    {
			     cam.read();
			     set(1,1 , cam);  
			    }catch(Exception ex){} 
			   }
		}
    

	public void mousePressed() {
	 	}
	
	 /**
	  * Releases the capture after the applet itself is destroyed.
	  */
	 public void destroy()
	 {
		 System.out.println("(debug) destroy called");
		m_bFinished =true;
		super.destroy();
		if (cam != null) cam.dispose();
	 }
	 /**
	  * Stops the capture before the applet.
	  */
	 public void stop()
	 {
		System.out.println("(debug) stop called");
		m_bFinished =true;
		if (cam != null) cam.stop();
		super.stop();
	 }
	 /**
	  * Overrides Processing's die so that it only prints and marks the applet finished.
	  */
	 public void die(String mess)
	 {
		System.out.println("(debug) die called");
		m_bFinished =true;
	 }
	 public void keyPressed(KeyEvent e)
	 {
		 
		displayInfo(e, "KEY PRESSED: ");
	}
     public void keyTyped(KeyEvent e) 
     {
    	 displayInfo(e, "KEY TYPED: ");

     }

   /**
    * KEY_TYPED events store the character; other events store the key code. A letter key normally
    * produces both, giving the pair the timer needs.
    */
   private void displayInfo(KeyEvent e, String keyStatus)
     {
    
	 int id = e.getID();
	    String keyString;
	    if (id == KeyEvent.KEY_TYPED) {
	        char c = e.getKeyChar();
	        keyString = "key character = '" + c + "'";
	        m_cKeyChar=c;
	    } else {
	        int keyCode = e.getKeyCode();
	        keyString = "key code = " + keyCode + " (" + KeyEvent.getKeyText(keyCode) + ")";
	        m_nKeyCode=keyCode;
	    }
	
	    System.out.println("(debug)" + keyString);
	       
    }
	 
	  
	 
   
    
}

	
	/**
	 * Places the image on the system clipboard with no owner.
	 */
	public static void setClipboard(Image image) {
		ImageSelection imgSel = new ImageSelection(image);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
	}

	/**
	 * Transferable with a single image flavor; requesting any other flavor throws
	 * UnsupportedFlavorException.
	 */
	public static class ImageSelection implements Transferable {
	
		private Image image;
	
		  public ImageSelection(Image image) {
			this.image = image;
		  }
	
		// Returns supported flavors
		  public DataFlavor[] getTransferDataFlavors() {
			    return new DataFlavor[] {DataFlavor.imageFlavor};
		  }
	
		// Returns true if flavor is supported
		  public boolean isDataFlavorSupported(DataFlavor flavor) {
			    return DataFlavor.imageFlavor.equals(flavor);
		  }
	
		// Returns image
		  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			    if (!DataFlavor.imageFlavor.equals(flavor)) {
				      throw new UnsupportedFlavorException(flavor);
				    }
			    return image;
		  }
	}
    
    /**
     * Panel displaying preview image.
     */
    protected class PreviewPanel extends JPanel {

		/**
		 * Current preview image
		 */
		private BufferedImage m_Image;
		
		/**
		 * Border size 
		 */
		private Insets m_Insets;
		
		/**
		 * Constructor
		 */
		public PreviewPanel() {

		    setAlignmentX(Component.LEFT_ALIGNMENT);
		    setAlignmentY(Component.TOP_ALIGNMENT);
		    setLayout(new BorderLayout());
		}
		
		/**
		 * Sets image to paint
		 * @param image Image to draw
		 */
		public void setImage(BufferedImage image) {
		    m_Image = image;
		    // Insets are captured when the image is set, so a border changed afterwards is not
		    // used until the next setImage.
		    m_Insets = getInsets();
		}
		
		public BufferedImage getImage() {
		    return m_Image;
		}
		
		/**
		 * Draws the preview image in panel
		 */
		@Override
		public void paintComponent(Graphics g) {
		    super.paintComponent(g);

		    if (m_Image != null) {
				g.drawImage(m_Image,
				    m_Insets.left, m_Insets.top,
				    m_Image.getWidth(), m_Image.getHeight(),
				    this);
		    }
		}
    }
	
	/**
	 * Consumes mouse motion events and prints a line for each drag.
	 */
	class MyListener implements MouseMotionListener {
	public void mouseDragged(MouseEvent e) 
	{
		System.out.println("Mouse dragged\n");
		e.consume();
	}

	public void mouseMoved(MouseEvent e) 
	{
	e.consume();
	}

	}
 /**
  * Remote endpoint bound in the registry; each remote call is rebuilt into a DentalUnitEvent and
  * passed to the local listener, which posts UI work to the event thread.
  */
 class RMIEventListener extends UnicastRemoteObject implements IRMIEventListener, java.io.Serializable {
        
        DentalUnitEventListener m_Listener;
        
        /**
         * Exported on the same port and with the same SSL socket factories as the registry.
         */
        public RMIEventListener(DentalUnitEventListener listener) throws RemoteException, Exception {
            super (m_RMIPort, 
            	       new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory());
            m_Listener = listener;
        }
        
        public void eventReceived( DentalUnit source, int type, int value, boolean isUpdate) {
            if (m_Listener != null) {
                DentalUnitEvent due = new DentalUnitEvent(source, type, value, isUpdate);
                m_Listener.eventReceived(due);
            }
        }
        
    }
   
    

    
    /**
     * RMI port for the registry and the exported listener; main may override it.
     */
    static int m_RMIPort = 6910;
  

	public static void main(String[] args) {
    	// the client hands its key store password in the environment, off the command line
    	if (System.getenv("RX_KEYSTORE_PASSWORD") != null)
    		System.setProperty("javax.net.ssl.keyStorePassword", System.getenv("RX_KEYSTORE_PASSWORD"));
    	UITools.setRomexisLookAndFeel();

    	// A non-numeric first argument is ignored and the default port stays.
    	if (args.length > 0) {
	    try {
		int port = Integer.parseInt(args[0]);
		m_RMIPort = port;
	    } catch (NumberFormatException ex) {}
	}

    	// With no owner, proxy, unit, patient or user, the dialog sizes itself from the screen,
    	// opens its own RMI registry and saves frames as temporary PNGs.
    	IntraCamQTDlg intraCamDlg = new IntraCamQTDlg(null, ResImg.L_CAPTURE_CAM, null, null, null, null, null, 0);
    	
	    intraCamDlg.setLocationRelativeTo(null);
	    intraCamDlg.setVisible(true);
	    // The dialog is modal, so this line runs after it closes and ends the JVM, including the
	    // timer thread.
	    System.exit(0);
	
    }

}
