package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI  implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
	
	
	protected PanelFiFo m_PanelFiFo;

	/**
	 * The contrast, brightness and sharpen values seed the sliders and labels when the adjust
	 * panel is built.
	 */
	private int m_Contrast    = 0;// Default contrast
	private int m_Brightness  = 0;// Default brightness
	private int m_Sharpen      = 0;// Default sharpen
	
	
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

	protected JToggleButton m_MoveButton;
		
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	
	private PMCanvas3D                  m_Canvas;
	private BranchGroup                 m_Scene;

	private JTree                       m_OBTree;
		
	/**
	 * The root node that the tree model is built on. Its children are the controllable shapes
	 * found in m_Scene.
	 */
	public RootNode m_ROOT = new RootNode();
	
	private Runnable                    m_OBTreeUpdater;
	
	JPanel                              m_ChkBoxPanel;
		
	
	CImage m_CurrentScan;
	
	JToggleButton[] m_ModeButtons = null;
	
	
	/**
	 * Class to listen mouse click on the object browser panel then modifies
	 * 'selected' status of the shapes transform members accordingly.
	 */

	private class OBTreePanelMouseListener extends MouseAdapter
	{
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;

		public OBTreePanelMouseListener(ControllableShape3D cs)
		{
			m_CS = cs;
		}

		public void mousePressed(MouseEvent e)
		{
			// Every shape in the scene is deselected first, which leaves the clicked shape as the
			// only selected one among those found.
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene,controlledShapes);
			// Set all shapes as not selected...
			for (ControllableShape3D cs: controlledShapes) {
				cs.setSelected(false);
			}
			// Set this as selected
			m_CS.setSelected(true);
		}

		public void finalize() {}
	}


	/**
	 * Action listener to listen check box state change in object browser panel.
	 */

	private class ChkBoxAction extends AbstractAction
	{
		ControllableShape3D m_CS = null;

		public ChkBoxAction() {}

		public ChkBoxAction(ControllableShape3D cs)
		{
			m_CS = cs;
		}

		public void actionPerformed(ActionEvent ae)
		{
			JCheckBox chkBox = (JCheckBox)ae.getSource();

			if (m_CS != null) {
				m_CS.setVisible(chkBox.isSelected());
				m_Canvas.updateView();
				if (m_CS.getUserData() != null && m_CS.getUserData() instanceof SurfaceModel) {
					SurfaceModel sm = (SurfaceModel)m_CS.getUserData();
					if (sm.getSurfaceParams() != null) {
						// A checked box writes 0 and an unchecked box writes 1, so the stored flag
						// runs opposite to the check box state.
						int visible = chkBox.isSelected() ? 0 : 1;
						sm.getSurfaceParams().setVisible(visible);
					}
				}
			}

			m_OBTree.revalidate();
			m_OBTree.repaint();
		}
	}



	public class ObjectBrowserModel extends DefaultTreeModel
	{
		LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

		public ObjectBrowserModel() 
		{
			super(m_ROOT);
		}

		/**
		 * Listeners are dropped, so the model never announces changes. The tree is refreshed only
		 * through m_OBTreeUpdater.
		 */
		public void addTreeModelListener(TreeModelListener l) {}

		public Object getChild(Object parent, int index)
		{
			// Each query rebuilds the child list from the scene graph, so child indexes always
			// follow the current scene. The shared m_CSList is cleared on every call, so the
			// returned list must not be held across calls.
			if (parent.equals(m_ROOT)) {
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
				if (csList != null && csList.size() > 0) {
					return csList.get(index);
				}
			}
			return null;
		}

		public int getChildCount(Object parent) 
		{
			if (parent.equals(m_ROOT)) {
				m_CSList.clear();
				LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
				return csList.size();
			}
			return 0;
		}

		public int getIndexOfChild(Object parent, Object child)
		{
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			if (csList != null && csList.size() > 0) {
				int i=0;
				for (ControllableShape3D cs: csList) {
					if (cs.equals(child)) {
						return i;
					}
					i++;
				}
			}
			// A child not found in the scene yields index 0.
			return 0;
		}

		public Object getRoot() 
		{
			return m_ROOT;
		}

		public boolean isLeaf(Object node) 
		{
			if (node instanceof ControllableShape3D) {
				return true;
			}
			return false;
		}

		public void removeTreeModelListener(TreeModelListener l) {}
		public void valueForPathChanged(TreePath path, Object newValue) {}
	}

	private class RootNode implements TreeNode {

		LinkedList<ControllableShape3D> m_CSList = new LinkedList<ControllableShape3D>();

		/**
		 * This repeats the scene scan that ObjectBrowserModel does, so the root node and the model
		 * list shapes in the same order.
		 */
		public Enumeration children() {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			return Collections.enumeration(csList);
		}

		public boolean getAllowsChildren() {
			return true;
		}

		public TreeNode getChildAt(int childIndex) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			if (csList != null && csList.size() > 0) {
				return (TreeNode)csList.get(childIndex);
			}
			return null;
		}

		public int getChildCount() {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			if (csList != null) {
				return csList.size();
			}
			return 0;
		}

		public int getIndex(TreeNode node) {
			m_CSList.clear();
			LinkedList<ControllableShape3D> csList = ControllableShape3D.recurseAllControlledShapes(m_Scene,m_CSList);
			int i=0;
			if (csList != null) {
				for (ControllableShape3D cs: csList) {
					if (cs.equals(node)) {
						return i;
					}
					i++;
				}
			}
			// A node not found yields the child count, one past the last index.
			return i;
		}

		public TreeNode getParent() {
			return null;
		}

		public boolean isLeaf() {
			return false;
		}

		@Override
		public String toString() {
			return " "+ResImg3D.L_IMAGES.toUpperCase();
		}

	}

	class CheckRenderer implements TreeCellRenderer
	{
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			// The shape's own attached panel is returned, so the tree draws the panel that holds
			// the shape's check box. Any other value, meaning the root, gets m_ChkBoxPanel.
			if (value instanceof ControllableShape3D) {
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}
			// Else we are on a root node --> return a dummy component
			return (JPanel)m_ChkBoxPanel;
		}
	}


	class CheckEditor implements TreeCellEditor {

		public Component getTreeCellEditorComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row) {
			if (value instanceof ControllableShape3D) {
				return (JPanel)((ControllableShape3D)value).getAttachedObject();
			}
			// Else we are on a root node --> return a dummy component
			return (JPanel)m_ChkBoxPanel;
		}

		public Object getCellEditorValue() {
			// The editor itself is returned because the edited state lives in the shape's panel,
			// not in a tree value.
			return this;
		}

		public void addCellEditorListener(CellEditorListener l) {}
		public void removeCellEditorListener(CellEditorListener l) {}
		public void cancelCellEditing() {}
		public boolean stopCellEditing() { return true; }

		/**
		 * A null event counts as editable so editing can start without a mouse event. Only single
		 * clicks start editing, so one click reaches the check box inside the panel.
		 */
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject == null) {
				return true;
			}
			if (eventObject instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) eventObject;
				if (mouseEvent.getClickCount() == 1) {
					return true;
				}
			}
			return false;
		}

		public boolean shouldSelectCell(EventObject eventObject) {
			return true;
		}
	}
	

	public void closeAllPanels()
	{
		try
		{
			// Panels 0 to 7 are closed in order. An exception stops the remaining closes, and it
			// is only printed.
			m_PanelFiFo.close(0);
			m_PanelFiFo.close(1);
			m_PanelFiFo.close(2);
			m_PanelFiFo.close(3);
			m_PanelFiFo.close(4);
			m_PanelFiFo.close(5);
			m_PanelFiFo.close(6);
			m_PanelFiFo.close(7);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	

	public void openDefaultPanels()
	{
		try
		{
			// Panels 0 to 2 make up the default layout. As with closing, an exception skips the
			// rest.
			m_PanelFiFo.open(0);
			m_PanelFiFo.open(1);
			m_PanelFiFo.open(2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	

	protected void untoggleModeButtons(JToggleButton activeButton)
	{
		for (JToggleButton button : m_ModeButtons)
		{
			if (button != null && !button.equals(activeButton) && button.isSelected())
			{
				// doClick is used rather than setSelected so each button's action runs its off
				// branch. For the move button, that branch turns movement off and returns the
				// canvas to VIEW mode.
				button.doClick();
			}
		}
	}
	
	
	// ************************************************************************************************
	// The general panel (general controls)
	// ************************************************************************************************
	protected JPanel createGeneralControlsPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		JPanel generalButtonPanel = createGeneralButtonPanel();
		panel.add(generalButtonPanel);
		generalButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		return panel;
	}
	
	
	private JPanel createGeneralButtonPanel()
	{
		Action action = null;
		AbstractButton button =null;
		
		boolean isModeButton = true;
		boolean toggleButton = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<>();

		// Toggle Move Mode
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_Canvas == null)
				{
					return;
				}
								
				if (m_MoveButton.isSelected())
				{
					// These are static calls, so movability applies to all controllable shapes at
					// once. The coordinate system is shown only when there is a shape to move.
					ControllableShape3D.setMovable(true);
					if (ControllableShape3D.getSelectedOrOnlyShape(m_Scene) != null) {
						ControllableShape3D.setShowCoordSys(true);
					}
					
					untoggleModeButtons(m_MoveButton);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MOVE);
					
					// m_LastGUIMode is updated only when MOVE is switched on. Switching it off
					// leaves the value as MOVE.
					m_LastGUIMode = PMCanvas3D.GUIMode.MOVE;
				}
				else
				{
					ControllableShape3D.setMovable(false);
					ControllableShape3D.setShowCoordSys(false);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
			};
		m_MoveButton = (JToggleButton)createButton(action, 
				ResImg3D.loadIcon("i_prof_move.png"),
				ResImg3D.loadIcon("i_prof_move_s.png"), 
				ResImg3D.loadIcon("i_prof_move_h.png"), 
				ResImg3D.TIP_SET_MOVE_MODE, 
				isModeButton,
				toggleButton);
		buttonList.add(m_MoveButton);
		
		
		
		
		isModeButton = false;
		toggleButton = false;
		// Reset the image offset
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onResetImageOffset();
			}
			};
		button = (JButton)createButton(action, 
				ResImg3D.loadIcon("i_prof_restore.png"),
				ResImg3D.loadIcon("i_prof_restore_s.png"), 
				ResImg3D.loadIcon("i_prof_restore_h.png"), 
				ResImg3D.TIP_RESET_OFFSET, 
				isModeButton,
				toggleButton);
		buttonList.add(button);		
				
		
		//Add Model
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Show the surface scan selection dialog
				SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, 
						m_Img3DModule.m_ImagingProxy, 
						m_Img3DModule.m_CPatient);
				sssd.setPreferredSize(new Dimension(400, 400));
				sssd.setMinimumSize(new Dimension(400, 400));
				sssd.setLocationRelativeTo(SurfaceScanUI.this);
				sssd.setVisible(true);
				// Only a return value of 0 goes on to add the chosen image.
				if (sssd.getReturnValue() == 0)
				{
					CImage cimage = sssd.getSelectedImage();
					if (cimage != null) {
						try 
						{
							boolean getPixels = true;
							boolean getThumbnail = false;
							// The chosen image is fetched again with its pixels and without a
							// thumbnail before it is added.
							cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
							SurfaceParams surfaceParams = new SurfaceParams();
							surfaceParams.setImageID(cimage.getImageID());
							surfaceParams.setName("");
							// Use the stored position and rotation attributes of the scan, if any
							if (cimage.getImageSubType() == 110 && cimage.getAttrib(301) != null)
							{
								surfaceParams.setX(cimage.getDoubleAttrib(301));
								surfaceParams.setY(cimage.getDoubleAttrib(302));
								surfaceParams.setZ(cimage.getDoubleAttrib(303));
								surfaceParams.setRotX(cimage.getDoubleAttrib(304));
								surfaceParams.setRotY(cimage.getDoubleAttrib(305));
								surfaceParams.setRotZ(cimage.getDoubleAttrib(306));
							}
							// Without a current scan the new parameters are not linked to any
							// reference image and are not stored on a scan.
							if (m_CurrentScan != null) {
								surfaceParams.setRefImageID(m_CurrentScan.getImageID());
								m_CurrentScan.addSurfaceParams(surfaceParams);
							}
							addCImage(cimage, surfaceParams);
						} catch (Exception ex)
						{
							RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image (id=" + String.valueOf(cimage.getImageID())+ ") - " + ex.getMessage(), true);
						}
						
						// Notice that now each time a model is created the tree gets updated!
						if (m_OBTree != null && m_OBTree.isVisible()) {// Update the tree later on the event thread
							SwingUtilities.invokeLater(m_OBTreeUpdater);
						}
					}
				}
			}
			};
		button = createButton(action,
						ResImg3D.loadIcon("i_prof_addface.png"),
						ResImg3D.loadIcon("i_prof_addface_s.png"),
						ResImg3D.loadIcon("i_prof_addface_h.png"),
						ResImg3D.TIP_ADD_PROFACE_IMAGE,
						isModeButton,
						toggleButton);
		buttonList.add(button);
				
		
		//Remove Model
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				
				if (selectedCS == null) {
					return;
				}
				
				// The canvas's current shape is the main image. It is never removed, and its
				// parameters are left unchanged.
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && m_Canvas.getCurrentCS().equals(selectedCS)) { // This is the main image
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				
				SurfaceModel sm = (SurfaceModel)selectedCS.getUserData();
				if (sm != null) {
					SurfaceParams sp = sm.getSurfaceParams();
					if (sp != null) {
						// The status is written to the surface parameters before the shape is
						// detached, and it stays on those parameters after the shape is gone.
						sp.setStatus(3);
					}
				}
				
				
				
				if (selectedCS == null) {
					return;
				}
				selectedCS.setUserData(null);
				
				BranchGroup bg = null;
				Group bgParent = null;
				try {
					// The shape is detached by removing its parent BranchGroup from the
					// grandparent group. Any failure here, such as a parent that is not a
					// BranchGroup, is swallowed, and the tree update below still runs.
					bg = (BranchGroup)selectedCS.getParent();
					bgParent = (Group)bg.getParent();					
					bgParent.removeChild(bg);
				} catch (Exception ex) {
				}
				selectedCS = null;
				
				if (m_OBTree != null && m_OBTree.isVisible()) {// Update the tree later on the event thread
					SwingUtilities.invokeLater(m_OBTreeUpdater);
				}
			}
			};
		button = (JButton)createButton(action,
						ResImg3D.loadIcon("i_prof_removeface.png"),
						ResImg3D.loadIcon("i_prof_removeface_s.png"),
						ResImg3D.loadIcon("i_prof_removeface_h.png"),
						ResImg3D.TIP_REMOVE_PROFACE_IMAGE,
						isModeButton,
						toggleButton);
		buttonList.add(button);
		
		// Four buttons at two per row give a 2x2 grid.
		int buttonsPerRow = 2;

		// Create the panel, add the buttons and return
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);
		
		// Add to button list
		m_ButtonList.add(new String(ResImg3D.L_GENERAL));
		m_ButtonList.addAll(buttonList);
		
		return buttonPanel;
	}
	
	
	public void onResetImageOffset()// Resets a surface scan's location
	{
		ControllableShape3D         selectedCS; 
		
		selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS == null) {
			return;
		}
		
		if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
			SurfaceModel sm = (SurfaceModel)selectedCS.getUserData();
			// A missing reset offset falls back to the identity matrix. Translation is read from
			// the last column, so a matrix with m03=5, m13=0, m23=-2 sets X=5, Y=0, Z=-2. The
			// rotations come from the same matrix, so the stored parameters match what setMatrix
			// applies.
			Matrix4d resetOffset = sm.getResetOffset();
			Vector3d eulerAngles = new Vector3d();
			if (resetOffset == null) {
				resetOffset = new Matrix4d();
				resetOffset.setIdentity();
			}
			MatrixOp.getEulerAngles(resetOffset, eulerAngles);
			if (sm.getSurfaceParams() != null) {
				sm.getSurfaceParams().setX(resetOffset.m03);
				sm.getSurfaceParams().setY(resetOffset.m13);
				sm.getSurfaceParams().setZ(resetOffset.m23);
				sm.getSurfaceParams().setRotX(eulerAngles.x);
				sm.getSurfaceParams().setRotY(eulerAngles.y);
				sm.getSurfaceParams().setRotZ(eulerAngles.z);
			}
			selectedCS.setMatrix(resetOffset);
		} else {
			// set the identity matrix
			Matrix4d identity = new Matrix4d();
			identity.setIdentity();	
			selectedCS.setMatrix(identity);
		}
	}
	


	// *******************************************************************************************************
	// The adjust panel (brightness, contrast, softness)
	// *******************************************************************************************************
	protected JPanel createAdjustPanel(){
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		// Create slider panels
		JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		// Contrast and brightness range from -50 to 50, and their defaults of 0 sit in the middle.
		m_WindowSlider.setMaximum(50);
		m_WindowSlider.setMinimum(-50);
		m_WindowSlider.setInverted(false);
		m_WindowSlider.setValue(m_Contrast);
		m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
		m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_WindowLabel.setText(Integer.toString(m_Contrast));

		// Create slider panels
		JPanel lpanel = createSliderPanel("d_brightness.png",m_LevelSlider, m_LevelLabel);
		m_LevelSlider.setMaximum(50);
		m_LevelSlider.setMinimum(-50);
		m_LevelSlider.setInverted(false);
		m_LevelSlider.setValue(0);
		m_LevelSlider.setValue(m_Brightness);
		m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
		m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_LevelLabel.setText(Integer.toString(m_Brightness));
		
		// Create slider panels
		JPanel spanel = createSliderPanel("d_transparency.png",m_SharpenSlider, m_SharpenLabel);
		// The maximum is set to 0 before the minimum to -30, so softness only ever takes values
		// from -30 to 0.
		m_SharpenSlider.setMaximum(0);
		m_SharpenSlider.setMinimum(-30);
		m_SharpenSlider.setInverted(false);
		m_SharpenSlider.setValue(0);
		m_SharpenSlider.setValue(m_Sharpen);		
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
		m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		panel.add(lpanel); 
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		panel.add(spanel);
		
		adjustPanel.add(panel);
		adjustPanel.add(Box.createVerticalStrut(10));			
				
		return adjustPanel;
	}
	
	
	private JPanel createAdjustButtonPanel()	{
		Action action = null;
		
		
		boolean isModeButton = true;
		boolean toggleButton = true;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<>();
		
		int buttonsPerRow = 2;

		// Create the panel, add the buttons and return
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The list is empty, so this panel gets no buttons, yet its heading is still added to
		// m_ButtonList.
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);
		
		// Add to button list
		m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
		m_ButtonList.addAll(buttonList);
		
		return buttonPanel;		
	} 
		
}
