package torrotor.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.implant.ImplantUI;
import torrotor.implant.SectionUI;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.SliceController;
import torrotor.renderer.RendererPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.Overlay;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
	// Members
	public IRxApplication m_App;

	// UI panels
	public VoxelCubeUI		m_VoxelCubeUI;
	public PanoramicUI		m_PanoramicUI;
	public SectionUI 		m_SectionUI;
	public ImplantUI 		m_ImplantUI;
	public TMJUI 			m_TMJUI;
	public SurfaceScanUI	m_SurfaceScanUI;
	private JPanel			m_MainPanel;

	public ImageController	m_ImageController;
	public VoxelCube		m_VoxelCube;
	protected CubeOrientation m_ExplorerOrientation;
	protected CubeOrientation m_PanoramicOrientation;
	protected AbstractRenderingPanel m_RendererPanel;
	protected JTabbedPane m_TabbedPane;

	public AbstractUI		m_CurrentUI;

	public AbstractButton	m_ButtonMeasureLength;
	public AbstractButton	m_ButtonMeasureAngle;
	protected JPanel		m_ToolBarPanel;

	private VolumePreview	m_VolumePreview;

	// Parameters
	protected boolean		m_PanoramicEnabled = false;
	protected boolean 		m_SectionalEnabled = false;
	protected boolean		m_ImplantEnabled = false;
	protected boolean		m_TMJEnabled = true;
	protected boolean		m_SurfaceScanEnabled = true;
	/**
	 * These indices must match the order in which createUI adds tabs: Volumes at 0, Explorer at 1,
	 * then each enabled tab in turn.
	 */
	protected int			m_PanoramicIndex = 2;
	protected int			m_SectionIndex = 3;
	protected int			m_ImplantIndex = 3;
	protected int			m_TMJIndex = 4;
	protected int			m_SurfaceScanIndex = 5;

	public boolean			m_RenderingEnabled = false;
	public boolean			m_NewRenderingEnabled = false; // use RendererPanelRT instead of RendererPanel

	private RadiologyDlg						m_RadiologyDlg;
	private RadiologyCtrl3d					m_RadiologyCtrl;

	protected class ModuleAdapter extends ComponentAdapter
	{	
		@Override
		public void componentMoved(ComponentEvent e)
		{
		}
		@Override
		public void componentResized(ComponentEvent e)
		{
		}
	}

	public void createUI()
	{
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		createToolBar();
		create3dRadiologyModule();
		JPanel panel = createComboPanel();
		panel.setAlignmentY(Component.CENTER_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		add(m_ToolBarPanel, BorderLayout.NORTH);
		fillButtonArrays();

		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_TabbedPane.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// The explorer and panoramic views each get their own orientation of the same cube, so
		// each can be rotated separately.
		m_ExplorerOrientation = new CubeOrientation(m_VoxelCube);
		m_PanoramicOrientation = new CubeOrientation(m_VoxelCube);

		// When rendering is disabled, m_RendererPanel stays null and VoxelCubeUI receives null.
		if (m_RenderingEnabled)
		{
			if (m_NewRenderingEnabled)
				m_RendererPanel = new RendererPanelRT(this, m_ImageController, m_VoxelCube, m_ExplorerOrientation, m_PanoramicOrientation);
			else
				m_RendererPanel = new RendererPanel(this, m_ImageController, m_VoxelCube, m_ExplorerOrientation, m_PanoramicOrientation);
		}
		SliceController sliceController = new SliceController(m_ImageController, m_ExplorerOrientation);
		
		// Panel for VoxelCubeUI
		m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), m_VoxelCube, m_ExplorerOrientation, m_RenderingEnabled, m_RendererPanel, this, m_ImageController, sliceController);
		// VoxelCubeUI must be registered for module and image changes before any tab selection can
		// reach it.
		this.addModuleChangeListener(m_VoxelCubeUI);
		m_ImageController.addImageChangeListener(m_VoxelCubeUI);
		JPanel cubePanel =  PanelFactory.createEmptyPanel(1);
		cubePanel.setLayout(new java.awt.BorderLayout());
		cubePanel.add(m_VoxelCubeUI);
		cubePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_VoxelCubeUI.setOpaque(false);

		m_TabbedPane.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent ce)
			{			
				int index = m_TabbedPane.getSelectedIndex();

				// Before CBCT initialization, any tab past Volumes starts it. Tabs past Explorer,
				// other than surface scan, are switched back to Explorer (index 1), and the
				// requested index is kept in m_GoToAfterCBCTInit. Calling setSelectedIndex from
				// inside this listener fires stateChanged again with the new index.
				if(index > 0 && !m_CBCTInitDone )
				{
					initCBCTPanels(index, false);
					if (index > 1)
					{
						if(index != m_SurfaceScanIndex)
							m_TabbedPane.setSelectedIndex(1);
						m_GoToAfterCBCTInit = index;
					}

					return;

				}
				// While initialization runs, tabs past Explorer are held on Explorer, and the
				// requested index replaces any earlier one.
				if(m_CBCTInitInProgress)
				{
					System.out.println("Img3DModule:CBCTInitInProgress");
					if (index > 1)
					{
						m_TabbedPane.setSelectedIndex(1);
						m_GoToAfterCBCTInit = index;	
					}
					return;
				}

				// Init (first time) 2D panels
				if(!m_CBCTInitDone && index == 0)
				{
					enableExplorerButtons(true);
					enableImagingButtons(false);
				}
				if(!m_CBCTInitDone && index == 1)
				{
					enableExplorerButtons(true);
					enableImagingButtons(m_VoxelCube.getCImage() != null);
					initCBCTPanels(index, false);
				}
				if(!m_CBCTInitDone && index > 1 && index < m_SurfaceScanIndex)
				{
					m_TabbedPane.setSelectedIndex(1);
					initCBCTPanels(index, true);
				}
				if(!m_SurfaceScanInitDone && index == m_SurfaceScanIndex
						&& m_SurfaceScanEnabled)
				{
					m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
					initSurfaceScanPanel(index);
					enableExplorerButtons(false);
					enableImagingButtons(false);
					enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
				}

				if((index == 0 || index == 1))
				{
					m_CurrentUI = m_VoxelCubeUI;
				}

				// Handle UI change events
				if(m_CBCTInitDone && index != m_SurfaceScanIndex)
				{
					if(index == 0)
					{
						enableImagingButtons(false);
						enableExplorerButtons(true);
					}
					else if(index == 1)
					{
						enableImagingButtons(m_VoxelCube.getCImage() != null);
						enableExplorerButtons(true);
					}
					else
					{
						// With no image loaded, every tab past Explorer falls back to Explorer.
						// That selection change re-enters this listener with index 1.
						if(m_VoxelCube.getCImage() == null)
							m_TabbedPane.setSelectedIndex(1);
						if(index == m_PanoramicIndex && m_PanoramicEnabled)
						{
							m_CurrentUI = m_PanoramicUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
						else if(index == m_SectionIndex && m_SectionalEnabled)
						{
							m_CurrentUI = m_SectionUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
						else if(index == m_ImplantIndex && m_ImplantEnabled)
						{		
							m_CurrentUI = m_ImplantUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
						else if(index == m_TMJIndex && m_TMJEnabled)
						{
							m_CurrentUI = m_TMJUI;
							enableImagingButtons(m_VoxelCube.getCImage() != null);
							enableExplorerButtons(false);
						}
					}
					// Measurement tools are deselected on every switch between CBCT tabs, so a
					// tool does not stay armed in a different view.
					m_ButtonMeasureAngle.setSelected(false);
					m_ButtonMeasureLength.setSelected(false);
				}

				if(m_SurfaceScanInitDone && index == m_SurfaceScanIndex
						&& m_SurfaceScanEnabled)
				{
					m_CurrentUI = m_SurfaceScanUI;
					enableImagingButtons(false);
					enableExplorerButtons(false);

					// Check if a pro face was left unassigned
					if(m_VoxelCube.getCImage() != null && m_ImageController != null)
					{
						LinkedList<Overlay> overlays = m_ImageController.getOverlays(null);

						if(overlays != null && !overlays.isEmpty())
						{
							CImage profaceCImage;

							// Every type 1 overlay is checked in turn, so when several differ from
							// the current scan, the last one is the one left loaded.
							for(Overlay overlay : overlays)
							{
								if(overlay != null && overlay.getType() == 1)
								{
									profaceCImage = m_ImageController.getProFaceCImage(overlay);

									// The image is only reloaded when no scan is shown or its ID
									// differs, so returning to this tab does not reload the same
									// scan.
									if(m_SurfaceScanUI.getCurrentScan() == null
											|| profaceCImage.getImageID() != m_SurfaceScanUI.getCurrentScan().getImageID())
										m_SurfaceScanUI.setCImage(profaceCImage);
								}
							}
						}
					}

					enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
				}
				// Only fired once some panel set has been initialized. m_CurrentUI must be
				// non-null at this point.
				if(m_CBCTInitDone || m_SurfaceScanInitDone)
					fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
			}
		});

		m_MainPanel = PanelFactory.createEmptyPanel(1);
		m_MainPanel.setLayout(new java.awt.BorderLayout());
		m_MainPanel.add(m_TabbedPane);
		m_MainPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Add VolumePreview panel
		JPanel volumePanel = PanelFactory.createEmptyPanel(1);
		m_VolumePreview = new VolumePreview(this);
		m_VolumePreview.addVolumeList(volumePanel);
		m_TabbedPane.addTab(ResImg3D.L_VOLUMES, volumePanel);

		m_TabbedPane.addTab(ResImg3D.L_EXPLORER, cubePanel);
		// Explorer is the current UI until another tab is initialized and selected.
		m_CurrentUI = m_VoxelCubeUI;

		// The EPanel is a dummy JPanel that displays "No image loaded".
		// It is displayed for all tabs where a real CBCT manipulation panel has not yet been created.
		class EPanel extends JPanel
		{
			public EPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
				add(new JLabel(ResImg3D.MSG_NO_IMAGE_LOADED));
			}
			/**
			 * Visibility is passed on to the "No image loaded" label as well as the panel.
			 */
			public void setVisible(boolean v)
			{
				super.setVisible(v);
				try
				{
					if(getComponentCount() > 0)
					{
						Component c = getComponent(0);
						if(c != null)
							c.setVisible(v);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		}

		if(m_PanoramicEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_PANORAMIC, new EPanel());
		}
		if(m_SectionalEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_CROSS_SECTION, new EPanel());
		}
		if(m_ImplantEnabled)
		{
			m_TabbedPane.addTab(ResImg.L_IMPLANT, new EPanel());
		}
		if(m_TMJEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_TMJ, new EPanel());
		}
		if(m_SurfaceScanEnabled)
		{
			m_TabbedPane.addTab(ResImg3D.L_PROFACE, new EPanel());
		}
		add(m_MainPanel, BorderLayout.CENTER);

		this.addComponentListener(new ModuleAdapter());

		KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyManager.addKeyEventDispatcher(new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent ke)
			{
				// This dispatcher is global to the application, so it only acts while this
				// module's main panel is showing. Returning true consumes the Delete press even
				// when nothing is selected or the user answers No.
				if(ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED
						&& m_MainPanel.isShowing())
				{
					Model2D currentModel2D = m_CurrentUI.getCurrentModel2D();
					if(currentModel2D != null)
					{
						// Stays NO_OPTION for a model that is not a view type and not type 1 or 2,
						// so such a model is never deleted.
						int opt = JOptionPane.NO_OPTION;
						if(currentModel2D.viewType())// View type
						{
							opt = JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						}
						else if(currentModel2D.getType() == 1)
						{
							opt = JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						}
						else if(currentModel2D.getType() == 2)
						{
							opt = JOptionPane.showConfirmDialog(Img3DModule.this, ResImg.L_DELETE + " " + ResImg3D.L_NERVE + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						}
						if(opt == JOptionPane.YES_OPTION)
						{
							m_CurrentUI.deleteCurrentModel2D();

							// Clear the selected model
							m_CurrentUI.setCurrentModel2D(null);
						}
					}
					return true;
				}
				return false;
			}
		});
	}

	protected void create3dRadiologyModule()
	{
		// Without this license the radiology dialog and controller are never created and remain
		// null.
		boolean radiologyLicensed  = m_App.isModuleOrFeatureLicensed(25);
		if(!radiologyLicensed)
			return;
		
		m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
		m_RadiologyCtrl = new RadiologyCtrl3d(m_VoxelCube, m_RadiologyDlg.getPanel());
		m_ImageController.addImageChangeListener(m_RadiologyCtrl);
	}
	public boolean m_CBCTInitDone = false;
	/**
	 * Volatile, so a write from any thread is seen by the tab listener.
	 */
	public volatile boolean m_CBCTInitInProgress = false;
	public boolean m_SurfaceScanInitDone = false;

	// Tab the user selected while CBCT initialization was pending or in progress,
	// so that it can be selected once initialization has been done.
	public volatile int		m_GoToAfterCBCTInit = 1; 

	ProgressMonitor m_InitMonitor;
	RxDialog m_ToolPopUp;
	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;
}
