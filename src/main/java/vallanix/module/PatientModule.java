/*
 * Plugs the patient screen into the host application as a module. initModule stores the
 * application and its proxies, registers this object as the IPatientModule service and builds the
 * cloud service from settings. loadServices then fetches the file and DR patient services, and
 * createUI builds the PatientPanel once from those fields. Focus, selection and user calls are
 * passed on to the panel, so they need createUI to have run first. setPatient forwards patient
 * changes to the listeners that the add and remove methods maintain.
 */
package vallanix.module;

import java.util.ArrayList;

import javax.swing.JComponent;

import belsatec.cloud.CloudServices;
import belsatec.cloud.ICloudServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.admin.resource.AdminModuleRes;
import vallanix.patient.PatientPanel;

import ralradex.types.RxSettings;

import romexis_lib_dicom.iserver.IDicomProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iclient.IDRPatient;
import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iclient.IPatientChangedListener;
import romexis_lib_resource.iclient.IPatientChangedListenerRegister;
import romexis_lib_resource.iclient.IPatientModule;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public final class PatientModule extends RxPanel implements IRxModule,
		IPatientModule, IPatientChangedListenerRegister {
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IRxApplication m_App;
	private CUser m_CUser;
	private PatientPanel m_PatientPanel;
	private IDRPatient m_DRPatientService;
	private IFiles m_FilesService;
	private IAdminModule m_AdminModule;
	
	/**
	 * Listeners are called in registration order. A listener added twice is called twice, and one
	 * remove drops only one entry.
	 */
	private ArrayList<IPatientChangedListener> m_PatientChangedListeners = new ArrayList<IPatientChangedListener>(); 
	
	/**
	 * createUI sets this flag so that a later call returns without adding a second PatientPanel.
	 */
	private volatile boolean m_InitDone = false;

	public PatientModule() {
		super(1, null);
	}

	// IRxModule
	public void createUI() {
		if (m_InitDone)
			return;
		m_InitDone = true;

		// The panel gets m_FilesService as it is at this moment, so loadServices must run before
		// createUI or the panel receives null.
		m_PatientPanel = new PatientPanel(m_App, m_ResourceProxy,
				m_ImagingProxy, m_DicomProxy, m_FilesService, this);

		add(m_PatientPanel);
	}

	@Override
	public void setInitialFocus() {
		requestFocusInWindow();
		m_PatientPanel.setInitialFocus();
	}

	// IRxModule
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_App.registerService(IPatientModule.class, this);
		m_ResourceProxy = m_App.getResourceProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_AdminModule = new AdminModuleRes(m_App.getMainFrame(), app,
				m_ResourceProxy);
		
		// Each setting is read by numeric key with a default. A null proxy address is passed on
		// unchanged to CloudServices.
		String hostname = RxSettings.getGS(900, "localhost");
		String hostPort = RxSettings.getGS(901, "8080");
		String clientProxyAddress = RxSettings.getGS(903, null);
		String clientProxyPort = RxSettings.getGS(904, "0");
		// These defaults stay when parsing fails. The failure is printed to standard output and
		// initialization continues.
		int nPort = 8080;
		int nProxyPort = 0;
		// The configured value is parsed whatever its length, so "443" gives 443 and "8443"
		// gives 8443. Text that does not parse keeps 8080.
		if(hostPort != null){
			try{
				nPort = Integer.parseInt(hostPort);
			}
			catch(Exception ex){
				System.out.println("Could not parse " + hostPort + " to int");
			}
		}
		try{
			// A null string makes Integer.parseInt throw NumberFormatException, which is caught,
			// so nProxyPort stays 0.
			nProxyPort = Integer.parseInt(clientProxyPort);
		}
		catch(Exception ex){
			System.out.println("Could not parse " + clientProxyPort + " to int");
		}
		
		// The service is registered only after both ports are settled; for example, a port setting
		// of "abc" gives 8080.
		m_App.registerService(ICloudServices.class, new CloudServices(hostname, nPort, clientProxyAddress, nProxyPort));
	}



	// IRxModule
	public void loadServices() {
		m_FilesService = (IFiles) m_App.getServiceProvider(IFiles.class);
		m_DRPatientService = (IDRPatient) m_App
				.getServiceProvider(IDRPatient.class);
	}

	// IRxModule
	public void exitModule() {
	}

	// IRxModule
	@Override
	public String getName() {
		return "Patients";
	}

	// IRxModule
	public int[] getVersion() {
		// A new array is built on each call, so a caller that changes it does not affect later
		// results.
		final int version[] = { 0, 0, 0, 1 };
		return version;
	}

	// IRxModule
	public int getHelpCode() {
		// Returns 100 until createUI has built the panel, after which the panel supplies the code.
		int code = 100;
		if (m_PatientPanel != null)
			code = m_PatientPanel.getHelpCode();
		return code;
	}

	// IRxModule
	public void setSelected() {
		requestFocusInWindow();
		setInitialFocus();
		m_PatientPanel.setInitialFocus();
		m_PatientPanel.setSelected();
	}

	// IRxModule
	public void frameMoved() {

	}

	// IRxModule
	public JComponent getMainPanel() {
		return this;
	}

	// IRxModule
	public IAdminModule getAdminModule() {
		return m_AdminModule;
	}

	// IRxModule
	public boolean canClose() {
		return true;
	}

	// IPatientModule, used for application wide patient selection
	public void setPatient(CPatient cpatient) {
		// This module keeps no patient of its own and only forwards it. A listener must not add or
		// remove listeners inside patientChanged, because changing the ArrayList during the
		// for-each loop makes its iterator throw ConcurrentModificationException.
		if(m_PatientChangedListeners != null) {
			for(IPatientChangedListener listener : m_PatientChangedListeners) {
				listener.patientChanged(cpatient);
			}
		}
	}

	// IPatientModule
	public boolean needsPatient() {
		return false;
	}

	// IPatientModule
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		// The panel and the admin module are dereferenced without checks, so initModule and
		// createUI must have run.
		m_PatientPanel.setUser(cuser);
		m_AdminModule.setUser(cuser);
	}
	
	// IPatientModule
	public void activatePatientModule() {
		boolean force = false;
		
		this.m_App.selectModule(this, false);
	}
	
	private void onRecentPatients() {
		revalidate();
	}

	private void onTodaysPatients() {
		revalidate();
	}

	@Override
	protected void onOK() {

	}

	@Override
	public void addPatientChangedListener(IPatientChangedListener listener) {
		// Null is ignored, so setPatient never calls patientChanged on null.
		if(listener != null)
			m_PatientChangedListeners.add(listener);
	}

	@Override
	public void removePatientChangedListener(IPatientChangedListener listener) {
		if(listener != null)
			m_PatientChangedListeners.remove(listener);
	}
}
