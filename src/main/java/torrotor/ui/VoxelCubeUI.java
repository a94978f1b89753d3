/*
 * Builds and drives a three-plane slice explorer for a voxel cube: three ScrollPanels show the X,
 * Y and Z slices, an optional 3D renderer panel sits beside the Z panel, and a narrow side column
 * holds collapsible adjust, annotation and 3D sections that m_PanelFiFo opens and closes. A single
 * ActionController, created with the key "E", carries slice, mode and annotation changes between
 * the panels, the renderer and this class, which also listens for module, image, slice and
 * action-mode events to keep buttons, the thickness combo and the layout in step. Views are
 * written out as CView3d attribute lists by getViewAttributes and read back by setView using the
 * same numeric codes and axis keys. Most bulk updates first switch the controller's generation
 * state off and set it back afterwards, so the views are redrawn once when the update ends rather
 * than at every step.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.ShowHideSettingDlg;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import romexis_laf.LAFConstants;

import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

public class VoxelCubeUI
		extends AbstractUI
		implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener

{
		private boolean m_IsRescaling;
		/**
		 * Listener on m_ComboResample that pushes a picked thickness to both controllers; code
		 * that selects a combo index itself removes it first and adds it back after, because
		 * JComboBox fires an action event on every programmatic selection.
		 */
		private Action m_ResamplingAction;
		/**
		 * Items are multiples of m_PixelSize in millimetres followed by one blank item; index i
		 * stands for a thickness of i + 1 slices, and the blank last item is chosen when the three
		 * axes have different thicknesses.
		 */
		private JComboBox m_ComboResample;
		/**
		 * Pixel size in millimetres used to label the combo items; 0.16 until an image with a
		 * positive pixel size loads, and the items are rebuilt only when a new image brings a
		 * different size.
		 */
		private double m_PixelSize = 0.16;
		/**
		 * Id of the image last set up by setImageVisible, which does its full setup only when the
		 * current image id differs; image event 3 resets it to 0 so the next image counts as new.
		 */
		private int m_CurrentImageId;
		/**
		 * Slice viewers for the X, Y and Z directions; each is registered as a slice change
		 * listener on m_Controller in create_GUI.
		 */
		private ScrollPanel m_PanelX, m_PanelY, m_PanelZ;
				
		/**
		 * BoxLayout wrappers around the three slice panels and the renderer; maximize and restore
		 * methods force their minimum, maximum, preferred and current sizes to the same Dimension
		 * so BoxLayout cannot stretch them.
		 */
		private JPanel m_ContainerX, m_ContainerY, m_ContainerZ, m_ContainerR;
		
		/**
		 * Guard for restorePanels: while false it returns at once. It is set true by maximizeR and
		 * module switches, and cleared only by a restorePanels call with stillNeeded false.
		 */
		private boolean m_RestoringNeeded = true;
		
		/**
		 * Outer panel of the view area; its size, stored by the resize listener, is the basis for
		 * every maximize and restore size.
		 */
		private JPanel m_CenterPanel;
		private JPanel m_ControlPanel;
		/**
		 * Upper row holds the Y then X containers, lower row the Z container and then the renderer
		 * container or a message label.
		 */
		JPanel m_CenterPanelUpper, m_CenterPanelLower;
		// Button for switching between views
		private JToggleButton m_ButtonVFront;
		private JToggleButton m_ButtonVBack;
		private JToggleButton m_ButtonVLeft;
		private JToggleButton m_ButtonVRight;
		private JToggleButton m_ButtonVUp;
		private JToggleButton m_ButtonVDown;

		// Listener for Panel View Buttons
		private ActionListener m_FrontVListener;
		private ActionListener m_BackVListener;
		private ActionListener m_RightVListener;
		private ActionListener m_LeftVListener;
		private ActionListener m_UpVListener;
		private ActionListener m_DownVListener;

		/**
		 * Created only when a renderer panel exists, so every use outside create_GUI either checks
		 * for null or runs in renderer-only paths.
		 */
		private JToggleButton m_CropButton;
		/**
		 * Toggle for cube move and rotate; it starts selected, and selecting any draw tool, crop
		 * or region growing clears it.
		 */
		private JToggleButton m_EditCubeButton;
		/**
		 * Enabled by updateViews only when at least one annotation view carries this UI's key; its
		 * tool tip switches with that state.
		 */
		private JToggleButton m_RegionGrowButton;
		/**
		 * Opens the DigitalCast dialog through onFilter; hideButtonsFromViewer can hide it.
		 */
		private AbstractButton m_FilterButton;
		/**
		 * Handed to each new ReslicerDlg along with this UI.
		 */
		private JToggleButton m_ResliceDlgButton;

		// Panel to store all panel buttons
		private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		/**
		 * Central controller for slices, modes and annotations; all three ScrollPanels, this UI
		 * and the renderer subscribe to it.
		 */
		ActionController m_Controller;
		
		private Action m_ActionMaxR;
		private Action m_ActionRestore;
		private Action m_ActionQuickshot;
		
		/**
		 * Each label panel is the clickable header of its section; its fourth child is the JLabel
		 * registered with m_PanelFiFo next to the section panel.
		 */
		private JPanel m_AdjustPanel, m_AdjustLabelPanel;
		private JPanel m_RendPanel, m_RendLabelPanel;
		private JPanel m_AnnotationPanel, m_AnnotationLabelPanel;
		
		/**
		 * Created in createButtonPanel with the module's local setting 16 (87 when unset);
		 * action-mode event 47 copies its values back into that setting.
		 */
		private ShowHideSettingDlg m_ShowHideDlg;
		
		/**
		 * Built together with the region grow button in createAnnotationPanel; it is given the
		 * current ROI whenever a model of type 9 to 12 is selected while it is visible.
		 */
		private RegionGrowDlg m_RegionGrowDlg;
		
		/**
		 * Returned by reReconstruct(); useHUCorrection() returns m_HUCorrection the same way.
		 */
		public boolean m_ReReconstruct;
		public boolean m_HUCorrection;
		
		/**
		 * Latest reslicer dialog; a button press creates a new one unless this one is still
		 * showing.
		 */
		private ReslicerDlg m_ReSlicerDlg;
		
		/**
		 * True when updateViews found an annotation view keyed to this UI; it drives the region
		 * grow button's enabled state.
		 */
		private boolean m_Regions = false;
	
		/**
		 * The superclass stores the cube, orientation, renderer and controllers; the
		 * ActionController has to exist before create_GUI because every ScrollPanel takes it, and
		 * m_PanelFiFo has to exist because create_GUI registers the three side sections in it.
		 * m_Selected starts true so the controller's generation state is switched on after setup.
		 */
		public VoxelCubeUI(JFrame owner,
			VoxelCube cube,
			CubeOrientation orient,
			boolean enableRenderer,
			AbstractRenderingPanel rendererPanel,
			Img3DModule img3DModule,
			ImageController imageController,
			SliceController sliceCtrl)
		{
			super(owner, cube, orient, enableRenderer, rendererPanel, img3DModule, imageController);

			m_Controller = new ActionController(m_ImageController, m_VoxelCube, m_Orientation, sliceCtrl, "E");
			m_PanelFiFo = new PanelFiFo();
			
			create_GUI();
			m_Selected = true;
		}
		
		@Override
		public String getUIKey(){
			return "E";
		}
		
		@Override
		public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
			LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
			ViewAttrib viewAttr;
			// Formatting with m_DecimalFormat and parsing back rounds the stored value to the
			// format's precision, so a view saved and restored yields the rounded thickness and
			// distance rather than the raw double.
			viewAttr = createViewAttrib(viewId, 4, "Z", Double.valueOf( m_DecimalFormat.format( m_Controller.getAxialThickness() ) ).doubleValue() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "Z", Double.valueOf(m_DecimalFormat.format(m_Controller.getAxialDistance())).doubleValue() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 4, "X", Double.valueOf(m_DecimalFormat.format(m_Controller.getSagittalThickness())).doubleValue() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "X", Double.valueOf(m_DecimalFormat.format(m_Controller.getSagittalDistance())).doubleValue() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 4, "Y", Double.valueOf(m_DecimalFormat.format(m_Controller.getCoronalThickness())).doubleValue() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "Y", Double.valueOf(m_DecimalFormat.format(m_Controller.getCoronalDistance())).doubleValue() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 6, "Z", m_PanelZ.getPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "Z", m_PanelZ.getRowCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 6, "Y", m_PanelY.getPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "Y", m_PanelY.getRowCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 6, "X", m_PanelX.getPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "X", m_PanelX.getRowCnt());
			attributes.add(viewAttr);
			// Sharpen is written only when nonzero; setView uses 0 when code 22 is absent, so both
			// cases restore the same value.
			if (m_ImageController.getSharpen() != 0){
				viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
				attributes.add(viewAttr);
			}
			// Renderer settings go in only when the caller asks for them and a renderer exists;
			// setView reads them back only when code 13 is present.
			if (includeRenderer && m_RendererPanel != null) {
				viewAttr = createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 27, getUIKey(), m_ImageController.getRendMode());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt());
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale());
				attributes.add(viewAttr);
				double rendCut = m_ImageController.getRendCut();
				viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);
				attributes.add(viewAttr);
				// The translation vector is split into three scalar attributes, codes 19, 20 and
				// 21 for x, y and z, because each ViewAttrib carries a single value.
				Vector3d translation = m_ImageController.getRendTranslation();
				viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
				attributes.add(viewAttr);
			}
			return attributes;
		}
		
		/**
		 * Handles three module event ids: 1 toggles zoom mode, 2 toggles the annotation overlay,
		 * and 3 means the active module changed, which moves the shared renderer in or out of this
		 * UI; other ids are ignored.
		 */
		public void moduleChangePerformed(ModuleChangeEvent event) {
			int id = event.getID();
			boolean on = event.on();
			if (id == 1) {
				// Turning zoom on clears the crop toggle first; the controller's zoom mode then
				// follows the event flag either way.
				if (event.on() && m_CropButton != null) {
					m_CropButton.setSelected(false);
				}
				m_Controller.setZoomMode(on);
			} else if (id == 2) {
				m_Controller.showOverlay(on);
				// Hiding the overlay also clears the text and arrow draw buttons so no draw tool
				// stays armed on a hidden layer.
				if (!on) {
					m_DrawArrowButton.setSelected(false);
					m_DrawTextButton.setSelected(false);
				}
			} else if (id == 3) {
				// Every module switch clears draw tools and edit state, and the overlay follows
				// the module's show/hide button; m_CurrentModel2D is dropped because a selection
				// from the other module must not be edited here.
				unselectAnnotationButtons();
				m_Controller.setDefaultEditState();
				m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
				m_CurrentModel2D = null;
				if (m_RendereringEnabled) {
					m_CropButton.setSelected(false);
					// When this UI becomes active it takes over the renderer: restorePanels(true,
					// false) lays out the three slice panels and clears the guard, then after
					// renderer and controller setup the guard is set again and
					// restorePanels(false, true) re-sizes all panels with the renderer present
					// while leaving the guard set.
					if (event.getModuleKey() == getUIKey()) {
						m_ContainerR.add(m_RendererPanel);
						restorePanels(true, false);
						m_RendererPanel.setGenerationState(getUIKey());
						m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
						m_Selected = true;
						m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
						updateRendButtonStates();
						updateRendSliderValues();
						onShowAll();
						m_RestoringNeeded  = true;
						restorePanels(false, true);			
						if (m_Threshold1Slider != null){
							m_Threshold1Slider.requestFocus();
						}
					} else {
						// Another module took over: generation stops, the guard is set so the next
						// activation re-lays out, and the renderer loses its maximize buttons, its
						// container and its three slice planes before one redraw.
						m_Selected = false;
						m_Controller.setGenerationState(false);
						m_RestoringNeeded = true;
						m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
						m_ContainerR.remove(m_RendererPanel);
						m_RendererPanel.setShowX(false);
						m_RendererPanel.setShowY(false);
						m_RendererPanel.setShowZ(false);
						m_RendererPanel.doUpdate();
					}
				} else if (event.getModuleKey() == getUIKey()) {
					m_Controller.setGenerationState(true);
				} else {
					m_Controller.setGenerationState(false);
				}
			}
		}
		
		
		
		/**
		 * Dispatches image events by id: 1 rebuilds annotation views, 4 stores the current state
		 * as an explorer view, 3 clears everything, 2 sets up a newly shown image, 5 resets
		 * cursors, 6 copies the cube's window and level to the sliders, and 7 syncs the thickness
		 * combo.
		 */
		public void imageChangePerformed(ImageChangeEvent event) {
			int id = event.getID();
			if (id == 1) {
				updateViews();
			} else if (id == 4) {
				// store a view reflecting the current state of the controller
				CView3d view = new CView3d(m_Orientation.getView(this));
				// The stored view gets an empty name and the explorer type; getViewAttributes(…,
				// true) also records the renderer state when a renderer exists.
				view.setViewName("");
				view.setViewType(ImageController.VIEW_EXPLORER);
				view.setViewAttributes(this.getViewAttributes(view.getViewID(), true));
				m_ImageController.addVoxelCubeView(view, ImageController.VIEW_EXPLORER);
			} else if (id == 3) {
				// Resetting the id makes setImageVisible treat the next image as new even if it
				// has the same id as the one just cleared.
				m_CurrentImageId = 0;
				resetRendererSwitchButtons();
				resetViewSwitchButtons();
				m_Controller.clearData();
				closeAllPanels();
			} else if (id == 2) {
				if (m_RendererPanel != null) {
					updateRendButtonStates();
				} 
				setImageVisible();
			} else if (id == 5) {
				resetCursor();
			} else if (id == 6){
				// The cube holds window and level at 16 times the slider scale, the same factor
				// create_GUI uses for the defaults; a cube window of 4000 shows as 250 on the
				// slider.
				int window = m_VoxelCube.getWindowValue() / 0x10;
				int level = m_VoxelCube.getLevelValue() / 0x10;
				setWindow(window);
				setLevel(level);
				setSharpen(m_ImageController.getSharpen());
				m_Controller.lookupTableChanged();
			} else if (id == 7) {
				ImageController ic = (ImageController)event.getSource();
				// Thickness 3 gives index 2, which is "0.48 mm" with a 0.16 mm pixel size. The
				// combo is left as it is when it already shows that index or sits on the blank
				// mixed item, and otherwise it is changed with its listener removed so the image
				// controller is not told its own value again.
				int index = ic.getThickness() - 1;
				int comboIndex = m_ComboResample.getSelectedIndex();
				if (!(index == comboIndex || index == m_ComboResample.getItemCount() - 1)) {
					m_ComboResample.removeActionListener(m_ResamplingAction);
					m_ComboResample.setSelectedIndex(index);
					m_ComboResample.addActionListener(m_ResamplingAction);
					m_Controller.setThickness(index + 1);
				}
			}
		}
		
		/////// ACTION MODE CHANGE LISTENER ///////
		
		@Override
		public void actionModeChangePerformed(ActionModeChangeEvent event) {
			super.actionModeChangePerformed(event);
	
			int id = event.getID();
			boolean on = event.on();
			if (id == 32) {
				// Entering cube edit mode clears crop and every draw tool, since only one mouse
				// mode is kept selected at a time among these buttons.
				if (m_CropButton != null && m_CropButton.isSelected()) {
					m_CropButton.setSelected(false);
				}
				unselectAnnotationButtons();
				m_EditCubeButton.setSelected(true);			
			} else if (id == 25) {
				if (on == false) {
					if (m_CropButton != null && m_CropButton.isSelected()) {
						m_CropButton.setSelected(false);
					}
					// Renderer annotations are hidden only while a cropped raw image is pending in
					// the renderer.
					if (m_RendererPanel.getCropRawImage() != null) {
						hideAllRendAnnotations();
					}
				}
			} else if (id == 69) {
				if (on == true) {
					openRegionGrowDialog();
					if (m_CropButton != null && m_CropButton.isSelected()) {
						m_CropButton.setSelected(false);
					}
					if (m_EditCubeButton.isSelected()) {
						m_EditCubeButton.setSelected(false);
					}
				} else {
					// Ending region growing drops the current model so a later dialog opening
					// starts without an ROI.
					m_CurrentModel2D = null;
				}
			} else if (id == 39) {
				maximizeX();
			} else if (id == 38) {
				maximizeY();
			} else if (id == 37) {
				maximizeZ();
			} else if (id == 46) {
				restorePanels(false, true);
			} else if (id == 47){
				int val = m_ShowHideDlg.getValues();
				m_Img3DModule.setLocalSettingValue(16, val);
			} 
		}
		
		/////// SLICE CHANGE LISTENER ///////
		
		public void sliceChangePerformed(SliceChangeEvent event) {
			int id = event.getID();
			if (
				(
					id == 8 || 
					id == 9 ||
					id == 7	
				) && !event.getChangeState() && 
				!(event.getSource() instanceof SliceControllerPan)
			) {
				SliceController sc = ((SliceController)event.getSource());
				int current = m_ComboResample.getSelectedIndex();
				// Thickness in millimetres divided by the pixel size, minus one, gives the combo
				// index, rounded to two decimals through m_TwoDigitFormat; for example 0.48 / 0.16
				// - 1 gives 2.0, which selects the third item.
				double axial = Double.valueOf(m_TwoDigitFormat.format((sc.getAxialThickness() / sc.getPixelSize()) - 1.0));
				double sagittal = Double.valueOf(m_TwoDigitFormat.format((sc.getSagittalThickness() / sc.getPixelSize()) - 1.0));
				double coronal = Double.valueOf(m_TwoDigitFormat.format((sc.getCoronalThickness() / sc.getPixelSize()) - 1.0));
				// Equal indices on all three axes select that item; any difference selects the
				// blank last item, which the resampling action ignores, so showing "mixed" changes
				// no thickness.
				if (axial == sagittal && axial == coronal) {
					if (current != axial) {
						m_ComboResample.removeActionListener(m_ResamplingAction);
						m_ComboResample.setSelectedIndex((int)axial);
						m_ComboResample.addActionListener(m_ResamplingAction);
					}
				} else {
					m_ComboResample.removeActionListener(m_ResamplingAction);
					m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
					m_ComboResample.addActionListener(m_ResamplingAction);
				}
			}
		}
		
		/**
		 * Builds the whole view in a fixed order: actions, the three slice panels and their
		 * listener registrations, the renderer hookup, the center layout, the side sections
		 * registered with m_PanelFiFo, slider listeners and defaults, the resize listener, and
		 * last the annotation entries of m_ButtonList.
		 */
		private void create_GUI()
		{	
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			m_ActionRestore = new AbstractAction() 
			{
				public void actionPerformed(ActionEvent evt) 
				{
					restorePanels(false, true);
				}
			};
			
			m_ActionMaxR = new AbstractAction() 
			{
				public void actionPerformed(ActionEvent evt) 
				{
					maximizeR();
				}
			};			
			
			// Quickshot captures the renderer through the superclass's onQuickshot, then a
			// background thread switches the renderer's quickshot state on, waits 400 ms and
			// switches it off again.
			m_ActionQuickshot = new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					Thread invertThread = new Thread( new Runnable(){
						public void run(){
							try {
								m_RendererPanel.onQuickshot(true);
								Thread.sleep(400);
								m_RendererPanel.onQuickshot(false);
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
						}
					} );
					IPrintablePanel[] panels = { m_RendererPanel };
					onQuickshot(panels, 1 , false, true, false, false, false);
					invertThread.start();
				}
			};
			
			m_PanelX = new ScrollPanel(m_VoxelCube, m_Orientation, this, m_Controller, "X", ResImg3D.L_SAGITTAL + "(X)", CubeOrientation.DIR_X);
			m_PanelY = new ScrollPanel(m_VoxelCube, m_Orientation, this, m_Controller, "Y", ResImg3D.L_CORONAL + "(Y)", CubeOrientation.DIR_Y);
			m_PanelZ = new ScrollPanel(m_VoxelCube, m_Orientation, this, m_Controller, "Z", ResImg3D.L_AXIAL + "(Z)", CubeOrientation.DIR_Z);
			
			// All three slice panels and this UI receive the controller's slice changes; this UI
			// also receives its mode changes, which actionModeChangePerformed handles.
			m_Controller.addSliceChangeListener(m_PanelX);
			m_Controller.addSliceChangeListener(m_PanelY);
			m_Controller.addSliceChangeListener(m_PanelZ);
			m_Controller.addSliceChangeListener(this);
			m_Controller.addModeChangeListener(this);
			
			// Class.forName probes for the Java 3D canvas class; if it cannot be loaded the error
			// is printed and the renderer gets no buttons and no listener registrations, but the
			// rest of the view is still built.
			if (m_RendereringEnabled)
			try 
			{
				Class.forName("javax.media.j3d.Canvas3D");
				m_RendererPanel.addMaximizeButton(this.m_ActionMaxR, this.m_ActionRestore);
				m_RendererPanel.addQuickshotButton(this.m_ActionQuickshot);
				m_Controller.addSliceChangeListener(m_RendererPanel);
				m_Controller.addModeChangeListener(m_RendererPanel);
				m_Controller.addAnnotationChangeListener(m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} 
			catch (Throwable t) 
			{
				System.out.println("Java3D Init Error");
				t.printStackTrace(System.out);
			}
			// The six view switch buttons must exist before the per-axis button panels below add
			// them.
			createViewSwitchButtons();

			JPanel buttonPanelX = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			buttonPanelX.add(m_ButtonVLeft);
			buttonPanelX.add(Box.createVerticalStrut(2));
			buttonPanelX.add(m_ButtonVRight);
			buttonPanelX.add(Box.createVerticalGlue());
			buttonPanelX.setMaximumSize(new Dimension(32,9999));
			m_PanelX.setBackground(Color.BLACK);
			buttonPanelX.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			buttonPanelX.setOpaque(false);
			m_ContainerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_ContainerX.add(m_PanelX);
			m_ContainerX.setOpaque(false);
			
			JPanel buttonPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			buttonPanelY.add(m_ButtonVFront);
			buttonPanelY.add(Box.createVerticalStrut(2));
			buttonPanelY.add(m_ButtonVBack);
			buttonPanelY.add(Box.createVerticalGlue());
			buttonPanelY.setMaximumSize(new Dimension(32,9999));
			m_PanelY.setBackground(Color.BLACK);
			buttonPanelY.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			buttonPanelY.setOpaque(false);
			m_ContainerY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_ContainerY.add(m_PanelY);
			m_ContainerY.setOpaque(false);
			
			JPanel buttonPanelZ = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			buttonPanelZ.add(m_ButtonVUp);
			buttonPanelZ.add(Box.createVerticalStrut(2));
			buttonPanelZ.add(m_ButtonVDown);
			buttonPanelZ.add(Box.createVerticalGlue());
			buttonPanelZ.setMaximumSize(new Dimension(32,9999));
			m_PanelZ.setBackground(Color.BLACK);
			buttonPanelZ.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			buttonPanelZ.setOpaque(false);
			m_ContainerZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_ContainerZ.add(m_PanelZ);
			m_ContainerZ.setOpaque(false);
			
			// The center panel paints its children first and then two rounded outlines over them:
			// a 5-pixel stroke partly outside the bounds and a 1.5-pixel inner line.
			m_CenterPanel = new JPanel(){
		
							@Override
							public void paint(Graphics g) 
							{
									super.paint(g);
									Graphics2D g2 = (Graphics2D) g;
									g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
									
									g2.setColor(LAFConstants.TAB_BLUE);
									g2.setStroke(new BasicStroke(5));
									g2.drawRoundRect(-2, -2, getWidth() + 3, getHeight() + 3, 12, 12);
									g2.setStroke(new BasicStroke(1.5f));
									g2.setColor(new Color(90,117,188));
									g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
							}
					};
			m_CenterPanel.setLayout(new BoxLayout(m_CenterPanel, BoxLayout.Y_AXIS));
			m_CenterPanel.setAlignmentX(0);
			m_CenterPanel.setAlignmentY(0);
			m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_CenterPanel.setBackground(new Color(30,30,30));
			{
				m_CenterPanelUpper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				m_CenterPanelUpper.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
				m_CenterPanelUpper.setOpaque(false);
				
				m_CenterPanelLower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				m_CenterPanelLower.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
				m_CenterPanelLower.setOpaque(false);
				
				m_CenterPanel.add(m_CenterPanelUpper);
				m_CenterPanel.add(Box.createVerticalStrut(4));
				m_CenterPanel.add(m_CenterPanelLower);
				
				// Upper row holds the coronal (Y) container left of the sagittal (X) one, with a
				// 4-pixel gap.
				m_CenterPanelUpper.add(m_ContainerY);
				m_CenterPanelUpper.add(Box.createHorizontalStrut(4));
				m_CenterPanelUpper.add(m_ContainerX);
				

				m_CenterPanelLower.add(m_ContainerZ);
				m_CenterPanelLower.add(Box.createHorizontalStrut(4));
				m_ContainerX.setOpaque(false);
				m_ContainerY.setOpaque(false);
				m_ContainerZ.setOpaque(false);
			}
			// With no renderer panel, a "not installed" message replaces it, but only when
			// rendering was requested.
			if (m_RendererPanel == null)
			{
				if (m_RendereringEnabled) {
					JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
					m_CenterPanelLower.add(label);
				} 
			} 
			else
			{
				m_ContainerR = createRendPanel(true);
				m_ContainerR.setBackground(Color.BLACK);
				m_CenterPanelLower.add(m_ContainerR);
				m_ContainerR.setOpaque(false);
			}
			this.add(m_CenterPanel);
			this.setBackground(Color.BLACK);
			// Side column of collapsible sections, capped at 100 pixels wide and framed by a
			// rounded border inside an empty margin.
			final JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			controlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			final Border inner = new RoundedBorder(10, 1.5f, new Color(90,117,188));
			final Border outer = BorderFactory.createEmptyBorder(0,4,0,5);
			controlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
			this.add(controlPanel);
			controlPanel.setMaximumSize(new Dimension(100,9999));
			controlPanel.setOpaque(false);
			m_ControlPanel = controlPanel;
			
			// Running total of the header heights added below (36 for adjust, 26 for annotations,
			// 46 for 3D when present), handed to m_PanelFiFo as the height taken while all
			// sections are closed.
			int closedSum = 0;
			
			m_AdjustPanel = createAdjustPanel();
			m_AdjustLabelPanel = getLabelPanel(ResImg3D.L_ADJUST, true);
			// Clicking a header closes its section if open; it opens only when the cube has data,
			// so an empty view cannot expand its controls.
			m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) 
				{
					if (m_AdjustPanel.isVisible())
					{	
						m_PanelFiFo.close(0);
					}
					else if (m_VoxelCube.dataAvailable())	
					{
						m_PanelFiFo.open(0);
					}
				}
			});
			// Section index 0 is the adjust panel; open(0) and close(0) elsewhere refer to it, and
			// it starts hidden until openDefaultPanels runs.
			m_PanelFiFo.addElement(0, m_AdjustPanel, (JLabel) m_AdjustLabelPanel.getComponent(3));
			m_AdjustPanel.setVisible(false);
			
			controlPanel.add(m_AdjustLabelPanel);
			controlPanel.add(Box.createVerticalStrut(8));
			controlPanel.add(m_AdjustPanel);
			controlPanel.add(Box.createVerticalStrut(10));
			closedSum += 36;
			
			m_AnnotationPanel = createAnnotationPanel();
			m_AnnotationLabelPanel = getLabelPanel(ResImg.L_ANNOTATIONS, true);
			m_AnnotationLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) 
				{
					if (m_AnnotationPanel.isVisible())
					{	
						m_PanelFiFo.close(1);
					}
					else if (m_VoxelCube.dataAvailable())	
					{
						m_PanelFiFo.open(1);
					}
				}
			});	
			// Section index 1 is the annotation panel.
			m_PanelFiFo.addElement(1, m_AnnotationPanel, (JLabel) m_AnnotationLabelPanel.getComponent(3));
			m_AnnotationPanel.setVisible(false);
			
			controlPanel.add(m_AnnotationLabelPanel);
			controlPanel.add(Box.createVerticalStrut(8));
			controlPanel.add(m_AnnotationPanel);
			controlPanel.add(Box.createVerticalStrut(10));
			closedSum += 26;
			
			if (m_RendererPanel != null) {
				m_RendLabelPanel = getLabelPanel(ResImg3D.L_3D, true);
				m_RendPanel = createRendCntlPanel(true);
				m_RendLabelPanel.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent me) 
					{
						if (m_RendPanel.isVisible())
						{	
							m_PanelFiFo.close(2);
						}
						else if (m_VoxelCube.dataAvailable())	
						{
							m_PanelFiFo.open(2);
						}
					}
				});
				
				// Section index 2 is the renderer control panel, registered only when a renderer
				// exists.
				m_PanelFiFo.addElement(2, m_RendPanel, (JLabel) m_RendLabelPanel.getComponent(3));
				m_RendPanel.setVisible(false);
				
				controlPanel.add(m_RendLabelPanel);
				controlPanel.add(Box.createVerticalStrut(8));
				controlPanel.add(m_RendPanel);
				controlPanel.add(Box.createVerticalGlue());
				
				closedSum += 46;
			}
		
		//////////////////////////////////////////////////////////////
		// 	END LOWER CONTROL PANEL
		//////////////////////////////////////////////////////////////

			m_PanelFiFo.setClosedSize(closedSum);
		
		//////////////////////////////////////////////////////////////
		//	SLIDER LISTENERS
		//////////////////////////////////////////////////////////////
				
			m_WindowSliderChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int window = updateWindowLabel();
					int level = m_VoxelCube.getLevelValue();
					m_VoxelCube.updateLookupTable(window, level);
					m_ImageController.lookupTableChanged();
				}
			};
			m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
			
			// A level change does the same with the current window kept.
			m_LevelSliderChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int level = updateLevelLabel();
					int window = m_VoxelCube.getWindowValue();
					m_VoxelCube.updateLookupTable(window, level);
					m_ImageController.lookupTableChanged();
				}
			};
			m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
			
			// Sharpen goes to the image controller instead of the cube's lookup table, followed by
			// the same lookup-table notice.
			m_SharpenSliderChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int sharpen = updateSharpenLabel();
					m_ImageController.setSharpen(sharpen);
					m_ImageController.lookupTableChanged();
				}
			};		
			m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

			// Defaults are divided by 16 to move from the cube's scale to the slider scale, the
			// same factor image event 6 uses.
			setWindow( VoxelCube.DEFAULT_WINDOW / 16 );  
			setLevel( VoxelCube.DEFAULT_LEVEL / 16 );
			setSharpen(VoxelCube.DEFAULT_SHARPEN);
		
		////////////////////////////////////////////////
		//	COMPONENT RESIZE LISTENER
		////////////////////////////////////////////////	
			addComponentListener(	
				new ComponentAdapter() 
				{
					@Override
					public void componentResized(ComponentEvent e) 
					{
						Dimension size = m_CenterPanel.getSize();
						times++;
						m_CenterPanelWidth = size.width;
						m_CenterPanelHeight = size.height;
						m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
						System.out.println("***** Setting CenterPanelWidth:" + m_CenterPanelWidth + ":height:" + m_CenterPanelHeight + ":parent:" + VoxelCubeUI.this.getParent().getSize());
					}
				});	
				
			// Each add at index 0 goes in front of the earlier ones, so the list begins with the
			// annotations label, then the text and arrow buttons, followed by the adjust label and
			// buttons that createButtonPanel added earlier.
			m_ButtonList.add(0, m_DrawArrowButton);
			m_ButtonList.add(0, m_DrawTextButton);
			m_ButtonList.add(0, new String(ResImg.L_ANNOTATIONS));
		}
		
		/**
		 * Counts resize events; only the resize listener changes it.
		 */
		int times = 0;
		
		/**
		 * Collapses all three side sections; image event 3 uses this when the image is cleared.
		 */
		private void closeAllPanels() {
			m_PanelFiFo.close(0);
			m_PanelFiFo.close(1);
			m_PanelFiFo.close(2);
		}
		
		/**
		 * Opens adjust, then 3D, then annotations once a new image is set up.
		 */
		private void openDefaultPanels() {
			m_PanelFiFo.open(0);
			m_PanelFiFo.open(2);
			m_PanelFiFo.open(1);
		}
		 
		
		@Override
		protected JPanel createRendPanel(boolean addRenderer) {
			JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			if (addRenderer) basePanel.add(m_RendererPanel, "Center");		
	
			basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			return basePanel;
		}		
	
		/**
		 * Creates three button pairs, front/back, left/right and up/down; each listener clears its
		 * partner and calls the controller with true for the first button of the pair and false
		 * for the second. The listeners are attached only by resetViewSwitchButtons.
		 */
		private void createViewSwitchButtons() {
			m_ButtonVFront = (JToggleButton) createButton(
					ResImg3D.loadIcon("i_view_front.png"), 
					ResImg3D.loadIcon("i_view_front_s.png"), 
					ResImg3D.loadIcon("i_view_front_h.png"),
					null,		// tool tip text
					true);
			m_FrontVListener = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							m_ButtonVBack.setSelected(false);
							m_Controller.frontView(true);
						}
				};
			m_ButtonVBack = (JToggleButton) createButton(
					ResImg3D.loadIcon("i_view_back.png"), 
					ResImg3D.loadIcon("i_view_back_s.png"), 
					ResImg3D.loadIcon("i_view_back_h.png"),
					null,		// tool tip text
					true);
			m_BackVListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_ButtonVFront.setSelected(false);
						m_Controller.frontView(false);
					}
				};
			m_ButtonVLeft = (JToggleButton) createButton(
					ResImg3D.loadIcon("i_view_left.png"), 
					ResImg3D.loadIcon("i_view_left_s.png"), 
					ResImg3D.loadIcon("i_view_left_h.png"),
					null,		// tool tip text
					true);
			m_ButtonVLeft.setAlignmentY(Box.TOP_ALIGNMENT);
			
			m_LeftVListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_ButtonVRight.setSelected(false);
						m_Controller.leftView(true);
					}
				};
			m_ButtonVRight = (JToggleButton) createButton(
					ResImg3D.loadIcon("i_view_right.png"), 
					ResImg3D.loadIcon("i_view_right_s.png"), 
					ResImg3D.loadIcon("i_view_right_h.png"),
					null,		// tool tip text
					true);
			m_ButtonVRight.setAlignmentY(Box.TOP_ALIGNMENT);
			m_RightVListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_ButtonVLeft.setSelected(false);
						m_Controller.leftView(false);
					}
				};
			m_ButtonVUp= (JToggleButton) createButton(
					ResImg3D.loadIcon("i_view_up.png"), 
					ResImg3D.loadIcon("i_view_up_s.png"), 
					ResImg3D.loadIcon("i_view_up_h.png"),
					null,		// tool tip text
					true);
			m_ButtonVUp.setAlignmentY(Box.TOP_ALIGNMENT);
			m_UpVListener	= new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_ButtonVDown.setSelected(false);
						m_Controller.upView(true);
					}
				};
			m_ButtonVDown = (JToggleButton) createButton(
					ResImg3D.loadIcon("i_view_down.png"), 
					ResImg3D.loadIcon("i_view_down_s.png"), 
					ResImg3D.loadIcon("i_view_down_h.png"),
					null,		// tool tip text
					true);
			m_ButtonVDown.setAlignmentY(Box.TOP_ALIGNMENT);
			m_DownVListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_ButtonVUp.setSelected(false);
						m_Controller.upView(false);
					}
				};
		}
		
		/**
		 * Puts the view buttons back to left, up and front selected. Removing each listener before
		 * adding it keeps every listener registered exactly once however often this runs, since
		 * removing one that is not registered does nothing.
		 */
		private void resetViewSwitchButtons() {
			m_ButtonVLeft.removeActionListener(m_LeftVListener);
			m_ButtonVRight.removeActionListener(m_RightVListener);
			m_ButtonVUp.removeActionListener(m_UpVListener);
			m_ButtonVDown.removeActionListener(m_DownVListener);
			m_ButtonVFront.removeActionListener(m_FrontVListener);
			m_ButtonVBack.removeActionListener(m_BackVListener);
	
			m_ButtonVLeft.setSelected(true);
			m_ButtonVRight.setSelected(false);
			m_ButtonVUp.setSelected(true);
			m_ButtonVDown.setSelected(false);
			m_ButtonVFront.setSelected(true);
			m_ButtonVBack.setSelected(false);
			
			m_ButtonVLeft.addActionListener(m_LeftVListener);
			m_ButtonVRight.addActionListener(m_RightVListener);
			m_ButtonVUp.addActionListener(m_UpVListener);
			m_ButtonVDown.addActionListener(m_DownVListener);
			m_ButtonVFront.addActionListener(m_FrontVListener);
			m_ButtonVBack.addActionListener(m_BackVListener);
		}

		/**
		 * Returns the renderer panel, or null when none was supplied.
		 */
		public AbstractRenderingPanel getRenderer() {
			if (m_RendererPanel != null) {
				return m_RendererPanel;
			}
			return null;
		}
		
		/**
		 * Removes the view by name from the image controller with the flag value 1 and drops the
		 * current model, which may have belonged to that view.
		 */
		public void deleteView(CView3d view) {
			m_ImageController.removeVoxelCubeView(m_VoxelCube, 1, view.getViewName());
			m_CurrentModel2D = null;
			if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
			}
		}
	
		@Override
		public Model2D getCurrentModel2D() {
			return m_CurrentModel2D;
		}
		
		@Override
		public void deleteCurrentModel2D() {
			if (m_CurrentModel2D != null) {
				if (m_CurrentModel2D.viewType()) {
					CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
					deleteView(view);
				}
				m_RegionGrowDlg.setCurrentROI(null);
			}
		}
		
		//////////////////////////////////////////////////////////////
		// 	METHODS IMPLEMENTED FROM IArtefactCtrl
		//////////////////////////////////////////////////////////////
	
		@Override
		public void setGenerationState(boolean state) {
			m_Controller.setGenerationState(state);
		}
	
		@Override
		public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders) {
			View3d view = cview.getView3d();
				m_Controller.setGenerationState(false);
				m_Orientation.setRotation(
						new Vec3(
								view.getBaseXX(),
								view.getBaseXY(),
								view.getBaseXZ()),
						new Vec3(
								view.getBaseYX(),
								view.getBaseYY(),
								view.getBaseYZ()),
						new Vec3(
								view.getBaseZX(),
								view.getBaseZY(),
								view.getBaseZZ())
				);
				m_Orientation.setTranslation(
						new Vec3(
								view.getCenterX(),
								view.getCenterY(),
								view.getCenterZ() ) );
				// cubeTurned runs right after the rotation and translation are set so that the
				// state applied afterwards starts from the new orientation.
				m_Orientation.cubeTurned();
				int type = Integer.valueOf(view.getViewType());
				if (type != ImageController.VIEW_ANNOTATION) {
					
					// Gamma is applied only when positive. With level 2000 and window 1000 the
					// lookup table spans 1500 to 2500; negative level or window leaves the table
					// unchanged and prints a message.
					double gamma = view.getViewGamma();
					if (gamma > 0) {
						m_VoxelCube.setGammaValue(view.getViewGamma());
					}
					int level = view.getViewLevel();
					int window = view.getViewWindow();
					ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
					int sharpen = 0;
					if (viewAttr != null) {
						sharpen = viewAttr.getIntValue();
					}
					if (setsliders && level >= 0 && window >= 0){
						m_VoxelCube.updateLookupTable(level - (window / 2), level + (window / 2), gamma);
						m_ImageController.setSharpen(sharpen);
						m_ImageController.lookupTableChanged();
					} else if (setsliders) {
						System.out.println("VoxelCubeUI:setView:View has bad level and window values");
					}
				}
				try {
					// View names are split on ':'; for annotation views the second segment is the
					// module key that picks which axes to restore.
					String[] sp = view.getViewName().split(":");
					if(type == ImageController.VIEW_EXPLORER || type == ImageController.VIEW_USER || type == ImageController.VIEW_RADIOLOGY) {
						ViewAttrib viewAttr;
						// A missing attribute raises NullPointerException, caught here: every axis
						// then gets distance 2.0 and a 1x1 grid, while the thicknesses and
						// distances already read before the failure stay applied.
						try {
							viewAttr = cview.getViewAttribute(5, "Z");
							if (viewAttr != null) {
								m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Z");
							}
							viewAttr = cview.getViewAttribute(4, "Z");
							if (viewAttr != null) {
								m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Z");
							}
							viewAttr = cview.getViewAttribute(6, "Z");
							// Columns are panel count divided by row count; 6 panels in 2 rows
							// give a 3-by-2 grid. A row count of 0 throws ArithmeticException,
							// which skips to the outer catch and leaves the slice positions
							// unapplied.
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "Z");
							int rowCnt = viewAttr.getIntValue();
							m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt);
							
							viewAttr = cview.getViewAttribute(5, "Y");
							m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Y");
							viewAttr = cview.getViewAttribute(4, "Y");
							m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Y");
							viewAttr = cview.getViewAttribute(6, "Y");
							panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "Y");
							rowCnt = viewAttr.getIntValue();
							m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt);
							viewAttr = cview.getViewAttribute(5, "X");
							m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "X");
							viewAttr = cview.getViewAttribute(4, "X");
							m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "X");
							viewAttr = cview.getViewAttribute(6, "X");
							panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "X");
							rowCnt = viewAttr.getIntValue();
							m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt);
						} catch (NullPointerException n) {
							n.printStackTrace();
							m_Controller.adjustDistance(2.0d, false, "X");
							m_PanelX.setGridSize(1,1);
							m_Controller.adjustDistance(2.0d, false, "Y");
							m_PanelY.setGridSize(1,1);
							m_Controller.adjustDistance(2.0d, false, "Z");
							m_PanelZ.setGridSize(1,1);
						}
						// Renderer settings are read only when code 13 is present. Rendering type
						// 1 sends values straight to the image controller; other types go through
						// the UI setters, which also move the sliders.
						viewAttr = cview.getViewAttribute(13);
						if (m_RendererPanel != null && viewAttr != null) {
							int renderingType = m_RendererPanel.getRenderingType();
							boolean rayTrace = renderingType == 1;
							int val = viewAttr.getIntValue();
							if (rayTrace) {
								m_ImageController.setRendBrightness(val);
							} else {
								setBrightness(val, true);
							}
							viewAttr = cview.getViewAttribute(14);
							val = viewAttr.getIntValue();
							if (rayTrace) {
								m_ImageController.setRendContrast(val);
							} else {
								setContrast(val, true);
							}
							viewAttr = cview.getViewAttribute(12);
							val = viewAttr.getIntValue();
							if (rayTrace) {
								m_ImageController.setRendThreshold(val);
							} else {
								setThreshold(val, true);
							}
							viewAttr = cview.getViewAttribute(11);
							val = viewAttr.getIntValue();
							if (rayTrace) {
								m_ImageController.setRendTransparency(val);
							} else {
								setTransparency(val, true);
							}
							// A view without code 27 gets render mode 2.
							viewAttr = cview.getViewAttribute(27);
							if (viewAttr != null) {
								val = viewAttr.getIntValue();
							} else {
								val = 2;
							}
							m_ImageController.setRendMode(val);
							viewAttr = cview.getViewAttribute(15);
							double dval = viewAttr.getDoubleValue();
							m_ImageController.setRendRotation(dval);
							viewAttr = cview.getViewAttribute(16);
							dval = viewAttr.getDoubleValue();
							m_ImageController.setRendTilt(dval);
							viewAttr = cview.getViewAttribute(17);
							dval = viewAttr.getDoubleValue();
							m_ImageController.setRendScale(dval);
							viewAttr = cview.getViewAttribute(18);
							dval = viewAttr.getDoubleValue();
							m_ImageController.setRendCut(dval);
							Vector3d translation = new Vector3d();
							viewAttr = cview.getViewAttribute(19);
							translation.x = viewAttr.getDoubleValue();
							viewAttr = cview.getViewAttribute(20);
							translation.y = viewAttr.getDoubleValue();
							viewAttr = cview.getViewAttribute(21);
							translation.z = viewAttr.getDoubleValue();
							m_ImageController.setRendTranslation(translation);
							// Only user views refresh the renderer's sliders, image and view
							// operations right away.
							if (m_RendererPanel != null && type == ImageController.VIEW_USER) {
								updateRendSliderValues();
								m_RendererPanel.updateImage();
								m_RendererPanel.updateViewOperations();
							}
						}
					} else if(type == ImageController.VIEW_ANNOTATION) {
						try {
							String key = sp[1];
							ViewAttrib viewAttr;
							// An annotation key ending in X, Y or Z restores only that axis; this
							// UI's own key restores all three. The fallback here also sets
							// thickness 0.3 on every axis.
							if (key.endsWith("Z") || key.equals(this.getUIKey())) {
								viewAttr = cview.getViewAttribute(5, "Z");
								m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Z");
								viewAttr = cview.getViewAttribute(4, "Z");
								m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Z");
								viewAttr = cview.getViewAttribute(6, "Z");
								int panelCnt = viewAttr.getIntValue();
								viewAttr = cview.getViewAttribute(7, "Z");
								int rowCnt = viewAttr.getIntValue();
								m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt);
							}
							if (key.endsWith("Y") || key.equals(this.getUIKey())) {
								viewAttr = cview.getViewAttribute(5, "Y");
								m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Y");
								viewAttr = cview.getViewAttribute(4, "Y");
								m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Y");
								viewAttr = cview.getViewAttribute(6, "Y");
								int panelCnt = viewAttr.getIntValue();
								viewAttr = cview.getViewAttribute(7, "Y");
								int rowCnt = viewAttr.getIntValue();
								m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt);
							}
							if (key.endsWith("X") || key.equals(this.getUIKey())) {
								viewAttr = cview.getViewAttribute(5, "X");
								m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "X");
								viewAttr = cview.getViewAttribute(4, "X");
								m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "X");
								viewAttr = cview.getViewAttribute(6, "X");
								int panelCnt = viewAttr.getIntValue();
								viewAttr = cview.getViewAttribute(7, "X");
								int rowCnt = viewAttr.getIntValue();
								m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt);
							}
						} catch (NullPointerException n) {
							n.printStackTrace();
							m_Controller.adjustDistance(2.0d, false, "X");
							m_Controller.adjustThickness(0.3d, false, "X");
							m_PanelX.setGridSize(1,1);
							m_Controller.adjustDistance(2.0d, false, "Y");
							m_Controller.adjustThickness(0.3d, false, "Y");
							m_PanelY.setGridSize(1,1);
							m_Controller.adjustDistance(2.0d, false, "Z");
							m_Controller.adjustThickness(0.3d, false, "Z");
							m_PanelZ.setGridSize(1,1);
						}
					}
					// Negative slice numbers mean "keep the current slice" and are skipped.
					if (view.getSliceX() >= 0) {
						m_Controller.sliceChange(view.getSliceX(), "X", false);
					}
					if (view.getSliceY() >= 0) {
						m_Controller.sliceChange(view.getSliceY(), "Y", false);
					}
					if (view.getSliceZ() >= 0) {
						m_Controller.sliceChange(view.getSliceZ(), "Z", false);
					}
				} catch (Exception e) {
					System.out.println("VIEW " + view.getViewName() + " id " + view.getViewID());
					e.printStackTrace(System.out);
				}
				// setStoredValues passes false here so the caller can finish its setup before
				// generation starts.
				if (adjustGenerationState) {
					m_Controller.setGenerationState(true);
					if (m_RendererPanel != null) {
						m_RendererPanel.updatePlanes();
					}
				}
		}
		
		//////////////////////////////////////////////////////////////
		//	OVERRIDEN METHODS
		//////////////////////////////////////////////////////////////

		@Override
		public void setVisible(boolean aFlag) {
		if(aFlag) {
			m_PanelX.resetImageCaches();
			m_PanelY.resetImageCaches();
			m_PanelZ.resetImageCaches();
		}
		
		super.setVisible(aFlag);
	}
		

	/**
	 * A null cursor makes each component use its parent's cursor.
	 */
	private void resetCursor(){
		this.setCursor(null);
		m_PanelX.setCursor(null);
		m_PanelY.setCursor(null);
		m_PanelZ.setCursor(null);
	}
	
	@Override
	public void resetView() {
		m_Controller.setGenerationState(false);
		if (m_RendererPanel != null) {
			m_RendererPanel.resetCropRawImage();
		}
		m_Orientation.resetView();
		m_Orientation.cubeTurned();
		resetViewSwitchButtons();
		resetRendererSwitchButtons();
		if (m_RendererPanel != null) {
			m_ImageController.setDefaultRendValues();
			this.updateRendSliderValues();
			m_RendererPanel.updateImage();
			m_RendererPanel.updateViewOperations();
		}
		setDefaultLevels();
		// The resampling listener is attached here, so selecting index 2 also sets thickness 3 on
		// both controllers.
		m_ComboResample.setSelectedIndex(2);
		m_Controller.setDefaultView();

		m_PanelX.setGridSize(1, 1);
		m_PanelY.setGridSize(1, 1);
		m_PanelZ.setGridSize(1, 1);
		
		m_Controller.setGenerationState(m_Selected);
		m_PanelX.resetMirrorButton();
		m_PanelY.resetMirrorButton();
		m_PanelZ.resetMirrorButton();
		m_EditCubeButton.setSelected(true);		// edit cube is default
		m_Controller.setCubeEditMode(true);
	}

	@Override
	protected void setImageVisible() {
		m_Controller.setGenerationState(false);
		restorePanels(false, true);
		if(m_VoxelCube.dataAvailable()) {
				double pixelSize = m_VoxelCube.getCImage().getPixelSize_mm();
				int id = m_VoxelCube.getCImage().getImageID();
				if (m_CurrentImageId != id) {
					m_CurrentImageId = id;
					// A non-positive pixel size leaves the combo untouched; an equal pixel size
					// keeps the items and only reselects index thickness - 1.
					if (pixelSize > 0d) {
						int index = m_ImageController.getThickness() - 1;
						if (pixelSize != m_PixelSize) {
							m_PixelSize = pixelSize;
							setResamplingValues(index, true);
						} else {
							setResamplingValues(index, false);
						}
					}
					
					if (m_RendererPanel == null) {
					} else {
						// A pending cropped raw image takes priority over the cube's raw image and
						// is cleared once handed to the renderer.
						if (m_RendererPanel.getCropRawImage() != null) {
							
							m_RendererPanel.setImageToRenderer(m_RendererPanel.getCropRawImage());
							m_RendererPanel.resetCropRawImage();
						} else {
							CImage im = m_VoxelCube.getCImage();
							if (im != null) {
								m_RendererPanel.setImageToRenderer(im.getRawImage());
								im = null;
							}
						}
					}
					m_Controller.resetData();
					// The first stored explorer view, if any, is applied; otherwise resetView
					// supplies the defaults.
					boolean savedset = setStoredValues();
					if (!savedset) {
						this.resetView();
					}
				updateViews();
				openDefaultPanels();
			}
		}
		m_Controller.setGenerationState(m_Selected);
	}
	
	@Override
	public void setDefaultEditState(){
		m_Controller.setDefaultEditState();
	}

	@Override
	public void updateViews(){
		CImage image = m_VoxelCube.getCImage();
		if (image == null) {
			return;
		}
		LinkedList<CAnnotation> cAnnotations = image.getCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
		LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
		// Final alias so the background thread can read the map; it is filled completely before
		// the thread starts and not changed afterwards here.
		final Hashtable<CView3d, CAnnotation> annos = annotations; 
		boolean regions = false;
		for (CView3d view : views) {
			if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
				String[] sp = view.getViewName().split(":");
				if(sp.length > 2) {
					String moduleKey = sp[1];
					if (!(   moduleKey.equals("X") 
						  || moduleKey.equals("Y") 
						  || moduleKey.equals("Z") 
						  || moduleKey.equals(this.getUIKey())) ) 
					{
						continue;
					}
					if (moduleKey.equals(this.getUIKey())) {
						regions = true;
					}
					int annoNum = Integer.parseInt(sp[0]);
					CAnnotation numbered = null;
					for (CAnnotation anno : cAnnotations) {
						if ( anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
							numbered = anno;
							break;
						}
					}
					if (numbered != null) {
						annotations.put(view, numbered);
					} else {
						System.out.println("VoxelCubeUI:setCImage:annotation number not found:" + annoNum);
					}
				} else {
					System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
				}
			}
		}
		// The controller receives the annotations on a separate thread, so this method returns
		// before they are set.
		Thread annotationThread = new Thread( new Runnable() {
				    public void run() {
				    	try {
				    		m_Controller.setAnnotations(annos);
				    	} catch (Exception e) {
				    		e.printStackTrace(System.out);
				    	}
				    }
				});
		annotationThread.start();
		image = null;
		m_Regions = regions;
		if (m_Regions) {
			m_RegionGrowButton.setEnabled(true);
			m_RegionGrowButton.setToolTipText(ResImg3D.L_REGION_GROWING);
		} else {
			m_RegionGrowButton.setEnabled(false);
			m_RegionGrowButton.setToolTipText(ResImg3D.TIP_REGION_GROW_BUTTON);
		}
		// When the region grow dialog is open it is given the current model, which may be null, as
		// long as it is null or an ROI3D.
		if (this.m_RegionGrowDlg.isVisible()
				&& (m_CurrentModel2D == null || m_CurrentModel2D instanceof ROI3D)) {
		m_RegionGrowDlg.setCurrentROI((ROI3D)m_CurrentModel2D);
		}
	}

	
	/**
	 * Applies the first explorer view stored for the cube with generation left off and sliders
	 * set; returns true when one was found, false for no views or none of that type.
	 */
	public boolean setStoredValues(){
		boolean retVal = false;
		LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);
		if (views != null) {
			for (CView3d view : views) {
				if (view.getViewType() == ImageController.VIEW_EXPLORER) {
					System.out.println("VoxelCubeUI:setStoredValues:setting stored view");
					setView(view, false, true);
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	@Override
	public int[] getLookupTable(){
		return m_VoxelCube.getRGBLookupTable();
	}
	
	@Override
	public void refreshLookupTable() {
		int window = m_VoxelCube.getWindowValue();
		int level = m_VoxelCube.getLevelValue();
		m_VoxelCube.updateLookupTable(window, level);
		m_Controller.lookupTableChanged();
	}
	
	public boolean reReconstruct(){
		return m_ReReconstruct;
	}
	
	public boolean useHUCorrection(){
		return m_HUCorrection;
	}

	/**
	 * Fills the thickness combo with multiples of the pixel size until one reaches 5.0 mm or 40
	 * items exist, then adds the blank mixed item. With 0.16 mm this gives 32 items ending at 5.12
	 * mm; with 0.1 mm the cap stops at 40 items ending at 4.00 mm.
	 */
	private void setResamplingValues(int index, boolean updateItems) {
		m_ComboResample.removeActionListener(m_ResamplingAction);
		if (updateItems) {
			m_ComboResample.removeAllItems();
			double depth = 0.0;
			int n = 1;
			while (depth < 5.0) {
				depth = m_PixelSize * n;
				m_ComboResample.addItem(
					String.format("%.2f mm ", depth));
				if (++n > 40) {
					break;
				}
			}
			m_ComboResample.addItem("");
		}
		// A negative index selects the third item; an index past the last item makes JComboBox
		// throw IllegalArgumentException.
		if (index < 0) {
			 m_ComboResample.setSelectedIndex(2);
		} else {
			m_ComboResample.setSelectedIndex(index);
		}
		boolean old = m_IsRescaling;
		m_IsRescaling = true;
		m_IsRescaling = old;
		// Showing one row more than the item count keeps the whole list visible without a scroll
		// bar.
		m_ComboResample.setMaximumRowCount(
				m_ComboResample.getItemCount() + 1);
		m_ComboResample.addActionListener(m_ResamplingAction);
	}
	
	@Override
	public ActionController getController(){
		return m_Controller;
	}

	public void lookupTableChanged(){
		m_Controller.lookupTableChanged();
	}

	@Override
	public SlicePanel getPanel(Object dir){
		if (dir == CubeOrientation.DIR_X) {
			return m_PanelX.getPanel();
		} else if (dir == CubeOrientation.DIR_Y) {
			return m_PanelY.getPanel();
		} else if (dir == CubeOrientation.DIR_Z) {
			return m_PanelZ.getPanel();
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getSlice(Object dir){
		if (dir == CubeOrientation.DIR_X) {
			return m_PanelX.getSlice();
		} else if (dir == CubeOrientation.DIR_Y) {
			return m_PanelY.getSlice();
		} else if (dir == CubeOrientation.DIR_Z) {
			return m_PanelZ.getSlice();
		} else {
			throw new IllegalArgumentException();
		}
	}

	//////////////////////////////////////////////////////////////
	//	BUTTON FUNCTION
	//////////////////////////////////////////////////////////////
	
	@Override
	public int getHelpCode() 
	{
		return 540;
	}
	
	/**
	 * Does nothing without data. The renderer container is taken out of the lower row and
	 * restorePanels puts it back; the size is the center width minus 7 by the stored height minus
	 * 8.
	 */
	private void maximizeX() {	
		if (!m_VoxelCube.dataAvailable()) {
			return;
		}
		m_ContainerX.setVisible(true);
		m_ContainerY.setVisible(false);
		m_ContainerZ.setVisible(false);
		if(m_ContainerR != null) m_CenterPanelLower.remove(m_ContainerR);
		int w = m_CenterPanel.getWidth();
		w = w - 7;
		Dimension d = new Dimension(w, m_CenterPanelHeight - 8);
		m_ContainerX.setMinimumSize(d);
		m_ContainerX.setMaximumSize(d);
		m_ContainerX.setPreferredSize(d);
		m_ContainerX.setSize(d);
	}
	
	/**
	 * Same pattern for the Y container with the same size rule.
	 */
	private void maximizeY() {
		if (!m_VoxelCube.dataAvailable()) {
			return;
		}
		m_ContainerX.setVisible(false);
		m_ContainerZ.setVisible(false);
		if(m_ContainerR != null) m_CenterPanelLower.remove(m_ContainerR);
		int w = m_CenterPanel.getWidth();
		w = w - 7;
		Dimension d = new Dimension(w, m_CenterPanelHeight - 8);
		m_ContainerY.setMinimumSize(d);
		m_ContainerY.setMaximumSize(d);
		m_ContainerY.setPreferredSize(d);
		m_ContainerY.setSize(d);
	}
	
	/**
	 * Same pattern for the Z container, which shares the lower row with the removed renderer
	 * container.
	 */
	private void maximizeZ() {
		if (!m_VoxelCube.dataAvailable()) {
			return;
		}
		m_ContainerX.setVisible(false);
		m_ContainerY.setVisible(false);
		if(m_ContainerR != null) m_CenterPanelLower.remove(m_ContainerR);
		int w = m_CenterPanel.getWidth();
		w = w - 7;
		Dimension d = new Dimension(w, m_CenterPanelHeight - 8);
		m_ContainerZ.setMinimumSize(d);
		m_ContainerZ.setMaximumSize(d);
		m_ContainerZ.setPreferredSize(d);
		m_ContainerZ.setSize(d);
	}
	
	/**
	 * The renderer container stays in place and all slice containers are hidden; the canvas gets
	 * the same size as its container, and the restore guard is set so the next restore re-lays
	 * out.
	 */
	private void maximizeR() {
		if (!m_VoxelCube.dataAvailable()) {
			return;
		}
		m_ContainerX.setVisible(false);
		m_ContainerY.setVisible(false);
		m_ContainerZ.setVisible(false);
		m_ContainerR.setVisible(true);
		m_RendererPanel.setIsMaximized(true);
		int w = m_CenterPanel.getWidth();
		w = w - 7;
		Dimension dim = new Dimension(w, m_CenterPanelHeight - 8);
		m_RendererPanel.setCanvasSize(dim);
		m_ContainerR.setMinimumSize(dim);
		m_ContainerR.setMaximumSize(dim);
		m_ContainerR.setPreferredSize(dim);
		m_ContainerR.setSize(dim);
		
		m_RestoringNeeded = true;
	}
	
	/**
	 * Center panel size stored by the resize listener; both stay 0 until the first resize event.
	 */
	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0; 
	
	/**
	 * Lays the four containers out as equal quarters: a stored size of 804 by 604 gives 400 by 300
	 * for each. regenerate is not read here; stillNeeded false clears the guard so later calls
	 * return at once until something sets it again.
	 */
	protected void restorePanels(boolean regenerate, boolean stillNeeded)  {
		if (!m_RestoringNeeded) {
			return;
		}
		if (!stillNeeded){
			m_RestoringNeeded = false;
		}
		
		int w = m_CenterPanelWidth - 4;
		int h = m_CenterPanelHeight - 4;
		Dimension d = new Dimension(w/2, h/2);
		
		m_ContainerX.setVisible(true);
		m_ContainerY.setVisible(true);
		m_ContainerZ.setVisible(true);
		m_ContainerX.setMinimumSize(d);
		m_ContainerX.setMaximumSize(d);
		m_ContainerX.setPreferredSize(d);
		m_ContainerX.setSize(d);
		m_PanelX.restore();
		m_ContainerY.setMinimumSize(d);
		m_ContainerY.setMaximumSize(d);
		m_ContainerY.setPreferredSize(d);
		m_ContainerY.setSize(d);
		m_PanelY.restore();
		m_ContainerZ.setMinimumSize(d);
		m_ContainerZ.setMaximumSize(d);
		m_ContainerZ.setPreferredSize(d);
		m_ContainerZ.setSize(d);
		m_PanelZ.restore();
		
		// m_ContainerR might have been removed by one of the maximize methods,
		// so make sure it is present again
		if (m_RendererPanel != null) {
			// Looks for the renderer container among the lower row's children and re-adds it only
			// when a maximize method removed it, so it is never added twice.
			boolean found = false;
			int c = m_CenterPanelLower.getComponentCount();
			for(int i=0;i<c;i++) {
				Component co = m_CenterPanelLower.getComponent(i);
				if (co == m_ContainerR) {
					found = true;
				}
			}
			if (!found) {
				try {
					m_CenterPanelLower.add(m_ContainerR);
				} catch (Exception eee) {
					eee.printStackTrace();
				}
			}
			m_RendererPanel.setIsMaximized(false);
			Dimension dim = new Dimension(d.width, d.height);
			m_RendererPanel.setCanvasSize(dim);
			m_ContainerR.setMinimumSize(dim);
			m_ContainerR.setMaximumSize(dim);
			m_ContainerR.setPreferredSize(dim);
			m_ContainerR.setSize(dim);
		}
	}

	/**
	 * Builds a toggle or plain button showing only its icons: the selected icon also serves as
	 * pressed and rollover-selected icon, and the button is sized exactly to the normal icon.
	 */
	public static AbstractButton createButton(ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String tooltip, boolean toggle) {
		AbstractButton button;
		if (toggle) {
			button = new JToggleButton();
		} else {
			button = new JButton();
		}
		button.setAlignmentY(Box.TOP_ALIGNMENT);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(selectedIcon);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		LayoutTools.setComponentSize(button, w, h);
		if (tooltip != null) {
			button.setToolTipText(tooltip);
		}
		return button;
	}

	@Override
	public LinkedList getButtonList() {
		return m_ButtonList;
	}

	/**
	 * Mixed list of section label strings and buttons, returned raw by getButtonList.
	 */
	LinkedList<Object> m_ButtonList = new LinkedList<Object>();

	/**
	 * Fills m_ButtonPanel with the adjust section buttons, two per row: send view to the panoramic
	 * UI and cube editing only with a module, show settings, reslicer, crop only with a renderer,
	 * and the filter button. It then appends the adjust label and these buttons to m_ButtonList.
	 */
	private void createButtonPanel() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				// Copies this explorer's orientation into the panoramic UI when both the module
				// and that UI exist.
				if (m_Img3DModule != null && m_Img3DModule.m_PanoramicUI != null) {
					m_Img3DModule.m_PanoramicUI.setViewFromExplorer(m_Orientation);
				}
			}
		};
		AbstractButton button = createTbButton(action, 
			ResImg3D.loadIcon("i_xplor_to_pan.png"),
			ResImg3D.loadIcon("i_xplor_to_pan_h.png"),
			ResImg3D.loadIcon("i_xplor_to_pan_s.png"),
			ResImg3D.TIP_EXPORT_VIEW, isModeButton, false);
		if (m_Img3DModule != null) {
			buttonList.add(button);
		}
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				onCursorEditDialog(evt);
			}
		};
		button = createButton(action, 
			ResImg3D.loadIcon("i_orient_line_dlg.png"),
			ResImg3D.loadIcon("i_orient_line_dlg_s.png"),
			ResImg3D.loadIcon("i_orient_line_dlg_h.png"),
			ResImg3D.L_SHOW_SETTINGS, isModeButton, toggleButton);
		m_ShowHideDlg = new ShowHideSettingDlg(m_DialogOwner, m_Controller, m_Img3DModule.m_CLocalSettings.getIntVal(16, 87), true);
		m_ShowHideDlg.setValues();
		buttonList.add(button);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				// A second reslicer dialog is not opened while one is showing.
				if (m_ReSlicerDlg != null && m_ReSlicerDlg.isShowing()) {
					return;
				}
				m_ReSlicerDlg = new ReslicerDlg(m_DialogOwner, m_VoxelCube, VoxelCubeUI.this, m_Img3DModule,
						m_ResliceDlgButton, m_ImageController);
				m_ReSlicerDlg.setVisible(true);
			}
		};
		m_ResliceDlgButton = (JToggleButton) createButton(action, 
			ResImg3D.loadIcon("i_reslicer.png"),
			ResImg3D.loadIcon("i_reslicer_s.png"),
			ResImg3D.loadIcon("i_reslicer_h.png"),
			ResImg3D.L_VOLUME_RESLICER, isModeButton, toggleButton);
		buttonList.add(m_ResliceDlgButton);
		
		if (m_RendererPanel != null) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					// The crop toggle passes its own new selection to onCropMode.
					onCropMode(((AbstractButton)evt.getSource()).isSelected());
				}
			};
			isModeButton = false;
			button = createTbButton(action, 
				ResImg3D.loadIcon("icon_crop.png"),
				ResImg3D.loadIcon("icon_crop_h.png"),
				ResImg3D.loadIcon("icon_crop_s.png"),
				ResImg3D.L_CROP, isModeButton, toggleButton);
			button.setSelected(false);
			button.setName("Crop");
			buttonList.add(button);
			m_CropButton = (JToggleButton) button;
		}
		
		if (m_Img3DModule != null) {
			action = new AbstractAction() {
				// Cube editing clears draw tools, follows the button's state in the controller
				// and, with a renderer present, clears crop.
				public void actionPerformed(ActionEvent evt) {
					unselectAnnotationButtons();
					m_Controller.setCubeEditMode(((AbstractButton)evt.getSource()).isSelected());
					if (m_RendererPanel != null) {
						m_CropButton.setSelected(false);
					}
				}
			};
			isModeButton = false;
			button = (JToggleButton) createButton(action, 
				ResImg3D.loadIcon("i_edit_cube_pos.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
				ResImg3D.TIP_MOVE_ROTATE_VOLUME, isModeButton, toggleButton);
			button.setSelected(true);
			buttonList.add(button);
			m_EditCubeButton = (JToggleButton) button;
		}
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				onFilter();
			}
		};
		isModeButton = false;
		m_FilterButton = createButton(action, 
			ResImg3D.loadIcon("i_impression1.png"),
			ResImg3D.loadIcon("i_impression1_s.png"),
			ResImg3D.loadIcon("i_impression1_h.png"),
			"Digital Cast", isModeButton, false);
		m_FilterButton.setSelected(false);
		buttonList.add(m_FilterButton);
		
		int buttonsPerRow = 2;
		if (UITools.isInSmallYMode()) {
			buttonsPerRow = 2;
		}
		UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
		m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ButtonList.add(new String(ResImg3D.L_ADJUST));
		m_ButtonList.addAll(buttonList);
	}

	/**
	 * Hides the reslicer and filter buttons when they exist.
	 */
	public void hideButtonsFromViewer() {
		if (m_ResliceDlgButton != null) {
			m_ResliceDlgButton.setVisible(false);
		}
		if (m_FilterButton != null) {
			m_FilterButton.setVisible(false);
		}
	}

	/**
	 * Builds the adjust section: the thickness combo, the window, level and sharpen sliders with
	 * labels, and the button panel. The combo is filled with index 3 while m_ResamplingAction is
	 * still null, so that first selection sets no thickness on either controller.
	 */
	private JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setOpaque(false);		
		adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.setAlignmentX(0.5f);
		
		m_ComboResample = new JComboBox();
		setResamplingValues(3, true);
		JPanel rsPanel = PanelFactory.createComboBoxPanel(ResImg3D.L_THICKNESS, m_ComboResample);
		rsPanel.setAlignmentX(0.5f);
		rsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.add(rsPanel);
		adjustPanel.add(Box.createRigidArea(new Dimension(0,8)));
		m_ResamplingAction = new AbstractAction() {
			// The blank last item is ignored; any other index i sets thickness i + 1 on the image
			// controller and on the action controller.
			public void actionPerformed(ActionEvent evt) {
				int index = m_ComboResample.getSelectedIndex();
				if (!(index == m_ComboResample.getItemCount() - 1)) {
					m_ImageController.setThickness(index + 1);
					m_Controller.setThickness(index + 1);
				}
			}
		};
		m_ComboResample.addActionListener(m_ResamplingAction);

		JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		JPanel lpanel = createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
		JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
		// Window and level sliders are inverted so their direction is reversed on screen.
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);
		m_WindowLabel.setFont(this.m_SmallFont);
		m_LevelLabel.setFont(this.m_SmallFont);
		m_SharpenLabel.setFont(this.m_SmallFont);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		panel.add(lpanel);
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		panel.add(spanel);
		adjustPanel.add(panel);
		adjustPanel.add(Box.createVerticalStrut(10));
		// createButtonPanel has to run before m_ButtonPanel is added, since it fills that panel.
		createButtonPanel();
		adjustPanel.add(m_ButtonPanel);
		m_ButtonPanel.setAlignmentX(0.5f);
		return adjustPanel;
	}
	
	/**
	 * Builds the annotation section: text, arrow, rectangle, ellipse, cube and ellipsoid tools
	 * that call the module's onMeasureMode with modes 4 to 9, plus the region grow toggle, which
	 * also owns the region grow dialog created here.
	 */
	private JPanel createAnnotationPanel() {
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setOpaque(false);		
		annoPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		annoPanel.setAlignmentX(0.5f);		
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 4);
			}
		};	
		m_DrawTextButton = (JToggleButton) createTbButton(action, 
			ResImg.loadIcon("i_draw_text.png"),		
			ResImg.loadIcon("i_draw_text_h.png"),		
			ResImg.loadIcon("i_draw_text_s.png"), 	
			ResImg.TIP_DRAW_TEXT, isModeButton, toggleButton);
		buttonList.add(m_DrawTextButton);
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 5);
			}
		};	
		m_DrawArrowButton = (JToggleButton) createButton(action, 
			ResImg3D.loadIcon("i_arrow_text.png"),		
			ResImg3D.loadIcon("i_arrow_text_s.png"),		
			ResImg3D.loadIcon("i_arrow_text_h.png"), 	
			ResImg.TIP_DRAW_ARROW, isModeButton, toggleButton);		
		buttonList.add(m_DrawArrowButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 6);
			}
		};	
		m_DrawRectButton = (JToggleButton) createButton(action, 
			ResImg.loadIcon("i_draw_rectangle.png"),		
			ResImg.loadIcon("i_draw_rectangle_s.png"),		
			ResImg.loadIcon("i_draw_rectangle_h.png"), 	
			ResImg.TIP_DRAW_RECT, isModeButton, toggleButton);	
		buttonList.add(m_DrawRectButton);	
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 7);
			}
		};	
		m_DrawEllipseButton = (JToggleButton) createButton(action, 
			ResImg.loadIcon("i_draw_ellipse.png"),		
			ResImg.loadIcon("i_draw_ellipse_s.png"),		
			ResImg.loadIcon("i_draw_ellipse_h.png"), 	
			ResImg.TIP_DRAW_ELLIPSE, isModeButton, toggleButton);	
			
		buttonList.add(m_DrawEllipseButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 8);
			}
		};	
		m_DrawCubeButton = (JToggleButton) createButton(action, 
			ResImg.loadIcon("i_draw_cube.png"),		
			ResImg.loadIcon("i_draw_cube_s.png"),		
			ResImg.loadIcon("i_draw_cube_h.png"), 	
		ResImg.TIP_DRAW_CUBE, isModeButton, toggleButton);	
			
		buttonList.add(m_DrawCubeButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onMeasureMode((AbstractButton)e.getSource(), 9);
			}
		};	
		m_DrawShpereButton = (JToggleButton) createButton(action, 
			ResImg.loadIcon("i_draw_ellipsoid.png"),		
			ResImg.loadIcon("i_draw_ellipsoid_s.png"),		
			ResImg.loadIcon("i_draw_ellipsoid_h.png"), 	
			ResImg.TIP_DRAW_ELLIPSOID, isModeButton, toggleButton);	
		
		buttonList.add(m_DrawShpereButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onRegionGrow(((AbstractButton)e.getSource()).isSelected());
			}
		};	
		m_RegionGrowButton = (JToggleButton) createButton(action, 
			ResImg3D.loadIcon("i_fill.png"),		
			ResImg3D.loadIcon("i_fill_s.png"),		
			ResImg3D.loadIcon("i_fill_h.png"), 	
			ResImg3D.L_REGION_GROWING, isModeButton, toggleButton);	
		buttonList.add(m_RegionGrowButton);
		m_RegionGrowDlg = new RegionGrowDlg(m_DialogOwner, m_RegionGrowButton, this.m_Controller);
		
		int buttonsPerRow = 2;
		if (UITools.isInSmallYMode()) {
			buttonsPerRow = 2;
		} 
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		annoPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);		

		return annoPanel;
	}

	/**
	 * Re-entry guard for onMeasureMode; while set, nested calls return at once.
	 */
	boolean cycle = false;
	FilterVolume m_FilterVolume;
	
	@Override
	public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu) {
		String moduleKey = null;
		JRadioButtonMenuItem item;
		boolean show = false;
		String groupKey = null; 
		Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		for (CView3d view : views) {
			AbstractAction menuaction;
			// Final copy so each menu action keeps its own view.
			final CView3d menuview = view;
			show = false;
			groupKey = null;
			if (view.getViewType() == ImageController.VIEW_ANNOTATION) {
				// The limit -1 keeps trailing empty segments, so "3:X:" yields ["3", "X", ""] and
				// sp[2] exists for the label; without it the array would end after "X".
				String[] sp = view.getViewName().split(":", -1);
				moduleKey = sp[1];
				if (moduleKey.equals("X")) {
					groupKey = moduleKey;
					moduleKey = sp[0] + " " + ResImg3D.L_SAGITTAL + "(X): " + sp[2];
					show = true;
				} else if (moduleKey.equals("Y")) {
					groupKey = moduleKey;
					moduleKey = sp[0] + " " + ResImg3D.L_CORONAL + "(Y): " + sp[2];
					show = true;
				} else if (moduleKey.equals("Z")) {
					groupKey = moduleKey;
					moduleKey = sp[0] + " " + ResImg3D.L_AXIAL + "(Z): " + sp[2];
					show = true;
				} else if (moduleKey.equals(getUIKey())) {
					groupKey = getUIKey();
					moduleKey = sp[0] + " " + sp[2];
					show = true;
				}
			} else if (view.getViewType() == ImageController.VIEW_USER) {
				groupKey = "user";
				String[] sp = view.getViewName().split(":");
				if (sp.length > 1) {
					if (sp[1].equals(getUIKey())) {
						moduleKey = sp[0];
						show = true;
					} else {
						show = false;
					}
				} else {
					moduleKey = sp[0];
					show = true;
				}
			}
			if (show) {
				if (deleteMenu) {
					menuaction = new AbstractAction(moduleKey) {
						public void actionPerformed(ActionEvent e) {
							deleteView(menuview);
						}
					};
				} else {
					menuaction = new AbstractAction(moduleKey) {
						public void actionPerformed(ActionEvent e) {
							setView(menuview, true, true);
						}
					};
				}
				item = new JRadioButtonMenuItem(menuaction);
				if (groupKey != null) {
					Vector<JRadioButtonMenuItem> items;
					if (!cache.containsKey(groupKey)) {
						items = new Vector<JRadioButtonMenuItem>();
						cache.put(groupKey, items);
					} else {
						items = cache.get(groupKey);
					}
					items.add(item);
				}
			}
		}
		// first stays true until a group is added, so no separator comes before the first group.
		boolean first = true;
		String key = "user";
		if (cache.containsKey(key)) {
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jitem : items) {
				viewmenu.add(jitem);
			}
			first = false;
		}
		key = "Y";
		if (cache.containsKey(key)) {
			if (!first) {
						viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jitem : items) {
				viewmenu.add(jitem);
			}
			first = false;
		}
		key = "X";
		if (cache.containsKey(key)) {
			if (!first) {
				viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jitem : items) {
				viewmenu.add(jitem);
			}
			first = false;
		}
		key = "Z";
		if (cache.containsKey(key)) {
			if (!first) {
				viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jitem : items) {
				viewmenu.add(jitem);
			}
			first = false;
		}
		key = getUIKey();
		if (cache.containsKey(key)) {
			if (!first) {
				viewmenu.addSeparator();
			}
			Vector<JRadioButtonMenuItem> items = cache.get(key);
			for (JRadioButtonMenuItem jitem : items) {
				viewmenu.add(jitem);
			}
			first = false;
		}
	}
	
	@Override
	public void onMeasureMode(boolean selected, int mode) {
		if (cycle) return;
		cycle = true;
		if (selected) {
			if (m_CropButton != null) {
				m_CropButton.setSelected(false);
			}
			m_EditCubeButton.setSelected(false);
			if (mode != 4) {
				m_DrawTextButton.setSelected(false);
			}
			if (mode != 5) {
				m_DrawArrowButton.setSelected(false);
			}
			if (mode != 6) {
				m_DrawRectButton.setSelected(false);
			}
			if (mode != 7) {
				m_DrawEllipseButton.setSelected(false);
			}
			if (mode != 8) {
				m_DrawCubeButton.setSelected(false);
			}
			if (mode != 9) {
				m_DrawShpereButton.setSelected(false);
			}
		}
		if (mode == 2) {
			m_Controller.setLengthMeasureMode(selected);
		} else if (mode == 1) {
			m_Controller.setAngleMeasureMode(selected);
		} else if (mode == 3) {
			m_Controller.setPolyLengthMeasureMode(selected);
		} else if (mode == 4) {
			m_Controller.setAddTextMode(selected);
		} else if (mode == 5) {
			m_Controller.setAddArrowMode(selected);
		} else if (mode == 6) {
			m_Controller.setAddRectangleMode(selected);
		} else if (mode == 7) {
			m_Controller.setAddEllipseMode(selected);
		} else if (mode == 8) {
			m_Controller.setAddCubeMode(selected);
		} else if (mode == 9) {
			m_Controller.setAddSphereMode(selected);
		}
		cycle = false;
		
	}
	
	@Override
	public void onAdjustLevels() {
		if (Levels3dDlg.instance != null) {
			return;
		}
		Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
		dlg.setVisible(true);
	}
	
	/**
	 * Opens or disposes the region grow dialog and then sets the controller's region grow mode to
	 * match.
	 */
	private void onRegionGrow(boolean mode) {
		if (mode) {
			this.openRegionGrowDialog();
		} else {
			m_RegionGrowDlg.dispose();
		}
		m_Controller.setRegionGrowMode(mode);
	}
	
	private void onFilter() {
		class SegDialog extends RxDialog{
			BufferedImage slice;
			BufferedImage fslice;
			int strength = 50;		// in percent
			short[][] newdata;
			int axis = 0;		// 0=z, 1=x
			public SegDialog(Frame frame, String title, boolean a, boolean b) {
				super(frame, title, a, b);
				int xs = m_VoxelCube.getSizeX();
				int ys = m_VoxelCube.getSizeY();
				newdata = new short[m_VoxelCube.getData().length][];
				for(int i=0; i<m_VoxelCube.getData().length; i++) {
					newdata[i] = new short[xs*ys];
				}
				JPanel slicer = new JPanel();
				final JScrollBar sc = new JScrollBar(JScrollBar.VERTICAL, m_VoxelCube.getSizeZ()/2, 10, 0, m_VoxelCube.getSizeZ()-1);
				sc.addAdjustmentListener(new AdjustmentListener() {

					public void adjustmentValueChanged(AdjustmentEvent e) {
						slice = filterSlice(sc.getValue(), axis);
						fslice = slice;
						slicer.revalidate();
						slicer.repaint();
					}			
				});
				
				slicer.setLayout(new BoxLayout(slicer, BoxLayout.X_AXIS));
				JPanel sframe = new JPanel() {
					@Override
					public void paint(Graphics g) {
						Graphics2D g2 = (Graphics2D) g;
						int mult = 1;
						if(xs < 300) mult = 2;
						if(fslice != null) g2.drawImage(fslice, AffineTransform.getScaleInstance(mult, mult), null);
					}
				};
				int mult = 1;
				if(xs < 300) mult = 2;
				Dimension d = new Dimension(501, 501);
				sframe.setSize(d);
				sframe.setMinimumSize(d);
				sframe.setPreferredSize(d);
				sframe.setMaximumSize(d);
				d = new Dimension(15, 501);
				sc.setPreferredSize(d);
				slicer.add(sframe);
				slicer.add(sc);
				add(slicer);
				
				JPanel controls = new JPanel();
				controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
				JLabel tl = new JLabel("Strength: ");
				JSlider str=new JSlider(0, 0, 10, 5);
				final JLabel strl = new JLabel("50%");
				str.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ce) {
						strength = str.getValue()*10;
						strl.setText(Integer.toString(strength)+"%");
						slice = filterSlice(sc.getValue(), axis); 
						repaint();						
					}
				});
				controls.add(tl);
				controls.add(str);
				controls.add(Box.createHorizontalStrut(4));
				controls.add(strl);
				add(controls);
				addOkCancelPanel();
				m_ButtonOK.setText("Filter");
				pack();
				setLocationRelativeTo(null);
			}
			
			final BufferedImage filterSlice(int fr, int axis) {
				BufferedImage rslice = null;
				try {
					int xs = m_VoxelCube.getSizeX(); 
					int ys = m_VoxelCube.getSizeY();
					int zs = m_VoxelCube.getSizeZ();
					int pixelsize = (int) (m_VoxelCube.getPixelSizeMM() * 1000);
					String iname = FileTools.getTempDir() + "slice" + fr + ".tif";
					String oname = FileTools.getTempDir() + "slice" + fr + "_out.tif"; 
					String pname = "C:\\Program Files\\Neat Image\\PRESETS\\150_percent_sharpen.nfp";
					String fname;
					if(axis == 0) {
						fname = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_z_100.dnp"; 
					} else {
						fname = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_x_100.dnp";
					}
					String nname = "C:\\Program Files\\Neat Image\\NeatImage.exe";		
					BufferedImage tslice = new BufferedImage(axis == 0 ? ys : xs, zs, BufferedImage.TYPE_USHORT_GRAY);
					short[] data = ((DataBufferUShort) tslice
										.getRaster().getDataBuffer())
										.getData();
					boolean allnull = true;
					if(axis == 0) {
					for(int i=0; i<m_VoxelCube.getData()[fr].length; i++) {
						data[i] = m_VoxelCube.getData()[fr][i];
						if(data[i] != 0) allnull = false;
					}
					} else {
						for(int y=0; y<zs; y++) {
							for(int x=0; x<xs; x++) {
								data[y*xs+x] = m_VoxelCube.getData()[y][fr*xs+x];
								if(data[y*xs+x] != 0) allnull = false;
							}
						}
					}
					if(allnull) return tslice;
					
					File slicef = new File(iname);
					try {
						javax.imageio.ImageIO.write(tslice, "tiff", slicef);
					} catch (IOException ex) {
						ex.printStackTrace(System.out);
					}	
					String execs = "\""+nname+"\" \""+iname+"\" \""+oname+"\" \""+fname+"\" \""+pname+"\" /sl";
					Process NIProcess = Runtime.getRuntime().exec( execs );
					System.out.println("VoxelCubeUI:filter:starting filter process");
					System.out.println(execs);
					NIProcess.waitFor();
					int blen = NIProcess.getInputStream().available();
					if (blen > 0) {
						byte[] buf =  new byte[blen];
						NIProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = NIProcess.getErrorStream().available();
					if (blen > 0) {
						byte[] buf =  new byte[blen];
						NIProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}					
					// wait until the filter process has written its output file
					File input = new File(oname);
					boolean exists = false;
					long size = 0;
					int c = 0;
					while (true) {
						exists = input.exists();
						if (exists) {
							size = input.length();
						}
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
						if (++c < 100 && (!exists || size < 1)) {
							continue;
						}
						break;
					}
					rslice = javax.imageio.ImageIO.read(input);
					File inslice = new File(iname);
				} catch (Exception e) {
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(this, e.getMessage(), "Romexis Noise Removal Component Not Found", JOptionPane.ERROR_MESSAGE);		
				}
				return rslice;
			}
			
			@Override
			protected int getHelpCode() {
				return 0;
			}
		  
			@Override
			public void onOK() {
				ProgressMonitor pm = new ProgressMonitor(VoxelCubeUI.this.m_DialogOwner, "Filtering", "Frame 1/"+m_VoxelCube.getSizeZ(), 0, 100 );
				pm.setMillisToDecideToPopup(0);
				pm.setMillisToPopup(0);
				pm.setProgress( 1 );
				Thread progressthread = new Filter3DThread("Filter3DThread " + RxTimeTools.getDateTimeString(), pm);
				progressthread.start();
				setVisible(false);
			}
			
			
			class Filter3DThread extends Thread {
				ProgressMonitor pm;

				public Filter3DThread(String name, ProgressMonitor pm) {
					super(name);
					setPriority(Thread.NORM_PRIORITY);
					this.pm = pm;
				}
				
				@Override
				public void run() {
					try {
						synchronized (this) {
							int xs = m_VoxelCube.getSizeX();
							int ys = m_VoxelCube.getSizeY();
							int zs = m_VoxelCube.getSizeZ();
							int max = 0;
							int min = Integer.MAX_VALUE;
							BufferedImage slice = null;
							for(int i=0; i<m_VoxelCube.getData().length; i++) {
								slice = filterSlice(i, 0);
								pm.setProgress((int) ((double) (i + 1) / zs * 100));
								pm.setNote("Frame "+(i + 1)+"/"+zs);
								if(slice == null) {
									break;
								}
								for(int y=0; y<ys; y++) {
									for(int x=0; x<xs; x++) {
										int clr = slice.getRGB(x, y)& 0xffff;
										if(clr > max) max = clr;
										if(clr < min) min = clr;
										newdata[i][y*xs+x] = (short)clr;
									}
								}
							}

							min = min/16;
							max = max/16;
							m_VoxelCube.updateLookupTable(max-min, max);
							m_ImageController.lookupTableChanged();											
							System.out.println("VoxelCubeUI:finished filtering");
						}
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
					pm.close();
				}
				
			}
			
		}
		// Opens the digital cast dialog on the application frame, sharing this view's cube,
		// controller and orientation.
		DigitalCast dc = new DigitalCast(m_Img3DModule.getAppFrame(), m_VoxelCube, m_Controller, m_Orientation, this);
		dc.setVisible(true);
	}
		
	private void onSegment() {
		class SegDialog extends RxDialog{
		public int m_Selection = -1;
		public SegDialog(Frame frame, String title, boolean a, boolean b) {
			super(frame, title, a, b);
			JButton air = new JButton("Remove Noise From Air");
			air.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_Selection = 0;
					setVisible(false);
				}
			});
			JButton air50 = new JButton("Remove Half of Noise From Air");
			air50.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_Selection = 1;
					setVisible(false);
				}
			});
			JButton soft = new JButton("Remove Noise From Soft Tissue");
			soft.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_Selection = 2;
					setVisible(false);
				}
			});
			JButton soft50 = new JButton("Remove Noise From Air And Soft Tissue");
			soft50.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_Selection = 3;
					setVisible(false);
				}
			});
			JButton bone = new JButton("Remove Air And Soft Tissue");
			bone.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					m_Selection = 4;
					setVisible(false);
				}
			});
			LayoutTools.makeSameSize(new JComponent[] {air, air50, soft, soft50, bone}, (short) 1);
			add(soft50);
			add(bone);
			addOkCancelPanel();
			m_ButtonCancel.setVisible(false);
			m_ButtonOK.setText("Close");
			pack();
		}
		@Override
		protected int getHelpCode() {
			return 0;
		}
	  

		@Override
		public void onOK() {
			setVisible(false);
		}
	}
		SegDialog m_Segment = new SegDialog(m_Img3DModule.getAppFrame(), "Remove Noise", true, true);
		m_Segment.setVisible(true);
		if (m_FilterVolume == null) {
			m_FilterVolume = new FilterVolume(this, m_VoxelCube, m_DialogOwner);
		}
		if (m_Segment.m_Selection >= 0) {
			Runnable filterRunnable = new Thread() {
		           @Override
		           public void run() {
		               m_FilterVolume.segmentThread(m_Segment.m_Selection);
		           }
		    };
		    Thread thread = new Thread(filterRunnable, "FilterThread " + RxTimeTools.getDateTimeString());
		    thread.start();
		}
	}
	   
	/**
	 * Re-entry guard for onCropMode while it clears the crop button itself.
	 */
	boolean loopstop = false;
	CDecodedImage m_PrintImage;
	/**
	 * Generation is off during the switch. Switching on selects crop, clears cube editing and
	 * zoom, recenters the orientation (turning the cube only if the center changed) and puts the
	 * view buttons back to left, up and front. Both ways end by clearing draw tools, setting crop
	 * mode and switching generation on.
	 */
	public void onCropMode(boolean on) {
		m_Controller.setGenerationState(false);
		if (loopstop) {
			return;
		}
		if (on == false) {
			loopstop = true;
			if (m_CropButton != null) {
				m_CropButton.setSelected(false);
			}
			loopstop = false;
		} else {
			m_CropButton.setSelected(true);
			m_EditCubeButton.setSelected(false);
			m_Img3DModule.m_ButtonZoom.setSelected(false);
			m_Img3DModule.onZoomMode(false);
			if (m_Orientation.resetViewCenter() == true) {
				m_Orientation.cubeTurned();
			}
			m_ButtonVLeft.setSelected(true);
			m_ButtonVRight.setSelected(false);
			m_ButtonVUp.setSelected(true);
			m_ButtonVDown.setSelected(false);
			m_ButtonVFront.setSelected(true);
			m_ButtonVBack.setSelected(false);
			m_PanelX.repaint();
			m_PanelY.repaint();
			m_PanelZ.repaint();

		}
		unselectAnnotationButtons();
		m_Controller.setCropMode(on);
		m_Controller.setGenerationState(true);
	}
	
	private void onShowRulers(boolean on){
		m_Controller.showScale(on);
	}
	
	/**
	 * Shows the show/hide settings dialog centred on this view; a return value of 0 clears the
	 * toggle that opened it.
	 */
	private void onCursorEditDialog(ActionEvent e) {
		JToggleButton button = ((JToggleButton)e.getSource());
		LoginDialog.centerOnComponent(this, m_ShowHideDlg);
		m_ShowHideDlg.setVisible(true);
		if (m_ShowHideDlg.getReturnValue() == 0) {
			button.setSelected(false);
		}
	}
	
	@Override
	public void setCurrentModel2D(Model2D current) {
		super.setCurrentModel2D(current);
		if (this.m_RegionGrowDlg.isVisible()) {
			if (m_CurrentModel2D == null) {
				this.m_RegionGrowDlg.setCurrentROI(null);
			} else if (m_CurrentModel2D.getType() == 11 
					|| m_CurrentModel2D.getType() == 12
					|| m_CurrentModel2D.getType() == 10
					|| m_CurrentModel2D.getType() == 9) {
				m_RegionGrowDlg.setCurrentROI((ROI3D)m_CurrentModel2D);			
			}
		}
	}
	
	/**
	 * Models of type 9 to 12 become the dialog's ROI; the dialog is shown, centred, and the button
	 * selected only when it is not already visible.
	 */
	private void openRegionGrowDialog() {
		if (m_CurrentModel2D != null
				&& (m_CurrentModel2D.getType() == 11 
				|| m_CurrentModel2D.getType() == 12
				|| m_CurrentModel2D.getType() == 10
				|| m_CurrentModel2D.getType() == 9)) {
			m_RegionGrowDlg.setCurrentROI((ROI3D)m_CurrentModel2D);
		}
		if (!m_RegionGrowDlg.isVisible()) {
			LoginDialog.centerOnComponent(this, m_RegionGrowDlg);
			m_RegionGrowDlg.setVisible(true);
			m_RegionGrowButton.setSelected(true);
		}
	}

	@Override
	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		boolean maximized = m_PanelX.isMaximized() || m_PanelY.isMaximized() || m_PanelZ.isMaximized();
		if (m_RendererPanel != null) {
			maximized = maximized || m_RendererPanel.getIsMaximized();
		}
		if (!maximized || maximized && m_PanelY.isMaximized()) {
			m_ViewSaveDlg.addPanelGroup(m_PanelY.getVisiblePanels(), m_PanelY.getRowCnt(), true, false, false, false);
		}
		if (!maximized || maximized && m_PanelX.isMaximized()) {
			m_ViewSaveDlg.addPanelGroup(m_PanelX.getVisiblePanels(), m_PanelX.getRowCnt(), true, false, false, false);
		}
		if (!maximized || maximized && m_PanelZ.isMaximized()) {
			m_ViewSaveDlg.addPanelGroup(m_PanelZ.getVisiblePanels(), m_PanelZ.getRowCnt(), false, false, false, false);
		}
		if (m_RendererPanel != null && (!maximized || maximized && m_RendererPanel.getIsMaximized())) {
			IPrintablePanel[] panelR = { m_RendererPanel };
			m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
		}
		m_ViewSaveDlg.setupDialog();
	}

	/**
	 * Live width of the center panel, or 0 before it is created.
	 */
	public int getCenterPanelWidth() {
		if (m_CenterPanel != null) {
			return m_CenterPanel.getWidth();
		}
		return 0;
	}
}
