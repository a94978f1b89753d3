/*
 * Contract a module uses to reach the host application. It covers session state such as the
 * current user and patient, proxies for each server area, local settings, the client workstation
 * device and camera communication. It also offers a service registry keyed by Class, module
 * selection, license checks, layout and rendering mode flags, the main frame, and registration of
 * IRxAppListener callbacks for patient, user, module and dental unit changes.
 */
package belsatec.imodule;

import java.util.LinkedList;

import javax.swing.JFrame;

import garrerex.DentalUnit;
import garrerex.IntraCamComm;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import romexis_lib_dicom.iserver.IDicomProxy;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_dr.iserver.IDentalRecordProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

import romexis_lib_scheduler.iserver.ISchedulerProxy;

public interface IRxApplication {
	

	public void loginDone(CUser cuser);
	/**
	 * The boolean result reports whether the change happened, and callers should check it.
	 */
	public boolean setActivePatient(CPatient cpatient);
	public boolean closePatient();
	public boolean setWorklistEntry(CWorklistEntry worklistEntry);
	public LinkedList<CUser> getUserList(boolean getFromServer);
	
	public CUser getCurrentUser();
	public CPatient getCurrentPatient();
	
	public IBaseProxy getBaseProxy();
	public IImagingProxy getImagingProxy();
	public IDentalRecordProxy getDentalRecordProxy();
	public IResourceProxy getResourceProxy();
	public ISchedulerProxy getSchedulerProxy();
	public IDicomProxy getDicomProxy();

	public CLocalSettings getLocalSettings();
	public Device getClientWorkstation();
	
	/** 
	 * @deprecated use IntraCamComm instead
	 * */
	@Deprecated
	public DentalUnit getGarreRexUnit();
	public IntraCamComm getIntraCamComm();
	
	
	/**
	 * Pairs with getServiceProvider: a provider registered under a Class is looked up by that same
	 * Class object.
	 */
	public void registerService(Class cls, Object provider);
	public Object getServiceProvider(Class cls);
	
	public void selectModule(IRxModule module, boolean force);
	public void selectClinicCareModule(String strCmd, boolean force);
	
	public boolean isModuleOrFeatureLicensed(int moduleOrFeatureCode);
	
	public boolean isInSmallXMode();
	public boolean isInSmallYMode();
	public boolean isInClinicCareMode();
	public boolean isInPmBridgeMode();
	
	
	public JFrame getMainFrame();
	
	public boolean isRenderingEnabled();
	public boolean isNewRenderingEnabled();
	
	public void addAppListener(IRxAppListener listener);
	
	
}
