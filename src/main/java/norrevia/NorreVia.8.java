package norrevia;
import java.io.Serializable;
import java.rmi.RemoteException;

import pmremote3d.ProMax3DRemote;

/**
 * Client-side wrapper around a ProMax3DRemote stub. A non-null m_RecpcSw marks a live connection:
 * it holds the string returned by cbctManagerConnect, which is null when connecting fails.
 */
public class NorreVia implements PmCBCTStatus, Runnable { 

    private ProMax3DRemote cbctManager = null;
    private String m_destination;
    /**
     * Used when reconnecting after a RemoteException, unless m_port is set elsewhere.
     */
    private int m_port = 5000;
    private String m_RecpcSw = null;
    private boolean m_useArtefact = false;
    private double m_artefactLevel;
    private boolean m_real_time_preview = false;
    private boolean m_ProFacePreview = false; 
    private int m_OutFovModel = 1;

    private boolean m_2d = false;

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
    * A hand-written, enum-like type with a fixed set of nine constants. Identity is the only
    * equality, so every constant must exist exactly once.
    */
   public static final class ImagingProgram implements Serializable, Comparable {
       public static final ImagingProgram Normal;
       public static final ImagingProgram FlatField;
       public static final ImagingProgram Geometry;
       public static final ImagingProgram BeamCheck;
       public static final ImagingProgram Geometry2;
       public static final ImagingProgram Qa;
       public static final ImagingProgram GeometryLerputus;
       public static final ImagingProgram CalcmA;
       public static final ImagingProgram CalibProFace;
       private static final ImagingProgram[] VALUES;
       private final String name;
       private final int ordinal;
       private ImagingProgram(final String name, final int ordinal) {
          this.ordinal = ordinal;
          this.name = name;
       }
       /**
        * Refusing to clone keeps each constant unique, which the identity-based equals and
        * hashCode depend on.
        */
       protected final Object clone() throws CloneNotSupportedException {
          throw new CloneNotSupportedException();
       }
       public int compareTo(final ImagingProgram o) {
          final ImagingProgram other = o;
          // Ordinals range from 0 to 8, so the difference stays between -8 and 8 and cannot
          // overflow.
          return this.ordinal - other.ordinal;
       }
       public int compareTo(final Object o) {
          // A non-ImagingProgram argument throws ClassCastException, and null throws
          // NullPointerException.
          return compareTo((ImagingProgram) o);
       }
       public final boolean equals(final Object other) {
          return this == other;
       }
       public final Class<ImagingProgram> getDeclaringClass() {
          // Because the class is final, the superclass is always Object and this always returns
          // ImagingProgram.class.
          final Class clazz = this.getClass();
          final Class zuper = clazz.getSuperclass();
          return ((zuper == Object.class) ? clazz : zuper);
       }
       public final int hashCode() {
          return System.identityHashCode(this);
       }
       public final String name() {
          return this.name;
       }
       public final int ordinal() {
          return this.ordinal;
       }
       /**
        * Matching is exact and case-sensitive against name(). An unknown name throws
        * IllegalArgumentException.
        */
       public static ImagingProgram valueOf(final String name) {
          if (name == null) throw new NullPointerException("Name is null");
          for (int i = 0; i < VALUES.length; i++) {
             if (VALUES[i].name.equals(name)) return VALUES[i];
          }
          throw new IllegalArgumentException(name);
       }
       public static final ImagingProgram[] values() {
          // A copy is returned so callers cannot reorder or replace the shared array.
          return (ImagingProgram[]) VALUES.clone();
       }
       public String toString() {
          return this.name;
       }
       static {
          Normal = new ImagingProgram("Normal", 0);
          FlatField = new ImagingProgram("FlatField",  1);
          Geometry = new ImagingProgram("Geometry", 2);
          BeamCheck = new ImagingProgram("BeamCheck", 3);
          Geometry2 = new ImagingProgram("Geometry2", 4);
          Qa =new ImagingProgram("Qa", 5);
          GeometryLerputus = new ImagingProgram("GeometryLerputus", 6);
          CalcmA = new ImagingProgram("CalcmA", 7);
          CalibProFace = new ImagingProgram("CalibProFace", 8);
          // The array order must match the ordinals, so that values()[i].ordinal() == i holds for
          // 0 to 8.
          VALUES = new ImagingProgram[] {Normal, FlatField, Geometry, BeamCheck,
                Geometry2, Qa, GeometryLerputus, CalcmA, CalibProFace};
       }
    }

}
