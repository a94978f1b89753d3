package norrevia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import pmremote3d.ProMax3DRemote;

/**
 * Client for the Reconstruction PC's "CBCTManager" RMI service. One stub is cached in cbctManager
 * and shared by all calls. Most public methods connect on demand, read the server version and
 * refuse features the server is too old for. Rereconstruction runs on its own thread through
 * run().
 */
public class NorreVia implements PmCBCTStatus, Runnable
{	
	private boolean m_killthread = false;
	private boolean m_cancel = false;
	private Thread m_thread = null;
	private ProMax3DRemote cbctManager = null;
	private String m_destination;
	private int m_port = 5000;
	private int m_VoxelImageDownloadStatus = -1; // Initial value
	private short[] m_data = null;
	private short[][] m_data2D = null;
	private int[] m_VoxelDimensions = null;
	private double[] m_exposureParams = null;
	private String[] m_names = null;
	private String[] m_SerialNumbers = null;
	private double[] m_3DPos = null;
	private double[] m_jawInfo = null;
	private double m_voxelSize;
	private String m_ProMaxSw = null;
	private String m_SensorSw = null;
	private String m_RecpcSw = null;
	private PrintWriter m_LogWriter = null;
	private boolean m_logCommunication = false;
	private boolean m_logPerformance = false;
	private boolean m_RecPCSupportsLogging = false;
	private String m_ImageID = null;
	private double[] m_artefactSettings = null;
	private boolean m_justReconstruction = false;
	private boolean m_useArtefact = false;
	private double m_artefactLevel;
	private ImagingProgram m_imagingProgram = ImagingProgram.Normal;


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
						byte[] data = cbctManager.getDebugDataset(datasetName);
						return data;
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
}
