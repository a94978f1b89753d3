package norrevia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import pmremote3d.ProMax3DRemote;

/**
 * Proxy for ProMax (3D / Mid / titanium) imaging software.
 **/
public class NorreVia implements PmCBCTStatus, Runnable
{
    // interface to the 3D library on the reconstruction PC
    private ProMax3DRemote cbctManager = null ;

    // the flat panel type used
    // 1 = Flat panel 1
    // 2 = Flat panel 2
    // 4 = Flat panel 3 (titanium 1313)
    private int m_FlatPanelType = -1 ;

    // data volume from last reconstruction:
    // an array of Hounsfield Unit (HU) values;
    // if you want the actual data volume as a two dimensional array,
    // look in m_data2D
    private short[] m_data = null;

    // data volume from last reconstruction:
    // a two dimensional vectors with Hounsfield Unit (HU) values;
    // if you want the actual data volume as a one dimensional array,
    // look in m_data
    private short[][] m_data2D = null;

    // the voxel dimensions of the data volume
    private int[] m_VoxelDimensions = null ;
    
    // the width and height for the raw input images
    private int[] m_rawFrameDimensions = null;
    
    // the number of dark frames used for the last reconstruction
    private int m_totalDarkFrames = 0;
    // the number of frames used for the last reconstruction
    private int m_totalFrames = 0;
    
    // the set of dark frames used for the last reconstruction
    private short[][] m_darkFrames = null;
    // the set of frames used for the last reconstruction
    private short[][] m_frames = null;
    
    // the flat field image
    private short[] m_flat = null;
    
    // the bad pixel map
    private short[] m_bad = null;
    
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
    
    // the software version of the reconstruction PC
    private String m_RecpcSw = null;
    
    // the image ID
    private String m_ImageID = null;

    // the settings for artefact removal
    private double[] m_artefactSettings = null;

    // the SMART pan (ProFace) mode
    private int m_ProFaceMode = 0;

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
    				String[] frameSetList = cbctManager.getFrameSetList(smartPan);
    				return frameSetList;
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
    

}
