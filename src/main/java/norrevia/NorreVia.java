package norrevia;

import java.io.PrintWriter;

import dorvatec.capture.StitchingInfo;

import pmremote3d.ProMax3DRemote;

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
	
	private boolean m_cancel = false;
	
	private boolean m_demoMode = false;
	
	private PmCBCTStatus m_ui  =null;
	
	private Thread m_thread =null;
	
	private ProMax3DRemote cbctManager = null;
	
	private String m_fileNamePrefix;
	
	private String m_destination;
	
	/**
	 * Starts at defaultPort, 5000.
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
	private int m_VoxelImageDownloadStatus =-1;
	
	private int m_FlatPanelType=-1;
	
	/**
	 * Static, so one end reason is shared by every instance of this class rather than kept per
	 * session.
	 */
	private static int m_endReason =0;
	
	private short[] m_data = null;
	private short[][] m_data2D = null;
	private int[] m_VoxelDimensions = null;
	private int[] m_rawFrameDimensions = null;
	private int m_darkFramesReceived =0;
	private int m_framesReceived = 0;
	private int m_totalDarkFrames = 0;
	private int m_totalFrames =0;
	private short[][] m_darkFrames =  null;
	private short[][] m_frames =  null;
	private short[] m_flat =  null;
	private short[] m_bad =  null;
	private double[] m_exposureParams = null;
	private String[] m_names = null;
	private String[] m_SerialNumbers = null;
	private double[] m_3DPos = null;
	private double[] m_jawInfo = null;
	private double[] m_doseParams = null;
	private double m_voxelSize;
	private double m_pixelSize;
	private double m_magnification;
	
	private String m_ProMaxSw = null;
	private String m_SensorSw = null;
	private String m_RecpcSw = null;
	private PrintWriter m_LogWriter=null;
	private boolean m_logCommunication = false;
	private boolean m_logPerformance = false;
	private boolean m_RecPCSupportsLogging = false;
	
	private String m_ImageID =null;
	
	private double[] m_artefactSettings=null;
	
	private boolean m_justReconstruction = false;
	
	private boolean m_useArtefact = false;
	
	private double m_artefactLevel;
	
	private boolean m_captureWithArtefact = false;	
	
	private double[] m_centerParams=null;	
	
	private double[] m_filterSettings=null;
	
	private long m_cancelTime =0;
	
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
	private int m_sensorMode=0;
	private int m_sensorBinning = 0;
	private int m_geometryMode = 0;
	private int m_systemType=0;
	private int m_geometryPos = 0;
	private int m_geometryFrames = 1;
	private int m_QATarget = 0;
	private int m_QAResolution = 2;
	
	/**
	 * The default, 0, equals PROFACE_MODE_3D_ONLY.
	 */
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
	protected int m_swUpdateSatus = 0;
	
}
