package norrevia;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;

import pmremote3d.ProMax3DRemote;

public class NorreVia implements PmCBCTStatus, Runnable
{
    private boolean m_killthread=false;
    private boolean m_demoMode=false;
    private PmCBCTStatus m_ui = null;
    private Thread m_thread=null;
    private ProMax3DRemote cbctManager = null;

	private String m_destination;
	private int m_port = 5000;

    private int m_GeneralStatus = -1;
    private int m_FlatPanelType = -1;

    // how the last capture ended: 1 = failed, 2 = completed successfully
    private static int m_endReason;
    
    private double[] m_exposureParams = null;
    private String[] m_names = null;
    private String[] m_SerialNumbers = null;
    
    private double[] m_3DPos=null;
    private double[] m_jawInfo=null;
    private double[] m_doseParams=null;
    
    private double m_voxelSize, m_pixelSize, m_magnification;

    private String m_ProMaxSw=null, m_SensorSw=null, m_RecpcSw=null;
    
    private PrintWriter m_LogWriter=null;
    private String m_ImageID=null;
    
    private double [] m_artefactSettings = null;

    private int m_ProFaceMode=0;
    private int [] m_ProfaceFrameDimensions=null;

    public static final String[] generalStatusMessages;
    public static final String[] proMaxStatusMessages;
    public static final String[] sensorStatusMessages;
    public static final String[] recPcStatusMessages;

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
    		case FramesTransfered: 
    			System.out.println( "Frames Transfered from sensor " + value);
    			break;
    		case ReconstructionProgress: 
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
    }

    public void done()
    {
        System.out.println("Operation Completed successfully, Got ");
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
}
