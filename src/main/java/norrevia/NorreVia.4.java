package norrevia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;

import pmremote3d.ProMax3DRemote;

/**
 *
 * This class provides the Java API to communicate with the PaX-3D Scan CBCT system
 *
 */
public class NorreVia implements PmCBCTStatus, Runnable {

  
  //===========================================================================
  /**               PRIVATE VARIABLES AND INITIALIZATION                       */

  private boolean m_killthread = false;
  /**
   * Set by cancel(); every start method clears it again before starting a new worker.
   */
  private boolean m_cancel = false;
  /**
   * Replaced on every start call; cancel() joins whatever thread is held here.
   */
  private Thread m_thread = null;  
  /**
   * Set to null after any RemoteException in the version and update calls, after which
   * getSwUpdateStatus() returns -1.
   */
  private ProMax3DRemote cbctManager = null;
  private String m_fileNamePrefix; 
  private String m_destination;
  private int m_port = 5000;
  /**
   * -1 is the value every start method resets it to before a run.
   */
  private int m_VoxelImageDownloadStatus = -1;
  private short[] m_data = null;      //3D data
  private short[][] m_data2D = null;  //2D data (projections, flat fields)
  private int m_totalFrames = 0;
  /**
   * Cached result of cbctManagerConnect(); while it is non-null, saveProFaceOverlayCalibration()
   * does not connect again.
   */
  private String m_RecpcSw = null;
  private PrintWriter m_LogWriter = null;

  private boolean m_justReconstruction = false;
  private boolean m_useArtefact = false;
  private double  m_artefactLevel;
  private boolean m_captureWithArtefact = false;
  /**
   * Holds the caller's array itself, not a copy, so changes the caller makes after
   * geometryFineCalibration() returns are seen by the run.
   */
  private double[] m_centerParams = null;
  private double[] m_filterSettings = null;
  /**
   * Zero means no recent cancel; the start methods compare it with the clock and then reset it to
   * zero.
   */
  private long m_cancelTime = 0L;
  private boolean m_getBadMap = false;

  //mode: 0- normal, 1- fast, 2- ultrafast2d   
  private int m_sensorMode=0;

  //binning: 2-16bit, 1-14bit, 0-12bit  
  private int m_sensorBinning=0;

  private int m_geometryMode=0;
  /**
   * Written only by the eight-argument captureQAImage() and by geometryLerputus(); other runs use
   * whatever the last such call left.
   */
  private int m_systemType = 0;
  private int m_geometryPos = 0;
  private int m_geometryFrames = 1;
  /**
   * Written only by the eight-argument captureQAImage(); the five-argument overload runs with the
   * last values, or 0 and 2 before any such call.
   */
  private int m_QATarget = 0;
  private int m_QAResolution = 2;

  private ImagingProgram m_imagingProgram = ImagingProgram.Normal;

  /**
   * status of SW update connection
   */
  protected int m_swUpdateSatus = 0;

  
  //===========================================================================
  /**                     PUBLIC CBCTDll FUNCTIONS FOR JAVA CALLS HERE:       */
  
  
  // ------------------------------------------------------------- Normal ---
  /**
   * Capture projections and reconstruction sequence, Voxel image as a full reconstructed image
   * @param fileNamePrefix The prefix of the image(s) to be stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @return 1 for success and any other number for errors
   */
  public long captureNewImage( String fileNamePrefix,
                                      String iporname,
                                      int port) 
  {
    // Each start method resets the shared run state below and hands the work to a new thread; the
    // method itself does not wait for the run.
    m_imagingProgram = ImagingProgram.Normal;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    // The thread is created here but started only after the cancel delay below.
    m_thread = new Thread(this);
    // Cleared so that flags left set by an earlier cancel() do not carry into this run.
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_captureWithArtefact = false;

    // If a cancel was recorded less than 10 s ago, wait a fixed 5 s first; e.g. a start 3 s after
    // the cancel begins its run at about 8 s. An interrupt only ends the wait early.
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    // A new thread inherits the caller's priority; this sets it back to normal.
    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    // Always 1: this only reports that the worker was started, not the outcome of the capture.
    return 1L;
  }
 
        
  // ------------------------------------------------------------- Normal with artefact---
  /**
   * Capture projections and reconstruction sequence, Voxel image as a full reconstructed image
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param doArtefact selects whether use artefact correction
   * @param artefactLevel artefact level (0-1)
   * @return 1 for success and any other number for errors
   */
  public long captureNewImageWithArtefact(  
                                      String iporname,
                                      int port,
                                      boolean doArtefact,
                                      double artefactLevel) 
  {
    // m_fileNamePrefix is not set here, so the run keeps the prefix from the last call that set
    // one.
    m_imagingProgram = ImagingProgram.Normal;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_useArtefact = doArtefact;
    m_artefactLevel = artefactLevel;
    // Marks that m_useArtefact and m_artefactLevel were set for this run; the plain start methods
    // clear this flag but leave those two values as they were.
    m_captureWithArtefact = true;

    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }
 
    
  /**
   * Calibrate overlay view
   * 
   * @param iporname IP
   * @param port port number
   * @return 1 for success. other values: errors
   */
  public long calibrateProFace(String iporname, int port) 
  {
    // Same start sequence as captureNewImage(), with no file prefix or artefact settings.
    m_imagingProgram = ImagingProgram.CalibProFace;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_captureWithArtefact = false;

    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }

  /**
   * Save overlay view calibration
   * @param host host address
   * @param port port number
   * @param sn serial number
   * @param x x-axis params
   * @param y y-axis params
   * @param z z-axis params
   * @param xRotParam rotation around x-axis
   * @param yRotParam rotation around y-axis
   * @param zRotParam rotation around z-axis
   * @return true on success
   */
  public boolean saveProFaceOverlayCalibration(String host, int port, String sn, double x, double y, double z, double xRotParam, double yRotParam, double zRotParam)
  {
	// Connects only when no cached result exists; a failed connect returns false without any
	// remote call.
	if(m_RecpcSw == null){
        m_RecpcSw = cbctManagerConnect(host, port);
        if(m_RecpcSw == null)
          return false;
      }
	int res = 0; 
      try {
			res = cbctManager.saveProFaceOverlayCalibration(sn,
					x,
					y,
					z,
					xRotParam,
					yRotParam,
					zRotParam);
		} catch (RemoteException e) {
			e.printStackTrace();
			// A remote failure counts as -1, so it reports false just like a negative result from
			// the system.
			res = -1;
		}
	// Runs on both success and failure.
	getLogMessages();
	return (res >= 0);
  }
  
  
  // ----------------------------------------------------------  QA ----------
  /**
   * Capture QA images (Projections, FDK and/or Voxel image as a full reconstructed image)
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param doArtefact selects whether artefact correction is used
   * @param artefactLevel artefact level (0-1)
   * @param filterSettings: array of values for registering filter parameters. Group of 8 values for each filter setting
   * @param qATarget QA target
   * @param qAResolution QA resolution
   * @param systemType system type
   * @return 1 for success and any other number for errors
   */
  public long captureQAImage( 
                String iporname,
                int port,
                boolean doArtefact,
                double artefactLevel,
                double[] filterSettings,
                int qATarget,
                int qAResolution,
                int systemType
  ) 
  {
    m_imagingProgram = ImagingProgram.Qa;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_useArtefact = doArtefact;
    m_artefactLevel = artefactLevel;
    m_captureWithArtefact = true; 

    //QA target: 0-full,1-exclude Voxel (bypass Volume reconstr.), 2- Project only 
    m_QATarget = qATarget;
    //QA resolution: 2-full,1-1/2, 0-1/4    
    m_QAResolution = qAResolution;
    // Holds the caller's array itself; its length is expected to be a multiple of 8, e.g. 16
    // values for two filter settings. No check is made here.
    m_filterSettings = filterSettings;
    //system type: 0-PaX-Duo3D, 1-5800, 2-7500
    m_systemType = systemType;
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }
  

  /**
   * Capture QA images (Projections, FDK and/or Voxel image as a full reconstructed image)
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param doArtefact selects whether artefact correction is used
   * @param artefactLevel artefact level (0-1)
   * @param filterSettings - array of values for registering filter parameters. Group of 8 values for each filter setting
   * @return 1 for success and any other number for errors
   */
  public long captureQAImage( String iporname,
                              int port,
                              boolean doArtefact,
                              double artefactLevel,
                              double[] filterSettings
  )
  {
    // Unlike the eight-argument overload, this leaves m_QATarget, m_QAResolution and m_systemType
    // at their previous values (0, 2 and 0 before any other call sets them).
    m_imagingProgram = ImagingProgram.Qa;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_useArtefact = doArtefact;
    m_artefactLevel = artefactLevel;
    m_captureWithArtefact = true;
    m_filterSettings = filterSettings;

    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }


  // ------------------------------------------------------ Flat field calibration ---
  /**
   * Capture multiple projections
   * @param fileNamePrefix Name of the file where projections are stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param nImages number of projection to be captured
   * @param getFactoryBadPixelsMap whether the factory bad pixels map is fetched
   * @param mode sensor mode
   * @param binning sensor binning
   * @return 1 for success and any other number for errors
   */
  public long flatFieldCalibration( String fileNamePrefix,
                                    String iporname,
                                    int port,
                                    int nImages,
                                    boolean getFactoryBadPixelsMap,
                                    int mode, int binning) 
  {
    m_imagingProgram = ImagingProgram.FlatField;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    // nImages is stored as given, with no range check here.
    m_totalFrames = nImages;
    m_getBadMap = getFactoryBadPixelsMap;

  
    m_sensorMode=mode; //test mode 0-normal, 1-fast, 2-ultrafast2d   
    m_sensorBinning=binning; //2-16bit, 1-14bit, 0-12bit

  
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }

  /**
   * Capture multiple projections
   * @param fileNamePrefix Name of the file where projections are stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param nImages number of projection to be captured
   * @param getFactoryBadPixelsMap whether the factory bad pixels map is fetched
   * @return 1 for success and any other number for errors
   */
  public long flatFieldCalibration( String fileNamePrefix,
                                    String iporname,
                                    int port,
                                    int nImages,
                                    boolean getFactoryBadPixelsMap) 
  {
    // Sensor mode and binning are not set here; the run uses the values from the last six-argument
    // call, or 0 and 0 before any such call.
    m_imagingProgram = ImagingProgram.FlatField;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_totalFrames = nImages;
    m_getBadMap = getFactoryBadPixelsMap;

            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }
  
  /**
   * Capture multiple projections
   * @param fileNamePrefix Name of the file where projections are stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param nImages number of projection to be captured
   * @return 1 for success and any other number for errors
   */
  public long flatFieldCalibration( String fileNamePrefix,
                                    String iporname,
                                    int port,
                                    int nImages) 
  {
    // Besides mode and binning, this overload also leaves m_getBadMap at its previous value.
    m_imagingProgram = ImagingProgram.FlatField;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_totalFrames = nImages;

            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }

  
  // ------------------------------------------------------------------ Geometry calibration ---

  /**
   * Perform geometry calibration
   * @param fileNamePrefix name of the file where the geometry calibration results are stored
   * @param iporname IP address of the receiving PC
   * @param port validated existing port number
   * @return 1 for success and any other number for errors
   */
  public long geometryCalibration( String fileNamePrefix,
                                   String iporname,
                                   int port) 
  {
    m_imagingProgram = ImagingProgram.Geometry;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;

            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }

  /**
   * Perform geometry calibration for Lerputus
   * @param iporname IP address of the receiving PC
   * @param port validated existing port number
   * @param mode geometry mode
   * @param system system type
   * @param geometryPos geometry position
   * @param geometryFrames number of geometry frames
   * @return 1 for success and any other number for errors
   */
  public long geometryLerputus( String iporname, 
                                int port,
                                int mode,
                                int system,
                                int geometryPos,
                                int geometryFrames
  ) 
  {
    m_imagingProgram = ImagingProgram.GeometryLerputus;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_geometryMode = mode;
    // Shares m_systemType with the QA capture, so a later run through the five-argument
    // captureQAImage() inherits this value.
    m_systemType = system;
    m_geometryPos = geometryPos;
    m_geometryFrames = geometryFrames;
            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }

  
  /**
   * Perform geometry 2 calibration (fine tuning parameters)
   * @param iporname IP address of the receiving PC
   * @param port validated existing port number
   * @param params available parameters
   * @return 1 for success and any other number for errors
   */
  public long geometryFineCalibration(   
                                String iporname, 
                                int port,
                                double[] params)
  {
    m_imagingProgram = ImagingProgram.Geometry2;
    m_destination = iporname;
    m_port = port;
    m_centerParams = params;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }


  // ------------------------------------------------------- Beam check ---
  /**
   * Perform beam check
   * @param fileNamePrefix prefix of the file(s) to be stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @return result 1 for success and any other number for errors
   */
  public long beamCheck(  String fileNamePrefix,
                          String iporname, 
                          int port) 
  {
    m_imagingProgram = ImagingProgram.BeamCheck;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    // Resets the sensor mode to 0, unlike the flat-field overloads without a mode argument, which
    // keep the previous mode.
    m_sensorMode=0;
            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }

  /**
   * Perform beam check with the given sensor mode
   * @param fileNamePrefix prefix of the file(s) to be stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param mode sensor mode
   * @return result 1 for success and any other number for errors
   */
  public long beamCheck(String fileNamePrefix,
		               String iporname, 
		               int port,
		               int mode) 
  {
    m_imagingProgram = ImagingProgram.BeamCheck;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_sensorMode=mode;
            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }
  

  // ------------------------------------------------------- CalcmA ---

  /**
   * Start the mA calculation program with the given sensor mode
   * @param fileNamePrefix prefix of the file(s) to be stored
   * @param iporname IP address of the receiving PC
   * @param port port number for the connection
   * @param mode sensor mode
   * @return result 1 for success and any other number for errors
   */
  public long calcmA(String fileNamePrefix,
		               String iporname, 
		               int port,
		               int mode) 
  {
    m_imagingProgram = ImagingProgram.CalcmA;
    m_fileNamePrefix = fileNamePrefix;
    m_destination = iporname;
    m_port = port;
    m_VoxelImageDownloadStatus = -1;
        
    m_data = null;     //3D data
    m_data2D = null;   //2D data (projections, flat fields)
    m_thread = new Thread(this);
    m_killthread = false;
    m_cancel = false;
    m_justReconstruction = false;
    m_sensorMode=mode;
            
    if( m_cancelTime > 0 && (System.currentTimeMillis() - m_cancelTime) < 10000L )
      try { Thread.sleep(5000L); } catch (InterruptedException e) {/*interrupted*/ }
    m_cancelTime = 0L;

    m_thread.setPriority(Thread.NORM_PRIORITY);

    m_thread.start();
    return 1L;
  }
  

  
  // ============================================= SW version update ==========
  /**
   * get PaX-3DScan software version
   * @param recPCIP IP address
   * @param port port number
   * @return version
   */
  public String getProMaxVersion (String recPCIP, int port) {
    String version = null;
    
    // Only the null check uses the connect result; the value is then replaced by the remote
    // version string.
    version = cbctManagerConnect(recPCIP, port);
    if(version == null)
      return null;
    
    try {
			version = cbctManager.getProMaxVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
			// Dropping the handle makes getSwUpdateStatus() report -1 until the next connect.
			cbctManager = null;
			version = null;
		}
    
    return version;
  }

  /**
   * get sensor software version
   * @param recPCIP IP address
   * @param port port number
   * @return version
   */
  public String getSensorVersion(String recPCIP, int port) {
    String version = null;
    version = cbctManagerConnect(recPCIP, port);
    if(version == null)
      return null;
    
    try {
			version = cbctManager.getSensorVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
			cbctManager = null;
			version = null;
		}
    
    return version;
  }
  
  /**
   * Uploads the sensor software file to the Receiving PC (RECPC)
   * @param recPCIP IP address
   * @param port port number
   * @param sensorSwFileName target file name
   * @return  zero for success and a number different than zero for error conditions
   */
  public int updateSensorSW(String recPCIP, int port, String sensorSwFileName) {

    String version = cbctManagerConnect(recPCIP, port);
    if(version == null)
      return -1;

    try {
      // File.length() gives 0 for a missing file; the FileInputStream below then throws
      // FileNotFoundException, and the method returns -1.
      int size = (int) (new File(sensorSwFileName).length());
      ByteBuffer swBuf = ByteBuffer.allocate(size);
      FileChannel fc = (new FileInputStream(sensorSwFileName)).getChannel();
      fc.read(swBuf);
      // array() returns the buffer's backing array, whose length equals the file length taken
      // above.
      byte[] swbyte = swBuf.array(); 
      cbctManager.putNewSoftware(swbyte);
    }
    catch (RemoteException e) {
      // Every failure path clears the remote handle and records status 0.
      m_swUpdateSatus = 0;
      cbctManager = null;
      System.out.println(e);
      return -1;
    }
    catch (FileNotFoundException e) {
      m_swUpdateSatus = 0;
      cbctManager = null;
      System.out.println(e);
      return -1;
    }
    catch (IOException e) {
      m_swUpdateSatus = 0;
      cbctManager = null;
      System.out.println(e);
      return -1;
    }

    // This method returns 0 on success, unlike the start methods, which return 1.
    m_swUpdateSatus = 1;      //0=failed, 1=success, -1=cbctManager not initialized
    return 0;
  }

  /**
   * get software update status
   * @return status
   */
  public int getSwUpdateStatus() {
    // Returns -1 without contacting the system when no handle is held, e.g. after a failed update
    // or before any connect.
    if(cbctManager == null)
      return -1;
    
    try {
			// Otherwise the status is the progress value the remote side reports.
			m_swUpdateSatus = cbctManager.getSwUpdateProgress();
		} catch (RemoteException e) {
			m_swUpdateSatus = 0;
			cbctManager = null;
			e.printStackTrace();
	    return -1;
		}
    
    return m_swUpdateSatus;
  }

  /**
   * Notifies the application that it should stop performing communication, since the user clicked on cancel (any place in the application)
   */
  public void cancel() {
    // Both flags are set before the join, which then blocks the caller until the worker thread
    // returns.
    m_killthread = true;
    m_cancel = true;
    if(m_thread != null) {
      try {
        m_thread.join();
      } catch (InterruptedException e) {
        e.printStackTrace(m_LogWriter);
        m_LogWriter.flush();
      } catch (Throwable t) {
        t.printStackTrace(m_LogWriter);
        m_LogWriter.flush();
      }
    }
    else {
      // With no worker thread, only ImagingProgram.Geometry2 and ImagingProgram.FlatField are
      // cancelled on the remote side; a RemoteException there is ignored.
      if(m_imagingProgram == ImagingProgram.Geometry2 || m_imagingProgram == ImagingProgram.FlatField) {
        try {
          cbctManager.cancel();
        } catch (RemoteException ignored) {}
      }
    }
    // Cleared so that a second cancel() takes the remote-cancel branch.
    m_thread = null;
  }

}
