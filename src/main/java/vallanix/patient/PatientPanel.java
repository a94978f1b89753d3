/*
 * Builds a tabbed panel for finding and opening patients. The tabs are an all-patients tab at
 * index 0, worklist and query/retrieve tabs added only when feature 8 is licensed, a find-by-image
 * tab, and a cloud tab added last when feature 28 is licensed. The constructor stores the proxies
 * and the cloud flag, then calls createUI, which reads them. setUser passes the user to the
 * sub-panels and enables or disables tabs by permission. getHelpCode maps the title of the
 * selected tab to a help code.
 */
package vallanix.patient;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import vallanix.res.ResResource;

import romexis_lib_dicom.iserver.IDicomProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iclient.IFiles;
import romexis_lib_resource.iclient.IPatientChangedListenerRegister;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CUser;

/**
 * Content panel used for displaying components and buttons necessary for patient opening and editing
 */
public final class PatientPanel extends RxPanel
{
	private PatientSelectionPanel m_PatientSelectionPanel;
	private WorklistPanel m_WorklistPanel;
	private DicomQRPanel m_DicomQRPanel;
	private FindByImagePanel m_FindByImagePanel;
	/**
	 * Stays null unless the cloud feature is licensed; it is only touched when m_CloudEnabled is
	 * true.
	 */
	private CloudManagementTabPanel m_CloudManagement;
	
	private JTabbedPane m_tabPane;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IPatientChangedListenerRegister m_PCLRegister;
	private IRxApplication m_App;
	private boolean m_CloudEnabled = false;
	/**
	 * Constructor
	 */
	public PatientPanel(IRxApplication app,
	                    IResourceProxy resourceProxy,
	                    IImagingProxy imagingProxy,
	                    IDicomProxy dicomProxy,
	                    IFiles filesService,
	                    IPatientChangedListenerRegister pclRegister)
	{
		super(1,null);
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy  = imagingProxy;
		m_DicomProxy    = dicomProxy;
		m_PCLRegister   = pclRegister;
		// Must be set before createUI, because both createUI and its tab listener read this flag.
		m_CloudEnabled 	= m_App.isModuleOrFeatureLicensed(28);
		createUI(filesService);	
	}

	/**
	 * Returns help code
	 */
	public int getHelpCode()
	{
		// Stays 100 when no tab is selected (index -1) or when the title matches none of the four
		// labels. For example, the cloud tab titled "Cloud Management" yields 100.
		int nHelpCode = 100;
		int nCurr = m_tabPane.getSelectedIndex();
		if(nCurr >= 0)
		{
			// Matching is by title text, so this relies on createUI using the same ResResource
			// labels as tab titles.
			String strTitle = m_tabPane.getTitleAt(nCurr);
			if(strTitle.equals(ResResource.L_ALL_PATIENTS))
				nHelpCode = 110;
			else if(strTitle.equals(ResResource.L_DICOM_WORKLIST))
				nHelpCode = 120;
			else if(strTitle.equals(ResResource.L_DICOM_QR))
				nHelpCode = 130;
			else if(strTitle.equals(ResResource.L_FIND_BY_IMAGE))
				nHelpCode = 140;
		}
		return nHelpCode;
	}

	/**
	 * Sets a user
	 */
	public void setUser(CUser cuser)
	{
		m_PatientSelectionPanel.setUser(cuser);
		m_DicomQRPanel.setUser(cuser);
		m_FindByImagePanel.setUser(cuser);
		// For a null user the sub-panels still receive null, but the enabled state of each tab is
		// left as it was.
		if(cuser != null)
		{
			// The worklist tab is in the pane only under this license; without it,
			// indexOfComponent would return -1 and no valid tab index exists.
			if(m_App.isModuleOrFeatureLicensed(8))
			{
				// Either permission 1 or permission 150 enables the worklist tab.
				if(cuser.hasPermission(1)  ||
				   cuser.hasPermission(150))
				{
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), true);
				}
				else
				{
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), false);
				}			
			}		
			if(m_App.isModuleOrFeatureLicensed(8))
			{
				// Permission 1 or 152 enables the query/retrieve tab.
				if(cuser.hasPermission(1)  ||
				   cuser.hasPermission(152))
				{
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_DicomQRPanel), true);
				}
				else
				{
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_DicomQRPanel), false);
				}
											
			}
			// The find-by-image tab is always added, so no license check is needed; permission 1,
			// 54 or 151 enables it.
			if(cuser.hasPermission(1) ||
			   cuser.hasPermission(54) ||
			   cuser.hasPermission(151))
			{
				m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_FindByImagePanel), true);
			}
			else
			{
				m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_FindByImagePanel), false);
			}
		}
	}


	public void setSelected(){}
	
	private void createUI(IFiles filesService)
	{
		m_PatientSelectionPanel = new PatientSelectionPanel(m_App,m_ResourceProxy, m_ImagingProxy, filesService);
		JPanel panelSelection = PanelFactory.createEmptyPanel(1);
		
		m_PatientSelectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_tabPane = new JTabbedPane();		
		// Added first, so this tab is index 0, which the call to setEnabledAt(0, ...) below relies
		// on.
		m_tabPane.add(m_PatientSelectionPanel, ResResource.L_ALL_PATIENTS);
				
		// Constructed even when not licensed and not added as a tab.
		m_WorklistPanel = new WorklistPanel(m_App,m_ResourceProxy, m_ImagingProxy, m_DicomProxy, filesService);
        if(m_App.isModuleOrFeatureLicensed(8))
		{
			m_tabPane.add(m_WorklistPanel, ResResource.L_DICOM_WORKLIST);
		}
			
		// Always constructed, because setUser calls m_DicomQRPanel.setUser whether or not its tab
		// is shown.
		m_DicomQRPanel = new DicomQRPanel(m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_PCLRegister);
        if(m_App.isModuleOrFeatureLicensed(8))
		{
			m_tabPane.add(m_DicomQRPanel, ResResource.L_DICOM_QR);
		}
			
		m_FindByImagePanel = new FindByImagePanel(m_App, m_ResourceProxy, m_ImagingProxy, filesService);
		m_tabPane.add(m_FindByImagePanel, ResResource.L_FIND_BY_IMAGE);
		
		// The cloud tab must stay the last tab added, because the change listener identifies it by
		// the last index.
		if(m_CloudEnabled)
		{
			m_CloudManagement = new CloudManagementTabPanel(m_App, m_ResourceProxy, m_ImagingProxy);
			m_tabPane.add(m_CloudManagement, "Cloud Management");
		}
		
		m_tabPane.setEnabledAt(0, true);
		m_tabPane.setAlignmentX(RxPanel.LEFT_ALIGNMENT);	
		// Each time the selection changes, the listener refreshes cloud imports and sent cases
		// when the last tab is selected.
		m_tabPane.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ce) {
						int tabIndex = m_tabPane.getSelectedIndex();
						// With features 8 and 28 licensed there are five tabs (all, worklist,
						// query/retrieve, find by image, cloud), so no is 4 and selecting index 4
						// triggers the refresh.
						int no = m_tabPane.getTabCount() - 1;
						if(m_CloudEnabled && tabIndex == no) // The Cloud tab is selected
						{
							m_CloudManagement.onCloudImport();
							m_CloudManagement.onGetSentCases();
						}
					}
				});
				
	
		panelSelection.setAlignmentX(Component.LEFT_ALIGNMENT);		
		panelSelection.add(m_tabPane);
		add(panelSelection);
	}
	
	/**
	 * Gives initial focus to GUI component of this content panel
	 */
	@Override
	public void setInitialFocus()
	{
		// This panel takes focus first, and the all-patients panel then sets its own initial
		// focus.
		requestFocusInWindow();
		if(m_PatientSelectionPanel != null)
			m_PatientSelectionPanel.setInitialFocus();	
	}
	
	/**
	 * Handles display content of recent patients
	 */
	private void onRecentPatients()
	{
		revalidate();	
	}

	/**
	 * Handles display content for today's patients
	 */
	private void onTodaysPatients()
	{
		revalidate();			
	}

	/**
	 * Handles "Ok" button activation
	 */
	@Override
	protected void onOK(){}

	/**
	 * Handles "Cancel" button activation
	 */
	@Override
	protected void onCancel()
	{
		revalidate();
	}
}
