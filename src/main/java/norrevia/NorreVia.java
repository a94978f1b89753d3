package norrevia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import dorvatec.capture.StitchingInfo;

import pmremote3d.ProMax3DRemote;

/**
 * Communicates with the reconstruction computer software, which mediates
 * between this and the ProMax.
 *
 * This class provides the Java API to communicate with the PaX-3D Scan CBCT system
 *
 * Proxy for ProMax (3D / Mid / titanium) imaging software.
 *
 * Client for the Reconstruction PC's "CBCTManager" RMI service. One stub is cached in cbctManager
 * and shared by all calls. Most public methods connect on demand, read the server version and
 * refuse features the server is too old for. Rereconstruction runs on its own thread through
 * run().
 *
 * <h2>NorreVia</h2><hr size="1"/>
 * <p> Public API with methods the Papaya3D application can call to reach the embedded ProMax3DRemote instance.
 * Methods that need a newer remote interface first check the RECPC software version and return a failure value
 * if that version does not support the call. A RemoteException in a call is printed and also reported as a failure value.
 *  @see ProMax3DRemote
 *  @see PmCBCTStatus
 *  </p>
 *
 * Client-side wrapper around a ProMax3DRemote stub. A non-null m_RecpcSw marks a live connection:
 * it holds the string returned by cbctManagerConnect, which is null when connecting fails.
 */
public class NorreVia implements PmCBCTStatus, Runnable
{
	public static final int defaultPort = 5000;
	//Patient tags
	public static final int PTAG_kV = 100;
	public static final int PTAG_mA = 101;
	public static final int PTAG_EXPTIME = 102;
	public static final int PTAG_MAGNIFICATION = 106;
	public static final int PTAG_DAP = 107;   /* Dose Area Product */		
	public static final int PTAG_DEVICE_SW_VERSION = 111;
	public static final int PTAG_SENSOR_SW_VERSION = 120;
	public static final int PTAG_RECPC_SW_VERSION = 121;
	public static final int PTAG_DEVICE_SERIAL_NUMBER = 122;
	public static final int PTAG_SENSOR_SERIAL_NUMBER = 500;
	public static final int PTAG_3D_TARGET = 600;
	public static final int PTAG_3D_XPOS = 601;
	public static final int PTAG_3D_YPOS = 602;
	public static final int PTAG_MAS = 603;
	public static final int PTAG_CTDI = 604; 
	public static final int PTAG_3D_REC_PC_IMAGE_ID = 605;
	public static final int PTAG_ARTEFACT_REMOVAL_USED = 606;
	public static final int PTAG_ARTEFACT_REMOVAL_LEVEL_USED = 607;
	public static final int PTAG_FLATPANEL_TYPE = 608;
	public static final int PTAG_TOTAL_VOLUMES = 609;
	public static final int PTAG_CURRENT_VOLUME_INDEX = 610;	
	public static final int PTAG_VOXEL_SIZE = 611;
	public static final int PTAG_DIMX = 612;
	public static final int PTAG_DIMY = 613;
	public static final int PTAG_DIMZ = 614;
	public static final int PTAG_DOSE_MODE=615;
	public static final int PTAG_VOL_DIAMETER_INDEX = 616;
	public static final int PTAG_VOL_HEIGTH_INDEX = 617;
	public static final int PTAG_N_RAW_FRAMES = 618;
	public static final int PTAG_3D_CU_FILTER_ON=619;
	public static final int PTAG_PROFACE_MODE=620;
	public static final int PTAG_ANGLE_ERROR=621;
	public static final int PTAG_3D_ZPOS=622;

	/**
	 * Tag numbers and program IDs are separate number spaces. PTAG_PROGRAM and
	 * PROGRAM_PAN_STANDARD are both 1000, so a tag must never be compared with a program ID. Tag
	 * numbers come in groups (100 to 122, 500, 600 to 622, 1000 to 1005) and each must stay
	 * unique.
	 */
	public static final int PTAG_PROGRAM = 1000;
	public static final int PTAG_PROG_MAIN_NAME = 1001;
	public static final int PTAG_PROG_SUB_NAME = 1002;
	public static final int PTAG_JAW_SHAPE = 1004;
	public static final int PTAG_JAW_SIZE = 1005;
	
	//Flat panel type  	
	public static final int PANEL_TYPE_S                = 1;
	public static final int PANEL_TYPE_L                = 2;
	public static final int PANEL_TYPE_SMALL_HAMA       = 3;
	public static final int PANEL_TYPE_VARIAN_1308      = 4; /*  Varian 1308 		*/
	public static final int PANEL_TYPE_VARIAN_1313      = 5; /*  Varian 1313 		*/	
	public static final int PANEL_TYPE_HAMA_S90         = 6;
	public static final int PANEL_TYPE_HAMA_L90         = 7;
	public static final int PANEL_TYPE_VARIAN_1308P     = 8; /*  Varian 1308 plus	*/
	public static final int PANEL_TYPE_VARIAN_1313P     = 9; /*  Varian 1313 plus	*/
	public static final int PANEL_TYPE_VARIAN_2530C     = 10;
	public static final int PANEL_TYPE_VARIAN_1515P     = 11;
	
	/**
	 * This jumps to 20, leaving 12 to 19 unassigned, so code handling panel types must not assume
	 * a contiguous range.
	 */
	public static final int PANEL_TYPE_VARIAN_BIG       = 20;

	//Volume diameter index  	
	public static final int VOLUME_DIAMETER_HALF       = 0;
	public static final int VOLUME_DIAMETER_FULL       = 1;
	
	//Volume height index  	
	public static final int VOLUME_HEIGHT_LOWER      = 0;
	public static final int VOLUME_HEIGHT_UPPER      = 1;
	public static final int VOLUME_HEIGHT_FULL       = 2;
	
	//Volume dose mode  	
	public static final int VOLUME_DOSE_MODE_LOW      = 0;
	public static final int VOLUME_DOSE_MODE_NORMAL      = 1;
	public static final int VOLUME_DOSE_MODE_HIGH       = 2;
	
	public static final String SMARTPAN_IMAGE_PREFIX = "2DPanImageIPlayer";
	public static final String SMARTPAN_METADATA_FILENAME = "metadata";
	public static final int SMART_PAN_DEFAULT_PIXEL_SIZE = 127;

    //ProFace Constants
    public static final int PROFACE_MODE_3D_ONLY			= 0;
    public static final int PROFACE_MODE_FACE_ONLY			= 1;    
    public static final int PROFACE_MODE_COMBINED    		= 2;
	
	
	//Program IDs
	public static final int PROGRAM_3D_STANDARD				= 200;
	public static final int PROGRAM_3D_LARGE_VIEW_H2		= 201;
	public static final int PROGRAM_3D_LARGE_VIEW_H3		= 202;
	public static final int PROGRAM_3D_LARGE_VIEW_V2		= 203;
	public static final int PROGRAM_3D_HORIZONTIAL			= 206;
	
	public static final int PROGRAM_3DMAX_PARTIAL			= 210;
	public static final int PROGRAM_3DMAX_SKULL				= 211;
	
	public static final int PROGRAM_3DMID_TOOTH				= 220;
	public static final int PROGRAM_3DMID_TEETH				= 221;
	public static final int PROGRAM_3DMID_SINUS				= 222;
	public static final int PROGRAM_3DMID_FUTURE_USE		= 223;
	public static final int PROGRAM_3DMID_JAW				= 224;
	public static final int PROGRAM_3DMID_JAW_AND_FACE		= 225;	
	public static final int PROGRAM_3DMID_HORIZONTIAL       = 226;	
	
		//PROGRAM_PROFACE
	public static final int PROGRAM_PROFACE                 = 230;
	
	/**
	 * Pan, TMJ, sinus and tomo program IDs are 1000 and above, grouped by thousands, while the 3D
	 * programs above use the 200s; every ID must stay distinct.
	 */
	public static final int PROGRAM_PAN_STANDARD            = 1000;
	public static final int PROGRAM_PAN_IMPROVED_ORTHOGONALITY = 2000;
	public static final int PROGRAM_PAN_IMPROVED_INTERPROXIMAL = 3000;
	public static final int PROGRAM_PAN_BITEWING = 4000;
	public static final int PROGRAM_PAN_STANDARD_PLUS_TMJ = 5000;
	public static final int PROGRAM_TMJ_DOUBLE_LAT       = 5100;
	public static final int PROGRAM_TMJ_DOUBLE_PA        = 5200;
	public static final int PROGRAM_TMJ_DOUBLE_LAT_PA    = 5300;
	public static final int PROGRAM_TMJ_3ANGLES_PA_LEFT  = 5400;
	public static final int PROGRAM_TMJ_3ANGLES_PA_RIGHT = 5500;
	public static final int PROGRAM_TMJ_3ANGLES_LAT_LEFT = 5600;
	public static final int PROGRAM_TMJ_3ANGLES_LAT_RIGHT= 5700;
	//PROGRAM_SINUS_XXXX
	public static final int PROGRAM_SINUS_PA_ROTATIONAL         = 6111;
	public static final int PROGRAM_SINUS_PA_NONROTATIONAL      = 6211;
	public static final int PROGRAM_SINUS_LAT_NONROTATIONAL_LEFT= 6311;	
	public static final int PROGRAM_SINUS_LAT_NONROTATIONAL_RIGHT=6411;
	public static final int PROGRAM_SINUS_MIDSAGITTAL_NONROTATIONAL_LEFT=6511;
	public static final int PROGRAM_SINUS_MIDSAGITTAL_NONROTATIONAL_RIGHT=6611;

	//PROGRAM_TOMO_XXXX
	
	public static final int PROGRAM_TOMO_CROSS_SECT_4xCRS_MANUAL       = 7100;
	public static final int PROGRAM_TOMO_CROSS_SECT_4xCRS_AUTOPOSITION = 7200;
	public static final int PROGRAM_TOMO_CROSS_SECT_3xCRS_AUTOANGULATION = 7300;
	public static final int PROGRAM_TOMO_CROSS_SECT_4xCRS_ANATOMIC     = 7400;
	public static final int PROGRAM_TOMO_CROSS_SECT_3xPA_SINUS_AND_NASAL     = 7500;

	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_4xLNG_MANUAL       = 8100;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOPOSITION = 8200;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOANGULATION = 8300;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_3xPA_SINUS_AND_NASAL     = 8500;

	public static final int PROGRAM_TOMO_MIXED_CRS_LNG =9100;
	public static final int PROGRAM_TOMO_MIXED_3xCRS_AUTOPOSITION_AND_LNG =9200;
	public static final int PROGRAM_TOMO_MIXED_3xCRS_AUTOANGULATION =9300;
	
	/**
	 * Upper bound on volumes in one session; m_totalVolumes starts at 1, within this limit.
	 */
	public static final int MAX_VOLUMES_ON_SESSION = 4;
	
	private boolean m_killthread = false;
	
	/**
	 * Set by cancel(); every start method clears it again before starting a new worker.
	 */
	private boolean m_cancel = false;
	
	private boolean m_demoMode = false;
	
	private PmCBCTStatus m_ui  =null;
	
	/**
	 * Replaced on every start call; cancel() joins whatever thread is held here.
	 */
	private Thread m_thread =null;
	
	/**
	 * Set to null after any RemoteException in the version and update calls, after which
	 * getSwUpdateStatus() returns -1.
	 */
	// interface to the 3D library on the reconstruction PC
	/**
	 * Manager Interface of ProMax3D.
	 */
	private ProMax3DRemote cbctManager = null;
	
	private String m_fileNamePrefix;
	
	private String m_destination;
	
	/**
	 * Starts at defaultPort, 5000.
	 */
	/**
	 * Used when reconnecting after a RemoteException, unless m_port is set elsewhere.
	 */
	private int m_port = defaultPort;
	
	/**
	 * Starting at -1 keeps these last values apart from every index of the status message arrays,
	 * which all begin at 0.
	 */
	private int m_lastGeneralStatusValue = -1;
	private int m_lastProMaxStatusValue = -1;
	private int m_lastSensorStatusValue = -1;
	private int m_lastRecPCStatusValue = -1;

	private int m_lastframesGrabbed= -1;
	private int m_lastFramesMovedFromSensor= -1;
	
	
	/**
	 * These also start at -1, which is not a valid index into any of the status message arrays
	 * below.
	 */
	private int m_GeneralStatus = -1;
	private int m_ProMaxStatus = -1;
	private int m_SensorStatus = -1;
	private int m_RecPCStatus = -1;
	
	private int m_FrmaesGrabbed = -1;
	private int m_FramesMovedFromSensor=-1;
	
	private int m_recPCProgress = -1;
	/**
	 * -1 is the value every start method resets it to before a run.
	 */
	// Initial value
	private int m_VoxelImageDownloadStatus =-1;
	
	// the flat panel type used
	// 1 = Flat panel 1
	// 2 = Flat panel 2
	// 4 = Flat panel 3 (titanium 1313)
	private int m_FlatPanelType=-1;
	
	/**
	 * Static, so one end reason is shared by every instance of this class rather than kept per
	 * session.
	 */
	// how the last capture ended: 1 = failed, 2 = completed successfully
	private static int m_endReason =0;
	
	//3D data
	// data volume from last reconstruction:
	// an array of Hounsfield Unit (HU) values;
	// if you want the actual data volume as a two dimensional array,
	// look in m_data2D
	private short[] m_data = null;
	//2D data (projections, flat fields)
	// data volume from last reconstruction:
	// a two dimensional vectors with Hounsfield Unit (HU) values;
	// if you want the actual data volume as a one dimensional array,
	// look in m_data
	private short[][] m_data2D = null;
	// the voxel dimensions of the data volume
	private int[] m_VoxelDimensions = null;
	// the width and height for the raw input images
	private int[] m_rawFrameDimensions = null;
	private int m_darkFramesReceived =0;
	private int m_framesReceived = 0;
	// the number of dark frames used for the last reconstruction
	private int m_totalDarkFrames = 0;
	// the number of frames used for the last reconstruction
	private int m_totalFrames =0;
	// the set of dark frames used for the last reconstruction
	private short[][] m_darkFrames =  null;
	// the set of frames used for the last reconstruction
	private short[][] m_frames =  null;
	// the flat field image
	private short[] m_flat =  null;
	// the bad pixel map
	private short[] m_bad =  null;
	// exposure parameters (kV, mA, sec, ...) for the last exposure
	private double[] m_exposureParams = null;
	// Patient name, ID etc. from last exposure
	private String[] m_names = null;
	// Serial number of the acquisition (imaging) system
	private String[] m_SerialNumbers = null;
	// Position (3D) of the last reconstruction
	private double[] m_3DPos = null;
	// Position of the X-ray tube jaws during the last reconstruction
	private double[] m_jawInfo = null;
	// dose parameters for the exposure
	private double[] m_doseParams = null;
	/**
	 * These stay 0.0 until set. Only the magnification is treated as absent at 0.0 by
	 * getP3DParams.
	 */
	private double m_voxelSize;
	private double m_pixelSize;
	private double m_magnification;
	
	// the software versions of ProMax and Pano on the imaging (acquisition) system
	private String m_ProMaxSw = null;
	private String m_SensorSw = null;
	/**
	 * Cached result of cbctManagerConnect(); while it and the stub are non-null,
	 * saveProFaceOverlayCalibration() does not connect again.
	 */
	// the software version of the reconstruction PC
	/**
	 * RECPC Revsion as String like "1.5.21"
	 */
	private String m_RecpcSw = null;
	private PrintWriter m_LogWriter=null;
	private boolean m_logCommunication = false;
	private boolean m_logPerformance = false;
	private boolean m_RecPCSupportsLogging = false;
	
	// the image ID
	/**
	 * Current imageID posted from RECPC.
	 */
	private String m_ImageID =null;
	
	// the settings for artefact removal
	private double[] m_artefactSettings=null;
	
	private boolean m_justReconstruction = false;
	
	private boolean m_useArtefact = false;
	
	private double m_artefactLevel;
	
	private boolean m_captureWithArtefact = false;	
	
	/**
	 * Holds the caller's array itself, not a copy, so changes the caller makes after
	 * geometryFineCalibration() returns are seen by the run.
	 */
	private double[] m_centerParams=null;	
	
	private double[] m_filterSettings=null;
	
	/**
	 * Zero means no recent cancel; the start methods compare it with the clock and then reset it to
	 * zero.
	 */
	private long m_cancelTime =0;
	
	/**
	 * Posted Stitching info.
	 */
	private StitchingInfo[] m_stitschingInfo=null;

	/**
	 * The counters start out for a single-volume session: one volume in total, the current volume
	 * numbered from 1, and none finished yet.
	 */
	private int m_finishedVolumes = 0;	
	private int m_totalVolumes = 1;
	private int m_currentVolume = 1;
	private boolean m_getBadMap = false;
	private boolean m_real_time_preview = false;
	private int m_scan_binning=0;
	//mode: 0- normal, 1- fast, 2- ultrafast2d
	private int m_sensorMode=0;
	//binning: 2-16bit, 1-14bit, 0-12bit
	private int m_sensorBinning = 0;
	private int m_geometryMode = 0;
	/**
	 * Written only by the eight-argument captureQAImage() and by geometryLerputus(); other runs use
	 * whatever the last such call left.
	 */
	private int m_systemType=0;
	private int m_geometryPos = 0;
	private int m_geometryFrames = 1;
	/**
	 * Written only by the eight-argument captureQAImage(); the five-argument overload runs with the
	 * last values, or 0 and 2 before any such call.
	 */
	private int m_QATarget = 0;
	private int m_QAResolution = 2;
	
	/**
	 * The default, 0, equals PROFACE_MODE_3D_ONLY.
	 */
	// the SMART pan (ProFace) mode
	private int m_ProFaceMode = 0;
	private boolean m_ProFacePreview = false;
    private int[] m_ProfaceFrameDimensions = null;
	private int m_OutFovModel = 1;
	private boolean m_2d = false;
	private ImagingProgram m_imagingProgram = ImagingProgram.Normal;
	
	/**
	 * Indexed by a general status value; valid indices run 0 to 11, where 11 is "Done". A value
	 * outside that range has no message.
	 */
	public static final String[] generalStatusMessages = { "Connecting To Reconstruction PC", "Connecting To ProMax", "Press Ready Button on ProMax GUI", "Initializing..."
		,"Waiting For Ready", "Waiting For Exposure Start", "Exposure Starting","Exposure",
		"Downloading frames from sensor","Reconstructing the 3D model","Downloading the 3D model","Done"};
	/**
	 * Indexed by a ProMax status value; valid indices run 0 to 10, where 0 is "Unknown".
	 */
	public static final String[] proMaxStatusMessages = { "Unknown","Unable To Connect To ProMax","No Sensor","Wrong Sensor",
		"Busy","Connected","Press Ready Button on ProMax GUI","Going to Ready mode","Waiting For the Exposure","Exposure", "Exposure Done"};
	/**
	 * Indexed by a sensor status value; valid indices run 0 to 8, where 0 is "Unknown".
	 */
	public static final String[] sensorStatusMessages = { "Unknown","Unable To Connect To Sensor",
		"Connected","Ready","GotDarkFrames","PreExposure","GotFrames","Sending Frames","Done"};
	/**
	 * Indexed by a reconstruction PC status value; valid indices run 0 to 11, where 0 is
	 * "Unknown".
	 */
	public static final String[] recPcStatusMessages = { "Unknown","Connecting To ProMax","Connecting To Sensor","Initializing","Waiting For Ready",
		"Waiting For Exposure","Exposure","Exposure Done","Reconstructing 3D image","Reconstruction Done","Sending 3D image to Workstation","Done"};

	/**
	 * Protected, so subclasses and classes in this package can read and set it directly.
	 */
	/**
	 * status of SW update connection
	 */
	protected int m_swUpdateSatus = 0;

    public static void main(String[] Args)
    {
        NorreVia p = new NorreVia();
        String fileName = "image.rec";
        String remoteIP = "localhost";
        int remotePort = 5000;
        boolean isProMaxVersionRequest = false;
        boolean isSensorVersionRequest = false;
        boolean testing = false;
        String swFileName = null;
        if (Args.length >= 1)
        {
            for (String s : Args)
            {
                // File and host values may contain only letters, digits, dots and underscores.
                // Because '=' cannot appear in the value, split yields exactly two parts.
                if (s.matches("f=[0-9a-zA-Z._]+"))
                {
                    String[] f = s.split("=");
                    fileName = f[1];
                    System.out.println("Output FileName " + fileName);
                }
                else if (s.matches("i=[0-9a-zA-Z._]+"))
                {
                    String[] i = s.split("=");
                    remoteIP = i[1];
                    System.out.println("IP Address or host name: " + remoteIP);
                }
                else if (s.matches("p=[0-9]+"))
                {
                    String[] i = s.split("=");
                    // A digit string beyond int range makes parseInt throw NumberFormatException.
                    remotePort = Integer.parseInt(i[1]);
                    System.out.println("Port " + remotePort);
                }
                else if (s.matches("promaxversion"))
                {
                    isProMaxVersionRequest = true;
                }
                else if (s.matches("sensorversion"))
                {
                    isSensorVersionRequest = true;
                }
                else if (s.matches("sw=[0-9a-zA-Z._-]+"))
                {
                    String[] sw = s.split("=");
                    swFileName = sw[1];
                    System.out.println("Request to update sensor with file: " + swFileName);
                }
                else if (s.matches("test"))
                {
                    testing = true;
                }
                else
                {
                    System.out.println("Invalid Argument: " + s);
                }
            }
        }
        if (isProMaxVersionRequest)
        {
            System.out.println("ProMax Version: " + p.getProMaxVersion(remoteIP, remotePort));
        }
        if (isSensorVersionRequest)
        {
            System.out.println("Sensor Version: " + p.getSensorVersion(remoteIP, remotePort));
        }
        if (swFileName != null)
        {
            System.out.println("Updating sensor software...");
            p.updateSensorSW(remoteIP, remotePort, swFileName);
            // The status is polled once per second until it reaches 1100 or drops below zero. Each
            // pass queries it up to three times, so the printed value can differ from the one
            // tested.
            while (p.getSwUpdateStatus() < 1100 && p.getSwUpdateStatus() >= 0)
            {
                try
                {
                    System.out.println(p.getSwUpdateStatus());
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    System.out.println(e);
                }
            }
            System.out.println("Press Enter to Continue");
            try
            {
                System.in.read();
            }
            catch (IOException e)
            {
                System.out.println(e);
            }
        }
        if (testing)
        {
            p.cbctManagerConnect(remoteIP, remotePort);
            try
            {
                int[] results = new int[1];
                boolean ret = p.fastPartialHighResPossible("20101025131652", results);
                if (ret)
                {
                    int[] retVal = new int[5];
                    short[][] data = p.getPartOfAnOldReconstruction(retVal, 144, 287, 144, 287, 144, 287, 400, 200,
                            "20101025131652");
                    if (data == null)
                    {
                        System.out.println("Failed 2, data = null");
                        return;
                    }
                    // retVal[0] of 0 means success. Slots 1 to 3 hold the new x, y, z, and slot 4
                    // the voxel size.
                    if (retVal[0] == 0)
                    {
                        System.out.println("Success");
                        System.out.println("new coordinates: x=" + retVal[1] + ", y=" + retVal[2] + ", z=" + retVal[3]
                                + ", voxelSize = " + retVal[4]);
                        System.out.println("data.length = " + data.length);
                        String filename = "./ROI.rec";
                        FileChannel outFile = new FileOutputStream(filename).getChannel();
                        for (short[] s1 : data)
                        {
                            // Each row is written as 2 bytes per short in ByteBuffer's default
                            // big-endian order.
                            ByteBuffer b = ByteBuffer.allocate(s1.length * 2);
                            for (short s2 : s1)
                            {
                                b.putShort(s2);
                            }
                            // After the puts the position sits at the end. Without the rewind,
                            // write would send nothing.
                            b.rewind();
                            outFile.write(b);
                        }
                        outFile.close();
                        System.out.println("x*y = " + data[0].length);
                        System.out.println("/x = " + data[0].length / retVal[1]);
                        System.out.println("/Y = " + data[0].length / retVal[2]);
                        return;
                    }
                    System.out.println("Failed 3, retVal[0] = " + retVal[0]);
                    return;
                }
                System.out.println("Failed");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            System.out.println("RecPC timestamp: " + p.getRecPCTime(remoteIP, remotePort));
            boolean smartPan = false;
            String[] frameSetList = p.getFrameSetList(remoteIP, remotePort, smartPan);
            for (String s1 : frameSetList)
            {
                System.out.println("getDebugData for:" + s1);
                byte[] data = p.getDebugDataset(remoteIP, remotePort, s1);
                if (data == null)
                {
                    System.out.println("Got null");
                }
                else
                {
                    System.out.println("" + data.length);
                }
            }
            return;
        }
        p.captureNewImage(fileName, remoteIP, remotePort);
        try
        {
            System.out.println("Press Enter to Cancel");
            System.in.read();
            // m_endReason is static and set outside main. If the capture has not ended when Enter
            // is pressed, the capture is cancelled instead.
            if (m_endReason == 1)
            {
                System.out.println("3D Capture Failed");
            }
            else if (m_endReason == 2)
            {
                System.out.println("3D Capture completed successfully");
            }
            else
            {
                System.out.println("Canceling...");
                p.cancel();
            }
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }
    
    public NorreVia()
    {
    	// The instance reports to itself, so callbacks print to the console. Properties are not
    	// read here, unlike the UI constructors.
    	m_ui = this;
    }

    public NorreVia(PmCBCTStatus userInterface)
    {
        m_ui = userInterface;
        getProperties();
    }
    
    public NorreVia(PmCBCTStatus userInterface, String host, int port)
    {
        m_ui = userInterface;
        m_destination = host;
        m_port = port;
        getProperties();
        
        try
        {
        	// A failed connect is swallowed, so cbctManager may still be null after construction.
        	cbctManagerConnect(m_destination, m_port);
        }
        catch (Exception e){ }
    }

    public NorreVia(PmCBCTStatus userInterface, boolean demoMode)
    {
        m_ui = userInterface;
        // Demo mode neither reads properties nor connects. run only simulates status updates.
        m_demoMode=demoMode;
    }

    public void setUI(PmCBCTStatus userInterface)
    {
        m_ui = userInterface;
    }

    public void finalize()
    {
		try {
			// The writer is closed at most once, since the field is cleared afterwards.
			if (m_LogWriter!=null)
			{
				m_LogWriter.close();
				m_LogWriter=null;
			}
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    public void statusChanged(StatusType statusType, int value)
    {
    	switch (statusType)
    	{
    		case GeneralStatus: 
    			// value is used directly as an index into the message table, so it must be within
    			// that array's bounds or this throws ArrayIndexOutOfBoundsException.
    			System.out.println( "" + statusType+ " changed to " + generalStatusMessages[value]);
    			break;
    		case ProMaxStatus: 
    			System.out.println( "" + statusType + " changed to " + proMaxStatusMessages[value]);
    			break;
    		case SensorStatus: 
    			System.out.println( "" + statusType+ " changed to "  + sensorStatusMessages[value]);
    			break;
    		case RecPCStatus: 
    			System.out.println( "" + statusType +" changed to " + recPcStatusMessages[value]);
    			break;
    		case FramesGrabbed: 
    			System.out.println( "Frames Grabbed " + value);
    			break;
    		case FramesMovedFromSensor: 
    			System.out.println( "Frames Transfered from sensor " + value);
    			break;
    		case RecProgress: 
    			System.out.println( "Reconstruction " + value + " % completed");
    			break;
    		default:
    			break;
    	}
    }

    public void userActionNeededToProceed(int code, String optionalHelpString)
    {
    	System.out.println("You must do " + code + " to proceed");
    }
    
    public void error(int code, String optionalString)
    {
    	System.out.println("Error " + code + ", " + optionalString);
    	m_endReason = 1;
    }

    public void done()
    {
        System.out.println("Operation Completed successfully, Got " + getX() + " x " + getY() + " x " + getZ());
        m_endReason = 2;
    }

    public void setImage(int imageNumber, int width, int height, short[] data,
    					int type )
    {
        System.out.println("Img " + imageNumber + " w: " + width + " h: " + height);
    }

    public void setScanImage(int imageNumber, int width, int height, byte[] data )
    {
        System.out.println("Img " + imageNumber + " w: " + width + " h: " + height);
    }

    public void setColorImage(int imageNumber, int width, int height, int[] data )
    {
        System.out.println("Color Img " + imageNumber + " w: " + width + " h: " + height);
    }

    public void run()
    {
        if (m_demoMode)     //testing UI
        {
            m_GeneralStatus = 1;
            m_ui.statusChanged(PmCBCTStatus.StatusType.GeneralStatus, 1);
            int i=0;
            // Sends one status per second. After ten ticks it calls done(), about ten seconds in
            // all. Setting m_killthread ends the loop without calling done().
            while (!m_killthread)
            {
                try
                {
                    Thread.sleep(1000); // do something for 10 seconds
                }
                catch (InterruptedException e) { }
                m_ui.statusChanged(PmCBCTStatus.StatusType.GeneralStatus, i++);
                m_GeneralStatus = i;
                if (i==10)
                {
                    m_ui.done();
                    return;
                }
            }
        }
        else
        {
            try
            {
                // Only a capture that returns normally clears m_thread. On any Throwable the
                // manager reference is dropped instead and the error is passed to the UI, so the
                // thread never dies silently.
                Grab();
			    m_thread = null;
            }
            catch (Throwable e)
            {
				e.printStackTrace(m_LogWriter);
				m_LogWriter.flush();
                cbctManager = null;
                m_ui.error(0, "Error during capture\n\n" + e.toString());
            }
        }
    }
    
    private void getParameters(int major, int minor) throws RemoteException
    {
        m_exposureParams = cbctManager.getExposureParams();
        m_names = cbctManager.getNames();
        m_SerialNumbers=cbctManager.getSerialNumbers();
        m_3DPos = cbctManager.get3DPos();
        m_jawInfo = cbctManager.getJawInfo();
        m_voxelSize = cbctManager.getVoxelSize();
        m_pixelSize = cbctManager.getPixelSize();
        m_magnification = cbctManager.getMagnification();
        // Each getter runs only when the remote version has it: 1.1+ adds versions, image ID and
        // artefact settings, 1.5+ the flat panel type, 1.7+ dose params and 2.6+ ProFace mode. For
        // example, 1.4 skips the flat panel type, and 2.0 gets every 1.x field but not ProFace
        // mode. Skipped fields keep their earlier values.
        if (major==1&&minor>=1 || major>1)
        {
	        m_ProMaxSw = cbctManager.getProMaxVersion();
	        m_SensorSw = cbctManager.getSensorVersion();
	        m_RecpcSw = cbctManager.getVersion();
	        m_ImageID=cbctManager.getImageID();
	        m_artefactSettings = cbctManager.getUsedImageArtefactSettings();    
	        if (major==1&&minor>=5 || major>1)
	        	m_FlatPanelType = cbctManager.getFlatPanelType();
	        if (major==1&&minor>=7 || major>1)
	        	m_doseParams = cbctManager.get17DoseParams();
        }
        
        if (major==2&&minor>=6 || major>2)
        {
        	m_ProFaceMode=cbctManager.getProFaceMode();
        }
    }
    
	public void getProFacePreview() throws RemoteException
	{
		// The frame dimensions are fetched once and cached. A null reply is not cached, so the
		// next call asks again, and no preview is shown until the dimensions are known.
		if (m_ProfaceFrameDimensions==null)
		{
			m_ProfaceFrameDimensions = cbctManager.getProfaceCalibratedFrameDimensions();
		}
		
		if (m_ProfaceFrameDimensions!=null)
		{    
			// Frame 0 is the left view and frame 1 the right. Both use width [0] and height [1]
			// from the cached dimensions.
			int [] left = cbctManager.getProFacePreviewFrame(0);
			int [] right= cbctManager.getProFacePreviewFrame(1);
			if (left!=null)
			{
				writeLogMessage("SetColorImage (0)");
				m_ui.setColorImage(0, m_ProfaceFrameDimensions[0], m_ProfaceFrameDimensions[1], left);
	    	}
	    	else
	    		writeLogMessage("got null for left image");
			if (right!=null)
			{
				writeLogMessage("SetColorImage (1)");
				m_ui.setColorImage(1, m_ProfaceFrameDimensions[0], m_ProfaceFrameDimensions[1], right);
	    	}
	    	else
	    		writeLogMessage("got null for right image");
		}	
	}	
   
    public void showProMaxError() throws RemoteException
    {
    	int code = cbctManager.getProMaxErrorCode();
    	// 101 maps to 2002 and 10000 to 2004. Any other code is reported as 2003 with the raw code
    	// in the text.
    	if (code==101)
    		m_ui.error(2002, "Exposure button Released too early");
    	else if (code==10000)
    		m_ui.error(2004, "ProMax Just Terminated the Exposure, no reason given\n(It may be better to reboot ProMax before Continueing)");
    	else
    		m_ui.error(2003, "ProMax Reported ProMax error code " + code);
    }
    /**
     * Uses the same code mapping as showProMaxError but asks the user to act instead of raising an
     * error.
     */
    public void showProMaxErroAsWarning() throws RemoteException
    {
    	int code = cbctManager.getProMaxErrorCode();
    	if (code==101)
    		m_ui.userActionNeededToProceed(2002, "Exposure button Released too early");
    	else if (code==10000)
    		m_ui.userActionNeededToProceed(2004, "ProMax Just Terminated the Exposure, no reason given\n(It may be better to reboot ProMax before Continueing)");
    	else
    		m_ui.userActionNeededToProceed(2003, "ProMax Reported ProMax error code " + code);
    }

	/**
	 * Runs one session: it resets per-session state, connects to the reconstruction PC, starts the
	 * selected imaging program, then polls until done, error or kill. When cancelled, it asks the
	 * server to cancel instead of fetching results. Remote exceptions are written to m_LogWriter
	 * and end the method; during polling the UI is also told through error().
	 */
	protected void Grab() {
        m_rawFrameDimensions = null;
        m_darkFramesReceived = 0;
        m_framesReceived = 0;
        m_totalDarkFrames = 0;
        if (m_imagingProgram != ImagingProgram.FlatField)
            m_totalFrames=0;
        m_finishedVolumes = 0;
        m_currentVolume = 1;
        m_totalVolumes = 1;
        m_stitschingInfo = null;
        if (!m_justReconstruction)
            m_ImageID = null;
        m_exposureParams = null;

        // The m_last*StatusValue fields are not reset here. A status equal to the last one seen in
        // a previous Grab is therefore not re-announced on the first pass.
        m_ProMaxStatus = 0;
        m_SensorStatus = 0;
        m_RecPCStatus = 0;
        m_scan_binning = 0;

        m_2d = false;
        // This marks volumes already reported through volumeReady, so each volume is counted into
        // m_finishedVolumes once. It holds five entries, and every progress loop indexes it by
        // volume number.
        boolean[] finVol = new boolean[5];
        for(int i = 0; i < 5; finVol[i++] = false);

        m_ui.statusChanged(StatusType.GeneralStatus, GeneralStatusValue.ConnectingToRecPC.ordinal());
        m_GeneralStatus = GeneralStatusValue.ConnectingToRecPC.ordinal();
        m_lastGeneralStatusValue = GeneralStatusValue.ConnectingToRecPC.ordinal();
        // herja is 0 when the next sensor or ProMax prompt may be shown. After a prompt it counts
        // up once per pass and wraps to 0 after 1000 passes, so the prompt is repeated. With the
        // 200 ms sleep that is at least 200 s. One counter is shared by the NoSensor, WrongSensor
        // and ProMaxError cases.
        int herja = 0;
        // These start at -1 so the first reading, even 0, differs and is reported to the UI.
        int lastGrabbed = -1;
        int lastSend = -1;
        int lastPct = -1;
        long frameTransferTime = 0;
        long reconstructionTime = 0;
        int lastFinished = 0;
        int lastGrabbedVol = 0;
        int shownPreImages = 0;
        int result = 0;

        int flatCalStatus = 0;
        int geoCalStatus = 0;
        int profaceCalStatus = 0;

        // A null version means the connection failed. When the session was cancelled, the error is
        // not shown.
        m_RecpcSw = cbctManagerConnect(m_destination, m_port);
        if (m_RecpcSw == null) {
            if (!m_cancel)
                m_ui.error(0, "Unable to connect " + m_destination + ": " + m_port);
            return;
        }

        // The server version defaults to 1.0.0 when the string has fewer than two dot-separated
        // parts. For example, "2.2.4" gives major 2, minor 2, bugfix 4. A non-numeric part throws
        // NumberFormatException, which is not caught here.
        int major = 1;
        int minor = 0;
        int bugfix = 0;
        String[] vtok = m_RecpcSw.split("[.]");
        if (vtok.length >= 2) {
            major = new Integer(vtok[0]).intValue();
            minor = new Integer(vtok[1]).intValue();
            if (vtok.length > 2)
                bugfix = new Integer(vtok[2]).intValue();
            // Logging options exist from server version 1.1 on. If setting them fails, the session
            // ends before anything starts.
            if ((major == 1 && minor >= 1) || major > 1) {
                try {
                    cbctManager.setLoggingOptions(m_logCommunication, m_logPerformance);
                } catch (IOException ex) {
                    ex.printStackTrace(m_LogWriter);
                    return;
                }
            }
        }

        // In reconstruction-only mode, the ProMax step is recorded but not shown.
        if (!m_justReconstruction) {
            m_ui.statusChanged(StatusType.GeneralStatus, GeneralStatusValue.ConnectingToProMax.ordinal());
        }
        m_lastGeneralStatusValue = GeneralStatusValue.ConnectingToProMax.ordinal();
        m_GeneralStatus = GeneralStatusValue.ConnectingToProMax.ordinal();
        boolean capturing = true;

        try {
            if (m_justReconstruction) {
                result = cbctManager.reReconstruction(m_useArtefact, m_artefactLevel, m_ImageID);
            } else if (m_imagingProgram == ImagingProgram.Normal) {
                // captureWithArtefact needs server version 1.1 or later. On older servers a plain
                // capture is forced.
                if ((major == 1 && minor >= 1) || major > 1)
                    ;
                else
                    m_captureWithArtefact = false;

                if (m_captureWithArtefact)
                    result = cbctManager.captureWithArtefact(m_useArtefact, m_artefactLevel);
                else
                    result = cbctManager.capture();
                // The out-of-FOV model is sent after the capture starts, then reset to 1. A later
                // capture uses 1 unless it is set again.
                cbctManager.setOutFovModel(m_OutFovModel);
                m_OutFovModel = 1;
            } else if(m_imagingProgram == ImagingProgram.Qa) {
                // Qa, Geometry and Geometry2 need a flat-field image and a bad pixel map on the
                // server. Without them the session ends with error 1.
                m_flat = cbctManager.getFlatfieldImage();
                m_bad = cbctManager.getBadPixelMap();
                if (m_flat == null || m_bad == null) {
                    getLogMessages();
                    m_ui.error(1, "Please do Flat Field Calibration first");
                    return;
                }
                result = cbctManager.captureQA(m_useArtefact, m_artefactLevel, m_filterSettings, m_QATarget, m_QAResolution, m_systemType);
            } else if (m_imagingProgram == ImagingProgram.FlatField) {
                // When no frame count was set, flat-field calibration uses 100 frames.
                if (m_totalFrames == 0)
                    m_totalFrames = 100;
                // The method overload is chosen by server version: 2.1+ sends sensor mode and
                // binning, 1.9+ sends the bad-map flag, and older servers get the frame count
                // only.
                if ((major == 2 && minor >= 1) || major > 2)
                    result = cbctManager.flatFieldCalibration(m_totalFrames, m_getBadMap, m_sensorMode, m_sensorBinning);
                else if ((major == 1 && minor >= 9) || major > 1)
                    result = cbctManager.flatFieldCalibration(m_totalFrames, m_getBadMap);
                else
                    result = cbctManager.flatFieldCalibration(m_totalFrames);
            } else if (m_imagingProgram == ImagingProgram.Geometry) {
                m_flat = cbctManager.getFlatfieldImage();
                m_bad = cbctManager.getBadPixelMap();
                if (m_flat == null || m_bad == null) {
                    getLogMessages();
                    m_ui.error(1, "Please do Flat Field Calibration first");
                    return;
                }
                result = cbctManager.centerBeamCalibration();
            } else if (m_imagingProgram == ImagingProgram.Geometry2) {
                m_flat = cbctManager.getFlatfieldImage();
                m_bad = cbctManager.getBadPixelMap();
                if (m_flat == null || m_bad == null) {
                    getLogMessages();
                    m_ui.error(1, "Please do Flat Field Calibration first");
                    return;
                }
                result = cbctManager.centerBeamFineCalibration(m_centerParams);
            } else if(m_imagingProgram == ImagingProgram.GeometryLerputus) {
                result = cbctManager.centerBeamFineCalibration(m_geometryMode, m_systemType, m_geometryPos, m_geometryFrames);
            } else if (m_imagingProgram == ImagingProgram.BeamCheck) {
                if ((major == 2 && minor >= 1) || major > 2)
                    result = cbctManager.beamcheck(m_sensorMode);
                else
                    result = cbctManager.beamcheck();
            } else if (m_imagingProgram == ImagingProgram.CalcmA ) {
                result = cbctManager.calcmA(m_sensorMode);
            } else if(m_imagingProgram == ImagingProgram.CalibProFace) {
                result = cbctManager.calibrateProFace();
            }
        } catch (IOException e) {
            getLogMessages();
            System.out.println("Problem c" + e);
            return;
        }

        // A negative result means the server refused to start the requested program. No polling is
        // done.
        if (result < 0) {
            if (m_justReconstruction) {
                m_ui.error(2, "Failed to find raw frames from Reconstruction PC");
            } else {
                m_ui.error(2, "Operation Failed:" + result);
            }
            return;
        }

        // This is the polling loop: every pass sleeps 200 ms, reads the three statuses and reacts.
        // It ends by a return, by capturing going false at SendingVoxelImage, or by m_killthread.
        while (capturing && !m_killthread) {
            int offset = 0;
            try {
                getLogMessages();
                Thread.sleep(200);
                // status sources: 1 ProMax, 2 sensor, 3 reconstruction PC
                m_ProMaxStatus = cbctManager.getStatus(1);
                m_SensorStatus = cbctManager.getStatus(2);
                m_RecPCStatus = cbctManager.getStatus(3);

                // The calibration-file checks need server version 2.2.4 or later, e.g. 2.2.4 or
                // 2.3.0 but not 2.2.3. On older servers the statuses stay 0 and nothing is
                // checked.
                if((major == 2 && minor == 2 && bugfix >= 4) || (major == 2 && minor > 2) || (major > 2)) {
                    flatCalStatus = cbctManager.isFlatFieldFilesForCurrentMode();
                    geoCalStatus = cbctManager.isGeometryFilesForCurrentMode();
                    profaceCalStatus = cbctManager.isProFaceFilesForCurrentMode();
                }

                String versionError = null;
                // The software version check needs server version 2.6 or later.
                if(((major == 2 && minor > 5) || (major > 2))) {
                    if(!cbctManager.isSoftwareVersionsOk())
                        versionError = cbctManager.softwareVersionError();
                }

                // In reconstruction-only mode, ProMax and sensor status are not shown.
                if (!m_justReconstruction) {
                    if (m_ProMaxStatus != m_lastProMaxStatusValue) {
                        m_ui.statusChanged(StatusType.ProMaxStatus, m_ProMaxStatus);
                    }
                    if (m_SensorStatus != m_lastSensorStatusValue) {
                        m_ui.statusChanged(StatusType.SensorStatus, m_SensorStatus);
                    }
                }

                if (m_RecPCStatus != m_lastRecPCStatusValue) {
                    m_ui.statusChanged(StatusType.RecPCStatus, m_RecPCStatus);
                }

                // These checks run in capture mode only. A missing flat-field or geometry
                // calibration ends the session.
                if (!m_justReconstruction) {
                    if(flatCalStatus != 0) {
                        m_ui.error(1, "Flatfield Calibration file(s) missing, please do FlatField calibration");
                        return;
                    }
                    if(geoCalStatus != 0) {
                        m_ui.error(3, "Geometry Calibration files(s) missing, please do Geometry calibration");
                        return;
                    }

                    // While profaceCalStatus is nonzero, the else branch below is skipped
                    // entirely. In that case the sensor prompts, the ProMax error handling and the
                    // connection and version errors are not checked on that pass.
                    if(profaceCalStatus != 0) {
                        if(m_imagingProgram == ImagingProgram.Normal) {
                            // bit 1: chessboard files missing, bit 2: overlay files missing
                            if((profaceCalStatus & 1) > 0) {
                                m_ui.error(4, "ProFace ChessBoard Calibration Files Missing, Please do ProFace ChessBoard calibration");
                                return;
                            }
                            // A missing overlay only asks the user; it does not end the session.
                            // The prompt runs on its own thread so polling continues. herja set to
                            // 1 keeps it from being shown again on the following passes.
                            if((profaceCalStatus & 2) > 0) {
                                if (herja == 0) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            m_ui.userActionNeededToProceed(2002, "ProFace Overlay calibration files missing, Continue anyway?\nProFace will be incorrectly mapped to the X-ray\nIf you are doing the overlay calibration, just click ok");
                                        }
                                    }).start();
                                    herja = 1;
                                }
                            }
                        }
                    }
                    else {
                        // The sensor prompts block this thread until userActionNeededToProceed
                        // returns. They are repeated after herja wraps.
                        if (m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.NoSensor.ordinal()) {
                            if (herja == 0) {
                                m_ui.userActionNeededToProceed(2000, "Please insert the sensor");
                                herja = 1;
                            } else {
                                if (++herja > 1000)
                                    herja = 0;
                            }

                        } else if(m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.WrongSensor.ordinal()) {
                            if(herja == 0) {
                                m_ui.userActionNeededToProceed(2001,"Please insert the Correct sensor for 3D imaging");
                                herja = 1;
                            }
                            else {
                                if(++herja > 1000) {
                                    herja = 0;
                                }
                            }
                        } else if (m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.ProMaxError.ordinal()) {
                            // This runs only while herja is 0. Exposure values 7 and 8 give the
                            // total volume count and the current volume number.
                            if (herja == 0) {
                                boolean wait = false;
                                m_exposureParams = cbctManager.getExposureParams();
                                if (m_exposureParams != null && m_exposureParams.length >= 9) {
                                    m_totalVolumes = (int) m_exposureParams[7];
                                    m_currentVolume = (int) m_exposureParams[8];
                                    m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                    m_ui.statusChanged(StatusType.CurrentVolume, m_currentVolume);
                                }

                                // On the first volume of a stitching series, the code waits if the
                                // sensor is Connected or past Done before showing the error.
                                if (m_stitschingInfo != null) {
                                    if (m_currentVolume == 1) {
                                        m_SensorStatus = cbctManager.getStatus(2);
                                        if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.Connected.ordinal() || m_SensorStatus >= PmCBCTStatus.SensorStatusValue.Done.ordinal())
                                            wait = true;
                                    }
                                }
                                if (m_stitschingInfo != null && (m_currentVolume > 1 || wait)) {
                                    writeLogMessage("Waiting for previous reconstruction");
                                    boolean waitdone = false;
                                    // waitdone is never set, so this loop ends only through one of
                                    // the returns inside it. It keeps polling the remote until
                                    // every volume is finished, reconstruction fails, or the
                                    // interruption handling below returns.
                                    while (!waitdone) {
                                        int pct = cbctManager.getStatus(6);
                                        if (pct != lastPct) {
                                            // A progress value of 1000 or more signals a failed
                                            // reconstruction, not a percentage.
                                            if (pct >= 1000) {
                                                m_ui.error(3000, "Reconstruction Failed");
                                                return;
                                            } else {
                                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                                lastPct = pct;
                                            }
                                        }
                                        double[] pcts = cbctManager.getStitschingProgress();
                                        if (pcts != null) {
                                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                                // A volume counts as finished when its progress is
                                                // exactly 100. finVol keeps it from being counted
                                                // twice across passes.
                                                if (pcts[i] == 100 && !finVol[i]) {
                                                    m_finishedVolumes++;
                                                    // A finished index past the known list means more
                                                    // volumes were grabbed since the list was fetched,
                                                    // so the list is refreshed before volumeReady is
                                                    // reported.
                                                    if (i >= m_stitschingInfo.length) {
                                                        m_stitschingInfo = cbctManager.getStitschings();
                                                    }
                                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                                    finVol[i] = true;
                                                }
                                            }
                                            if (m_totalVolumes == m_finishedVolumes) {
                                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                                writeLogMessage("done (1)");
                                                showProMaxErroAsWarning();
                                                m_ui.done();
                                                return;
                                            }
                                        }
                                        if (cbctManager.isStitchingInterrupted()) {
                                            writeLogMessage("Stitching Program Interrupted");
                                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                                            m_totalVolumes = m_stitschingInfo.length;
                                            int i, lenpcts = 0;
                                            if (pcts != null) {
                                                lenpcts = pcts.length;
                                            }
                                            // This tries up to 20 refreshes, 100 ms apart (about 2
                                            // s), while fewer progress entries than volumes are
                                            // known. The post-decrement leaves i at -1 only when
                                            // all 20 tries ran out. If the condition is false at
                                            // the start, i stays 20 and the timeout test below
                                            // does not fire.
                                            for (i = 20; lenpcts < m_totalVolumes && i-- > 0; ) {
                                                m_stitschingInfo = cbctManager.getStitschings();
                                                if (m_stitschingInfo != null)
                                                    m_totalVolumes = m_stitschingInfo.length;
                                                else {
                                                    m_totalVolumes = 0;
                                                }
                                                Thread.sleep(100);
                                            }
                                            // A stitching series that never caught up within the
                                            // 20 tries ends here. The ProMax error is shown as a
                                            // warning instead of a failure.
                                            if (i < 0) {
                                                showProMaxErroAsWarning();
                                                m_ui.done();
                                                return;
                                            }
                                            if (pcts != null && m_totalVolumes == m_finishedVolumes) {
                                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                                writeLogMessage("done (2)");
                                                showProMaxErroAsWarning();
                                                m_ui.done();
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Reached when there is no stitching series or nothing to wait
                                // for. The ProMax error ends the session.
                                showProMaxError();
                                return;
                            } else {
                                if (++herja > 1000)
                                    herja = 0;
                            }

                        } else if(m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.UnableToConnect.ordinal()) {
                            // The connection and version errors below are checked only when the
                            // ProMax status matched none of the cases above.
                            m_ui.error(1000, "Unable To Connect to ProMax,\nCheck the ProMax has been switched on and connected to same network with reconstruction PC\nCheck ProMax network configuration, check reconstruction PC configuration");
                            return;
                        } else if(m_SensorStatus == PmCBCTStatus.SensorStatusValue.UnableToConnect.ordinal()) {
                            m_ui.error(1001, "Unable To Connect Sensor,\nCheck 3D sensor properly placed.\nCheck ProMax has full 3D capability.");
                            return;
                        } else if(versionError != null) {
                            m_ui.error(1003,versionError);
                            return;
                        }
                    }
                }
                // While the sensor is Ready and ProFace preview is on, a preview is fetched on
                // every pass.
                if((m_SensorStatus == PmCBCTStatus.SensorStatusValue.Ready.ordinal()) && isProFaceUsed() && m_ProFacePreview) {
                    getProFacePreview();
                }
                // Each general status is sent to the UI only when it differs from the last one
                // sent. Repeated RecPC readings do not flood the UI.
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.ConnectingToSensor.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.ConnectingToSensor.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.ConnectingToSensor.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.ConnectingToSensor.ordinal();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.Initializing.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.Initializing.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Initializing.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.Initializing.ordinal();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaitingForReady.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.WaitingForReady.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.WaitingForReady.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.WaitingForReady.ordinal();
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaintingForExposure.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.WaitingForTheExposure.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.WaitingForTheExposure.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.WaitingForTheExposure.ordinal();
                    if (m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.CalcmA) {
                        // m_rawFrameDimensions is null until the raw dimensions are read below, so
                        // the frame arrays are allocated only once per session.
                        if (m_rawFrameDimensions == null) {
                            m_darkFrames = new short[cbctManager.getNumberOfDarkFrames()][];
                            m_frames = new short[cbctManager.getNumberOfFrames()][];
                        }
                    }
                    m_rawFrameDimensions = cbctManager.getRawDimensions();
                    m_totalDarkFrames = cbctManager.getNumberOfDarkFrames();
                    m_totalFrames = cbctManager.getNumberOfFrames();
                    getParameters(major, minor);
                    // The stitching list is requested only from server version 1.7 on, and only
                    // once exposure parameters are known.
                    if(m_exposureParams != null && ((major == 1 && minor >= 7) || major > 1)) {                        
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.Reconstructing.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal()) {
                    // The Reconstruction status is shown unless the program is FlatField, or a
                    // Normal capture runs in target-practice mode on a 1.1+ server. The version
                    // test comes first, so isTargetPractice is not called on older servers.
                    if((m_imagingProgram != ImagingProgram.Normal || ((major != 1 || minor < 1) && major <= 1) || !cbctManager.isTargetPractice()) && m_imagingProgram != ImagingProgram.FlatField)
                        m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal();
                    // frameTransferTime held the timestamp taken when frames started moving. From
                    // here on it is an elapsed time in ms, and reconstructionTime holds a start
                    // timestamp until SendingVoxelImage turns it into a duration.
                    frameTransferTime = System.currentTimeMillis() - frameTransferTime;
                    reconstructionTime = System.currentTimeMillis();
					if(!m_justReconstruction) {
						getParameters(major, minor);
                        if(lastGrabbed < lastSend) {
                            lastGrabbed = lastSend;
                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                        }
                        if(m_exposureParams != null  && ((major == 1 && minor >= 7) || major > 1)) {                        
                            m_stitschingInfo = cbctManager.getStitschings();
                        }
					}
                    m_VoxelDimensions = cbctManager.getVoxelDimensions();
                    // The calibration programs end here if every frame was already pulled during
                    // the grab phase.
                    if((m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry ||  m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.CalcmA) && m_framesReceived == m_totalFrames) {
                        if(lastGrabbed < m_framesReceived) {
                            lastGrabbed = m_framesReceived;
                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                        }
                        writeLogMessage("done (3)");
                        m_ui.done();
                        return;
                    }
                    // Geometry2 finishes as soon as reconstruction starts. Both frame counters are
                    // raised to the larger of the two before done() is called.
                    if(m_imagingProgram == ImagingProgram.Geometry2) {
                        if (lastSend < lastGrabbed) {
                            lastSend = lastGrabbed;
                            m_ui.statusChanged(StatusType.FramesMovedFromSensor, lastSend);
                        }
                        if(lastGrabbed < lastSend) {
                            lastGrabbed = lastSend;
                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                        }
                        writeLogMessage("done (4)");
                        m_ui.done();
                        return;
                    }                                        
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.SendingVoxelImage.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal();
                    // The loop ends after this pass. Voxel data are fetched after the loop.
                    capturing = false;
                    reconstructionTime = System.currentTimeMillis() - reconstructionTime;
                    // For a single ProFace volume, this waits for ProFace without a timeout,
                    // polling every 100 ms. Meanwhile the UI shows Reconstruction again.
                    if(isProFaceUsed() && m_stitschingInfo == null) {
                        m_ProFaceMode = cbctManager.getProFaceMode();
                        writeLogMessage("ProFace Mode = " + m_ProFaceMode);
                        m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
                        while(!isProFaceFinished() && !m_killthread) {
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException e) {}
                        }
                        if (m_killthread)
                            continue;
                        m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal());
                        // mode 1: ProFace only, no voxel data
                        if(m_ProFaceMode == 1) {
                            writeLogMessage("done (5)");
                            m_ui.done();
                            return;
                        }
                    }
                    if(m_justReconstruction) {
                        writeLogMessage("done (6)");
                        m_ui.done();
                        return;
                    }
                    // A stitching series with more than one volume ends here once all volumes are
                    // finished. There is no separate voxel download.
                    if(m_finishedVolumes > 1 && m_finishedVolumes == m_totalVolumes) {
                        writeLogMessage("done (7)");
                        m_ui.done();
                        return;
                    }
                }
                // This is the dark-frame phase of a new volume. On 1.7+ servers the per-volume
                // counters are reset and the stitching list is refetched. Exposure values 7 and 8
                // give the total and current volume numbers.
                if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.GotDarkFrames.ordinal() && m_ProMaxStatus >= PmCBCTStatus.ProMaxStatusValue.WaitingForExposure.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.CapturingDarkFrames.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.CapturingDarkFrames.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.CapturingDarkFrames.ordinal();

                    m_exposureParams = cbctManager.getExposureParams();
                    if (m_exposureParams != null) {
                        writeLogMessage("program: " + m_exposureParams[0]);
                        if ((major == 1 && minor >= 7) || major > 1) {
                            m_stitschingInfo = cbctManager.getStitschings();
                            shownPreImages = 0;
                            m_framesReceived = 0;
                            if(m_exposureParams.length >= 9) {
                                m_totalVolumes = (int)m_exposureParams[7];
                                m_currentVolume = (int)m_exposureParams[8];
                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                m_ui.statusChanged(StatusType.CurrentVolume, m_currentVolume);
                            }
                        }
                    }
                    // Exposure value 0 is reported as the exposure program number.
                    if (m_exposureParams != null)
                        m_ui.statusChanged(PmCBCTStatus.StatusType.ExposureProgramNumber, (int) m_exposureParams[0]);
                } else if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.GotFrames.ordinal() && m_ProMaxStatus >= PmCBCTStatus.ProMaxStatusValue.Exposure.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.Exposures.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Exposures.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.Exposures.ordinal();

                } else if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.SendingFrames.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.DownloadingFramesFromSensor.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.DownloadingFramesFromSensor.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.DownloadingFramesFromSensor.ordinal();
                }

                // While a stitching series is active, reconstruction progress and finished volumes
                // are also tracked in this and the following RecPC states. A volume that finishes
                // between captures is still reported.
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.ConnectingToSensor.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if (m_stitschingInfo != null) {
                        // 6: reconstruction progress
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (8)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            m_totalVolumes = m_stitschingInfo.length;
                            // After an interruption, the session ends if the last grabbed volume
                            // shows progress 0.
                            if (pcts[m_totalVolumes - 1] == 0) {
                                writeLogMessage("done (9)");
                                m_ui.done();
                                return;
                            }
                        }
                    }
                }
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.Initializing.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if (m_stitschingInfo != null) {
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (10)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            m_totalVolumes = m_stitschingInfo.length;
                            if (pcts[m_totalVolumes - 1] == 0) {
                                writeLogMessage("done (11)");
                                m_ui.done();
                                return;
                            }
                        }
                    }
                }
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaitingForReady.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {                        
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                    if (m_stitschingInfo != null) {
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (12)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            m_totalVolumes = m_stitschingInfo.length;
                            if (pcts[m_totalVolumes - 1] == 0) {
                                writeLogMessage("done (13)");
                                m_ui.done();
                                return;
                            }
                        }
                    }
                }
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaintingForExposure.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {                        
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                    if (m_stitschingInfo != null) {
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (14)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            // In WaitingForExposure an interruption only shrinks the volume count.
                            // The session does not end here.
                            m_totalVolumes = m_stitschingInfo.length;
                        }
                    }
                }

                // This range depends on the declaration order of GeneralStatusValue. Every value
                // declared from CapturingDarkFrames through DownloadingFramesFromSensor counts as
                // the capture phase, so adding or reordering enum values changes which states poll
                // frame counts here.
                if (m_GeneralStatus >= GeneralStatusValue.CapturingDarkFrames.ordinal() &&
                    m_GeneralStatus <= GeneralStatusValue.DownloadingFramesFromSensor.ordinal()) {

                    // 4: frames grabbed, 5: frames moved from sensor
                    int grabbed = cbctManager.getStatus(4);
                    if (grabbed != lastGrabbed) {
                        m_ui.statusChanged(StatusType.FramesGrabbed, grabbed);
                        lastGrabbed = grabbed;
                    }
                    int pct = cbctManager.getStatus(6);
                    if (pct != lastPct) {
                        if (pct >= 1000) {
                            m_ui.error(3000, "Reconstruction Failed");
                            return;
                        } else {
                            m_ui.statusChanged(StatusType.RecProgress, pct);
                            lastPct = pct;
                        }
                    }

                    if (m_stitschingInfo != null) {
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                        }
                    }

                    int send = cbctManager.getStatus(5);
                    if (send != lastSend) {
                        m_ui.statusChanged(StatusType.FramesMovedFromSensor, send);
                        // The transfer timer starts when the previous moved-frames reading was 0.
                        if (lastSend == 0) {
                            frameTransferTime = System.currentTimeMillis();
                        }
                        lastSend = send;

                        // If the WaitingForExposure branch did not allocate the frame arrays, they
                        // are allocated here on the first change in moved frames. Setting
                        // m_rawFrameDimensions marks them as allocated.
                        if (m_rawFrameDimensions == null) {
                            m_darkFrames = new short[cbctManager.getNumberOfDarkFrames()][];
                            m_frames = new short[cbctManager.getNumberOfFrames()][];
                            m_rawFrameDimensions = cbctManager.getRawDimensions();
                            m_totalDarkFrames = cbctManager.getNumberOfDarkFrames();
                            m_totalFrames = cbctManager.getNumberOfFrames();
                        }

                        switch (m_imagingProgram) {
                            case Normal:
                                if (m_ImageID == null) {
                                    m_ImageID = cbctManager.getImageID();
                                }
                                // A Normal capture ends here once every frame has moved from the
                                // sensor and m_totalFrames is known (greater than 0). Metadata is
                                // collected, and the method returns without the loop reaching
                                // SendingVoxelImage.
                                if (send == m_totalFrames && m_totalFrames > 0) {
                                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
                                    if (!m_justReconstruction) {
                                        m_exposureParams = cbctManager.getExposureParams();
                                        m_names = cbctManager.getNames();
                                        m_SerialNumbers = cbctManager.getSerialNumbers();
                                        m_3DPos = cbctManager.get3DPos();
                                        m_jawInfo = cbctManager.getJawInfo();
                                        m_voxelSize = cbctManager.getVoxelSize();

                                        if ((major == 1 && minor >= 1) || major > 1) {
                                            m_ProMaxSw = cbctManager.getProMaxVersion();
                                            m_SensorSw = cbctManager.getSensorVersion();
                                            m_RecpcSw = cbctManager.getVersion();
                                            m_ImageID = cbctManager.getImageID();
                                            m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
                                            if ((major == 1 && minor >= 5) || major > 1) {
                                                m_FlatPanelType = cbctManager.getFlatPanelType();
                                            }
                                            if ((major == 1 && minor >= 7) || major > 1) {
                                                m_doseParams = cbctManager.get17DoseParams();
                                            }
                                        }

                                        if (lastGrabbed < lastSend) {
                                            lastGrabbed = lastSend;
                                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                        }
                                    }
                                    m_VoxelDimensions = cbctManager.getVoxelDimensions();
                                    writeLogMessage("done (17)");
                                    m_ui.done();
                                    return;
                                }
                            break;
                            case BeamCheck:
                            case Geometry:
                            case FlatField:
                            case CalcmA:
                                // Dark frames are pulled one at a time. The index advances only on
                                // a non-null frame, so a frame that is not ready yet is fetched
                                // again on a later pass.
                                if (m_darkFramesReceived < m_totalDarkFrames) {
                                    // 7: dark frames moved from sensor
                                    int darksend = cbctManager.getStatus(7);
                                    if (darksend > m_darkFramesReceived) {
                                        int i, tmp = m_darkFramesReceived;
                                        for (i = 0; i < (darksend - tmp); i++) {
                                            // When every dark frame the server reports is stored,
                                            // setting darksend to the received count shortens the
                                            // loop bound and ends it.
                                            if (m_darkFramesReceived >= cbctManager.getNumberOfDarkFrames()) {
                                                darksend = m_darkFramesReceived;
                                            } else {
                                                m_darkFrames[m_darkFramesReceived] = cbctManager.getDarkFrame(m_darkFramesReceived);
                                                if (m_darkFrames.length > m_darkFramesReceived && m_darkFrames[m_darkFramesReceived] != null) {
                                                    m_darkFramesReceived++;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (m_framesReceived < m_totalFrames && send > m_framesReceived) {
                                    int tmp = m_framesReceived;
                                    // The count is clamped to m_totalFrames so indices stay inside
                                    // m_frames, which was sized from getNumberOfFrames.
                                    if (send > m_totalFrames) {
                                        send = m_totalFrames;
                                    }
                                    int i;
                                    for (i = 0; i < (send - tmp); i++) {
                                        if (m_imagingProgram != ImagingProgram.BeamCheck && m_imagingProgram != ImagingProgram.CalcmA) {
                                            m_frames[m_framesReceived] = cbctManager.getRawFrame(m_framesReceived);
                                        } else {
                                            m_frames[m_framesReceived] = cbctManager.getFrameNotUpsideDown(m_framesReceived);
                                        }
                                        if (m_frames[m_framesReceived] != null) {
                                            m_framesReceived++;
                                        }
                                    }
                                }

                                // CalcmA is not in this list. It finishes in the Reconstruction
                                // branch once the frames it has pulled reach the grabbed count.
                                if ((m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.BeamCheck) && (m_framesReceived == m_totalFrames) && m_totalFrames > 0) {
                                    if (lastGrabbed < m_framesReceived) {
                                        lastGrabbed = m_framesReceived;
                                        m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                    }
                                    int gotmA = 0;
                                    try {
                                        // There is a 2 s pause before reading metadata. Including
                                        // the retries, the wait is at most 6 s: 2 s, then a read,
                                        // 2 s, a read, and 2 s. After that it continues even if
                                        // exposure values 2 and 4 are still 0.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
									if(!m_justReconstruction) { 
										// up to two tries until the exposure values at index 2 and 4 are set
										while (gotmA < 2) {
											m_exposureParams = cbctManager.getExposureParams();
											m_names = cbctManager.getNames();
											m_SerialNumbers = cbctManager.getSerialNumbers();
											m_3DPos = cbctManager.get3DPos();
											m_jawInfo = cbctManager.getJawInfo();
											m_voxelSize = cbctManager.getVoxelSize();
											m_pixelSize = cbctManager.getPixelSize();
											m_magnification = cbctManager.getMagnification();
											if ((major == 1 && minor >= 1) || major > 1) {
												m_ProMaxSw = cbctManager.getProMaxVersion();
												m_SensorSw = cbctManager.getSensorVersion();
												m_RecpcSw = cbctManager.getVersion();
												m_ImageID = cbctManager.getImageID();
												m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
												if ((major == 1 && minor >= 5) || major > 1) {
													m_FlatPanelType = cbctManager.getFlatPanelType();
												}
												if ((major == 1 && minor >= 7) || major > 1) {
													m_doseParams = cbctManager.get17DoseParams();
												}
											}
											gotmA++;
											if (m_exposureParams != null) {
												if (m_exposureParams[2] > 0 && m_exposureParams[4] > 0) {
													break;
												}
											}
											  try {
												  Thread.sleep(2000);
											  } catch (InterruptedException e) {
											  }
										}
									}
                                    if (lastGrabbed < lastSend) {
                                        lastGrabbed = lastSend;
                                        m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                    }
                                    writeLogMessage("done (16)");
                                    m_ui.done();
                                    return;
                                }
                                break;

                            // Preview and Scout images obtained at this phase
                            case Qa:
                            case Geometry2:
                                boolean preview = false;
                                if ((major == 1 && minor >= 1) || major > 1) {
                                    int preCount = cbctManager.getNumberOfPreImagesAvailable();
                                    // Pre-images are fetched in order. shownPreImages advances
                                    // even when an image comes back null, so a missing image is
                                    // not requested again.
                                    while (shownPreImages < preCount && m_framesReceived <= preCount) {
                                        preview = true;
                                        writeLogMessage("Preview or Scout or 2D image " + shownPreImages);
                                        short[] image = cbctManager.getPreImage16bit(shownPreImages);
                                        if (image != null) {
                                            writeLogMessage("setImage(" + shownPreImages + ")");
                                            int type = 0;
                                            if (cbctManager.is2DOn3DSensor())
                                                type = 1;
                                            m_ui.setImage(shownPreImages, cbctManager.getPreviewWitdh(1), cbctManager.getPreviewHeight(1), image, type);
                                        }
                                        shownPreImages++;
                                    }
                                }
                                // Scan images are skipped on a pass that showed pre-images. They
                                // are also skipped when no more frames have moved than pre-images
                                // already shown.
                                if (!preview && send <= shownPreImages)
                                    preview = true;
                                if ((major == 2 && minor >= 1) || major > 2) {
                                    if (m_real_time_preview && !preview) {
                                        // The binning is computed once per session, because Grab
                                        // resets it to 0. Scan images are kept to about 500 px on
                                        // the longer side or less. For example, a 1000 x 750
                                        // preview gives 1000 / 500 + 1 = 3, which is about 333 x
                                        // 250.
                                        if (m_scan_binning <= 0) {
                                            int w = cbctManager.getPreviewWitdh(1);
                                            int h = cbctManager.getPreviewHeight(1);
                                            int max = Math.max(w, h);
                                            m_scan_binning = max / 500 + 1;
                                        }
                                        if (send > m_framesReceived) {
                                            int tmp = m_framesReceived;
                                            if (send > m_totalFrames)
                                                send = m_totalFrames;
                                            int i;
                                            for (i = 0; i < (send - tmp); i++) {
                                                // This stops at the first missing image.
                                                // m_framesReceived does not advance past it, so it
                                                // is requested again the next time the moved-frames
                                                // count changes.
                                                byte[] image = cbctManager.getScanningImage(m_framesReceived, m_scan_binning);
                                                if (image != null) {
                                                    writeLogMessage("setScanImage(" + m_framesReceived + ")");
                                                    m_ui.setScanImage(m_framesReceived++, cbctManager.getPreviewWitdh(m_scan_binning), cbctManager.getPreviewHeight(m_scan_binning), image);
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (m_GeneralStatus == PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal()) {
                    // Exposure parameters are refreshed during reconstruction until value 4 is at
                    // least 1. This step is skipped when only reconstructing.
                    if ((m_exposureParams == null || m_exposureParams[4] < 1) && !m_justReconstruction) {
                        getParameters(major, minor);
                        if (m_exposureParams != null && ((major == 1 && minor >= 7) || major > 1)) {                            
                            m_stitschingInfo = cbctManager.getStitschings();
                        }
                    }

                    int pct = cbctManager.getStatus(6);
                    if (pct != lastPct) {
                        if (pct >= 1000) {
							// The reconstruction engine code is pct minus 1000. For example, pct
							// 1139 gives 139, and pct 12000 gives 11000 (missing raw frames).
							int errorCode = pct - 1000;
							if (errorCode == 139) {
								m_ui.error(3000, "Unexpected reconstruction engine problem, segmentation fault\nPlease send dataset for investigation");
							} else if (errorCode == 10000) {
								m_ui.error(3001, "Cannot eliminate artefacts; too many separate areas identified\nPlease try different threshold value. ");
							} else if (errorCode == 11000) {
								m_ui.error(3003, "Reconstruction Failed, missing raw frames");
							} else if (errorCode == 12000) {
								m_ui.error(3004, cbctManager.getFailString());
							} else {
								m_ui.error(3002, "Failed with reconstruction engine return value: " + errorCode);
							}
                            return;
                        } else {
                            m_ui.statusChanged(StatusType.RecProgress, pct);
                            lastPct = pct;
                        }
                    }

                    if (m_stitschingInfo != null) {
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                writeLogMessage("done (18)");
                                m_ui.done();
                                return;
                            }
                        }
                        // After an interruption, the stitching list is refetched and the total
                        // shrinks to the volumes actually grabbed. The log lines repeat only when
                        // the grabbed or finished count changed, not on every 200 ms pass.
                        if (cbctManager.isStitchingInterrupted()) {
                            m_stitschingInfo = cbctManager.getStitschings();
                            if (m_stitschingInfo.length != lastGrabbedVol || m_finishedVolumes != lastFinished) {
                                writeLogMessage("Stitching Program Interrupted");
                                writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                                lastGrabbedVol = m_stitschingInfo.length;
                                lastFinished = m_finishedVolumes;
                            }
                            m_totalVolumes = m_stitschingInfo.length;
                            m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                        }
                    }


                    if (lastGrabbed < lastSend && !m_justReconstruction) {
                        lastGrabbed = lastSend;
                        m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                    }

                    int send = cbctManager.getStatus(5);
					int grabbed = cbctManager.getStatus(4);
                    if (((major == 1 && minor >= 1) || major > 1) && m_imagingProgram == ImagingProgram.Normal) {
                        int preCount = cbctManager.getNumberOfPreImagesAvailable();
                        while (shownPreImages < preCount && m_framesReceived <= shownPreImages) {
                            writeLogMessage("Preview or Scout or 2D image " + shownPreImages);
                            short[] image = cbctManager.getPreImage16bit(shownPreImages);
                            if (image != null) {
                                writeLogMessage("setImage(" + shownPreImages + ")");
                                int type = 0;
                                if (cbctManager.is2DOn3DSensor())
                                    type = 1;
                                m_ui.setImage(shownPreImages, cbctManager.getPreviewWitdh(1), cbctManager.getPreviewHeight(1), image, type);
                            }
                            shownPreImages++;
                        }
                        // A scout or target-practice exposure on a 1.1+ server is handled here
                        // after a 4 s pause. A 2D image on the 3D sensor ends the session. A
                        // single-volume capture is restarted, and the local counters are reset so
                        // the loop follows the new capture from ConnectingToProMax.
                        if (m_ProMaxStatus == ProMaxStatusValue.ExposureDone.ordinal() && cbctManager.isTargetPractice()) {
                            Thread.sleep(4000);
                            if (cbctManager.is2DOn3DSensor()) {
                                getParameters(major, minor);
                                m_2d = true;
                                m_ui.done();
                                writeLogMessage("2D Image done ");
                                return;
                            } else {
                                if (m_stitschingInfo == null) {                                    
                                    writeLogMessage("Re-initialize after Scout Image");
                                    herja = 0;
                                    lastGrabbed = -1;
                                    lastSend = -1;
                                    lastPct = -1;
                                    frameTransferTime = 0;
                                    reconstructionTime = 0;
                                    shownPreImages = 0;
                                    m_lastGeneralStatusValue = GeneralStatusValue.ConnectingToProMax.ordinal();
                                    m_GeneralStatus = GeneralStatusValue.ConnectingToProMax.ordinal();
                                    cbctManager.captureWithArtefact(m_useArtefact, m_artefactLevel);
                                }
                            }
                            // continue skips the status bookkeeping at the end of the pass. The
                            // next pass therefore reports ProMax, sensor and RecPC status again
                            // even if unchanged.
                            continue;
                        }
                    }
					
                    if (send != lastSend) {
                        m_ui.statusChanged(StatusType.FramesMovedFromSensor, send);
                        // In this branch the transfer timer starts when lastSend still holds -1.
                        // In the grab phase the same timer starts when lastSend was 0.
                        if (lastSend == -1) {
                            frameTransferTime = System.currentTimeMillis();
                        }

                        lastSend = send;

                        switch (m_imagingProgram) {
                            case BeamCheck:
                            case Geometry:
                            case FlatField:
                            case CalcmA:
                                if (m_darkFramesReceived < m_totalDarkFrames) {
                                    int darksend = cbctManager.getStatus(7);
                                    if (darksend > m_darkFramesReceived) {
                                        int i, tmp = m_darkFramesReceived;
                                        for (i = 0; i < (darksend - tmp); i++) {
                                            if (m_darkFramesReceived < m_darkFrames.length) {
                                                m_darkFrames[m_darkFramesReceived] = cbctManager.getDarkFrame(m_darkFramesReceived);
                                                if (m_darkFrames[m_darkFramesReceived] != null) {
                                                    m_darkFramesReceived++;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (m_framesReceived < m_totalFrames && send > m_framesReceived) {
                                    int tmp = m_framesReceived;
                                    if (send > m_totalFrames) {
                                        send = m_totalFrames;
                                    }
                                    int i;
                                    for (i = 0; i < send - tmp; i++) {
                                        // Unlike the grab phase, only BeamCheck uses
                                        // getFrameNotUpsideDown here. CalcmA takes getRawFrame.
                                        if(m_imagingProgram != ImagingProgram.BeamCheck)
                                            m_frames[m_framesReceived] = cbctManager.getRawFrame(m_framesReceived);
                                        else
                                            m_frames[m_framesReceived] = cbctManager.getFrameNotUpsideDown(m_framesReceived);
                                        if (m_frames[m_framesReceived] != null) {
                                            m_framesReceived++;
                                        }
                                    }
                                }

                                if (m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.CalcmA) {
                                    if (m_framesReceived >= grabbed) {
                                        if (lastGrabbed < m_framesReceived) {
                                            lastGrabbed = m_framesReceived;
                                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                        }
                                        // This uses the same timing as the grab phase: a 2 s
                                        // pause, then at most two metadata reads 2 s apart.
                                        int gotmA = 0;
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                        }
										if(!m_justReconstruction) {
											while (gotmA < 2) {
												m_exposureParams = cbctManager.getExposureParams();
												m_names = cbctManager.getNames();
												m_SerialNumbers = cbctManager.getSerialNumbers();
												m_3DPos = cbctManager.get3DPos();
												m_jawInfo = cbctManager.getJawInfo();
												m_voxelSize = cbctManager.getVoxelSize();
												m_pixelSize = cbctManager.getPixelSize();
												m_magnification = cbctManager.getMagnification();
												if ((major == 1 && minor >= 1) || major > 1) {
													m_ProMaxSw = cbctManager.getProMaxVersion();
													m_SensorSw = cbctManager.getSensorVersion();
													m_RecpcSw = cbctManager.getVersion();
													m_ImageID = cbctManager.getImageID();
													m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
													if ((major == 1 && minor >= 5) || major > 1) {
														m_FlatPanelType = cbctManager.getFlatPanelType();
													}
													if ((major == 1 && minor >= 7) || major > 1) {
														m_doseParams = cbctManager.get17DoseParams();
													}

												}
												gotmA++;
												if (m_exposureParams != null) {
													if (m_exposureParams[2] > 0 && m_exposureParams[4] > 0) {
														break;
													}
												}
												try {
													Thread.sleep(2000);
												} catch (InterruptedException e) {
												}
											}
										}
                                        writeLogMessage("done (20)");
                                        m_ui.done();
                                        return;
                                    }
                                }
                            default:
                                break;
                        }
                    } else {
                        // If no new frames moved during Reconstruction, the calibration programs
                        // finish without pulling more frames.
                        if (m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.CalcmA) {
                            writeLogMessage("done (21)");
                            m_ui.done();
                            return;
                        }
                    }
                }

                // These are saved only at the end of a full pass, so the next pass reports only
                // changes. An exception, return or continue earlier in the pass skips the save.
                m_lastProMaxStatusValue = m_ProMaxStatus;
                m_lastSensorStatusValue = m_SensorStatus;
                m_lastRecPCStatusValue = m_RecPCStatus;
            } catch (RemoteException ex) {
                ex.printStackTrace(m_LogWriter);
                if (!m_cancel)
                    m_ui.error(0, "Error during capture\n\n" + ex.toString());
                return;
            } catch (InterruptedException ex) {
                // interrupts do not stop the polling loop
            }
        }

        // When not cancelled, this is reached by the loop ending or by the kill flag. The results
        // are fetched from the server.
        if (!m_cancel) {
            try {
                // A 2D image taken on the 3D sensor finishes with parameters only and no voxel
                // data.
                if (cbctManager.is2DOn3DSensor()) {
                    getParameters(major, minor);
                    m_2d = true;
                    m_ui.done();
                    writeLogMessage("2D Image done ");
                    return;
                } else if (m_imagingProgram == ImagingProgram.Normal || m_imagingProgram == ImagingProgram.Qa) {
                    writeLogMessage("Sensor time: " + frameTransferTime + " ms, reconstruction time: " + reconstructionTime + " ms");
					if(!m_justReconstruction) {
						getParameters(major, minor);
					}
                    // A single volume downloads its voxel data here. A stitching series only
                    // catches volumes that finished since the last poll.
                    if (m_stitschingInfo == null) {
                        m_ProFaceMode = cbctManager.getProFaceMode();
                        writeLogMessage("ProFaceMode = " + m_ProFaceMode);
                        long startTime = System.currentTimeMillis();
                        // ProFace mode 1 has no voxel data to download.
                        if(m_ProFaceMode != 1) {
                            // The per-slice 2D array is preferred. Any failure, including a null
                            // result, falls back to the flat array.
                            try {
                                m_data2D = cbctManager.getVoxelDataAsShort2D();
                                writeLogMessage("z-slices = " + m_data2D.length);
                            } catch (Exception e) {
                                m_data2D = null;
                            }
                            if (m_data2D == null) {
                                m_data = cbctManager.getVoxelDataAsShort();
                            }
                            m_voxelSize = cbctManager.getVoxelSize();
                            m_VoxelDimensions = cbctManager.getVoxelDimensions();
                            if (m_VoxelDimensions != null) {
                                writeLogMessage("dimx = " + m_VoxelDimensions[0] + ", dimy = " + m_VoxelDimensions[1] + ", dimz = " + m_VoxelDimensions[2]);
                            }
                            long rmiTime = System.currentTimeMillis() - startTime;
                            System.out.println("Rmi time: " + rmiTime + " ms");
                            getLogMessages();
                            // Error 1002 is raised only when both the 2D and the flat voxel data
                            // are missing.
                            if (m_data == null && m_data2D == null) {
                                System.out.println("No voxel data");
                                m_ui.error(1002, "3D Data missing...");
                                return;
                            }
                            writeLogMessage("done (22)");
                            m_ui.done();
                        }
                        return;
                    } else {
                        if (m_finishedVolumes < m_totalVolumes) {
                            double[] pcts = cbctManager.getStitschingProgress();
                            if (pcts != null) {
                                // This loop is bounded only by the progress array, not by
                                // m_totalVolumes.
                                for (int i = 0; i < pcts.length; i++) {
                                    if (pcts[i] == 100 && !finVol[i]) {
                                        m_finishedVolumes++;
                                        if (i >= m_stitschingInfo.length) {
                                            m_stitschingInfo = cbctManager.getStitschings();
                                        }
                                        m_ui.statusChanged(StatusType.volumeReady, i);
                                        finVol[i] = true;
                                    }
                                }
                            }
                        }
                        writeLogMessage("done (23)");
                        m_ui.done();
                        return;
                    }
                } else if (m_imagingProgram == ImagingProgram.GeometryLerputus) {
                    // GeometryLerputus reads the progress once after the loop. Failure codes are
                    // decoded as in the Reconstruction branch.
                    int pct = cbctManager.getStatus(6);
                    if (pct != lastPct) {
                        if (pct >= 1000) {
							int errorCode = pct - 1000;
							if (errorCode == 139) {
								m_ui.error(3000, "Unexpected reconstruction engine problem, segmentation fault\nPlease send dataset for investigation");
							} else if (errorCode == 10000) {
								m_ui.error(3001, "Cannot eliminate artefacts; too many separate areas identified\nPlease try different threshold value. ");
							} else if (errorCode == 11000) {
								m_ui.error(3003, "Reconstruction Failed, missing raw frames");
							} else if (errorCode == 12000) {
								m_ui.error(3004, cbctManager.getFailString());
							} else {
								m_ui.error(3002, "Failed with reconstruction engine return value: " + errorCode);
							}
                            return;
                        } else {
                            m_ui.statusChanged(StatusType.RecProgress, pct);
                            lastPct = pct;
                        }
                    }
                    writeLogMessage("done (24)");
                    m_ui.done();
                    return;
                } else {
                    writeLogMessage("done (25)");
                    m_ui.done();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace(m_LogWriter);
                return;
            }
        } else {
            try {
                writeLogMessage("Calling Cancel");
                // The cancel is sent to the server, and its time is kept in m_cancelTime.
                cbctManager.cancel();
                m_cancelTime = System.currentTimeMillis();
            } catch (IOException ex) {
                ex.printStackTrace(m_LogWriter);
                return;
            }
        }
    }

  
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
	// Connects only when no cached result or stub exists; a failed connect returns false without any
	// remote call.
	if(m_RecpcSw == null || cbctManager == null){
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

    /**
     * Builds the parameter list from whatever the last exposure left in the fields. Each group is
     * added only when its source is set, so the list length varies. The first argument is the
     * parameter ID. Numeric entries pass a null string, and text entries pass 0 as the number.
     */
    public LinkedList<P3DParam> getP3DParams()
    {
        LinkedList<P3DParam> ll = new LinkedList<P3DParam>();
        P3DParam p = null;

        // Needs at least 5 entries. Entries 5 and 6 are read only when there are 7 or more.
        if (m_exposureParams!=null)
        {
            // kV
            p = new P3DParam(1000, m_exposureParams[0], null);
            ll.add(p);
            // mA
            p = new P3DParam(100, m_exposureParams[1], null);
            ll.add(p);
            // Sec
            p = new P3DParam(101, m_exposureParams[2], null);
            ll.add(p);
            // mAs
            p = new P3DParam(102, m_exposureParams[3], null);
            ll.add(p);
            // Frame rate
            p = new P3DParam(107, m_exposureParams[4], null);
            ll.add(p);
            
            if (m_exposureParams.length >= 7)
            {
                // Dentition start
                p = new P3DParam(603, m_exposureParams[5], null);
                ll.add(p);
            
                // Dentition end
                p = new P3DParam(604, m_exposureParams[6], null);
                ll.add(p);
            }
        }

        // 0.0 is the field default and is treated as "no magnification known".
        if (m_magnification!=0.0)
        {
            // Magnification
            p = new P3DParam(106, m_magnification, null);
            ll.add(p);
        }

        // Needs at least 2 entries. A third entry adds one more parameter.
        if (m_3DPos!=null)
        {
            // X pos of reconstructed volume
            p = new P3DParam(601, m_3DPos[0], null);
            ll.add(p);
            // Y pos of reconstructed volume
            p = new P3DParam(602, m_3DPos[1], null);
            ll.add(p);
            // For titanium: position of beam in dentition;
            // this is the X pos for sidewards position of the beam
            if (m_3DPos.length>=3)
            {
                p = new P3DParam(622, m_3DPos[2], null);
                ll.add(p);
            }
            // For titanium: angulation degrees of the beam in dentition;
            // this is the Y pos for sidewards position of the beam
            if (m_3DPos.length>=4)
            {
            }
        }

        // Needs at least 2 entries. The IDs are emitted X1 then X2, with 1005 before 1004.
        if (m_jawInfo!=null)
        {
            // X1 position of the x-ray jaws (the beam is from X1 to X2 on the x-axis)
            p = new P3DParam(1005, m_jawInfo[0], null);
            ll.add(p);
            // X2 position of the x-ray jaws (the beam is from X1 to X2 on the x-axis)
            p = new P3DParam(1004, m_jawInfo[1], null);
            ll.add(p);
        }

        // Needs at least 3 entries. Null names are passed through as the string value.
        if (m_names!=null)
        {
            // Firstname
            p = new P3DParam(1001, 0, m_names[0]);
            ll.add(p);
            // Surname
            p = new P3DParam(1002, 0, m_names[1]);
            ll.add(p);
            // Patient ID
            p = new P3DParam(600, 0, m_names[2]);
            ll.add(p);
        }

        // The reconstruction PC serial is optional and is read only when a second entry exists.
        if (m_SerialNumbers!=null)
        {
            // The serial number for the system that performed the acquisition
            p = new P3DParam(500, 0, m_SerialNumbers[0]);
            ll.add(p);
            if (m_SerialNumbers.length>1)
            {
                // The serial number for the reconstruction pc
                p = new P3DParam(122, 0, m_SerialNumbers[1]);
                ll.add(p);
            }
        }
        
        if (m_ProMaxSw!=null)
        {
            // the software version of ProMax on the acquisition (imaging) system
            p = new P3DParam(111, 0, m_ProMaxSw);
            ll.add(p);
        }
        
        if (m_SensorSw!=null)
        {
            // the software version of Pano on the acquisition (imaging) system
            p = new P3DParam(120, 0, m_SensorSw);
            ll.add(p);
        }
        
        if (m_RecpcSw!=null)
        {
            // the software version of the reconstruction PC
            p = new P3DParam(121, 0, m_RecpcSw);
            ll.add(p);
        }
        
        if (m_ImageID!=null)
        {
            // the image ID
            p = new P3DParam(605, 0, m_ImageID);
            ll.add(p);
        }
        
        if (m_artefactSettings!=null)
        {
            // the setting for artefact removal
            p = new P3DParam(606, m_artefactSettings[0], null);
            ll.add(p);
            // the artefact treshold, only valid if artefact removal is turned on
            if(m_artefactSettings[0] == 1.0)
            {
                // The threshold is added only when the first setting is exactly 1.0, so any other
                // value, including 2.0, omits it. In that case the array needs a second entry.
                p = new P3DParam(607, m_artefactSettings[1], null);
                ll.add(p);
            }
        }
        
        // The default of -1 means the type is unknown, and nothing is added for it.
        if(m_FlatPanelType > 0)
        {
            // the flat panel type, 1=FP1, 2=FP2, 4=FP3
            p = new P3DParam(608, m_FlatPanelType, null);
            ll.add(p);
        }
        
        // Needs at least 5 entries.
        if (m_doseParams!=null)
        {
            // DW
            p = new P3DParam(615, m_doseParams[0], null);
            ll.add(p);
            
            // DAP
            p = new P3DParam(616, m_doseParams[1], null);
            ll.add(p);
            
            // hist total (total dose)
            p = new P3DParam(617, m_doseParams[2], null);
            ll.add(p);
            
            // uGy/frame
            p = new P3DParam(618, m_doseParams[3], null);
            ll.add(p);
            
            // pulse
            p = new P3DParam(619, m_doseParams[4], null);
            ll.add(p);
        }
        
        // SMART pan mode
        p = new P3DParam(620, m_ProFaceMode, null);
        // Always added, even when the mode is still the default 0, so the list is never empty.
        ll.add(p);

        return ll;
    }

    /**
     * Fetch the data volume from the last reconstruction as a single dimensional array.
     *
     * @return An array of 16 bit signed values representing the unit
     * Hounsfield. The size of the array is proportional to the voxel
     * resolution (getX(), getY(), getZ()), where x, y, z are ordered from left to
     * right in continuous sequence.
     */
    public short[] getDataArray()
    {
        // Returns the field itself, not a copy, so changes made by the caller show up in this
        // object.
        return m_data;
    }
    
    /**
     * Fetch the data volume from the last reconstruction as a two dimensional array.
     *
     * @return An array (dimension 2) of 16 bit signed values (dimension 1) representing the unit
     * Hounsfield. 
     */
    public short[][] getDataArray2D()
    {
        return m_data2D;
    }
    
    /**
     * Fetch the size in X of the data volume.
     *
     * @return The size in the X dimension of the data volume.
     */
    public int getX()
    {
        // All three getters return 0 when no volume is held. The array must hold at least 3
        // entries.
        if (m_VoxelDimensions != null)
                return m_VoxelDimensions[0];
        else
                return 0;
    }
    
    /**
     * Fetch the size in Y of the data volume.
     *
     * @return The size in the Y dimension of the data volume.
     */
     public int getY()
    {
        if (m_VoxelDimensions != null)
                return m_VoxelDimensions[1];
        else
                return 0;
    }

    /**
     * Fetch the size in Z of the data volume.
     *
     * @return The size in the Z dimension of the data volume.
     */
    public int getZ()
    {
        if (m_VoxelDimensions != null)
                return m_VoxelDimensions[2];
        else
                return 0;
    }
    
    /**
     * Fetch the voxel size used for the data volume.
     *
     * @return The voxel size.
     */
    public double getVoxelSize()
    {
        return m_voxelSize;
    }
    
    /**
     * Fetch pixel size
     *
     * @return The pixel size for the acquired images (raw data)
     */
    public double getPixelSize()
    {
            return m_pixelSize;
    }
   
    /**
     * Fetch the magnification factor for the last reconstruction.
     *
     * @return The magnification factor.
     */
    public double getMagnification()
    {
        return m_magnification;
    }
    
    /**
     * Frees all allocated data, including data from an earlier reconstruction.
     */
    public void releaseData()
    {
        // just set all private variables pointing at volume data to null
        m_data = null;
        // Only the volume, frames, flat, bad map and exposure parameters are cleared. Frame
        // counts, names, positions, dose, versions and sizes keep their values, and getP3DParams
        // still reports them.
        m_data2D = null;
        m_VoxelDimensions = null;
        
        m_darkFrames = null;
        m_frames = null;
        m_rawFrameDimensions = null;
        
        m_flat = null;
        m_bad = null;
        
        m_exposureParams = null;
    }

    /**
     * Fetch the number of dark frames that were used for the last reconstruction.
     *
     * @return The number of dark frames used.
     */
    public int getNumberOfDarkFrames()
    {
        return m_totalDarkFrames;
    }
    
    /**
     * Fetch the number of frames that were used for the last reconstruction.
     *
     * @return The number of frames used.
     */
    public int getNumberOfFrames()
    {
        return m_totalFrames;
    }
    
    /**
     * Fetch the dark frames that were used for the last reconstruction.
     *
     * @return An array of 16 bit integers representing the values
     * for each pixel. The size of the array is proportional to the
     * width and height of each frame (getRawDimensions()).
     */
    public short[][] getDarkFrames()
    {
        return m_darkFrames;
    }
    
    /**
     * Fetch the frames that were used for the last reconstruction.
     *
     * @return An array of 16 bit integers representing the values
     * for each pixel. The size of the array is proportional to the
     * width and height of each frame (getRawDimensions()).
     */
    public short[][] getRawFrames()
    {
        return m_frames;
    }
    
    /**
     * Fetch the width and height of the frames (raw images) from the
     * last reconstruction.
     *
     * @return An array with the width and heigh of the raw images
     */
    public int[] getRawDimensions()
    {
        return m_rawFrameDimensions;
    }
    
    /**
     * Sets the internal flat field data to the supplied array.
     *
     * @param flatField The flat field data.
     * @return 0 if the flat field data was set;
     * -1 if an error occured (call has not finished)
     */
    public int setFlatField(short[] flatField)
    {
        return setFlatField(flatField, false);
    }
    
    /**
     * Sets the internal flat field data to the supplied array.
     *
     * @param flatField The flat field data.
     * @param original whether the flat field data is an
     * original flat field or not.
     * @return 0 if the flat field data was set;
     * -1 if an error occured (call has not finished)
     */
    public int setFlatField(short[] flatField, boolean original)
    {
        // A RemoteException is an IOException, so remote failures also give -1. cbctManager must
        // already be set; if it is null, the call throws NullPointerException instead.
        try
        {
            cbctManager.setFlatfieldImage(flatField, original);
            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sets the internal flat field data to the supplied array.
     *
     * @param flatField The flat field data.
     * @param width of the flat field image.
     * @param height of the flat field image.
     * @param original whether the flat field data is an
     * original flat field or not.
     * @return 0 if the flat field data was set;
     * -1 if an error occured (call has not finished)
     */
    public int setFlatField(short[] flatField, int width, int height, boolean original, String serialNumber, int mode, int binning)
    {
        try
        {
            cbctManager.setFlatfieldImage(flatField, width, height, original, serialNumber, mode, binning);
            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Sets the internal bad pixel map to the supplied data.
     *
     * @param badPixelMap The bad pixel map data.
     * @return 0 if the bad pixel map data was set;
     * -1 if an error occured (call has not finished)
     */
    public int setBadPixelMap(short[] badPixelMap)
    {
    	try
    	{
            cbctManager.setBadPixelMap(badPixelMap);
            return 0;
    	}
        catch (IOException e)
        {
           e.printStackTrace();
        	return -1;
        }
    }

    /**
     * Sets the internal bad pixel map to the supplied data.
     * cbctManagerConnect and then setBadPixelMap is used internally
     *
     * @param recPCIP rec pc ip
     * @param recPort rec pc port
     * @param badPixelMap The bad pixel map data.
     * @return 0 if the bad pixel map data was set;
     * -1 if an error occured (call has not finished)
     */
    public int setBadPixelMap(String recPCIP, int recPort, short[] badPixelMap, int width, int height, String serialNumber, int mode, int binning)
    {
    	// The connect result is not checked here. Success or failure comes only from the call
    	// below.
    	cbctManagerConnect(recPCIP, recPort);
    	return setBadPixelMap(badPixelMap, width, height, serialNumber, mode, binning);
    }

    /**
     * Sets the internal bad pixel map to the supplied data.
     *
     * @param badPixelMap The bad pixel map data.
     * @param width of the bad pixel map.
     * @param height of the bad pixel map.
     * @return 0 if the bad pixel map data was set;
     * -1 if an error occurred (call has not finished)
     */
    public int setBadPixelMap(short[] badPixelMap, int width, int height, String serialNumber, int mode, int binning)
    {
        try
        {
            cbctManager.setBadPixelMap(badPixelMap, width, height, serialNumber, mode, binning);
            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sets the centre beam coordinate to the supplied coordinate.
     *
     * @param coordinate Centre beam coordinate
     * @return 0 if the coordinate was set;
     * -1 if an error occured (call has not finished)
     */
    public int setCenterBeamCoordinate(float coordinate)
    {
        try
        {
            cbctManager.setCenterBeamCoordinate(coordinate);
    	    return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Fetch the beam check frames.
     *
     * @return An array of 16 bit integers representing the values
     * for each pixel. The size of the array is proportional to the
     * width and height of each frame (getRawDimensions()).
     */
    public short[][] getBeamCheckFrames()
    {
        // return the same frames as from the last reconstruction
        return m_frames;
    }
    
    /**
     * Fetch the flat field data used for the last reconstruction.
     *
     * @return An array of 16 bit integers representing the values
     * for each pixel. The size of the array is proportional to the
     * width and height of each frame (getRawDimensions()).
     */
    public short[] getFlatField()
    {
        return m_flat;
    }

    /**
     * Fetch the bad pixel map data used for the last reconstruction.
     *
     * @return An array of 16 bit integers representing the values
     * for each pixel. The size of the array is proportional to the
     * width and height of each frame (getRawDimensions()).
     */
    public short[] getBadPixelMap()
    {
        return m_bad;
    }
    
    /**
     * Update the remote IP adress of the ProMax 3D imaging system. This adress is used by the
     * reconstruction PC to connect to the remote library on the ProMax 3D system.
     * 
     * @param IP The new IP adress to use for the Pro Max controller.
     * @param port The port on which the Pro Max controller listens on.
     * @return true if the address was set, false if connecting or the call failed.
     */
    public boolean setProMaxIP(String IP, int port, String recPCIP, int recPort)
    {
        String version = cbctManagerConnect(recPCIP, recPort);
        if (version == null)
          return false;
      
        try
        {
            cbctManager.setProMaxIP(IP, port);
            getLogMessages();
            return true;
        }
        catch (RemoteException e)
        {
            // Clears the proxy reference after a remote failure, so the next call does not reuse
            // it.
            cbctManager = null;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetch the ProMax IP adress as a string.
     *
     * @return the string representing the IP adress of the Pro Max controller,
     * or null if an error occurred during the call.
     */
    public String getProMaxIP(String recPCIP, int recPort)
    {
      String result = null;
      String version = cbctManagerConnect(recPCIP, recPort);
      if (version == null)
    	  return null;

      try
      {
    	  result = cbctManager.getProMaxIP();
    	  getLogMessages();
    	  return result;
      }
      catch (RemoteException e)
      {
    	  cbctManager = null;
    	  e.printStackTrace();
    	  return null;
      }
    }
    
    /**
     * Check whether artefact removal is turned on. Requires version 1.1 of the reconstruction library, or higher.
     * 
     * @return true if artefact removal is turned on, or false if the function is off. 
     * A false received result can also be because calling the function failed.
     */
    public boolean getArtefact(String recPCIP, int recPort)
    {
    	boolean result = false;
    	String version = cbctManagerConnect(recPCIP, recPort);
    	if (version == null)
        	return false;

    	// bind to proMax 4d.jar version to the local set of functionality
    	String[] vtok = version.split("[.]");
    	// A version with fewer than two tokens, or one below 1.1, returns false without a remote
    	// call. A false result therefore also covers "unsupported".
    	if(vtok.length >= 2)
    	{
    		int major = new Integer(vtok[0]).intValue();
    		int minor = new Integer(vtok[1]).intValue();
    		if((major == 1 && minor >= 1) || major > 1)
    		{
    			try
    		    {
    				result = cbctManager.isArtefactRemovalOn();
    				getLogMessages();
    				return result;
    		    }
    		    catch (RemoteException e)
    		    {
    		        cbctManager = null;
    		        e.printStackTrace();
    		        return false;
    		    }
    		}
    	}
    	return result;
    }
 
    /**
     * Turn artefact removal on or off. This requires version 1.1 of the reconstruction library, or higher.
     * 
     * @param useArtefactRemoval true to turn on artefact removal, false to turn it off.
     * @return true if the operation was successful, or false if the function failed.
     */
    public boolean setArtefact(String recPCIP, int recPort, boolean useArtefactRemoval)
    {
    	String version = cbctManagerConnect(recPCIP, recPort);
    	if (version == null)
    		return false;
    	
    	// bind to proMax 4d.jar version to the local set of functionality
    	String[] vtok = version.split("[.]");
    	// Below 1.1, or with an unreadable version, the call is skipped and false is reported.
    	if(vtok.length >= 2)
    	{
    		int major = new Integer(vtok[0]).intValue();
    		int minor = new Integer(vtok[1]).intValue();
	        if((major == 1 && minor >= 1) || major > 1)
    		{
	        	try
	        	{
	        		cbctManager.setArtefactRemoval(useArtefactRemoval);
	        		getLogMessages();
	        		return true;
	        	}
	        	catch (RemoteException e)
	        	{
	        		cbctManager = null;
	        		e.printStackTrace();
	        		return false;
    			}
    		}
	        else
	        	return false;
    	}
    	else
    		return false;
    }

    /**
     * Update the rec pc software with the contents of the given file.
     * 
     * @param swFileName software file with pathname
     * @return the result of the update on the rec pc;
     * -1 if an error occured (method has not finished)
     */
    public int updateRecPC(String recPCIP, int recPort, String swFileName)
    {
    	int size = 0;
    	ByteBuffer swBuf = null;
    	byte swbyte[];
    	int retval = -1;
    	
        String version = cbctManagerConnect(recPCIP, recPort);
        if (version == null)
            return -1;

        try
        {
        	// File.length() gives 0 for a missing file. The FileInputStream then throws
        	// FileNotFoundException, which lands in the IOException branch and returns -1.
        	size = (int)new File(swFileName).length();
        	// A heap buffer from allocate always has a backing array, so array() below hands over
        	// exactly size bytes.
        	swBuf = ByteBuffer.allocate(size);
            // try-with-resources closes the channel on every path, including when read throws.
            try (FileChannel fc = new FileInputStream(swFileName).getChannel())
            {
                fc.read(swBuf);
            }
            swbyte = swBuf.array();
            retval = cbctManager.updateRecPCSw(swbyte); 
            return retval; 
        }
        catch (RemoteException e)
        {
            cbctManager = null;
            e.printStackTrace();
            return -1;
        }
        catch (IOException e)
        {
            // A local file error also drops the remote proxy, the same as a remote failure.
            cbctManager = null;
            e.printStackTrace();
            return -1;
        }

    }
    
    /**
     * Retrieve the list of frame sets known to the reconstruction software.
     * 
     * @param smartPan if set to true, all SMART pan frame sets are listed. If false, the frame sets for SMART pan focus points are listed.
     * 
     * @return An array of String objects where each index shows the ID of a frame set. If an error occurs
     * during the call, null is returned.
     */
    public String[] getFrameSetList(String recPCIP, int recPort, boolean smartPan)
    {
     	String version = cbctManagerConnect(recPCIP, recPort);
     	if (version == null)
            	return null;
     	   
     	// bind to proMax 4d.jar version to the local set of functionality
     	String[] vtok = version.split("[.]");
     	if(vtok.length >= 2)
     	{
     		int major = new Integer(vtok[0]).intValue();
     		int minor = new Integer(vtok[1]).intValue();
     		if((major == 1 && minor >= 1) || major > 1)
    		{
    			// Any exception is reported as null. The proxy reference is kept, unlike in the
    			// artefact methods.
    			try
    			{
    				return cbctManager.getFrameSetList(smartPan);
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				return null;
    			}
     		}
     		else
     			return null;
     	}
     	else
     		return null;
    }
    
    public String[] getFrameSetList(String recPCIP, int recPort, int type) {
        String version = cbctManagerConnect(recPCIP, recPort);
        if (version == null) {
            return null;
        }
        // This overload needs 2.5 or newer, while the boolean form above needs only 1.1.
        if (isRecoVersionAtLeast(version, 2, 5)) {
            try {
                return cbctManager.getFrameSetList(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Fetch the list of all files in a specified frame set on the reconstruction PC.
     * 
     * @param frameSetId The ID of a frame set in which the files to include in the returned list are located.
     * 
     * @return An array of String objects where each object represents a file. If an error occurs
     * during the call, null is returned.
     */
    public String[] getFileListForFrameSet(String recPCIP, int recPort, String frameSetId)
    {
    	String[] fileList = null;
    	
    	String version = cbctManagerConnect(recPCIP, recPort);
    	// No null check is needed on version, because isNewRecoVersion treats null as unsupported.
    	if (isNewRecoVersion(version))
        {
			try
			{
				fileList = cbctManager.getFileListForFrameSet(frameSetId);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
        }
    	return fileList;
    }
    
    /**
     * Fetch the list of all system files on the reconstruction PC.
     * 
     * @return An array of String objects where each object represents a file. If an error occurs
     * during the call, null is returned.
     */
    public String[] getSystemFileList(String recPCIP, int recPort)
    {
    	String[] fileList = null;
    	
    	String version = cbctManagerConnect(recPCIP, recPort);
    	if (isNewRecoVersion(version))
        {
			try
			{
				fileList = cbctManager.getSystemFileList();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
        }
    	return fileList;
    }

    /**
     * Common method for checking if the reconstruction library supports the API needed.
     * 
     * @param version  version string from cbctManagerConnect(recPCIP, recPort).
     * 
     * @return True if the reco version is at or appears above the required version.
     */
    private boolean isNewRecoVersion(String version)
    {
    	// bind to proMax 4d.jar version to the local set of functionality
    	boolean isNew = false;
    	if(version != null)
    	{
    		String[] vtok = version.split("[.]");
    		if(vtok.length >= 2)
    		{
    			int major = new Integer(vtok[0]).intValue();
    			int minor = new Integer(vtok[1]).intValue();
    			if((major == 1 && minor >= 1) || major > 1)
    			{
    				isNew = true;
    			}
    		}
    	}
    	return isNew;
    }

    /**
     * Generic form of the version gate, with a caller-chosen minimum. A null version, as from a
     * failed connect, counts as too old.
     */
    private boolean isRecoVersionAtLeast(String version, int majorToCompare, int minorToCompare)
    {
        boolean isNew = false;
        if (version != null) {
            // The dot is wrapped in a character class because split takes a regex, where a bare
            // dot matches any character. "2.5.1" gives three tokens, and only the first two are
            // compared.
            String[] vtok = version.split("[.]");
            if (vtok.length >= 2) {
                // Both leading tokens must be plain integers. A token such as "5b" makes the
                // Integer constructor throw NumberFormatException, and this method does not catch
                // it.
                int major = new Integer(vtok[0]).intValue();
                int minor = new Integer(vtok[1]).intValue();
                // && binds tighter than ||, so this reads (same major and minor high enough) or
                // (higher major). With 2.5 required: "2.5" and "3.0" pass, while "2.4" and "1.9"
                // fail.
                if ((major == majorToCompare) && (minor >= minorToCompare) || (major > majorToCompare)) {
                    isNew = true;
                }
            }
        }
        return isNew;
    }

    /**
     * Parse array of file names and return an ArrayList of SMART pan images.
     *
     * @param fileList An array of file names.
     * 
     * @return An array of images file names, or null if fileList is null.
     */
    public ArrayList<String> parseSmartPanImagesFromFileList(String[] fileList)
    {
    	if(fileList == null)
    		return null;
    	
    	ArrayList<String> imageList = new ArrayList<String>();

    	for(String file: fileList)
    	{
    		// The prefix match is case-sensitive. A null entry in fileList throws
    		// NullPointerException. With no matches the list is empty, not null.
    		if(file.startsWith("2DPanImageIPlayer"))
    		{
    			imageList.add(file);
    		}
    	}
        return imageList;
    }

    /**
     * Fetch a file from a frame set to a destination on the client PC. If the return value 
     * is true, this method has completed and the file is available at the destination.
     * 
     * @param file The file name as described in the frame set file list.
     * @param framesetId The ID of the frame set to retrieve the file from.
     * @param targetFile File path and file name of saved file.
     * 
     * @return true if the file was retrieved, otherwise false.
     */
    public boolean fetchSmartPanFile(String recPCIP, int recPort, String file, String framesetId, String targetFile)
    {
    	// Null arguments are rejected before any connection is made.
    	if(file == null || framesetId == null || targetFile == null)
    		return false;

    	byte[] data = null;
    	boolean success = false;
    	try
    	{
    		String version = cbctManagerConnect(recPCIP, recPort);
    		if (isNewRecoVersion(version))
    		{
    			data = cbctManager.getFileFromFrameSet(file, framesetId);
    			boolean readOnly = false;
    			// If the remote returns null, byteArr.length throws NullPointerException. The
    			// catch below turns that into a false result.
    			File f = writeByteArr(targetFile, data, readOnly);
    			if(f != null)
    			{
    				success = true;
    			}
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return success;
    }
    
    /**
     * Fetch a system file from the reconstruction library to a destination on the client PC. If the return value 
     * is true, this method has completed and the file is available at the destination.
     * 
     * @param file The system file name as described in the system file list.
     * @param targetFile File path and file name of saved file.
     * 
     * @return true if the file was retrieved, otherwise false.
     */
    public boolean fetchSystemFile(String recPCIP, int recPort, String file, String targetFile)
    {
    	if(file == null || targetFile == null)
    		return false;
    	
    	byte[] data = null;
    	boolean success = false;
    	try
    	{
    		String version = cbctManagerConnect(recPCIP, recPort);
    		if (isNewRecoVersion(version))
    		{
        		data = cbctManager.getSystemFile(file);
        		// An empty but non-null array still passes this check, writes an empty file and
        		// reports success.
        		if(data != null)
        		{
        			boolean readOnly = false;
        			File f = writeByteArr(targetFile, data, readOnly);
        			if(f != null)
        			{
        				success = true;
        			}
        		}
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return success;
    }

    // writes the array in chunks of at most 1 MB
    private static File writeByteArr(String filename, byte byteArr[], boolean bSetReadOnly) throws IOException
    {
    	File file = new File(filename);
    	// An existing file at this path is truncated. An empty array skips the loop and leaves an
    	// empty file.
    	FileOutputStream fos = new FileOutputStream(file);

    	int bytesLeft = byteArr.length;
    	int addr = 0;
    	// Example: 2,621,440 bytes are written as 1,048,576 + 1,048,576 + 524,288. The last chunk
    	// shrinks to whatever is left.
    	int bufSize = 1024*1024;
    	while(bytesLeft > 0)
    	{
    		if(bytesLeft < bufSize)
    			bufSize = bytesLeft;
    	
    		fos.write(byteArr, addr, bufSize);
    		bytesLeft -= bufSize;
    		addr += bufSize;
    	}
    	fos.close();
   
    	// Read-only is applied only after the stream is closed. Both callers pass false.
    	if(bSetReadOnly)
    	{
    		file.setReadOnly();   	
    	}
    	return file;
    }
    
    /**
     * Extract all raw frames from the reconstruction software.
     * 
     * @param id the frame set id.
     * 
     * @return A two-dimensional short array, or null if there are no frames available.
     */
    public short[][] getRawFramesForFrameSet(String recPCIP, int recPort, String id, boolean getCorrected)
    {
    	short[][] data = null;
    	try
    	{
    		String version = cbctManagerConnect(recPCIP, recPort);
    		// Raw frames need 2.5 or newer, while getRawDimensions below accepts 1.1.
    		if (isRecoVersionAtLeast(version, 2, 5))
    		{
    			data = cbctManager.getRawFramesForFrameSet(id, getCorrected); 
    		}
    	}
    	catch(Exception e)
    	{
    		System.out.println("failed to get raw frames for set: " + id);
    		e.printStackTrace();
    	}
    	return data;
    }
    
    /**
     * Get raw frames dimensions
     * 
     * @param id the frame set id.
     * 
     * @return the raw frame dimensions, or null if they could not be fetched.
     * @throws RemoteException
     */
    public int[] getRawDimensions(String recPCIP, int recPort, String id) throws RemoteException
    {
    	int[] dim = null;
    	// Every exception is caught here, so failure shows up only as a null result.
    	try
    	{
    		String version = cbctManagerConnect(recPCIP, recPort);
    		if (isNewRecoVersion(version))
    		{
    			dim = cbctManager.getRawDimensions(id); 
            }
    	}
    	catch(Exception e)
    	{
    		System.out.println("failed to get raw frame dimensions for set: " + id);
    		e.printStackTrace();
    	}
    	return dim;
    }
    
    /**
     * Get the current time on the RecPC
     * 
     * @return The time stamp as a string, or null on failure.
     */
    public String getRecPCTime(String recPCIP, int recPort)
    {
    	String returnDate = null;
    	
    	String version = cbctManagerConnect(recPCIP, recPort);
    	if(version == null)
    		return null;
    
    	// bind to proMax 4d.jar version to the local set of functionality
    	String[] vtok = version.split("[.]");
    	if(vtok.length >= 2)
    	{
    		int major = new Integer(vtok[0]).intValue();
    		int minor = new Integer(vtok[1]).intValue();
	        // Versions below 1.1 log "Incompatible version". A version with fewer than two tokens
	        // returns null silently.
	        if((major == 1 && minor >= 1) || major > 1)
    		{
	        	try
	        	{
	        		returnDate = cbctManager.getCurrentTimeString();
	        		return returnDate;
	        	}
	        	catch (RemoteException e)
	        	{
	        		e.printStackTrace();
	        		return null;
    			}
    		}
	        else
	        {
	        	System.out.println("Incompatible version");
	        	return null;
	        }
    	}
    	else
    	{
    		return null;
    	}
    }


	/**
	 * Downloads the voxel data of an older reconstruction from the Reconstruction PC (version 1.1 or newer).
	 * If the image parameters were saved, they are fetched as well.
	 * <p>
	 * @param recPCIP	IP of Reconstruction PC or shortcut name
	 * @param recPort	Reconstruction PC port
	 * @param id		image id of the older reconstruction
	 * @return the voxel data, or null on failure
	 */
	public short[] getolderReconstruction(String recPCIP, int recPort, String id) 
	{
		String version = cbctManagerConnect(recPCIP, recPort);
		if (version == null)
			return null;

		String[] vtok = version.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			if ( (major == 1 && minor >= 1) || major  > 1)
			{
				try 
				{		
					// Needs 1.1 or newer. The returned array is also kept in m_data.
					m_data = cbctManager.getolderVoxelData(id);

					m_VoxelDimensions = cbctManager.getVoxelDimensions();
					m_voxelSize = cbctManager.getVoxelSize();

					// The parameter fields are overwritten only when the server saved them.
					// Otherwise they keep the values from an earlier image. A RemoteException
					// partway through can leave some fields updated and others stale.
					if(cbctManager.isImageParamsSaved())
					{
						m_exposureParams = cbctManager.getExposureParams();
						m_names = cbctManager.getNames();
						m_SerialNumbers = cbctManager.getSerialNumbers();
						m_3DPos = cbctManager.get3DPos();
						m_jawInfo = cbctManager.getJawInfo();
						m_ProMaxSw = cbctManager.getProMaxVersion();
						m_SensorSw = cbctManager.getSensorVersion();
						m_RecpcSw = cbctManager.getVersion();
						m_ImageID = cbctManager.getImageID();
						m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
					}

					return m_data;
				}
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}

			} 
		}
		return null;
	}


	/**
	 * Downloads the voxel data of an older reconstruction as a 2D array from the Reconstruction PC (version 1.1 or newer).
	 * If the image parameters were saved, they are fetched as well.
	 * <p>
	 * @param recPCIP	IP of Reconstruction PC or shortcut name
	 * @param recPort	Reconstruction PC port
	 * @param id		image id of the older reconstruction
	 * @return the voxel data, or null on failure
	 */
	public short[][] getolderReconstruction2D(String recPCIP, int recPort, String id) 
	{
		String version = cbctManagerConnect(recPCIP, recPort);
		if (version == null)
			return null;

		String[] vtok = version.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			if ( (major == 1 && minor >= 1) || major  > 1)
			{
				try 
				{		
					// Needs 1.1 or newer. The returned array is also kept in m_data2D.
					m_data2D = cbctManager.getolderVoxelData2D(id);

					m_VoxelDimensions = cbctManager.getVoxelDimensions();
					m_voxelSize = cbctManager.getVoxelSize();

					if(cbctManager.isImageParamsSaved())
					{
						m_exposureParams = cbctManager.getExposureParams();
						m_names = cbctManager.getNames();
						m_SerialNumbers = cbctManager.getSerialNumbers();
						m_3DPos = cbctManager.get3DPos();
						m_jawInfo = cbctManager.getJawInfo();
						m_ProMaxSw = cbctManager.getProMaxVersion();
						m_SensorSw = cbctManager.getSensorVersion();
						m_RecpcSw = cbctManager.getVersion();
						m_ImageID = cbctManager.getImageID();
						m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
					}

					return m_data2D;
				}
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}

			} 
		}
		return null;
	}

	/**
	 * Returns the hardware serial numbers as string array. They are fetched from the Reconstruction PC
	 * only if not already known.
	 * <p>
	 * @return a String array including hardware serial numbers
	 */
	public String[] getSerialNumbers(String recPCIP, int recPort) 
	{
		// Serial numbers are cached after the first successful fetch. A failed fetch leaves the
		// cache null, so the next call tries again.
		if (m_SerialNumbers == null)
		{
			String version = cbctManagerConnect(recPCIP, recPort);
			if (version == null)
				return null;

			if(isRecoVersionAtLeast(version, 1, 1))
			{
				try 
				{		
					m_SerialNumbers = cbctManager.getSerialNumbers();		
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			} 
		}
		return m_SerialNumbers;	
	}

	/**
	 * Returns a debug dataset from the Reconstruction PC (version 1.5 or newer).
	 * 
	 * @param recPCIP		IP of Reconstruction PC or shortcut name
	 * @param recPort		Reconstruction PC port
	 * @param datasetName	name of debug dataset 
	 * @return a byte array, or null on failure
	 */
	public byte[] getDebugDataset(String recPCIP, int recPort, String datasetName) 
	{
		{
			String version = cbctManagerConnect(recPCIP, recPort);
			if (version == null)
				return null;

			String[] vtok = version.split("[.]");
			if (vtok.length >= 2)
			{
				int major = Integer.valueOf(vtok[0]);
				int minor = Integer.valueOf(vtok[1]);
				// Debug datasets need 1.5 or newer.
				if ( (major == 1 && minor >= 5) || major  > 1)
				{
					try 
					{
						return cbctManager.getDebugDataset(datasetName);
					}
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
				} 
			}
			return null;	
		}


	}


	/**
	 * Starts a rereconstruction of the given image in a separate thread.
	 * 
	 * @param recPCIP	IP of Reconstruction PC or shortcut name
	 * @param recPort	Reconstruction PC port
	 * @param artefact	whether artefact reduction is used
	 * @param threshold	artefact level
	 * @param id		image id
	 * @return 1
	 */
	public int rereconstruction(String recPCIP, int recPort, boolean artefact, double threshold, String id) 
	{

		// All fields are set before start(), so the new thread sees them. Thread.start makes
		// earlier writes visible to the started thread.
		m_imagingProgram = ImagingProgram.Normal;
		m_destination = recPCIP;
		m_port = recPort;

		// -1 marks "no download yet" for the new run, and the old voxel arrays are cleared.
		m_VoxelImageDownloadStatus = -1;
		m_data = null;
		m_data2D = null;

		m_thread = new Thread(this);
		m_killthread = false;
		m_cancel = false;
		m_justReconstruction = true;
		m_ImageID = id;
		m_useArtefact = artefact;
		m_artefactLevel = threshold;
		m_thread.setPriority(Thread.NORM_PRIORITY);
		//Start a thread for the reconstruction
		m_thread.start(); 
		// Always returns 1. Success or failure of the run itself is not reported here.
		return 1;
	}


	/**
	 * Sets the voxel size on the Reconstruction PC
	 * 
	 * @param recPCIP		IP of Reconstruction PC or shortcut name
	 * @param recPort		Reconstruction PC port
	 * @param size_mm_full	size of the FULL scan voxel
	 * @param size_mm_half	size of the HALF scan voxel
	 * @return value as a boolean
	 */
	public boolean setVoxelSize(String recPCIP, int recPort, double size_mm_full, double size_mm_half) 
	{
		String version = cbctManagerConnect(recPCIP, recPort);
		if (version == null)
			return false;

		String[] vtok = version.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			if ( (major == 1 && minor >= 1) || major  > 1)
			{

				try 
				{
					// Only 1.5 or newer takes separate full-scan and half-scan sizes. On 1.1 to
					// 1.4, size_mm_half is not sent.
					if ( (major == 1 && minor >= 5) || major  > 1)
						cbctManager.setPixelSize(size_mm_full, size_mm_half);
					else
						cbctManager.setPixelSize(size_mm_full);
					return true;
				}
				catch(RemoteException e) 
				{
					e.printStackTrace();
				}
				return false;
			}
			else
			{
				return false;
			}
		} 
		else
			return false;
	}


	/**
	 * Sets the voxel size on the Reconstruction PC, the same size for full and half scan
	 * <p>
	 * @param pixelSize value as a double
	 * @return a boolean
	 */
	public boolean setVoxelSize(String recPCIP, int recPort, double pixelSize) 
	{
		String version = cbctManagerConnect(recPCIP, recPort);
		if (version == null)
			return false;

		String[] vtok = version.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			if ( (major == 1 && minor >= 1) || major  > 1)
			{
				try 
				{
					// Servers at 1.5 or newer get the same value for both scan types.
					if ( (major == 1 && minor >= 5) || major  > 1)
						cbctManager.setPixelSize(pixelSize, pixelSize);
					else
						cbctManager.setPixelSize(pixelSize);
					return true;
				}
				catch(RemoteException e) 
				{
					e.printStackTrace();
				}
				return false;
			}
			else
			{
				return false;
			}
		} 
		else
		{
			return false;
		}
	}

	private String cbctManagerConnect(String recPCIP, int recPort)
	{
		try 
		{	
			if (cbctManager == null)
			{

				//Look up the remote CBCT manager
				cbctManager = (ProMax3DRemote)
						Naming.lookup("rmi://" + recPCIP +
								":"+recPort+"/CBCTManager");				
			}
		} 
		catch (MalformedURLException e) 
		{
			cbctManager = null;
			e.printStackTrace();
			// Until a connection has succeeded, m_RecpcSw is null and initLogWriter refuses to
			// open the log, so this message is dropped.
			writeLogMessage("Unable to connect host " + recPCIP + ": " + recPort);
			return null;
		}
		catch (NotBoundException e)
		{
			cbctManager = null;
			e.printStackTrace();
			writeLogMessage("Unable to connect host " + recPCIP + ": " + recPort);
			return null;
		}
		catch (RemoteException re)
		{
			cbctManager = null;
			re.printStackTrace();
			writeLogMessage("Unable to connect host " + recPCIP + ": " + recPort);
			return null;
		}


		// Version strings are split on dots, and only the first two tokens are compared. For
		// example, "1.5.2" gives major 1 and minor 5, which passes both the 1.1 and the 1.5
		// checks. A non-numeric first or second token makes Integer.valueOf throw
		// NumberFormatException in the callers, and nothing here catches it.
		String version = null;
		try 
		{
			// getVersion also tests whether the cached stub is still alive. A stale stub fails
			// here and triggers the single reconnect attempt below.
			version = cbctManager.getVersion();
			if(version == null)
			{
				//Old Reconstruction PC software reports no version
				version = "1.0.1.0.R.or.older";
			}
		}
		catch(RemoteException re)
		{
			writeLogMessage("Trying to reconnect to Reconstruction PC...");
			//Try once to reconnect if connection has died
			cbctManager = null;
			try 
			{
				//Look up the remote CBCT manager
				cbctManager = (ProMax3DRemote)
						Naming.lookup("rmi://" + recPCIP +
								":"+recPort+"/CBCTManager");

				version = cbctManager.getVersion();
				writeLogMessage("Reconnected.");
			} 
			catch (MalformedURLException e2) 
			{
				cbctManager = null;
				re.printStackTrace();
				writeLogMessage("Unable to connect host " + recPCIP + ": " + recPort);
				return null;
			}
			catch (NotBoundException e2)
			{
				cbctManager = null;
				re.printStackTrace();
				writeLogMessage("Unable to connect host " + recPCIP + ": " + recPort);
				return null;
			}
			catch (RemoteException re2)
			{
				cbctManager = null;
				re.printStackTrace();
				writeLogMessage("Unable to connect host " + recPCIP + ": " + recPort);
				return null;
			}
		}
		// The version must be stored before getLogMessages runs, because initLogWriter reads
		// m_RecpcSw. cbctManager is non-null at this point, so getLogMessages does not call back
		// into this method.
		m_RecpcSw = version;
		//Get reco pc log messages
		getLogMessages();
		return version;
	}

	/**
	 * Disconnects from the server and runs the garbage collector.
	 * <p>
	 * @return true if a connection was dropped
	 */
	public boolean disconnect()
	{
		boolean disconnected = false;
		if(cbctManager!=null)
		{
			// Dropping the only reference and hinting a collection lets the RMI runtime release
			// the remote reference. m_RecpcSw is kept, so the next cbctManagerConnect or
			// getLogMessages looks the manager up again.
			cbctManager = null;
			System.gc();
			disconnected = true;
		}
		return disconnected;
	}


	/**
	 * Tests file size of given filename and deletes older half of it if needed.
	 * <p>
	 * @param filename value as a string
	 */
	private void testFileSizeAndHalfIt(String filename)
	{
		File file = new File(filename);	
		if(file.exists())
		{	
			long size = file.length();
			// 10 MB is 10,485,760 bytes. For example, a 12,582,912-byte file is rewritten to its
			// last 6,291,456 bytes. The cut can fall in the middle of a log line.
			long limit = 1024*1024*10; //10MB landmark for splitting

			file = null;
			if(size > limit)
			{	 
				System.out.println("log file size is "+size+", delete older half of it");
				String filenamenew = new StringBuffer().append(filename).append("_").toString();
				try
				{
					//Keep the newer half of the file
					FileChannel inChannel = new FileInputStream(filename).getChannel();
					ByteBuffer buf = ByteBuffer.allocate((int) (size/2));
					inChannel.read(buf, size/2);
					buf.flip();
					inChannel.close();

					// Opening with append=false truncates the file before the kept half is written
					// back. Any exception is swallowed, and the log is then used as it stands.
					FileChannel outChannel = new FileOutputStream(filename, false).getChannel();
					outChannel.write(buf);
					outChannel.close();
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				System.out.println("Log File exists and size is: "+size);
			}
		}
	}

	/**
	 * Opens the specific Pm3DCapture.log file for logging
	 * 
	 * @return true if success or otherwise false
	 */
	private boolean initLogWriter()
	{
		// The log is opened only after a version is known, so logging before the first successful
		// connection is dropped.
		if(m_RecpcSw==null)
			return false;

		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			
			try
			{		

				String filename = System.getProperty("java.io.tmpdir");
				if (filename.endsWith(System.getProperty("file.separator")))
					filename = new StringBuffer().append(filename).append("Pm3DCapture.log").toString();
				else
					filename = new StringBuffer().append(filename).append(System.getProperty("file.separator")).append("Pm3DCapture.log").toString();

				String osName = System.getProperty("os.name");
				// On macOS the temp-dir path is replaced by a fixed path under /Library/Logs.
				if(osName.contains("Mac")||osName.contains("mac")||osName.contains("MAC"))
				{
					filename = new StringBuffer().append(File.separator)
							.append("Library").append(File.separator)
							.append("Logs").append(File.separator)
							.append("Planmeca").append(File.separator)
							.append("Pm3DCapture.log").toString();
				}
				System.out.println(filename);

				testFileSizeAndHalfIt(filename);

				//Open the file into which messages are fed
				FileOutputStream fos = new FileOutputStream(new File(filename), true);

				m_LogWriter = new PrintWriter( new OutputStreamWriter(fos));

			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				return false;
			}

			//Test if RecPC supports logging 
			if ( (major == 1 && minor >= 1) || major  > 1)
			{
				m_RecPCSupportsLogging = true;
				return true;
			}
			else
			{
				return true; 
			}
		} 
		else
		{
			return false;
		}
	}

	/**
	 * Returns the current date & time
	 * @return a string representing date & time in Java specific format
	 */
	private String getCurrentTime()
	{
		DateFormat formatter ; 
		// MEDIUM date with LONG time in the default locale and time zone.
		formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.LONG);
		return formatter.format(new Date());
	}

	/**
	 * Call in regular basis to get logs from Reco PC & write them to the Pm3DCapture.log file
	 */
	public void getLogMessages()
	{
		if(m_LogWriter == null)
		{
			if(!initLogWriter())
				return;	
		}
		if (m_RecPCSupportsLogging)
		{
			try 
			{
				//If connection seems to be lost try to create a new one
				if (cbctManager == null)
				{
					m_RecpcSw = cbctManagerConnect(m_destination, m_port);
				}

				if (m_RecpcSw == null)
				{
					//To avoid null pointer exception if RecPC has never been connected
					return;
				}

				int count = cbctManager.getNumberOfLogMessages();
				//Only take & process new messages if available
				if (count > 0)
				{
					String[] messages = cbctManager.getAllLogMessages();
					if(messages!=null)
					{
						for(String logMessage : messages)
						{
							if(logMessage != null){
								m_LogWriter.println(getCurrentTime() + "     REC PC: " + logMessage);
							}
						}
						m_LogWriter.flush();
					}
				}
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}	
		}
	}

	/**
	 * Call to write log message to the Pm3DCapture.log file
	 * <p>
	 * @param logMessage message to write
	 */
	public void writeLogMessage(String logMessage)
	{
		if(m_LogWriter == null)
		{
			if(!initLogWriter())
				return;	
		}

		m_LogWriter.println(getCurrentTime() + "     " + logMessage);
		m_LogWriter.flush();
	}	
	/*****************************************************************************************/
	
	/**
	 * Reboots the Reconstruction PC
	 * <p>
	 * @param recPCIP	IP of Reconstruction PC or shortcut name
	 * @param recPort	Reconstruction PC port
	 * @return boolean: false if unsuccessful, true if reboot command given
	 */
	public boolean reboot(String recPCIP, int recPort) 
	{
		String version = cbctManagerConnect(recPCIP, recPort);
		if (version == null)
			return false;

		String[] vtok = version.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			if ( (major == 1 && minor >= 1) || major  > 1)
			{
				try 
				{		
					// True means only that the reboot call was accepted. The server going down can
					// still raise a RemoteException, which ends in false.
					cbctManager.reboot();
					return true;
				}
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}

			}
			else
			{
				return false;
			}
		} 
		return false;
	}


	/**
	 * Connects to the Reconstruction PC and returns its software version.
	 * <p>
	 * @return a String presenting the version, or null if the connection failed
	 */
	public String getRecPCVersion(String recPCIP, int port)
	{
		String version = null;
		// These are stored so that getLogMessages can reconnect to the same host later.
		m_destination = recPCIP;
		m_port = port;

		version = cbctManagerConnect(recPCIP, port);

		m_RecpcSw = version;

		return version;
	}


	/**
	 * Reads the logging flags from file called "3D.properties"
	 */
	private void getProperties()
	{
		Properties props = new Properties();
		File configFile = new File("3D.properties");
		try
		{
			// The path is relative, so it resolves against the working directory. A missing or
			// unreadable file leaves both flags unchanged.
			props.load(new FileInputStream(configFile));

		}
		catch(IOException e1)
		{
			return;
		}

		String logPerf = props.getProperty("LogPerf");
		String logComm = props.getProperty("LogComm");

		//Set these flags so that extra logging is used 
		if(logPerf!=null && logPerf.compareTo("TRUE")==0)
		{
			m_logPerformance = true;
		}
		if(logComm!=null && logComm.compareTo("TRUE")==0)
		{
			m_logCommunication = true;
		}
	}


	/**
	 * Returns the artefact preset levels from the Reconstruction PC
	 * 
	 * @return a double array, or null on failure
	 */
	public double[] getArtefactPresetLevels(String recPCIP, int recPort) 
	{
		String version = cbctManagerConnect(recPCIP, recPort);
		if (version == null)
			return null;

		String[] vtok = version.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			if ( (major == 1 && minor >= 1) || major  > 1)
			{
				try 
				{		
					return cbctManager.getArtefactPresetLevels();
				}
				catch (RemoteException re) 
				{
					re.printStackTrace();
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		else
		{
			return null;
		}
	}

	/**
	 * Sets the non-linear correction data on the Reconstruction PC
	 * 
	 * @param degree		degree of the non-linear correction function
	 * @param coefficients	coefficients for the correction function
	 * @return boolean result as false if some error occurred
	 */
	public boolean setNonLinearCorrectionData(int degree, double coefficients[][][])
	{
		// The set methods below do not connect. They rely on the version recorded by an earlier
		// connection.
		if (m_RecpcSw == null)
		{
			//To avoid null pointer exception if RecPC has never been connected
			return false;
		}

		//Get log messages 
		this.getLogMessages();

		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			// Needs 1.6 or newer.
			if ( (major == 1 && minor >= 6) || major  > 1)
			{
				try 
				{		
					cbctManager.setNonLinearCorrectionData(degree, coefficients);
					return true;
				}
				catch (RemoteException re) 
				{
					re.printStackTrace();
					return false;
				}
			}
			else
			{
				return false;
			} 
		}
		else
		{
			return false;
		}
	}


	/**
	 * Sets the non-linear correction data on the Reconstruction PC for the given sensor, mode and binning
	 * 
	 * @param degree		degree of the non-linear correction function
	 * @param coefficients	coefficients for the correction function
	 * @param serialNumber	sensor serial number
	 * @param mode			mode
	 * @param binning		binning
	 * @return boolean result as false if some error occurred
	 */
	public boolean setNonLinearCorrectionData(int degree, double coefficients[][][], String serialNumber, int mode, int binning)
	{
		if (m_RecpcSw == null)
		{
			//To avoid null pointer exception if RecPC has never been connected
			return false;
		}

		//Get log messages 
		this.getLogMessages();

		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			// The per-sensor, per-mode and per-binning form needs 2.1 or newer.
			if ( (major == 2 && minor >= 1) || major  > 2)
			{
				try 
				{		
					cbctManager.setNonLinearCorrectionData(degree, coefficients, serialNumber, mode, binning);
					return true;
				}
				catch (RemoteException re) 
				{
					re.printStackTrace();
					return false;
				}
			}
			else
			{
				return false;
			} 
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets mA parameter to be used in reconstruction for flat field and geometry images
	 * 
	 * @param mA 
	 * @return value as a boolean. False if otherwise
	 */
	public boolean setFlatmA(double mA)
	{
		if (m_RecpcSw == null)
		{
			//To avoid null pointer exception if RecPC has never been connected
			return false;
		}

		//Get log messages 
		this.getLogMessages();

		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			// Needs 1.6 or newer.
			if ( (major == 1 && minor >= 6) || major  > 1)
			{
				try 
				{
					cbctManager.setGoodmAValueForFlatFieldAndGeometry(mA);
					return true;
				}
				catch (RemoteException re) 
				{
					re.printStackTrace();
					return false;
				}
			}
			else
			{
				return false;
			} 
		}
		else
		{
			return false;
		}
	}


	/**
	 * Sets results from beamcheck series
	 * 
	 * @param mA
	 * @param signal
	 * @return boolean value
	 */
	public boolean setBeamCheckResults(double mA, double signal)
	{
		if (m_RecpcSw == null)
		{
			//To avoid null pointer exception if RecPC has never been connected
			return false;
		}

		//Get log messages 
		this.getLogMessages();

		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			// Needs 1.6 or newer.
			if ( (major == 1 && minor >= 6) || major  > 1)
			{
				try 
				{		
					cbctManager.setBeamCheckResults(mA, signal);
					return true;
				}
				catch (RemoteException re) 
				{
					re.printStackTrace();
					return false;
				}
			}
			else
			{
				return false;
			} 
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets calculated mA results
	 * 
	 * @param mA
	 * @param signal
	 * @return boolean value
	 */
	public boolean setCalcmAResults(double mA, double signal)
	{
		if (m_RecpcSw == null)
		{
			//To avoid null pointer exception if RecPC has never been connected
			return false;
		}

		//Get log messages 
		this.getLogMessages();

		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >= 2)
		{
			int major = Integer.valueOf(vtok[0]);
			int minor = Integer.valueOf(vtok[1]);
			// Needs 1.6 or newer.
			if ( (major == 1 && minor >= 6) || major  > 1)
			{
				try 
				{		
					cbctManager.setCalcmAResults(mA, signal);
					return true;
				}
				catch (RemoteException re) 
				{
					re.printStackTrace();
					return false;
				}
			}
			else
			{
				return false;
			} 
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the geometry progress from the recpc, if available (RECPC 1.6 or newer).<br>
	 * @return progress values, or null
	 */
	public double[] getGeomProgress(String id)
	{
		// A null version string means no RECPC version is known, so the remote manager is never
		// called.
		if (m_RecpcSw == null)
			return null;
		getLogMessages();
		// String.split takes a regex, so the dot is bracketed. For "1.5.21" this gives major 1 and
		// minor 5, which fails the 1.6 check. "1.6" and "2.0" pass.
		String[]vtok = m_RecpcSw.split("[.]");
		double[] res = null;
		if (vtok.length >=2)
		{
			// A non-numeric token throws NumberFormatException, and this method does not catch it.
			int major = new Integer(vtok[0]);
			int minor = new Integer(vtok[1]);
			if (((major == 1) && (minor >=6))||(major > 1))
			{
				try 
				{
					res = cbctManager.getGeometryProgress(id);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			else
				return null;
		}
		else
			return null;
		return(res);
	}
	/**
	 * get the higher resolution Reconstructions from the RECPC (RECPC 1.6 or newer).
	 * @param m_scanName String
	 * @return short[][], or null
	 */
	public short[][] getUpperReconstructions(String m_scanName) 
	{
		if (m_RecpcSw == null)
			return null;
		getLogMessages();
		String[]vtok = m_RecpcSw.split("[.]");
		short[][] res = null;
		if (vtok.length >=2)
		{
			int major = new Integer(vtok[0]);
			int minor = new Integer(vtok[1]);
			if (((major == 1) && (minor >=6))||(major > 1))
			{
				try 
				{
					res = cbctManager.getUpperReconstructions(m_scanName);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			else
				return null;
		}
		else
			return null;
		return(res);		
	}
	/**
	 * get the lower resolution Reconstructions from the RECPC (RECPC 1.6 or newer).
	 * @param m_scanName String
	 * @return short[][], or null
	 */
			
	public short[][] getLowerReconstructions(String m_scanName)
	{
		if (m_RecpcSw == null)
			return null;
		getLogMessages();
		String[]vtok = m_RecpcSw.split("[.]");
		short[][] res = null;
		if (vtok.length >=2)
		{
			int major = new Integer(vtok[0]);
			int minor = new Integer(vtok[1]);
			if (((major == 1) && (minor >=6))||(major > 1))
			{
				try 
				{
					res = cbctManager.getLowerReconstruction(m_scanName);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return null;
				}
			}
			else
				return null;
		}
		else
			return null;
		return(res);
	}
	
	/**
	 * do an upper Reconstruction call to the recpc (RECPC 1.6 or newer).
	 * @param m_scanName String
	 * @param centerParams double[]
	 * @return result of the remote call, or -1 if not available or on error
	 */
	public int doUpperReconstructions(String m_scanName,double centerParams[]) 
	{
		if (m_RecpcSw == null)
			return -1;
		getLogMessages();
		String[]vtok = m_RecpcSw.split("[.]");
		// Failures return -1, so a -1 from the remote call looks the same as a failure to the
		// caller.
		int res = 0;
		if (vtok.length >=2)
		{
			int major = new Integer(vtok[0]);
			int minor = new Integer(vtok[1]);
			if (((major == 1) && (minor >=6))||(major > 1))
			{
				try 
				{
					res = cbctManager.doUpperReconstructions(m_scanName, centerParams);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return -1;
				}
			}
			else
				return -1;
		}
		else
			return -1;
		return(res);
	}
	
	/**
	 * do a lower Reconstruction call to the recpc (RECPC 1.6 or newer).
	 * @param m_scanName String
	 * @param centerParams double[]
	 * @return result of the remote call, or -1 if not available or on error
	 */
	public int doLowerReconstructions(String m_scanName,double centerParams[])
	{
		if (m_RecpcSw == null)
			return -1;
		getLogMessages();
		String[]vtok = m_RecpcSw.split("[.]");
		int res = 0;
		if (vtok.length >=2)
		{
			int major = new Integer(vtok[0]);
			int minor = new Integer(vtok[1]);
			if (((major == 1) && (minor >=6))||(major > 1))
			{
				try 
				{
					res = cbctManager.doLowerReconstructions(m_scanName, centerParams);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return -1;
				}
			}
			else
				return -1;
		}
		else
			return -1;
		return(res);		
	}
	/**
	 * Sets the overall geometry of the recpc directly to the given values (RECPC 1.6 or newer).
	 * @param z0Val double
	 * @param d1Val double
	 * @return true if the call was made
	 */
	public boolean setGeometry(double z0Val, double d1Val)
	{
		if (m_RecpcSw == null)
			return false;
		getLogMessages();
		String[] vtok = m_RecpcSw.split("[.]");
		if (vtok.length >=2)
		{
			int major = new Integer(vtok[0]);
			int minor = new Integer(vtok[1]);
			if (((major == 1) && (minor >=6))||(major > 1))
			{
			
				try 
				{
					// True only means the call raised no RemoteException. The remote side returns
					// nothing here.
					cbctManager.setGeometry(z0Val, d1Val);					
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return false;
				}
			}
			else
				return false;
		}
		else
			return false;
		return(true);		
	}
	/**
	 * Stitching ids are not provided; always returns null.
	 */
	public String[] getStitshingIDs()
	{
		getLogMessages();
		String[] res = null;
		return(res);
	}
	/**
	 * get the stitching infos posted from the recpc side.
	 */
	public StitchingInfo[] getStitshingInfos()
	{
		getLogMessages();
		// This returns the stored array itself, not a copy.
		return(m_stitschingInfo);
	}
	/**
	 * get the current imageID posted from the recpc.
	 */
	public String getImageID()
	{
		getLogMessages();
		return(m_ImageID);
	}
	/**
	 * get voxeldata generated on the recpc side.
	 */
	public short[] getData(String scanName,boolean isVolume)
	{
		// No version check is done here; only a known version string is required.
		if (m_RecpcSw == null)
			return null;
		getLogMessages();
		short[] res = null;
		try 
		{
			res = cbctManager.getReconstructedData(scanName,isVolume);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return null;
		}
		return(res);
	}
	/**
	 * get voxeldata generated on the recpc side.
	 */
	public short[][] getData2D(String scanName, boolean isVolume)
	{
		if (m_RecpcSw == null)
			return null;
		getLogMessages();
		short[][] res = null;
		try 
		{
			res = cbctManager.getReconstructedData2D(scanName,isVolume);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return null;
		}
		// getLogMessages runs both before and after the remote call.
		getLogMessages();
		return(res);
	}
	/**
	 * Returns false both when ProFace is not used and when no version is known or the remote call
	 * fails.
	 */
	public boolean isProFaceUsed()
	{
		if (m_RecpcSw == null)
			return(false);
		boolean isUsed= false;
		try 
		{
			isUsed = cbctManager.isProFaceUsed();
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return false;
		}
		getLogMessages();
		return(isUsed);
	}
	/**
	 * False also covers an unknown version and a failed remote call, so it does not prove ProFace
	 * is still running.
	 */
	public boolean isProFaceFinished()
	{
		if (m_RecpcSw == null)
			return(false);
		boolean isFinished= false;
		try 
		{
			isFinished = cbctManager.isProFaceFinished();
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return false;
		}
		getLogMessages();
		return(isFinished);
	}
	/**
	 * Returns null when no version is known or the remote call fails.
	 */
	public byte[] getProFaceModel(String scanName)
	{
		if (m_RecpcSw == null)
			return(null);
		byte[] res = null;
		try 
		{
			res = cbctManager.getProFaceModel(scanName);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return null;
		}
		getLogMessages();
		return(res);
	}
	public byte[] getProFaceThumbnail(String scanName, String[] format_IO)
	{
		if (m_RecpcSw == null)
			return(null);
		byte[] res = null;
		try
		{
			res = cbctManager.getProFaceThumbnail(scanName, format_IO);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return null;
		}
		getLogMessages();
		return(res);
	}
	/**
	 * get all Reconstruction Parameters from the RECPC as a list of parameter id / value pairs.
	 */
	public  java.util.LinkedList<P3DParam>  getParams(String scanName,boolean isXRayScan)
	{
		if (m_RecpcSw == null)
			return null;
		getLogMessages();
		double[] dParams = null;
		String [] sParams = null;
		LinkedList<P3DParam> list = new LinkedList<P3DParam>();
		
		boolean gotDAP = false;
		// At most 20 extra fetches are made while waiting for the DAP value.
		int retries = 20;
		if (m_stitschingInfo != null)
			for(StitchingInfo s: m_stitschingInfo)
				if (s.id().compareTo(scanName)==0)
					if (s.containsProFace() && ! s.containsBoth())
						gotDAP = true;
		try 
		{
			dParams = cbctManager.getDoubleParameters(scanName, isXRayScan);
			sParams = cbctManager.getStringParameters(scanName,isXRayScan);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			return null;
		}
		// The DAP value sits at index 3 and only counts when positive. Entries matched above that
		// hold ProFace data without both parts start with gotDAP true, so they skip the polling
		// below.
		if ((dParams != null)&&(3<dParams.length)&&(dParams[3]> 0))
			gotDAP = true; //Must have >0
		// poll x-ray scans for up to 20 seconds until the DAP value is present
		while ((!gotDAP) && (retries-- > 0 ) &&(isXRayScan==true))
		{
			getLogMessages();
			try 
			{
				dParams = cbctManager.getDoubleParameters(scanName, isXRayScan);
				sParams = cbctManager.getStringParameters(scanName,isXRayScan);
			} catch (RemoteException e) 
			{
				e.printStackTrace();
				return null;
			}
			// A null reply while polling ends the loop. The list is then built from a null array,
			// so it holds only the 605 entry and any string values.
			if (dParams == null)
				break;
			if ((3<dParams.length)&&(dParams[3]> 0))
				gotDAP = true; //Must have >0
			else
				try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
		// The first entry always carries the scan name as its string, with value 0.0, even when no
		// double values came back.
		P3DParam p = new P3DParam(605,0.0,scanName);
		list.add(p);
		boolean gotNewDims = false;
		if (dParams != null)
		{
			if (0 < dParams.length)
			{
				p = new P3DParam(101,dParams[0],null);
				list.add(p);
			}
			if (1 < dParams.length)
			{
				p = new P3DParam(100,dParams[1],null);
				list.add(p);
			}
  			if (2 < dParams.length)
			{
				p = new P3DParam(102,dParams[2],null);
				list.add(p);
			}
			if (3 < dParams.length)
			{
				p = new P3DParam(107,dParams[3],null);
				list.add(p);
			}
			if (4 < dParams.length)
			{
				p = new P3DParam(601,dParams[4],null);
				list.add(p);
			}	
			if (5 < dParams.length)
			{
				p = new P3DParam(602,dParams[5],null);
				list.add(p);
			}	
			// Index 34 is added before index 6, so id 622 comes right after 602 in the list order.
			if (34 < dParams.length)
			{
				p = new P3DParam(622,dParams[34],null);
				list.add(p);
			}	
			if (6 < dParams.length)
			{
				p = new P3DParam(603,dParams[6],null);
				list.add(p);
			}	
			if (7 < dParams.length)
			{
				p = new P3DParam(604,dParams[7],null);
				list.add(p);
			}	
			if (8 < dParams.length)
			{
				p = new P3DParam(606,dParams[8],null);
				list.add(p);
			}	
			if (9 < dParams.length)
			{
				p = new P3DParam(607,dParams[9],null);
				list.add(p);
			}	
			if (10 < dParams.length)
			{
				p = new P3DParam(608,dParams[10],null);
				list.add(p);
			}	
			if (11 < dParams.length)
			{
				p = new P3DParam(1000,dParams[11],null);
				list.add(p);
			}	
			if (12 < dParams.length)
			{
				p = new P3DParam(1004,dParams[12],null);
				list.add(p);
			}
			if (13 < dParams.length)
			{
				p = new P3DParam(1005,dParams[13],null);
				list.add(p);
			}
			if (14 < dParams.length)
			{
				p = new P3DParam(609,dParams[14],null);
				list.add(p);
			}
			if (15 < dParams.length)
			{
				p = new P3DParam(610,dParams[15],null);
				list.add(p);
			}
			if (20 < dParams.length)
			{
				p = new P3DParam(615,dParams[20],null);
				list.add(p);
			}
			if (21 < dParams.length)
			{
				p = new P3DParam(616,dParams[21],null);
				list.add(p);
			}
			if (22 < dParams.length)
			{
				p = new P3DParam(617,dParams[22],null);
				list.add(p);
			}
			if (23 < dParams.length)
			{
				p = new P3DParam(618,dParams[23],null);
				list.add(p);
			}
			if (24 < dParams.length)
			{
				p = new P3DParam(619,dParams[24],null);
				list.add(p);
			}
			// Only a positive index 26 sets gotNewDims. If it is not positive, positive values at
			// 27 to 29 are still added, and the fallback below adds 611 to 614 again, so those ids
			// can appear twice.
			if ((26 < dParams.length) && (dParams[26] > 0))
			{
				p = new P3DParam(612,dParams[26],null);
				list.add(p);
				gotNewDims = true;
			}
			if ((27 < dParams.length) && (dParams[27] > 0))
			{
				p = new P3DParam(613,dParams[27],null);
				list.add(p);
			}
			if ((28 < dParams.length) && (dParams[28] > 0))
			{
				p = new P3DParam(614,dParams[28],null);
				list.add(p);
			}
			if ((29 < dParams.length) && (dParams[29] > 0))
			{
				p = new P3DParam(611,dParams[29],null);
				list.add(p);
			}
			// Zero is accepted here, unlike the positive-only checks at 26 to 29.
			if ((32 < dParams.length) && (dParams[32] >= 0))
			{
				p = new P3DParam(620,dParams[32],null);
				list.add(p);
			}
			if (33 < dParams.length)
			{
				p = new P3DParam(621,dParams[33],null);
				list.add(p);
			}
			// fall back to the older dimension values when no newer ones were sent
			if (!gotNewDims)
			{
				if (16 < dParams.length)
				{
					p = new P3DParam(611,dParams[16],null);
					list.add(p);
				}	
				if (17 < dParams.length)
				{
					p = new P3DParam(612,dParams[17],null);
					list.add(p);
				}	
				if (18 < dParams.length)
				{
					p = new P3DParam(613,dParams[18],null);
					list.add(p);
				}	
				if (19 < dParams.length)
				{
					p = new P3DParam(614,dParams[19],null);
					list.add(p);
				}
			}
		}
		// String values are added with a numeric value of 0.
		if (sParams != null)
		{
			if (0 < sParams.length)
			{
				p = new P3DParam(111,0,sParams[0]);
				list.add(p);
			}
			if (1 < sParams.length)
			{
				p = new P3DParam(120,0,sParams[1]);
				list.add(p);
			}
  			if (2 < sParams.length)
			{
				p = new P3DParam(121,0,sParams[2]);
				list.add(p);
			}
			if (3 < sParams.length)
			{
				p = new P3DParam(122,0,sParams[3]);
				list.add(p);
			}
			if (4 < sParams.length)
			{
				p = new P3DParam(500,0,sParams[4]);
				list.add(p);
			}	
			if (5 < sParams.length)
			{
				p = new P3DParam(600,0,sParams[5]);
				list.add(p);
			}	
			if (6 < sParams.length)
			{
				p = new P3DParam(1001,0,sParams[6]);
				list.add(p);
			}	
			if (7 < sParams.length)
			{
				p = new P3DParam(1002,0,sParams[7]);
				list.add(p);
			}	
		}
		return(list);
	}

    public int addToArtefactRemovalQueue(String id, double threshold,
            boolean head, int hUCorrectionSetting,
            boolean metalAFRemovalEnabled){
        // The queue and job methods never make the first connection; they only reconnect after a
        // failed call. If nothing connected earlier, they return -1 or null without contacting the
        // server.
        if (m_RecpcSw == null) return -1;
        getLogMessages();
        int res = -1;
        // There is one reconnect and one retry. If the retry also fails, the result is -1, so a -1
        // from the server looks the same as a failure.
        try{res = cbctManager.addToArtefactRemovalQueue(id, threshold, head, hUCorrectionSetting, metalAFRemovalEnabled);}
        catch (RemoteException e) {
            // A failed reconnect leaves m_RecpcSw null, so later calls return immediately until a
            // connect succeeds.
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return -1;
            try{res = cbctManager.addToArtefactRemovalQueue(id, threshold, head, hUCorrectionSetting, metalAFRemovalEnabled);}
            catch (RemoteException ee){return -1;}
        }
        return res;
    }

    public int addToArtefactRemovalQueue(String id, double threshold, boolean head) {
        return addToArtefactRemovalQueue(id, threshold, head, -1, true);
    }

    public String[] getFinishedJobs(){
        // This method returns null both when not connected and after a failed retry.
        if (m_RecpcSw == null) return null;
        getLogMessages();
        String[] res = null;
        try{res = cbctManager.getFinishedJobs();}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getFinishedJobs();}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    public int cancelArtefactRemoval(String id){
        if (m_RecpcSw == null) return -1;
        getLogMessages();
        int res = -1;
        try{res = cbctManager.cancelArtefactRemoval(id);}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return -1;
            try{res = cbctManager.cancelArtefactRemoval(id);}
            catch (RemoteException ee){return -1;}
        }
        return res;
    }

    public int removeFinishedJobs(String[] ids){
        if (m_RecpcSw == null) return -1;
        getLogMessages();
        int res = -1;
        try{res = cbctManager.removeFinishedJobs(ids);}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return -1;
            try{res = cbctManager.removeFinishedJobs(ids);}
            catch (RemoteException ee){return -1;}
        }
        return res;
    }

    public String[] getCurrentArtefactRemovalJob() {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        String[] res = null;
        try{res = cbctManager.getCurrentArtefactRemovalJob();}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getCurrentArtefactRemovalJob();}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    public int howManyJobsAtTheTime(int number) {
        if (m_RecpcSw == null) return -1;
        getLogMessages();
        int res = -1;
        try{res = cbctManager.howManyJobsAtTheTime(number);}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return -1;
            try{res = cbctManager.howManyJobsAtTheTime(number);}
            catch (RemoteException ee){return -1;}
        }
        return res;
    }

    public double[] getProgressOfArtefactRemovalJob(String[] id) {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        double[] res = null;
        try{res = cbctManager.getProgressOfArtefactRemovalJob(id);}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getProgressOfArtefactRemovalJob(id);}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    public String[] getWaitingArtefactRemovalJobList() {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        String[] res = null;
        try{res = cbctManager.getWaitingArtefactRemovalJobList();}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getWaitingArtefactRemovalJobList();}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    public double[] getRecPCLoad() {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        double[] res = null;
        try{res = cbctManager.getRecPCLoad();}
        catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getRecPCLoad();}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    public String[] getFailedJobs() {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        String[] res = null;
        try {
            res = cbctManager.getFailedJobs();
        } catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getFailedJobs();}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    public String getFailString(String id) {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        String res = null;
        try {
            res = cbctManager.getFailString(id);
        } catch (RemoteException e) {
            m_RecpcSw = cbctManagerConnect(m_destination, m_port);
            if (m_RecpcSw == null) return null;
            try{res = cbctManager.getFailString(id);}
            catch (RemoteException ee){return null;}
        }
        return res;
    }

    /**
     * Unlike the job methods, this one does not reconnect. One RemoteException is enough to return
     * null.
     */
    public short[] getFactoryBpMap() {  
        if (m_RecpcSw == null) return null;
        getLogMessages();
        try {
            return cbctManager.getFactoryBadMap();
        } catch (RemoteException e) {
            return null; 
        }
    }

    /**
     * This method has no reconnect either; a failure returns null.
     */
    public double[] getCenterCode(int target) {
        if (m_RecpcSw == null) return null;
        getLogMessages();
        try {
            return cbctManager.getCenterCode(target);
        } catch (RemoteException e) {
            return null; 
        }
    }

    /**
     * This setting is only stored locally; no remote call is made here.
     */
    public void setRealTimePreview(boolean on) {
        m_real_time_preview = on;
    }


    /**
     * The fields are updated before the connection check. The local values therefore change even
     * when the server is never told, or when the remote call fails.
     */
    public void setNewArtefactThreshold(boolean on, double threshold) {
        m_useArtefact = on;
        m_artefactLevel = threshold;
        if (m_RecpcSw == null) return;
        try {
            cbctManager.setNewArtefactThreshold(on, threshold);
        } catch (RemoteException e) {
            return;
        }
        // This is reached only when the remote call succeeded.
        getLogMessages();
    }

    public short[][] getPartOfAnOldReconstruction(int[] retVal, int iniX1,
            int iniX2, int iniY1, int iniY2, int iniZ1, int iniZ2,
            int origVoxelSize, int newVoxelSize, String id) {
        // This path tests cbctManager rather than m_RecpcSw. The check below assumes
        // cbctManagerConnect assigns the stub, and the version it returns is discarded here.
        if(cbctManager == null) {
            cbctManagerConnect(m_destination, m_port);
            if (cbctManager == null) {
                writeLogMessage("Failed, cbctManager = null");
                return null;
            }
        }
        short[][] res = null;
        try{ 
            res = cbctManager.getPartOfAnOldReconstruction(iniX1, iniX2, iniY1,
                    iniY2, iniZ1, iniZ2, origVoxelSize, newVoxelSize, id);
            // retVal is an out-parameter. It receives at most five ROI values, and only as many as
            // retVal has room for.
            int[] retVal2 = cbctManager.getROIDetails();
            if(retVal!=null) {
                if(retVal.length>0) retVal[0] = retVal2[0];
                if(retVal.length>1) retVal[1] = retVal2[1];
                if(retVal.length>2) retVal[2] = retVal2[2];
                if(retVal.length>3) retVal[3] = retVal2[3];
                if(retVal.length>4) retVal[4] = retVal2[4];
            }
            // If getROIDetails throws after the slice arrived, the slice is still returned but
            // retVal is left untouched.
            getLogMessages();
        } catch (RemoteException e) {
        }
        return res;
    }

    /**
     * detailedResults is an out-parameter. Only index 0 is written, and only when both arrays are
     * non-empty.
     */
    public boolean fastPartialHighResPossible(String id, int[] detailedResults) {
        if(cbctManager == null) {
            cbctManagerConnect(m_destination, m_port);
            if (cbctManager == null) {
                writeLogMessage("Failed, cbctManager = null");
                return false;
            }
        }
        boolean res = false;
        try{
            res = cbctManager.fastPartialHighResPossible(id);
            int[] details = cbctManager.getFastDetails();
            if(detailedResults!=null && details!=null && details.length>0 && detailedResults.length>0) detailedResults[0] = details[0];
            // Clearing the stub makes the next call here, or in another lazily connecting method,
            // try to connect again.
            getLogMessages(); } catch (RemoteException e) {cbctManager = null;}

        return res;
    }

    /**
     * This connects to the given ip and port, not to m_destination and m_port.
     */
    public boolean enableSensorPower(String ip, int port, boolean enable) {
        String version = cbctManagerConnect(ip, port);
        if(version == null) return false;
        // Servers older than version 2.5 return false without the remote call being made.
        if (isRecoVersionAtLeast(version, 2, 5)) {
            try {
                return cbctManager.enableSensorPower(enable);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public void setProFacePreview(boolean on) {
        m_ProFacePreview = on;
    }

    public int getBadPixelSearchMethod() {
    	// These getters never connect. Without an existing stub they return -1 or null.
    	if (cbctManager != null) {   
    		try {
      								return cbctManager.getBadPixelSearchMethod();
    		} catch (Exception e) {	return -1;}
    	} else	return -1;
    }

    public int[] getBadPixelSearchMethodParameters() {
    	if (cbctManager != null) {   
    		try {
      								return cbctManager.getBadPixelSearchMethodParameters();
    		} catch (Exception e) {	return null;}
    	} else	return null;
    }

    /**
     * From here on, methods connect lazily when there is no stub yet. Any Exception, not only
     * RemoteException, is mapped to the failure value.
     */
    public int getGeometryPhantomVersion(int device) {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								return cbctManager.getConfiguredGeometryPhantomVersion(device);
      	
      	} catch (Exception e) {	return -1;}
    	}	else	return -1;
    }

    /**
     * true means the remote call returned normally. It does not confirm that the phantom was
     * accepted.
     */
    public boolean setGeometryPhantom(int device, int phantom) {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								cbctManager.setGeometryPhantom(device, phantom);
      								return true;
      	
      	} catch (Exception e) {	return false;}
    	}	else	return false;
    }

    public boolean setOutFovModel(int model) {
    	// The local model is kept even when connecting or the remote call fails.
    	m_OutFovModel = model;
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								cbctManager.setOutFovModel(model);
      								return true;
      	
      	} catch (Exception e) {	return false;}
    	}	else	return false;
    }

    /**
     * 10000.1 means the remote call threw and 10000.2 means no stub was available. Callers can
     * tell the two cases apart only through these values.
     */
    public double getProFaceGoodnessValue() {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								return cbctManager.getProFaceGoodnessValue();
      	} catch (Exception e) {	return 10000.1;}
    	}	else	return 10000.2;
    }

    public boolean profaceLiveDataEnable(boolean enable, boolean calibration) {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								return cbctManager.profaceLiveDataEnable(enable, calibration);
      	} catch (Exception e) {	return false;}
    	}	else	return false;
    }

    public double[] getProFacePixelErrors() {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								return cbctManager.getProFacePixelErrors();
      	} catch (Exception e) {	return null;}
    	}	else	return null;
    }

    public int[] getProFaceExpTimesAndThrs() {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								return cbctManager.getProFaceExpTimesAndThrs();
      	} catch (Exception e) {	return null;}
    	}	else	return null;
    }

    public int[][] getProFaceLivePreview(int previewIndex, boolean calibration) {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								return cbctManager.getProFaceLivePreview(previewIndex, calibration);
      	} catch (Exception e) {	return null;}
    	}	else	return null;
    }

    /**
     * true only means no exception occurred. The register value is not read back.
     */
    public boolean setOneProFaceCameraParam(int register, int value) {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								cbctManager.setOneProFaceCameraParam(register, value);
      								return true;
      	
      	} catch (Exception e) {	return false;}
    	}	else	return false;
    }

    public boolean setProFaceExpTimesAndThrs(int[] params) {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								cbctManager.setProFaceExpTimesAndThrs(params);
      								return true;
      	
      	} catch (Exception e) {	return false;}
    	}	else	return false;
    }

    public boolean restoreBackProFaceChessBoardCalFiles() {
    	if (cbctManager == null) {   
  			cbctManagerConnect(m_destination, m_port);
    	} 
    	if (cbctManager != null) {   
      	try {
      								cbctManager.restoreBackProFaceChessBoardCalFiles();
      								return true;
      	
      	} catch (Exception e) {	return false;}
    	}	else	return false;
    }

    /**
     * Nothing shown here sets m_2d, so this returns false unless it is set elsewhere.
     */
    public boolean wasIt2DImage(){
    	return m_2d;
    }

   /**
    * The imaging program of a session; Grab switches on it.
    */
   public enum ImagingProgram {
       Normal, FlatField, Geometry, BeamCheck, Geometry2, Qa, GeometryLerputus, CalcmA, CalibProFace
   }
}
