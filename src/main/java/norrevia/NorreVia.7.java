package norrevia;
import java.rmi.RemoteException;
import java.util.LinkedList;

import dorvatec.capture.StitchingInfo;

import pmremote3d.ProMax3DRemote;

/**
 * <h2>NorreVia</h2><hr size="1"/>
 * <p> Public API with methods the Papaya3D application can call to reach the embedded ProMax3DRemote instance.
 * Methods that need a newer remote interface first check the RECPC software version and return a failure value
 * if that version does not support the call. A RemoteException in a call is printed and also reported as a failure value.
 @see ProMax3DRemote
 @see PmCBCTStatus
 </p>
 */
public class NorreVia implements PmCBCTStatus, Runnable 
{
	/**
	 * Manager Interface of ProMax3D.
	 */
	private  ProMax3DRemote cbctManager = null;
	/**
	 * RECPC Revsion as String like "1.5.21"
	 */
	private String m_RecpcSw = null;
	
	/**
	 * Current imageID posted from RECPC.
	 */
	private String m_ImageID = null;
	
	/**
	 * Posted Stitching info.
	 */
	private StitchingInfo[] m_stitschingInfo = null;
	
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
		if ((3<dParams.length)&&(dParams[3]> 0))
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
	
}
