/*
 * Runs an X-ray capture session against a device reached through DidapiWrapper, as a modal dialog
 * that subclasses finish through imageReady and imageMissed. When the window opens, a background
 * thread selects the device and arms the exposure, and a Swing Timer then calls pollDidapi every
 * POLL_INTERVAL ms to track device status, refresh the preview and save the finished image. A
 * SmartPan capture stores its first layer at once, then a low-priority thread fetches the
 * remaining layers and the autofocus image into per-slot temp files, and saveImage later inserts
 * them into the database. Optional MPPS messages bracket the session: N-CREATE in the constructor
 * and N-SET in onOK. Cancel, OK and the SmartPan thread share the static stop flag and several
 * volatile status flags.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IntraOffsetPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import romexis_lib_dicom.pmdicom.MppsSenderThread;
import romexis_lib_dicom.service.DcmImage;
import romexis_lib_dicom.service.DcmMppsScu;
import romexis_lib_dicom.types.CSeries;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_dicom.types.PerformedProcedureStep;
import romexis_lib_dicom.types.Series;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CStudyImage;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.TransferImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.PlanImage;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_imaging.typesg.StudyImage;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import romexisdidapiw.DidapiWrapper;

//=======================================================================================
@SuppressWarnings("serial")
public abstract class DidapiCaptureDlg extends RxDialog
{
  /**
   * Used as the timer period and initial delay in milliseconds, and also as the bound of the
   * counters in the SmartPan wait loops, which add 5 per 500 ms sleep (about 60 rounds, roughly 30
   * seconds).
   */
  private static final int POLL_INTERVAL = 300;
  protected static final int MIN_DLG_WIDTH = 1024;
  protected static final int MIN_DLG_HEIGHT = 750;
  protected static final int STATUS_PANEL_HEIGHT = 90;
  protected static final int STATUS_FONT_HEIGHT = 64;
  
  protected final IImagingProxy m_ImagingProxy;
  protected final CPatient m_CPatient;
  protected final boolean m_IsPregnant;
  protected final CWorklistEntry m_WorklistEntry;
  protected final CUser m_CUser;
  protected final int m_ClientWsID;
  protected final DidapiWrapper m_DidapiWrapper;
  protected final Frame m_FrameOwner;
  /**
   * Created in initCapture; it must exist before initExp runs, because initExp queries and starts
   * it.
   */
  protected Timer m_DidapiTimer;
  /**
   * Set only once initCapture has found the device and armed the first exposure; windowOpened and
   * initCapture test it so that initialization runs once.
   */
  protected volatile boolean m_bInitialized = false;
  /**
   * Re-entry guard for the timer listener: a modal message box opened on the event thread keeps
   * dispatching events, so without this flag a second timer tick could enter pollDidapi while the
   * first is still inside it.
   */
  private volatile boolean m_bInPollDidapi = false;
  private final short m_DeviceType;
  private final short m_ResolutionMode;
  /**
   * Last format setting read by saveImageDIDAPI; storeImage checks it for the value 4 to convert
   * the stored bytes to DICOM.
   */
  private int m_ImageFormat;
  protected int m_ToothMask;

  /**
   * Capture-state flags that pollDidapi switches as device status changes; m_bGrabReady also makes
   * PreviewPanel stop painting the original image.
   */
  protected volatile boolean m_bGrabReady = false;
  protected volatile boolean m_bWaitReady = false;
  protected volatile boolean m_bWaitExp = false;
  protected volatile boolean m_bExpDone = false;
  /**
   * Time in whole seconds at which a type 3 exposure was confirmed done, used for the 10-second
   * check in pollDidapi.
   */
  protected long m_ExpDoneTime = 0;
  protected boolean m_bAlwaysOn = false;
  /**
   * True until the scan has passed the rejection length; after that onCancel asks for
   * confirmation.
   */
  protected boolean m_CancelEnabled = true;
  /**
   * When true (local setting 301 equals 1), the Cancel button stays enabled after the scan has
   * passed the rejection length.
   */
  protected boolean m_CancelAllowed = false;
  /**
   * Set by the capture thread after initCapture returns or throws; done waits on it so the device
   * is not released while initialization is still running.
   */
  protected boolean m_initDone = false;

  protected int m_ImageWidth;
  protected int m_ImageHeight;
  protected short m_PixelDepth;
  protected short m_PixelSize;
  /**
   * Divisor of the preview read: 1 reads the full image, and a larger value reads every n-th pixel
   * so the preview fits the dialog.
   */
  protected short m_SkipFactor;
  /**
   * One byte per pixel of the preview, sized m_ImageWidth * m_ImageHeight after the skip factor is
   * applied.
   */
  protected byte[] m_arrPreviewImage;
  
  protected final PreviewPanel m_PreviewPanel = new PreviewPanel();
  protected final JPanel m_StatusPanel = PanelFactory.createEmptyPanel(1);
  
  protected boolean        m_IsSmartPan = false;
  protected JPanel         m_SmartPanPanel;
  protected Component      m_SmartPanPaddingPanel;
  protected JProgressBar   m_SmartPanProgressBar = new JProgressBar(1, 100 );
  protected JLabel         m_SmartPanLabel = new JLabel( "0" );
  /**
   * Parameters read from the device when a SmartPan starts; a non-null value switches storeImage
   * into SmartPan tagging for every later image.
   */
  protected LinkedList<ImageParam> m_FirstSmartPanParams = null;
  /**
   * After the first SmartPan image is stored, later images receive the first parameters minus
   * parameter 107.
   */
  protected boolean        m_FirstSmartPanWritten = false;
  /**
   * True only while storeSmartPanLayer saves, so getExpFileName adds the layer number to the temp
   * file name.
   */
  protected volatile boolean        m_SmartPanSave;
  protected int            m_SmartPanLayer;
  /**
   * Together these give 10 slots: the default layer 5, eight layers fetched around it (1 to 4 and
   * 6 to 9) and the autofocus image in slot 10.
   */
  protected int            m_MaxSmartPanLayer = 9;
  protected int            m_DefaultSmartPanLayer = 5;
  /**
   * One UID per slice, created lazily in storeImage and shared by every layer stored with that
   * slice index.
   */
  protected String[]       m_SmartPanUID = null;
  /**
   * Set from the device's slice count when a SmartPan save reports more than one slice; each layer
   * then has that many temp files.
   */
  protected int            m_SmartPanSlices = 1;
  protected Runnable       m_SmartPanRunnable;
  protected volatile int            m_SmartPanProgress = 0;
  protected volatile int            m_SmartPansRetrieved = 0;
  // per SmartPan slot (1 to m_MaxSmartPanLayer + 1): stored yet, its temp file and its ImageInfo
  protected boolean[]      m_SmartPanImagesSaved;
  /**
   * Arrays are allocated in initUI with m_MaxSmartPanLayer + 2 entries, so indices 1 to 10 are
   * usable and index 0 stays unused.
   */
  protected String[]       m_SmartPanImageFilenames;
  protected ImageInfo[]    m_SmartPanImageImageInfos;
  /**
   * Static, so a cancel in one dialog instance is seen by a polling thread started from any
   * instance; the thread clears the flag when it acts on it.
   */
  protected static volatile boolean m_StopSmartPanPolling = false;
  /**
   * Set true at the start of the SmartPan thread and false at its normal end; onCancel raises the
   * stop flag only while it is set.
   */
  protected static volatile boolean m_IsSmartPanPolling = false;
  
  protected final JLabel m_LabelStatus = new JLabel();
  
  /**
   * Preview container; pollDidapi replaces it with an empty one before showing the final preview.
   */
  protected volatile CDecodedImage m_CDPreviewImage;
  /**
   * Last image inserted by storeImage, decoded for display; saveImage links its ID to the plan
   * image.
   */
  protected volatile CDecodedImage m_SavedImage;
  /**
   * Every image stored in this session in insertion order, including each SmartPan layer and
   * slice; getSmartPanImages reads it in reverse.
   */
  protected volatile LinkedList<CDecodedImage> m_SavedImages;
  protected final Color m_ColorWaitReady = Color.WHITE;
  protected final Color m_ColorWaitExp = Color.GRAY;
  /**
   * Taken from the status panel's initial background in the constructor and restored when a
   * capture completes.
   */
  protected final Color m_ColorDone;
  
  protected volatile CImagingPlan m_CImagingPlan;
  
  protected int m_PrevScanLen = 0;
  /**
   * Base title that setDialogTitle extends with plan details each time the plan changes.
   */
  protected String m_OrigTitle = null;
  protected CLocalSettings m_CLocalSettings;

  protected CDicomAe m_CAe                     = null;
  protected boolean  m_MppsEnabled             = false;
  protected CStudy   m_CStudy                  = null;
  protected MppsSenderThread m_MppsSenderThread         = null;
  protected CSeries  m_CSeries                 = null;
  protected PerformedProcedureStep m_PerformedProcedureStep     = null;
  protected boolean  m_bDicomLicensed          = false;
   
  //-------------------------------------------------------------------------------------
  public DidapiCaptureDlg(Frame frameOwner, String title,
      IImagingProxy imagingProxy, CPatient cpatient, boolean isPregnant,
      CWorklistEntry worklistEntry, CUser cuser, int clientWsID, CImagingPlan cimagingPlan,
      DidapiWrapper didapiWrapper, short deviceType, short resolutionMode, CLocalSettings localSettings, boolean bDicomLicensed)
  {
    // The third argument true makes the dialog modal.
    super(frameOwner, title, true);
    m_OrigTitle = title;
    m_FrameOwner = frameOwner;
    m_ImagingProxy = imagingProxy;
    m_CPatient = cpatient;
    m_IsPregnant = isPregnant;
    m_WorklistEntry = worklistEntry;
    m_CUser = cuser;
    m_ClientWsID = clientWsID;
    m_CImagingPlan = cimagingPlan;
    m_DidapiWrapper = didapiWrapper;
    m_DeviceType = deviceType;
    m_ResolutionMode = resolutionMode;
    m_CLocalSettings = localSettings;
    m_bDicomLicensed = bDicomLicensed;

    /////////////////////////////////////////////////////////////////////////////
    m_ToothMask = 0;
    
    // MPPS is used only when DICOM is licensed, the capture comes from a worklist entry and global
    // setting 192 equals 1.
    m_MppsEnabled = false;
	if(m_bDicomLicensed)
	{
		if(worklistEntry != null) // RIS capture
		{
			m_MppsEnabled = RxSettings.getGN(192, 0) == 1;
		}
	}
	
    // DICOM MPPS
    if (m_MppsEnabled)
	{
		// Looks up the MPPS peer entity under setting key 191; the result is passed to every
		// MppsSenderThread the dialog creates.
		m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
		
		
		// create series
		Series series       = new Series();
		
	    series.setSeriesNumber(10); 
	    
	    // study id
	    if (m_CStudy != null)
	      series.setStudyID(m_CStudy.getStudy().getStudyID());
	    
	    // The series UID is derived from the patient's person ID; images stored later are added to
	    // this series in storeImage.
	    series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
	
	    int date = RxTimeTools.getDateInt();
	    int time = RxTimeTools.getTimeInt();
	    
	    series.setSeriesDate(date);
	    series.setSeriesTime(time);
	
	    m_CSeries = new CSeries(series);
		
		RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
		
		m_PerformedProcedureStep = new PerformedProcedureStep();
		
		// Stops a sender that is still running before a new one replaces it; onOK follows the same
		// pattern for N-SET.
		if(m_MppsSenderThread != null)
			m_MppsSenderThread.interruptThread();
      	
		try
		{
			// Sends N-CREATE on its own thread; onOK sends N-SET only after this sender reports
			// that the create succeeded.
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		} 
		catch (Exception ex)
		{
			System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
		}
	}

    ImageInfo imageInfo = new ImageInfo();
    m_CDPreviewImage = new CDecodedImage(imageInfo, null);
    
    // Title and UI are built before disableClose and before m_ColorDone is read from the status
    // panel, whose background is set up in initUI.
    setDialogTitle();
    
    initUI();
    
    
    // Posted with invokeLater from the SmartPan thread so the label, progress bar and cursor
    // change on the event thread; it reads the volatile counters at the moment it runs.
    m_SmartPanRunnable = new Runnable()
    {
      public void run()
      {
        if (m_IsSmartPan)
          setSmartPanPanelVisible(true);
        
        if (m_SmartPanLabel != null)
          m_SmartPanLabel.setText( String.valueOf( m_SmartPansRetrieved ));
        
        if (m_SmartPanProgressBar != null)
          m_SmartPanProgressBar.setValue( m_SmartPanProgress );
        
        if (m_SmartPanPanel != null)
        {
          // Retrieval is complete once the counter reaches m_MaxSmartPanLayer + 1 (10): the
          // initial layer, eight fetched layers and the autofocus image.
          if ( m_SmartPansRetrieved < (m_MaxSmartPanLayer + 1))
            m_SmartPanPanel.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
          else
          {
        	if (m_LabelStatus != null)
        	  m_LabelStatus.setText("SmartPan " + RxText.L_DONE);
            m_SmartPanPanel.setCursor(Cursor.getDefaultCursor() );
          }
        }
        
      }
    } ;
    
    disableClose();
    
    m_SavedImages = new LinkedList<CDecodedImage>() ;
    // Read here after initUI so the done color matches the panel's default background, before any
    // waiting color replaces it.
    m_ColorDone = m_StatusPanel.getBackground();
    // Local setting 301 equal to 1 keeps Cancel available during a running scan (see pollDidapi
    // status 8).
    m_CancelAllowed = (CLocalSettings.getIntVal(301) == 1); 
  }
  
  /**
   * Appends the plan title without markup tags and the plan's update date, or today's date when
   * the plan has none; device type 3 also shows the plan's free count.
   */
  protected void setDialogTitle()
  {
	if(m_CImagingPlan != null)
	{
		String date = m_CImagingPlan.getPlan().getUpdatedDate() == 0 ? RxTimeTools.formatDate(RxTimeTools.getDateInt()) : RxTimeTools.formatDate(m_CImagingPlan.getPlan().getUpdatedDate()); 
		String planTitle = StrTools.stripTags(m_CImagingPlan.getPlanTitle())+ "  " + date;
	    String title = m_OrigTitle + "    Plan: " + planTitle;
	
        // For example, with 3 free entries a type 3 device shows "   Unused: 3" after the plan
        // part of the title.
        if(m_DeviceType == 3)
            title += "   Unused: " + m_CImagingPlan.getFreeCount(3);
	    
	    setTitle(title);
	}
  }
  
  
  //-------------------------------------------------------------------------------------
  private void initUI()
  {
    // Status label goes in the NORTH panel, and the OK/Cancel row with the SmartPan status goes
    // SOUTH; the preview panel is not added here.
    m_StatusPanel.add(m_LabelStatus);
    m_LabelStatus.setAlignmentX(0.5f);
    
    JPanel okCancelPanel = createOkCancelPanel(); 
    okCancelPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));

    m_ButtonOK.setText(RxText.L_DONE);
    m_ButtonOK.requestFocusInWindow();
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(m_StatusPanel, BorderLayout.NORTH);
    getContentPane().add(okCancelPanel, BorderLayout.SOUTH);
    
    
    // SmartPan status widgets share the OK/Cancel row and stay hidden until a SmartPan capture
    // starts.
    m_SmartPanPanel = PanelFactory.createEmptyPanel(0); 
    m_SmartPanPanel.setAlignmentY( okCancelPanel.getComponent(0).getAlignmentY() );
    
    // Progress Bar
    m_SmartPanProgressBar.setPreferredSize( new Dimension( 180, 20 ));
    m_SmartPanProgressBar.setMinimumSize( new Dimension( 180, 20 ));
    m_SmartPanProgressBar.setMaximumSize( new Dimension( 180, 20 ));
    m_SmartPanProgressBar.setValue( 0 );
    m_SmartPanPanel.add( m_SmartPanProgressBar );
    
    // Label panel
    JPanel labelPanel = PanelFactory.createEmptyPanel(0);
    labelPanel.setAlignmentY( m_SmartPanPanel.getAlignmentY() );
    labelPanel.add(PanelFactory.createFillerX());
    labelPanel.add( m_SmartPanLabel ); // Calculated Counter label
    labelPanel.add( new JLabel( "/" + String.valueOf( (m_MaxSmartPanLayer + 1) ) + " " )); 
    labelPanel.add( new JLabel( ResImg.L_SMARTPANS_CALCULATED ));
    labelPanel.setPreferredSize( new Dimension( 220, 20 ));
    labelPanel.setMinimumSize( new Dimension( 220, 20 ));
    labelPanel.setMaximumSize( new Dimension( 220, 20 ));

    m_SmartPanPanel.add( labelPanel );
    // Fixed 400-pixel spacer that is shown and hidden together with the SmartPan panel, so the row
    // keeps its balance when the panel appears.
    m_SmartPanPaddingPanel = Box.createRigidArea(new Dimension( 400, 20 ));
    
    // Add SmartPan Status component to the OK-Cancel Panel
    okCancelPanel.add( m_SmartPanPanel, 0 );
    // The SmartPan panel is inserted at index 0 and glue at index 1, ahead of the buttons; the
    // padding and a second glue are appended after them.
    okCancelPanel.add( Box.createHorizontalGlue(), 1 );
    okCancelPanel.add( m_SmartPanPaddingPanel );
    okCancelPanel.add( Box.createHorizontalGlue() );

    setSmartPanPanelVisible(false);
    
    // Each array holds m_MaxSmartPanLayer + 2 entries, so slot numbers 1 to m_MaxSmartPanLayer + 1
    // can be used directly as indices.
    m_SmartPanImagesSaved      = new boolean[m_MaxSmartPanLayer + 2];
    m_SmartPanImageFilenames   = new String[m_MaxSmartPanLayer + 2];
    m_SmartPanImageImageInfos  = new ImageInfo[m_MaxSmartPanLayer + 2];

    // Increase label font size
    Font f = this.getFont();
    // Keeps the dialog's font family and style and only raises the status label to
    // STATUS_FONT_HEIGHT points.
    if (f != null)
    {
	    String name = f.getName();
	    int style = f.getStyle();
	    f = new Font(name, style, STATUS_FONT_HEIGHT);
	    
	    m_LabelStatus.setFont(f);
    }
    // The status panel is fixed to the width returned by the resize and to STATUS_PANEL_HEIGHT
    // pixels high.
    Rectangle rect = resizeWithOwner( m_FrameOwner, MIN_DLG_WIDTH, MIN_DLG_HEIGHT ); 
    
    LayoutTools.setComponentSize(m_StatusPanel, rect.width, STATUS_PANEL_HEIGHT );
  }
  
  //-------------------------------------------------------------------------------------
  private void setSmartPanPanelVisible( boolean visible )
  {
    // Both components change together, so the row never shows the padding without the panel or the
    // panel without the padding.
    if ( m_SmartPanPanel != null && m_SmartPanPaddingPanel != null )
    {
      m_SmartPanPanel.setVisible( visible );
      m_SmartPanPaddingPanel.setVisible( visible );
    }
  }

  //-------------------------------------------------------------------------------------
  private void getSmartPanLayers()
  {
    // One-element arrays act as out parameters for the wrapper call, which fills in the currently
    // available layer range.
    int [] min = new int[1];
    int [] max = new int[1];
    m_DidapiWrapper.smartPan_min_max_layers(min, max);
    
    // Fetches the remaining SmartPan layers off the event thread because each layer may be waited
    // for up to about 30 seconds; progress reaches the UI only through m_SmartPanRunnable.
    Thread waitThread = new Thread(new Runnable()
    {
    	public void run()
    	{
          System.out.println("SmartPan Polling thread start");
          DidapiCaptureDlg.m_IsSmartPanPolling = true;
          int i = 1;
          // With m_MaxSmartPanLayer = 9: layersInOneDir = 5, progressInc = 100 / 10 = 10 and
          // progressStart = 100 - 90 = 10, so the initial layer, eight layers and the autofocus
          // image take progress from 10 to 100.
          int layersInOneDir = (m_MaxSmartPanLayer / 2) + 1;
          int progressInc = 100 / Math.max( 1, (m_MaxSmartPanLayer + 1)); 
          int progressStart = Math.max( 0, 100 - (m_MaxSmartPanLayer * progressInc));
          int layerIndex = 0;
          
          // Counts the layer already stored by pollDidapi before this thread started.
          m_SmartPansRetrieved = 1;
          m_SmartPanProgress = progressStart;
          int failedCount = 0;
          SwingUtilities.invokeLater( m_SmartPanRunnable );

          // Alternates below and above the default layer: j = 1..4 with k = 0 then 1 gives
          // layerIndex -1, +1, -2, +2, ..., so with default 5 the slots filled are 4, 6, 3, 7, 2,
          // 8, 1, 9.
          for (int j = 1; j < layersInOneDir; j++)			
          {
            for (int k = 0; k < 2; k++)
            {
              layerIndex = j;
              if (k % 2 == 0)
                layerIndex = -layerIndex;

              // The slot number chosen here is what storeSmartPanLayer and getExpFileName use for
              // the array index and the temp file name.
              m_SmartPanLayer = layerIndex + m_DefaultSmartPanLayer;
              i = 1;
              short ret;
              // Waits until the device reports a range that contains this layer, re-reading the
              // range every 500 ms; after about 60 rounds it asks for the layer anyway.
              do
              {
                if ( DidapiCaptureDlg.getStopSmartPanPolling() )
                {
                  DidapiCaptureDlg.setStopSmartPanPolling( false );
                  return;
                }

                m_DidapiWrapper.smartPan_min_max_layers(min, max);
                System.out.println("New Layer Min:" + min[0] + ":Max:" + max[0]);
                // The range is compared with the offset layerIndex, not with the slot number.
                if (layerIndex >= min[0] && layerIndex <= max[0])
                  break;
                i = i + 5;
                try
                {
		          Thread.currentThread();
		          Thread.sleep(500);
		        }
		        catch (InterruptedException ex1) {}
              }
              while (i < POLL_INTERVAL);
              
              // A failed layer is counted and skipped; its slot keeps no file, so saveImage stores
              // nothing for it.
              ret = m_DidapiWrapper.smartPan_layer(layerIndex);
              if ( ret != 1)
              {
                failedCount++;
                String errMsg =  "Error getting SmartPan layer " + String.valueOf( layerIndex ) 
                                 + ", DIDAPI error code: " + String.valueOf( ret );
              }
              else
              {
                ImageInfo imageInfo = new ImageInfo();
                System.out.println("Calling store SmartPanLayer:" +
                    DidapiCaptureDlg.this.m_SmartPanLayer);
                DidapiCaptureDlg.this.storeSmartPanLayer(imageInfo);
              }
              // The counter and progress advance even for a failed layer, so the display still
              // reaches its total.
              m_SmartPansRetrieved++;
              m_SmartPanProgress += progressInc;
              
              SwingUtilities.invokeLater( m_SmartPanRunnable );

            }
          }
          // Failures are reported once, as a single count, after all layers have been tried.
          if (failedCount > 0)
          {
            showMsgLater( DidapiCaptureDlg.this, ResImg.L_ERROR_RETRIEVING + " " + 
            String.valueOf( failedCount ) + " " + ResImg.L_SMARTPAN_LAYERS, ResImg.T_DIDAPI_ERROR, JOptionPane.ERROR_MESSAGE );

          }

          System.out.println("Getting AF Status");
          // The autofocus status is polled only while it reads 0 or 1; the loop stops at status 2,
          // on a failed call or on interruption.
          int[] status = new int[1];
          DidapiCaptureDlg.this.m_DidapiWrapper.smartPan_getAFStatus(status);
          System.out.println("Getting AF Status:" + status[0]);
          int ret;
          // The counter i is not reset here, so this wait continues from the value the last layer
          // loop left in it.
          if( status[0] == 0 || status[0] == 1 ) {
          do
          {
            if ( DidapiCaptureDlg.getStopSmartPanPolling() )
            {
              DidapiCaptureDlg.setStopSmartPanPolling( false );
              return;
            }
            
            ret = DidapiCaptureDlg.this.m_DidapiWrapper.smartPan_getAFStatus(status);
            System.out.println("Getting AF Status:" + status[0] + ":ret:" + ret);
            if ((ret != 1) || 
              status[0] == 2)
            {
              break;
            }	
            i = i + 5;
            try
            {
              Thread.currentThread(); Thread.sleep(500);
            }
            catch (InterruptedException ex1)
            {
              break;
            }
            
          }
          while (i < POLL_INTERVAL);
          }

          // After the last layer (slot 9) the autofocus image goes into the next slot, 10.
          m_SmartPanLayer++;
          System.out.println("Getting AF Image:" + status[0] + ":i:" + i);
          ret = DidapiCaptureDlg.this.m_DidapiWrapper.smartPan_getAFImage();
          if ( ret != 1)
          {
            failedCount++;
            String errMsg = "Error getting AutoFocus SmartPan layer, DIDAPI error code: " +
              String.valueOf( ret );
          }
          else {
            // Store AF image
            ImageInfo imageInfo = new ImageInfo();
            DidapiCaptureDlg.this.storeSmartPanLayer(imageInfo);
          }
            
          m_SmartPansRetrieved++;
          m_SmartPanProgress += progressInc;
          SwingUtilities.invokeLater( m_SmartPanRunnable );

          // OK is enabled only here and not on early returns from a cancel, so OK becomes
          // available once retrieval finishes.
          DidapiCaptureDlg.this.m_ButtonOK.setEnabled(true);
          DidapiCaptureDlg.m_IsSmartPanPolling = false;
    	}
    });
    // Low priority keeps the layer fetch from starving the event thread that draws progress.
    waitThread.setPriority(Thread.MIN_PRIORITY);
    waitThread.start();

  }

  /**
   * Saves the device's current layer to a per-slot temp file now; the database insert happens
   * later in saveImage using the stored ImageInfo and file name.
   */
  private void storeSmartPanLayer(ImageInfo imageInfo)
  {
    m_SmartPanImageImageInfos[m_SmartPanLayer] = imageInfo;
    m_SmartPanSave = true;
    short ret = saveImageDIDAPI(imageInfo);
    m_SmartPanSave = false;
    // The name is copied because m_SavedFileName is overwritten by the next save; a failed save
    // leaves the slot without a file.
    m_SmartPanImageFilenames[m_SmartPanLayer] = (ret == 1) ? new String(m_SavedFileName) : null;
  }
  
  //-------------------------------------------------------------------------------------
  public CDecodedImage getImage()
  {
    return m_SavedImage;
  }
  
  public LinkedList<CDecodedImage> getImages()
  {
    return m_SavedImages;
  }
  
  public int getSmartPanSlices()
  {
    return m_SmartPanSlices;
  }
  
  //-------------------------------------------------------------------------------------
  protected abstract void imageReady();
  protected abstract void imageMissed();
  
  //-------------------------------------------------------------------------------------
  class DCaptureAdapter extends WindowAdapter
  {
    /**
     * Starts device initialization on a new thread so the dialog can show while the device is
     * found and armed.
     */
    public void windowOpened(WindowEvent e)
    {
      if (!m_bInitialized)
      {
        Runnable expThread = new Runnable()
        {
          public void run()
          {
            try
            {
              initCapture();
            }
            catch (Throwable t)
            {
            } 
            // Set whether initCapture returned normally or threw, so done never waits for a thread
            // that has already ended.
            m_initDone = true;
          }
        };
        
        try
        {
          Thread thread = new Thread(expThread, "CaptureThread " + RxTimeTools.getDateTimeString());
          // One below the caller's priority, but never below MIN_PRIORITY.
          int p = Thread.currentThread().getPriority() - 1;
          thread.setPriority(p > Thread.MIN_PRIORITY ? p : Thread.MIN_PRIORITY);
          m_initDone = false;
          thread.start();
        }
        catch (Throwable t)
        {
          RxLogWriter.writeLogMsg("Failed to create capture thread", t); 
          RxLogWriter.writeAllStackTraces();
        }
      } 
    }
  }
  
  //-------------------------------------------------------------------------------------
  protected boolean initExp()
  {
    // Arms the device for a new exposure, resets the capture-state flags and starts the poll
    // timer; used for the first exposure and again after pollDidapi sees finishExposure return 21.
    m_LabelStatus.setText(ResImg.L_INITIALIZING_EXPOSURE);
    short flag = 1;
    short ret = -1;

    // Device type 1 receives SmartPan settings before arming; global settings 122 and 123 default
    // to 9 and 1.03, and the start slot is reset to the default layer 5.
    if ( m_DeviceType == 1 )
    {
      m_DidapiWrapper.SetDParam( 700, 1.0 );
      // Set SmartPan layers
      int layers = ralradex.types.RxSettings.getGN(122,9);
      // Set SmartPan layer distance
      double layer_distance = ralradex.types.RxSettings.getGD(123,1.03);
      m_DidapiWrapper.SetDParam(701, layers);
      m_DidapiWrapper.SetDParam(702, layer_distance);
      m_SmartPanLayer = 5;
    }
    
    // Accepts 1, or 25 with an old-calibration warning; any other code shows an error and returns
    // false without starting the timer.
    ret = m_DidapiWrapper.initExposure();
    
    m_LabelStatus.setText("");
    m_bGrabReady = false;
    m_bWaitReady = false;
    m_bWaitExp = false;
    m_bExpDone = false;
    m_ExpDoneTime = 0;
    if ((ret != 1)  && ( ret != 25))
    {
      showErrorMsg(this, "Failed to init exposure", null, ret);
      return false;
    }
    // OK stays disabled until a capture has been saved or SmartPan retrieval finishes.
    if (m_ButtonOK != null)
      m_ButtonOK.setEnabled(false);

    if ( ret == 25){
        showWarningMsg(this, "Warning: old calibration file format is used"); 	
    }
    
    // The check avoids restarting a timer that is still running when initExp is called again.
    if (!m_DidapiTimer.isRunning())
      m_DidapiTimer.start();
    
    return true;
  }
  
  //-------------------------------------------------------------------------------------
  protected boolean initCapture()
  {
    // A second call is harmless: once initialization has succeeded, it returns at once.
    if (m_bInitialized)
      return true;
    
    m_LabelStatus.setText(ResImg.L_INITIALIZING_CONNECTION);
    
    // Any result other than 1 aborts initialization and leaves m_bInitialized false.
    short ret = m_DidapiWrapper.findAndSelectDevice(m_DeviceType);
    if (ret != 1)
    {
      showErrorMsg(this, "Failed to find or select the requested device",
      null, ret);
      return false;
    }
    
    m_DidapiWrapper.setResolution(m_ResolutionMode);
    m_LabelStatus.setText("");
    
    // Device type 3 gets no preview buffer; pollDidapi also skips the running preview for it.
    if ( m_DeviceType != 3 )
      allocPreviewBuffer();
    
    // POLL TIMER
    ActionListener timerActionListener = new ActionListener()
    {
      // Swing Timer fires on the event thread; the guard drops a tick that arrives while an
      // earlier pollDidapi call is still running.
      public void actionPerformed(ActionEvent e)
      {
        if (!m_bInPollDidapi)
        {
          m_bInPollDidapi = true;
          pollDidapi();
          m_bInPollDidapi = false;
        }
      }
    };
    // Created before initExp because initExp calls isRunning and start on it.
    m_DidapiTimer = new Timer(POLL_INTERVAL, timerActionListener);
    m_DidapiTimer.setInitialDelay(POLL_INTERVAL);
    
    // m_bInitialized is set only after the first exposure has been armed.
    if (!initExp())
      return false;
    
    m_bInitialized = true;
        
    return true;
  }
  
  //-------------------------------------------------------------------------------------
  protected boolean allocPreviewBuffer()
  {
    // Out parameters for inquireImage; only the horizontal pixel size is kept.
    short[] imageWidth = { 0 };
    short[] imageHeight = { 0 };
    short[] pixelSizeH = { 0 };
    short[] pixelSizeV = { 0 };
    short[] pixelDepth = { 0 };
    
    short ret = m_DidapiWrapper.inquireImage(imageWidth, imageHeight, pixelSizeH, pixelSizeV, pixelDepth);
    if (ret != 1)
      return false;
    
    m_ImageWidth  = imageWidth[0];
    m_ImageHeight = imageHeight[0];
    m_PixelDepth = pixelDepth[0];
    m_PixelSize = pixelSizeH[0];
    m_SkipFactor = 1;
    
    // Uses the dialog's current size, so a smaller window leads to a larger skip factor.
    int width = getWidth();
    int height = getHeight();
    
    // Increase skipfactor until image is smaller than dialog
    while ((m_SkipFactor < 5) && ((width < m_ImageWidth) || (height < m_ImageHeight)))
    {
      m_SkipFactor++;
      m_ImageWidth = imageWidth[0] / m_SkipFactor;
      m_ImageHeight = imageHeight[0] / m_SkipFactor;
    }
    
    // For example, a 2000x1500 sensor in a 1024x750 dialog: skip 2 gives 1000x750, which fits (750
    // is not smaller than 750), so 750,000 bytes are allocated; the skip factor never exceeds 5.
    m_arrPreviewImage = new byte[m_ImageWidth * m_ImageHeight];
    
    return true;
  }

  //-------------------------------------------------------------------------------------
  protected boolean getPreviewImage()
  {
    // Allocates lazily; fails only when the device cannot report its image size.
    if ((m_arrPreviewImage == null) && (!allocPreviewBuffer()))
      return false;
        
    short x = 0;
    short y = 0;
    // Reads the scaled preview starting at pixel 0,0 with the size computed in allocPreviewBuffer,
    // into m_arrPreviewImage.
    short ret = m_DidapiWrapper.GetImage(m_arrPreviewImage, (short)8, m_SkipFactor, x, y, (short)m_ImageWidth, (short)m_ImageHeight);
        
    return (ret == 1);
  }
  
  //-------------------------------------------------------------------------------------
  protected boolean showPreviewImage()
  {
    // Only the first successful read builds the BufferedImage and binds it to the panel; later
    // reads reuse that container and only invert and repaint.
    if (getPreviewImage())
    {
      if (m_CDPreviewImage.getOrigImage() == null)
      {
        BufferedImage image = ImageTools.createGrayscaleImage(m_ImageWidth, m_ImageHeight, m_arrPreviewImage);
        m_CDPreviewImage.setImage(image);
        m_PreviewPanel.setPreviewImage(m_CDPreviewImage);
      }
      m_CDPreviewImage.invertOrig();
      m_PreviewPanel.setPreviewImage(m_CDPreviewImage);
      m_PreviewPanel.repaint();
    }
    return false;
  }  
  
  //-------------------------------------------------------------------------------------
  public boolean addSavedImageToStudy(Frame parent, CStudy cstudy, CTemplateImage ctemplateImage, int slice)
  {    
    Component parentComponent;

    // Error dialogs use the caller's frame when one is given, otherwise this dialog.
    if (parent != null)
      parentComponent = parent;
    else
      parentComponent = this;

    try
    {
      Study study = cstudy.getStudy();
      // Study ID 0 means the study is new: it is inserted first, taking its UID and accession
      // number from the worklist entry when those are not set.
      if (study.getStudyID() == 0)
      {
        if (m_WorklistEntry != null)
        {
          if (study.getStudyInstanceUID() == null)
            study.setStudyInstanceUID(m_WorklistEntry.getStudyInstanceUID());
          if (study.getAccessionNumber() == null)
            study.setAccessionNumber(m_WorklistEntry.getAccessionNumber());
        }
        // The returned study carries the ID assigned on insert, which the plan and the study
        // images below need.
        study = insertStudy(study);
        cstudy.setStudy(study);
        
        // The plan is linked to the new study and saved as a before/after pair; the updated date
        // and time are sent as 0 and only the history ID from the result is kept.
        if (m_CImagingPlan != null)
        {
          ImagingPlan plan = m_CImagingPlan.getPlan();
          ImagingPlan oldPlan = new ImagingPlan(plan);

          plan.setStudyID(study.getStudyID());
          plan.setUpdatedBy(m_CUser.getPersonID());
          plan.setUpdatedDate(0);
          plan.setUpdatedTime(0);
          
          plan = m_ImagingProxy.updateImagingPlan(oldPlan, plan);
          m_CImagingPlan.getPlan().setHistoryID(plan.getHistoryID());
          setDialogTitle();
        }
      }
      
      ArrayList<CDecodedImage> cdimageStack = null;
      // For a SmartPan, only images whose attribute 174 (the slice index set in storeImage) equals
      // the requested slice are added; otherwise the single last saved image is used.
      if (m_IsSmartPan)
      {
        cdimageStack = getSmartPanImages();
        if (cdimageStack != null)
        {
            ArrayList<CDecodedImage> sliceStack = new ArrayList<CDecodedImage>();
            String ending = "." + Integer.toString( (slice + 1) ) + ".";
            for ( CDecodedImage cdimage: cdimageStack )
            {
              int sm = cdimage.getCImage().getIntAttrib(174);
              if (sm == slice)
                sliceStack.add(cdimage);
            }
            cdimageStack = sliceStack;
        }
      }
      else
      {
        cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(m_SavedImage);
      }
      
      if (cdimageStack != null)
      {
        for ( CDecodedImage cdimage: cdimageStack )
        {
          StudyImage studyImage = new StudyImage();
          studyImage.setStudyID(study.getStudyID());
          studyImage.setTemplateImageID(ctemplateImage.getTemplateImageID());
          studyImage.setImageID(cdimage.getImageID());
          studyImage.setUpdatedBy(m_CUser.getPersonID());

          // Each image gets its own study-image row under the same template image, and the local
          // template keeps a copy holding the decoded image.
          studyImage = m_ImagingProxy.insertStudyImage(studyImage);

          CStudyImage cstudyImage = new CStudyImage(studyImage);
          cstudyImage.setCDecodedImage(cdimage);
          ctemplateImage.addCStudyImage(cstudyImage);
        }
        
        // Clears only the local list; the images stay reachable through the template image.
        cdimageStack.clear();
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      DidapiCaptureDlg.showMsgLater(parentComponent, "Database error\n" + ex.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    return true;
  }
  
  //-------------------------------------------------------------------------------------
  public boolean isSmartPan()
  {
    return m_IsSmartPan;
  }
  
  //-------------------------------------------------------------------------------------
  public ArrayList<CDecodedImage> getSmartPanImages()
  {
    // Returns an empty list, never null, when no images were saved or the capture is not a
    // SmartPan.
    ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
    
    if ((m_SavedImages != null) && (m_IsSmartPan)) 
    {
      // Walks backwards, so the most recently stored image comes first; null entries are left out.
      for(int i = m_SavedImages.size()-1; i >= 0; i--)
      {
        if(m_SavedImages.get(i) != null)
          cdimageStack.add(m_SavedImages.get(i));
      }
    }
      
    return cdimageStack;
  }

  //-------------------------------------------------------------------------------------
  private static void setStopSmartPanPolling( boolean value )
  {
    // Static setter and getter for the flag shared by all dialog instances and the SmartPan
    // thread.
    m_StopSmartPanPolling = value;
  }  
    
  //-------------------------------------------------------------------------------------
  private static boolean getStopSmartPanPolling()
  {
    return m_StopSmartPanPolling;
  }  

  //-------------------------------------------------------------------------------------
  private Study insertStudy(Study study) throws Exception
  {
    // A study without a UID gets a generated one; patient and updating user come from this dialog.
    if (study.getStudyInstanceUID() == null)
      study.setStudyInstanceUID(DicomTools.generateUID(1));
    
    study.setPatientID(m_CPatient.getPersonID());
    study.setUpdatedBy(m_CUser.getPersonID());
    
    // Only a study without a date gets the current date and time.
    if (study.getStudyDate() == 0)
    {
      RxDateTime dateTime = RxTimeTools.getRxDateTime();
      study.setStudyDate(dateTime.m_Date);
      study.setStudyTime(dateTime.m_Time);
    }

    study = m_ImagingProxy.insertStudy(study);
    return study;
  }

  //-------------------------------------------------------------------------------------
  public static int[] getImageFormat( short deviceType )
  {
    // Picks the settings keys by device type (2, 3, else all others) and maps them to an output
    // format code, mirroring saveImageDIDAPI; returns {format setting, format code}.
    int keyFmt, keyDepth;
    
    if ( deviceType == 2 )
    {
      keyFmt = 127;
      keyDepth = 125;
    }
    else if ( deviceType == 3 )
    {
      keyFmt = 142;
      keyDepth = 140;
    }
    else
    {
      keyFmt = 112;
      keyDepth = 110;
    }
    
    int ifmt =  ralradex.types.RxSettings.getGN(keyFmt,0);
    short bitDepth = (short)RxSettings.getGN(keyDepth,16);
    int format;
    // For example, format setting 1 with depth 8 gives {1, 7}, and setting 0 with the default
    // depth 16 gives {0, 4}.
    if ( ifmt == 1)
    {
      if ( bitDepth == 8 )
        format = 7;
      else
        format = 8;
    }
    else
    {
      if ( bitDepth == 8 )
        format = 3;
      else
        format = 4;
    }
    
    return new int[] {ifmt, format};
  }

  /**
   * Writes the current preview as a PNG named AutoFocus.png in the temp directory and stores it
   * like a capture, with ret 1 and slice 0.
   */
  private boolean savePreviewImage()
  {
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setImageFormat("png");

    String sep = System.getProperty("file.separator");
    // The separator is added explicitly here, while getExpFileName appends its names directly to
    // java.io.tmpdir.
    String name = System.getProperty("java.io.tmpdir") + sep + "AutoFocus." + "png";

    try {
      ImageIO.write(m_CDPreviewImage.getImage(), "png", new File(name));
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }

    // If the PNG write failed, storeImage cannot read the file and shows its own error.
    if (!storeImage(imageInfo, name, (short)1, 0))
      return false;

    return true;
  }
  
  /**
   * Writes the device's current image to a temp file named by getExpFileName and returns the
   * device result code; m_SavedFileName holds the name afterwards.
   */
  private short saveImageDIDAPI(ImageInfo imageInfo)
  {
    int keyFmt, keyDepth;
    
    if ( m_DeviceType == 2 )
    {
      keyFmt = 127;
      keyDepth = 125;
    }
    else if ( m_DeviceType == 3 )
    {
      keyFmt = 142;
      keyDepth = 140;
    }
    else
    {
      keyFmt = 112;
      keyDepth = 110;
    }

    short format;
    int ifmt =  ralradex.types.RxSettings.getGN(keyFmt,0);
    short bitDepth = (short)RxSettings.getGN(keyDepth,16);
    // Kept for storeImage, which converts the file to DICOM when this value is 4.
    m_ImageFormat = ifmt;
    String suffix;
    if ( ifmt == 1)
    {
      if ( bitDepth == 8 )
        format = 7;
      else
        format = 8;
      suffix = "jpg";
    }
    else
    {
      if ( bitDepth == 8 )
        format = 3;
      else
        format = 4;
      suffix = "tif";
      if ( ifmt == 4 ) // 4 = dcm
        suffix = "dcm";
    }

    // Setting 4 yields a ".tif" file name but "dcm" as the ImageInfo format; storeImage performs
    // the conversion.
    m_SavedFileName = getExpFileName( ifmt );
    imageInfo.setBitDepth(bitDepth);
    imageInfo.setImageFormat(suffix);

    short ret = 0;
    // A SmartPan save writes slice 0 first; the call also reports how many slices the layer has.
    if ( m_IsSmartPan )
    {
      short [] oserror = new short[1];
      int [] sliceCount = new int[1];

      try
      {
        ret = m_DidapiWrapper.smartPan_save_image_slice( m_SavedFileName, oserror, format, 0, sliceCount );
      }
      catch (Exception ex) 
      {
        ex.printStackTrace();
        // An exception from the wrapper is turned into result code 4 so the caller sees a failure.
        ret = 4;
      }  
      
      // For example, three slices write LastExp.5.tif, then LastExp.5.tif1 and LastExp.5.tif2; the
      // first failing slice ends the loop with its code.
      if ( ret == 1 && sliceCount[0] > 1)
      {
        // smartpan had slices, write all slices.
        m_SmartPanSlices = sliceCount[0];
        for (int i = 1; i < m_SmartPanSlices; i++)
        {
          String newfilename = m_SavedFileName + i;
          ret = m_DidapiWrapper.smartPan_save_image_slice( newfilename, oserror, format, i, sliceCount );
          if ( ret != 1 )
            return ret;
        }
        return ret;
      }
      // no slices or error -> return ret.
    }
    else
    {
      // A non-SmartPan capture is always a single file.
      ret = m_DidapiWrapper.SaveImage(m_SavedFileName, format);
    }

    return ret;
  }

  /**
   * Reads the saved file, tags the image, adds preprocessing, optionally converts it to DICOM,
   * inserts it into the database and shows it; any failure reports a message and returns false.
   */
  private boolean storeImage(ImageInfo imageInfo, String fileName,
      short ret, int slice)
  {
    byte[] arrImage = null;
    
    // The file is read only when the save code is 1; otherwise arrImage stays null and the check
    // below reports the failure.
    if ( ret == 1 )   
    {
      try // read saved image from file into a byte array
      {
        arrImage = FileTools.readAsBytes(fileName);
      }
      catch (Throwable e)
      {
        showErrorMsg(this, "Failed to read image " + fileName + "\n" + e, null, ret);
        return false;
      }
    }
    
    // An empty or one-byte file counts as a failed save.
    if (arrImage == null || arrImage.length <= 1)
    {
      showErrorMsg(this, "Failed to save image to file", null, ret);
      return false;
    }
    
    imageInfo.setImageSize(arrImage.length);
    imageInfo.setPatientID(m_CPatient.getPersonID());
    imageInfo.setUpdatedBy(m_CUser.getPersonID());

    CImage capturedImage = new CImage(imageInfo, arrImage);

    // Pregnancy and operator are recorded as attributes before the insert.
    if ( m_IsPregnant )
      capturedImage.replaceAttribute(50, 1);
    capturedImage.replaceAttribute(23, m_CUser.getPersonID());
    imageInfo.setOperatorID( m_CUser.getPersonID() );
    
    // m_FirstSmartPanParams being set marks a SmartPan session, so each image gets slice, UID and
    // layer tags.
    if (m_FirstSmartPanParams != null)
    {
      // Sized by the slice count at the first call; a slice index at or above that size would not
      // fit.
      if ( m_SmartPanUID == null )
        m_SmartPanUID = new String[m_SmartPanSlices];
      
      // Images with the same slice index share one UID, so each slice forms its own group across
      // all layers.
      if ( m_SmartPanUID[slice] == null )
        m_SmartPanUID[slice] = DicomTools.generateUID(slice + 1);
      
      capturedImage.replaceAttribute( 174, slice );
      // The slice marker differs between multi-slice and single-slice SmartPans.
      if ( m_SmartPanSlices > 1 )
        capturedImage.replaceAttribute( 172, 9 );
      else
        capturedImage.replaceAttribute( 172, 0 );
      capturedImage.replaceAttribute( 171, m_SmartPanUID[slice] );
      capturedImage.replaceAttribute( 170,  m_SmartPanLayer );
      // Only the first stored image keeps the full parameter list.
      if ( !m_FirstSmartPanWritten )
      {
        capturedImage.setImageParams(m_FirstSmartPanParams);
      }
      else
      {
        // Later images get the first parameters without param 107
        LinkedList<ImageParam> nodap = new LinkedList<ImageParam>();
        // Copies every first parameter except number 107 into a new list, so the shared list is
        // left unchanged.
        for ( ImageParam firstpar : m_FirstSmartPanParams )
        {
          if ( firstpar.getParamNumber() == 107 )
            continue;
          nodap.add(firstpar);
        }
        capturedImage.setImageParams(nodap);
      }
      m_FirstSmartPanWritten = true;
      
      // Mark the second slice when the program code is 5000
      if ( slice == 1 )
      {
        // Parameter 1000 is read as a double and cut to int before it is compared with 5000.
        ImageParam prog = capturedImage.getImageParam( 1000 );
        if ( prog != null )
        {
          int pcode = (int)prog.getDoubleValue();
          if ( pcode == 5000 )
            capturedImage.replaceAttribute( 173, 1 );
        }
      }
    }
    else
      capturedImage.setImageParams(getParamsFromDidapi());

    // Worklist captures copy study UID, accession number, physician names and, where present,
    // description and site IDs into the image.
    if(m_WorklistEntry != null)
    {
      capturedImage.replaceAttribute( 4, m_WorklistEntry.getStudyInstanceUID());
      capturedImage.replaceAttribute( 5, m_WorklistEntry.getAccessionNumber());
      capturedImage.replaceAttribute( 182, m_WorklistEntry.getReferringPhysiciansName());
      capturedImage.replaceAttribute( 183, m_WorklistEntry.getPerformingPhysiciansName());
      capturedImage.replaceAttribute( 184, m_WorklistEntry.getRequestingPhysiciansName());
    
      if(m_WorklistEntry.getStudyDescription() != null)
        capturedImage.replaceAttribute( 154, m_WorklistEntry.getStudyDescription());
      
      if(m_WorklistEntry.getProviderID() != null)
        capturedImage.replaceAttribute( 150, m_WorklistEntry.getProviderID());
      if(m_WorklistEntry.getScannerID() != null)
        capturedImage.replaceAttribute( 151, m_WorklistEntry.getScannerID());
      if(m_WorklistEntry.getClinicID() != null)
        capturedImage.replaceAttribute( 152, m_WorklistEntry.getClinicID());
    }

    // Add preprocessing operations
    imageInfo.setPixelSize( m_PixelSize );
    // Each device type, and bitewing programs within the default type, uses its own settings key,
    // which decides between custom preprocessing and a fixed set of five preprocessing keys.
    if ( m_DeviceType == 2 )
    {
      imageInfo.setImageType(2);
      
      int customSettingsEnabled = RxSettings.getGN(
          1302, 0);

      if (customSettingsEnabled > 0)
        ImageTools.applyCustomPreprocessOps(capturedImage);
      else
        ImageTools
            .addPreprocessOp(capturedImage,
                131,
                        132,
                        133,
                        134,
                        135);
    }
    else if ( m_DeviceType == 3 )
    {
      imageInfo.setImageType(3);
      
      int customSettingsEnabled = RxSettings.getGN(
          1301, 0);
      
      if (customSettingsEnabled > 0)
    	ImageTools.applyCustomPreprocessOps(capturedImage);
      else
        ImageTools
            .addPreprocessOp(capturedImage,
                146,
                        147,
                        148,
                        149,
                        150);     
            
    }
    else
    {
      imageInfo.setImageType(1);

      // check if bitewing capture
      boolean isBitewing = DidapiTools.isBitewingProgram(capturedImage);
      // Bitewing is detected from the capture's own parameters and also changes the image subtype
      // to 20.
      if ( isBitewing )
      {
        imageInfo.setImageSubType(20);

        int customSettingsEnabled = RxSettings.getGN(
            1303, 0);

        if (customSettingsEnabled > 0)
          ImageTools.applyCustomPreprocessOps(capturedImage);
        else
          ImageTools
              .addPreprocessOp(capturedImage,
                  155,
                          156,
                          157,
                          158,
                          159);
      }
      else
      {
        int customSettingsEnabled = RxSettings.getGN(
            1300, 0);

        if (customSettingsEnabled > 0)
          ImageTools.applyCustomPreprocessOps(capturedImage);
        else
          ImageTools
              .addPreprocessOp(capturedImage,
                  116,
                          117,
                          118,
                          119,
                          120);
      }
    }
    imageInfo.setImageSource(1);
    // END Add preprocessing operations
    
    
    if ( m_ImageFormat == 4 )
    {
      // Format setting 4: the file bytes are decoded as TIFF, written as a DICOM file and read
      // back, and those bytes replace arrImage for the insert.
      System.out.println("DidapiCaptureDlg:storeImage:storing capture in DICOM format...");
      try
      {
        // The temp file is named LastExp.dcm in the temp directory, and the DICOM write uses this
        // workstation's default client AE title.
        TransferImage ti = m_ImagingProxy.readAsTransferImage(arrImage, "tif");
        BufferedImage bi = ti.getAsBufferedImage();
        CDecodedImage temp = new CDecodedImage(capturedImage );
        temp.setImage(bi);
        String path = System.getProperty("java.io.tmpdir") + "LastExp.dcm";
        String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWsID);
        DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, false, m_CStudy, path, null, false, false, 1, false, null, null);
        arrImage = FileTools.readAsBytes(path);
      }
      catch (Exception ex)
      {
        ex.printStackTrace(System.out);
        showErrorMsg(this, "Failed to save image to file:" + ex.getMessage());
        return false;
      }
    }
    
    boolean returnData = true;
    try
    {
      // Inserted without a study; addSavedImageToStudy links the image to a study later.
      CStudy cstudy = null;
      capturedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy,
        capturedImage, arrImage, m_ClientWsID, returnData);

      imageInfo.setImageID(capturedImage.getImageID()); 
      
      // Decode image, show it
      m_SavedImage = new CDecodedImage(capturedImage);
      // The decoded copy is built from the inserted image so it carries the database ID.
      boolean resetArr = true;
      m_SavedImage.decode(resetArr);
      m_SavedImage.regenerateImage();
      
      m_PreviewPanel.setImage(m_SavedImage);
      m_PreviewPanel.repaint();
      getContentPane().repaint();
      
      // Every stored image is appended, so SmartPan layers and slices all end up in m_SavedImages.
      m_SavedImages.add(m_SavedImage);
      
      // Width and height of the decoded image are saved as attributes 600 and 601 of the new
      // image.
      ImageAttrib a1 = new ImageAttrib();
      a1.setAttribType(600);
      a1.setIntValue(m_SavedImage.getWidth());
      a1.setImageID(m_SavedImage.getImageID()); 
      m_ImagingProxy.updateImageAttrib(null, a1);
      
      ImageAttrib a2 = new ImageAttrib();
      a2.setAttribType(601);
      a2.setIntValue(m_SavedImage.getHeight());
      a2.setImageID(m_SavedImage.getImageID()); 
      m_ImagingProxy.updateImageAttrib(null, a2);
      
      // Requests garbage collection after each insert because the file bytes and decoded pixels
      // can be large.
      System.gc();
    }
    catch (Throwable e)
    {
      e.printStackTrace(System.out);
      DidapiCaptureDlg.showMsgLater(this, "Database error\n" + e.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
      RxLogWriter.writeLogMsg("DidapiCaptureDlg: Failed to save image to database\n" + e, true);
      return false;
    }    
    
   	// With MPPS on, each stored image is added to the series reported in the N-SET from onOK.
   	if(m_MppsEnabled)
   	{
   	  // capturedImage -> cdimage
   	  CDecodedImage cdimage = new CDecodedImage(capturedImage);
   	  m_CSeries.addImage(cdimage);
   	}
        
    return true;
  }
  
  //-------------------------------------------------------------------------------------
  String m_SavedFileName;
  /**
   * Public and static: holds the temp file name from the most recent getExpFileName call of any
   * instance.
   */
  public static String m_LastCapture = null;
  /**
   * Puts the captured image or images into the database and marks the plan image; for a SmartPan
   * it stores every slot that has a temp file, slot by slot and slice by slice.
   */
  protected boolean saveImage(ImageInfo imageInfo, PlanImage planImage)
  {
    // The plan image ID is set to 1 before saving and replaced by the real image ID afterwards.
    if (planImage != null)
      planImage.setImageID(1);
    
    short ret = 1;
    if ( m_IsSmartPan )
    {
      // Goes through slots 1 to 10; a slot whose layer failed has no file name and is skipped.
      for (int layer = 1; layer <= m_MaxSmartPanLayer + 1; layer++)
      {
        m_SavedFileName = null;
        if (m_SmartPanImageFilenames != null && m_SmartPanImageFilenames[layer] != null)
          m_SavedFileName = m_SmartPanImageFilenames[layer];
        
        // Only slots not marked saved and holding an ImageInfo are stored.
        if ( 
             m_SmartPanImagesSaved != null && 
             m_SmartPanImagesSaved[layer] == false
             )
        {
          if (m_SmartPanImageImageInfos != null && m_SmartPanImageImageInfos[layer] != null)
          {
            imageInfo = m_SmartPanImageImageInfos[layer];
            if (m_SavedFileName != null)
            {
	          String fn = new String(m_SavedFileName);
	          // Slice 0 uses the base name and slice j uses the base name plus j, matching the
	          // names written by saveImageDIDAPI; m_SmartPanLayer is set to the slot so storeImage
	          // tags the right layer.
	          for (int j = 0; j < m_SmartPanSlices; j++)
	          {
	        	m_SmartPanLayer = layer;
	        	if (j > 0)
	        	    fn = new String(m_SavedFileName + j);
	            // Results here are not checked: a failed slice shows its own error and the loop
	            // goes on.
	            storeImage(imageInfo, fn, ret, j);
	          }
	        }
          }
        } 
      }
    }
    else
    {
      // Non-SmartPan images are saved to a temp file now and then stored.
      ret = saveImageDIDAPI( imageInfo );
      if (ret != 1)
      {
        showErrorMsg(this, "Error Saving Capture to Temp File", "SaveImage",ret);
        return false;
      }
      if (!storeImage(imageInfo, m_SavedFileName, ret, 0))
        return false;
    }
    
    // Mark planImage, if any
    if (planImage != null)
    {
      // The old copy is taken before the image ID changes, because updatePlanImage receives old
      // and new values.
      PlanImage oldPlanImage = new PlanImage(planImage);
      
      // Uses the last image stored, so for a SmartPan the plan points at the final slot and slice
      // saved.
      planImage.setImageID(m_SavedImage.getImageID());
      try
      {
        m_ImagingProxy.updatePlanImage(oldPlanImage, planImage);
      }
      catch (Throwable e)
      {
        RxLogWriter.writeLogMsg("DidapiCaptureDlg: Failed to update PlanImage\n" + e, true);
      }
      
      setDialogTitle();
      if (m_CImagingPlan != null)
    	CImagingPlan.planChanged( m_CImagingPlan );
      
    }
      
    return true;
  }
  
  /**
   * Temp file name for a capture: format setting 1 gives "jpg", any other gives "tif"; the name is
   * appended directly to java.io.tmpdir.
   */
  protected String getExpFileName( int fmt )
  {
    String sep = System.getProperty("file.separator");
    String fileName, ext;
    if ( fmt == 1 )
      ext = "jpg";
    else
      ext = "tif";
    
    // During a SmartPan save the slot is part of the name, for example LastExp.4.jpg, so every
    // layer keeps its own file.
    if (m_SmartPanSave)
    {
      fileName =  System.getProperty("java.io.tmpdir") +
                  "LastExp." + m_SmartPanLayer + "." + ext;
      m_LastCapture = fileName;
      return fileName;
    }
    
    fileName = System.getProperty("java.io.tmpdir") +
                 "LastExp." + ext;
    m_LastCapture = fileName;
    return fileName;
    
  }

  /**
   * Timer handler: status 1 handles a finished exposure, 7 shows the wait-for-ready state, 8
   * follows the running exposure, and other values do nothing; it always returns true except when
   * re-arming fails.
   */
  protected boolean pollDidapi()
  {
    short[] scanLen = { 0 };
    
    // The device also reports the current scan length, which status 8 uses.
    short ret = m_DidapiWrapper.GetDeviceStatus(scanLen);
    if (ret == 1)
    {
      // Polling stops while the finished exposure is handled; initExp restarts it only on the
      // re-arm path (finishExposure returning 21).
      m_DidapiTimer.stop();
      double[] vals = new double[1];
      m_DidapiWrapper.GetDParam(703, vals);
      
      // Device parameter 703 equal to 1.0 selects the SmartPan path, both here for the label and
      // below.
      if ( vals[0] == 1.0 )
      {
        m_LabelStatus.setText(ResImg.L_GENERATING_SMARTPAN);
        m_StatusPanel.paintImmediately(m_StatusPanel.getBounds());
      }
      
      // m_bGrabReady is set before finishing so the preview panel stops painting the original
      // image.
      m_bWaitReady = false;
      m_bWaitExp = false;
      m_bGrabReady = true;
      
      ret = m_DidapiWrapper.finishExposure();
      // A result of 21 shows the preview, may save it as an autofocus image, and re-arms the
      // device for another exposure.
      if (ret == 21)
      {
    	showPreviewImage();
        // The preview is stored only when global setting 121 is 1, the device type is 1 and device
        // parameter 1018 reads 1.0.
        if ( RxSettings.getGN( 121, 0 ) == 1 )
        {
          if ( m_DeviceType == 1 )
          {
            double[] val = new double[1];
            m_DidapiWrapper.GetDParam( 1018, val ); 
            if ( val[0] == 1.0  )
            {
              // save image
              savePreviewImage();
            }
          }
        }
        m_bGrabReady = false;

        // A failed re-arm ends this poll with false and leaves the timer stopped.
        if ( ! initExp() )
          return false;

      }
      else
      {
        m_bExpDone = false;
        m_ExpDoneTime = 0;

        // A preview that already has an image is replaced with an empty container so the final
        // preview is built fresh.
        if ( m_DeviceType != 3 )
        {
          if (m_CDPreviewImage.getOrigImage() != null)
          { 
            ImageInfo imageInfo = new ImageInfo();
            m_CDPreviewImage = new CDecodedImage(imageInfo, null);
          }
          showPreviewImage();          
        }
        
        double[] val = new double[1];
        m_DidapiWrapper.GetDParam( 703, val );
        if ( val[0] == 1.0 )
        {
          // Results 14 and 15 end a SmartPan start with a calibration warning and only enable OK;
          // no layers are fetched.
          if ( (ret == 14) || (ret == 15) ) 
          {
        	showWarningMsg(this, "Error: image has not been calibrated. " +
        			"Propably the calibration file for the sensor is missing.");
            m_ButtonOK.setEnabled(true);
          } else {
            // From here the session counts as a SmartPan: the default-layer image goes to its slot
            // now, the first parameters are kept for tagging, and the thread fetches the rest;
            // saving to the database waits for onOK.
            m_IsSmartPan = true;
            m_LabelStatus.setText(ResImg.L_RETRIEVING_SMARTPAN_LAYERS);
            // Stored under the preview's ImageInfo and the slot set in initExp (5 for device type
            // 1).
            storeSmartPanLayer(m_CDPreviewImage.getImageInfo());
            m_FirstSmartPanParams = getParamsFromDidapi();
            getSmartPanLayers();
          }
        }
        else
        {    
          // SAVING...
          m_LabelStatus.setText(ResImg.L_SAVING_IMAGE_TO_DATABASE);
          // Subclass hook that saves the single image; the status is reset afterwards and OK
          // enabled.
          imageReady();
          // DONE:
          m_LabelStatus.setText("");
          m_StatusPanel.setBackground(m_ColorDone);
          m_ButtonOK.setEnabled(true);
          
          if((ret == 14) || (ret ==
            15)) {
              showWarningMsg(this, "Warning: image has not been calibrated. " +
              "Propably the calibration file for the sensor is missing.");
          }    
        }      
      }
    }
    else if (ret == 7)
    {
      m_bGrabReady = false;
      // Background and label change only on the first status 7 of a wait, not on every tick.
      if (!m_bWaitReady)
      {
        m_bWaitReady = true;
        m_bWaitExp = false;
        m_StatusPanel.setBackground(m_ColorWaitReady);
        
        // Type 3 devices get a thread that checks device parameter 214 every second, for up to 200
        // checks, to show a loading message while the flag is 1, and stops once the wait-for-ready
        // state ends.
        if (m_DeviceType == 3)
        {
          Thread checker = new Thread(new Runnable()
          {
            public void run()
            {
              try
              {
                int c = 0;
                while (true)
                {
                  double[] dval = new double[1];
                  int pret = m_DidapiWrapper.GetDParam(214, dval);
                  if (pret != 1)
                    break;
                  
                  if ((int)dval[0] == 1)
                    m_LabelStatus.setText(ResImg.L_LOADING_CALS);
                  else
                    m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
                  
                  try
                  {
                    Thread.sleep(1000);
                  }
                  catch (InterruptedException ex)
                  {
                  }

                  c++;
                  if ((!m_bWaitReady) || (c >= 200))
                    return;
                }
                
                m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
              }
              catch (Throwable t)
              {
                t.printStackTrace(System.out);
              }
            }
          });
          checker.start();
        }
        
        m_LabelStatus.setText(ResImg.L_WAITING_FOR_READY);
      }
    }
    else if (ret == 8)
    {
      m_bGrabReady = false;
      
      if (!m_bWaitExp)
      {
        m_bWaitExp = true;
        m_bWaitReady = false;
        m_StatusPanel.setBackground(m_ColorWaitExp);
        m_LabelStatus.setText(ResImg.L_WAITING_FOR_EXPOSURE);
      }

      // Past a scan length of 200 the exposure counts as under way: Cancel is disabled unless
      // allowed, and onCancel will ask before stopping.
      short rejLim = 200;
      if (scanLen[0] > rejLim && m_CancelEnabled)
      {
        if (!m_CancelAllowed)
        {
          m_ButtonCancel.setEnabled(false);
          disableClose();
        }
        m_CancelEnabled = false;
        m_ButtonOK.requestFocusInWindow();
      }

      // The preview is refreshed only after the scan has grown by more than 120 since the last
      // refresh, for example at 130 and again at 260.
      if (scanLen[0] - m_PrevScanLen > 120)
      {
        if ( m_DeviceType != 3 )
          showPreviewImage();
        m_PrevScanLen = scanLen[0];
      }

      // A type 3 capture with a plan checks whether the exposure has ended without an image; the
      // timer is paused during the check because of the sleeps.
      if (m_CImagingPlan != null && m_DeviceType == 3)
      {
        m_DidapiTimer.stop();
        if (!m_bExpDone)
        {
          short[] done = { 0 };
          m_DidapiWrapper.ExposureDone(done);
          m_bExpDone = (done[0] == 1);
          // Done must be reported twice, one second apart, before the time is recorded.
          if (m_bExpDone)
          {
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {

            }
            m_DidapiWrapper.ExposureDone(done);
            m_bExpDone = (done[0] == 1);
            if (m_bExpDone)
            {
              m_ExpDoneTime = System.currentTimeMillis() / 1000;
            }
          }
        }
        else
        // m_bExpDone == true
        {
          // Seconds since the confirmed done; if the device still reports done after more than 10
          // seconds, the exposure is closed and imageMissed is called.
          double time = System.currentTimeMillis() / 1000.0;
          double elapsed = time - m_ExpDoneTime;

          short[] done = { 0 };
          m_DidapiWrapper.ExposureDone(done);
          m_bExpDone = (done[0] == 1);

          if (m_bExpDone && elapsed > 10.0)
          {
            ret = m_DidapiWrapper.finishExposure();
            // EXPOSURE DONE...
            m_LabelStatus.setText("");
            m_StatusPanel.setBackground(m_ColorDone);
            m_bWaitReady = false;
            m_bWaitExp = false;
            imageMissed();
            return true;
          }
        }
        // Restarted on every path except the missed-image return, which ends polling.
        m_DidapiTimer.start();
      }
    }
    return true;
  }
  
  protected LinkedList<ImageParam> getParamsFromDidapi()
  {
    LinkedList<ImageParam> imageParams = DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
    
    // UPDATE m_PixelSize
    if (m_DeviceType == 3)
    {
      // For type 3 the pixel size is re-read from the device, since storeImage writes m_PixelSize
      // into each image.
      short[] imageWidth = { 0 };
      short[] imageHeight = { 0 };
      short[] pixelSizeH = { 0 };
      short[] pixelSizeV = { 0 };
      short[] pixelDepth = { 0 };

      short ret = m_DidapiWrapper.inquireImage(imageWidth, imageHeight, pixelSizeH, pixelSizeV, pixelDepth);
      if (ret == 1)
        m_PixelSize = pixelSizeH[0];
    }
    return imageParams;
  }
  
  //-------------------------------------------------------------------------------------
  protected void done()
  {
    // Wait up to 10 seconds for the capture initialization to finish
    int timeout = 10;
    boolean flag = false; 
    // timeout-- counts from 10 down, so the wait is at most 10 sleeps of one second.
    while ( !m_initDone && timeout-- > 0 )
    {
      try
      {
        flag = true;
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
      }
      
    }

    // The timer can still be null if initialization never reached its creation.
    if(m_DidapiTimer != null)
      m_DidapiTimer.stop();
    m_DidapiWrapper.finishExposure();
    // With m_bAlwaysOn set, the device stays selected after the dialog closes.
    if (!m_bAlwaysOn) 
      m_DidapiWrapper.unselectDevice();

    dispose();
  }

  //-------------------------------------------------------------------------------------
  protected void onOK()
  {
    // A SmartPan is saved to the database only when OK is pressed, from the slot files gathered
    // earlier.
    if ( m_IsSmartPan )
    {
      m_LabelStatus.setText(ResImg.L_SAVING_IMAGE_TO_DATABASE);
      imageReady();
    }
    done();
    
    if(m_MppsEnabled)
    {
      // N-SET is sent only when MPPS is on and the N-CREATE sender reported success; the new
      // sender reuses the same step, study and series.
      if(m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK())
    	  {
          if(m_MppsSenderThread != null)
            m_MppsSenderThread.interruptThread();
          
          String discontinuationCode = null;
          m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
          m_MppsSenderThread.startThread();
    	  }
    }
  }
  
  
  //-------------------------------------------------------------------------------------
  protected void onCancel()
  {
    // Once the scan has passed the rejection length, Cancel needs a confirmation; choosing No
    // keeps the capture running.
    if (!m_CancelEnabled)
    {
      int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_CANCEL_EXPOSURE, ResImg.L_CANCEL_EXPOSURE, 
                                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      if (i == JOptionPane.NO_OPTION)
        return;
    }
    
    // Asks a running SmartPan thread to stop at its next check; the thread clears the flag itself.
    if (m_IsSmartPan && m_IsSmartPanPolling)
      setStopSmartPanPolling( true );
    
    done();
  }
  
  //-------------------------------------------------------------------------------------
  protected int getHelpCode()
  {
    return 420;
  }
  
  //-------------------------------------------------------------------------------------
  public static void showErrorMsg(Component parent, String strMsg, String strFunction, int nErrCode)
  {
    // Adds the numeric code, the function name when given, and the text known for that code; for
    // example code 5 from SaveImage ends with ": 5 Function: SaveImage".
    String strTitle = ResImg.T_DIDAPI_ERROR;
    String strTail = null;
    
    if (strFunction != null)
      strTail = "\n\n" + ResImg.L_DIDAPI_CODE + ": " + nErrCode + " Function: " + strFunction;
    else
      strTail = "\n\n" + ResImg.L_DIDAPI_CODE + ": " + nErrCode;

    String msg = DidapiTools.getErrorMsg(nErrCode);
    if (msg != null)
      strTail += " " + msg;
    
    showMsgLater(parent, strMsg + strTail, strTitle, JOptionPane.ERROR_MESSAGE);
  }

  //-------------------------------------------------------------------------------------
  public void showErrorMsg(Component parent, String strMsg)
  {
    String strTitle = ResImg.T_DIDAPI_ERROR;
    showMsgLater(parent, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
  }
  
  //-------------------------------------------------------------------------------------
  public void showWarningMsg(Component parent, String strMsg)
  {
    String strTitle = ResImg.T_DIDAPI_WARNING;
    showMsgLater(parent, strMsg, strTitle, JOptionPane.WARNING_MESSAGE);  
  }

  //-------------------------------------------------------------------------------------
  protected static void showMsgLater(Component parent, String msg, String title, int messageType)
  {
    // On the event thread the box is shown directly; from any other thread invokeAndWait blocks
    // the caller until the box is closed, so worker threads pause at errors.
    if (EventQueue.isDispatchThread())
    {
      JOptionPane.showMessageDialog(parent, msg, title, messageType);
      return;
    }
    
    final Component fparent = parent;
    final String fmsg = msg;
    final String ftitle = title;
    final int fmessageType = messageType;
    
    Runnable thread = new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(fparent, fmsg, ftitle, fmessageType);
      }
    };
    
    try
    {
     EventQueue.invokeAndWait(thread);
    }
    catch (Throwable e)
    {
      System.out.println("invokeAndWait failed");
    }
  }
  

  /**
   * Preview area that paints the original image until a grab is ready, or from the start for
   * device type 3, and then paints the decoded image; this code never switches it back.
   */
  final protected class PreviewPanel extends IntraOffsetPanel
  {
    Rectangle m_Rect = new Rectangle(0, 0, 0, 0);

    public PreviewPanel()
    {
      setLayout(new BorderLayout());
      this.m_PaintOrigImage = true;
    }

    //-------------------------------------------------------------------------------------
    public void setPreviewImage(CDecodedImage image)
    {
      super.replaceImage(image);
    }

    //-------------------------------------------------------------------------------------
    public void paintComponent(Graphics g)
    {
      if (m_CDImage == null) {
        super.paintComponent(g);
        return;
      }
      // For device type 3, or once a grab is ready, painting switches away from the original image
      // before the superclass draws.
      if (m_bGrabReady || m_DeviceType == 3)
        m_PaintOrigImage = false;
      super.paintComponent(g);
    }
  }
  
}
