package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
		IFittingReporter
{
	protected AbstractRenderingPanel m_RendererPanel = null;
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

	protected JToggleButton m_ROIButton;
	
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	private SimpleUniverse m_Universe = null;
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	private TransformGroup m_ControlInWorldTfxGrp = null;
	private boolean m_calibrating = false;
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	/**
	 * Marks which fit group a shape belongs to; NONE means neither.
	 */
	static public enum FITGroup {NONE, A, B};
	CImage m_CurrentScan = null;
	int m_MainImageId = 0;
	private ControllableShape3D m_DeviationControl = null;

	private class OBTreePanelMouseListener
	extends MouseAdapter
	{
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D m_CS = null;

		
		
		public OBTreePanelMouseListener(ControllableShape3D cs) 
		{
			m_CS = cs;
		}

		/**
		 * Pressing a tree label makes its shape the only selected one. The list is reused and
		 * cleared on each press.
		 */
		public void mousePressed(MouseEvent e)
		{
			// UNSELECT ALL SHAPES
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			for(ControllableShape3D cs: controlledShapes)
				cs.setSelected(false);
			
			m_CS.setSelected(true);
			
		}
		public void finalize() 
		{
		}
	};
	/** Creates the panel with the ROI control buttons.
	 * @return the ROI controls panel */
	protected JPanel createROIControlsPanel() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		Action action = null;
		final boolean isModeButton = false;
		boolean toggleButton = false;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		//
		// Toggle button-- Draw ROI
		//
		toggleButton = true;
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				if (m_Canvas == null)
					return;
				// Selecting ROI releases the other mode buttons and remembers ROI as the last
				// mode. Deselecting it discards the drawn ROI and returns to VIEW.
				if (m_ROIButton.isSelected()) 
				{
					untoggleModeButtons(m_ROIButton);

					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
				} 
				else 
				{	// un-toggle
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		// The cast relies on createButton returning a toggle button when toggle is true.
		m_ROIButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_drawroi.png"),
				ResImg3D.loadIcon("i_prof_drawroi_s.png"),
				ResImg3D.loadIcon("i_prof_drawroi_h.png"),
				ResImg3D.TIP_DRAW_ROI, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(m_ROIButton);

		//
		// Regular button-- Clear ROI
		//
		toggleButton = false;
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				if (m_Canvas == null)
					return;

				m_Canvas.clearROI();
			}
		};
		// With toggle false, createButton is expected to return a plain JButton.
		AbstractButton button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_trimface.png"),
				ResImg3D.loadIcon("i_prof_trimface_s.png"),
				ResImg3D.loadIcon("i_prof_trimface_h.png"),
				ResImg3D.TIP_CLEAR_ROI, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(button);

		int buttonsPerRow = 2;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);

		// m_ButtonList holds a section label string followed by that section's buttons, hence the
		// Object element type.
		m_ButtonList.add(new String(ResImg3D.L_ROI));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return panel;
	}

	private void showROIOpsNotSupportedError() {
		JOptionPane.showMessageDialog(m_DialogOwner, "This image does not support ROI operations.",
				ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
	}

	/** Creates the panel with the trim control buttons.
	 * @return the trim controls panel */
	protected JPanel createTrimControlsPanel() 
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		Action action = null;
		final boolean isModeButton = false;
		boolean toggleButton = false;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		//
		// Regular button-- Trim
		//
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onTrim();
			}
		};
		AbstractButton button = createButton(action, ResImg3D.loadIcon("i_prof_trimface.png"),
				ResImg3D.loadIcon("i_prof_trimface_s.png"),
				ResImg3D.loadIcon("i_prof_trimface_h.png"),
				ResImg3D.L_TRIM, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(button);

		//
		// Regular button-- Trim Reset
		//
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Reset mirrors onTrim. It restores the original cut and rebuilds the shape in
				// place, with no ROI-support or empty-mesh check.
				ControllableShape3D selectedCS 
					= ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				if (selectedCS == null)
					return;

				SurfaceModel sm = null;
				if(selectedCS.getUserData()!=null && 
						selectedCS.getUserData() instanceof SurfaceModel)
					sm = (SurfaceModel)selectedCS.getUserData();
				else
					return;
				
				Transform3D tfxLocalInWorld = new Transform3D();
				selectedCS.getTransform(tfxLocalInWorld);

				// Restore the cut, i.e, revert back to the original
				sm.resetCut();

				
				Group bgParent = null;
				int childIndex = 0;
				try {
					BranchGroup bg = (BranchGroup) selectedCS.getParent();
					bgParent = (Group)bg.getParent();
					childIndex = bgParent.indexOfChild(bg);
					bgParent.removeChild(bg);
				} catch (Exception ex) {
				}
				 
				// Capture these before the old shape is dropped, as in onTrim.
				boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS()); 
				FITGroup fitGrp = FITGroup.NONE;
				if(getM_GroupA()==selectedCS)
					fitGrp = FITGroup.A;
				else if(getM_GroupB()==selectedCS)
					fitGrp = FITGroup.B;

				selectedCS.setUserData(null);
				selectedCS = null;
				
				boolean selected = true;
				// The restored mesh
				BranchGroup bg = getImageBranchGroup(sm, 
						tfxLocalInWorld, 
						null, 
						fitGrp, 
						isCurCS,
						selected
						);
				
				bgParent.insertChild(bg, childIndex);

				
				if(m_OBTree!=null && m_OBTree.isVisible())
					SwingUtilities.invokeLater(m_OBTreeUpdater);

				if(isCurCS)
				{
					if(sm instanceof ProFaceImage)
					{
						ProFaceImage pfi = (ProFaceImage) sm;
						
						Overlay overlay = m_ImageController.getOverlay(1);
						if(overlay!=null)
						{
							if(overlay.getPfImageID()==m_CurrentScan.getImageID())
							{
								// Save the disabled triangle array of the image
								try 
								{
									boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
									if(disabledTriangleArray!=null)
									{
										byte[] triangleBitArray = ProFaceImageReader
												.getDisabledTriangleBitArray(
														pfi.getGridWidth(),
														pfi.getGridHeight(),
														disabledTriangleArray
														);
										if (triangleBitArray!=null)
										{
											int userID = m_Img3DModule.m_App
											.getCurrentUser()
											.getUser()
											.getPersonID();
											
											ImageAttrib attrib = m_Img3DModule.m_ImagingProxy
											.saveImageSpecificBinaryFile(
													userID, 
													m_CurrentScan,
													300, 
													triangleBitArray);
											if(attrib!=null)
												m_CurrentScan.replaceAttribute(attrib);
										}
									}
								} catch (Exception e2) {
								}

								// Re-render the overlay
								if(m_RendererPanel!=null)
								{
									m_RendererPanel.deleteOverlay(overlay, false);
									m_RendererPanel.addOverlay(overlay, true);
								}
							}
						}
					}
				}
			}
		};
		button = createButton(action, ResImg3D.loadIcon("i_prof_trimreset.png"),
				ResImg3D.loadIcon("i_prof_trimreset_s.png"),
				ResImg3D.loadIcon("i_prof_trimreset_h.png"),
				ResImg3D.TIP_RESET_TRIM, isModeButton /* mode */,
				toggleButton /* toggle */);
		buttonList.add(button);

		int buttonsPerRow = 2;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);

		m_ButtonList.add(new String(ResImg3D.L_TRIM));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return panel;
	}
	
	public void onTrim()
	{
		ControllableShape3D selectedCS 
			= ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS == null)
			return;

		SurfaceModel sm = null;
		if(selectedCS.getUserData()!=null && 
				selectedCS.getUserData() instanceof SurfaceModel)
			sm = (SurfaceModel)selectedCS.getUserData();
		else
			return;
		// Models without ROI support show a warning and are left unchanged.
		if (! sm.getSupportsROIOperations())
		{
			showROIOpsNotSupportedError();
			return;
		}
		Point3d[] mesh = sm.getMesh();
		int[] indices = sm.getIndices();
		Transform3D tfxLocalInWorld = new Transform3D();
		selectedCS.getTransform(tfxLocalInWorld);
		
		boolean selectOnlyVisible = true;
		int [] visibleTriangles = m_Canvas.getTrianglesWithinROI(indices, mesh, selectOnlyVisible , tfxLocalInWorld);

		// The trim stops when the ROI result is as long as the index array, so a cut can never
		// empty the mesh.
		if (indices.length == visibleTriangles.length)
		{
			JOptionPane.showMessageDialog(m_DialogOwner, "All triangles can't be removed from mesh.",
					ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		sm.cutData(visibleTriangles);
		
		// Detach the shape's BranchGroup but keep its parent and position, so the rebuilt group
		// goes back in the same slot. The later insertChild relies on bgParent being set here, so
		// the shape's parent must be a BranchGroup inside a Group.
		Group bgParent = null;
		int childIndex = 0;
		try {
			BranchGroup bg = (BranchGroup) selectedCS.getParent();
			bgParent = (Group)bg.getParent();
			childIndex = bgParent.indexOfChild(bg);
			bgParent.removeChild(bg);
		} catch (Exception ex) {
		}
		 
		// Read current-shape status and fit-group membership before the old shape is dropped, so
		// the rebuilt shape inherits both.
		boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS()); 
		FITGroup fitGrp = FITGroup.NONE;
		if(getM_GroupA()==selectedCS)
			fitGrp = FITGroup.A;
		else if(getM_GroupB()==selectedCS)
			fitGrp = FITGroup.B;

		// The model moves to the new shape, and the discarded shape no longer holds it.
		selectedCS.setUserData(null);
		selectedCS = null;
		
		// The rebuilt shape comes back selected.
		boolean selected = true;
		// The new cutted mesh
		BranchGroup bg = getImageBranchGroup(sm, 
				tfxLocalInWorld, 
				null, 
				fitGrp, 
				isCurCS,
				selected
				);
		
		bgParent.insertChild(bg, childIndex);
		
		// The disabled-triangle state is saved and the overlay redrawn only when the trimmed shape
		// is current, is a ProFaceImage, and overlay 1 belongs to the current scan.
		if(isCurCS)
		{
			if(sm instanceof ProFaceImage)
			{
				ProFaceImage pfi = (ProFaceImage) sm;
				
				Overlay overlay = m_ImageController.getOverlay(1);
				if(overlay!=null)
				{
					if(overlay.getPfImageID()==m_CurrentScan.getImageID())
					{
						// Save the disabled triangle array of the trimmed image
						try 
						{
							boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
							if(disabledTriangleArray!=null)
							{
								byte[] triangleBitArray = ProFaceImageReader
										.getDisabledTriangleBitArray(
												pfi.getGridWidth(),
												pfi.getGridHeight(),
												disabledTriangleArray
												);
								if (triangleBitArray!=null)
								{
									int userID = m_Img3DModule.m_App
									.getCurrentUser()
									.getUser()
									.getPersonID();
									
									// The scan's attribute is replaced only when the save returns
									// one. Save exceptions are ignored, and the overlay is still
									// redrawn afterwards.
									ImageAttrib attrib = m_Img3DModule.m_ImagingProxy
									.saveImageSpecificBinaryFile(
											userID, 
											m_CurrentScan,
											300, 
											triangleBitArray);
									if(attrib!=null)
										m_CurrentScan.replaceAttribute(attrib);
								}
							}
						} catch (Exception e2) {
						}

						// Re-render the overlay
						if(m_RendererPanel!=null)
						{
							// Deleting and re-adding the overlay makes it render against the
							// trimmed mesh.
							m_RendererPanel.deleteOverlay(overlay, false);
							m_RendererPanel.addOverlay(overlay, true);
						}
					}
				}
			}
		}

		// The tree refresh is deferred to the event thread and skipped while the tree is hidden.
		if(m_OBTree!=null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);
	}
	
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, 
			Transform3D offset, 
			Color3f[] colors, 
			FITGroup fitGrp,
			boolean setAsCurrentCS	)
	{
		// This overload builds the shape unselected.
		boolean selected = false;
		return getImageBranchGroup(sm, offset, colors, fitGrp, setAsCurrentCS, selected);
	}
	
	protected BranchGroup getImageBranchGroup(SurfaceModel sm, 
			Transform3D offset, 
			Color3f[] colors, 
			FITGroup fitGrp,
			boolean setAsCurrentCS,
			boolean selected )
	{
		BranchGroup bg;
		Shape3D shape = null;
		// With no colors, the model supplies its default shape.
		if(colors==null)
			shape = sm.getShape3D();
		else
			shape = sm.getShape3D(colors);
		
		// The current shape gets a gray bounding box and a white label; other shapes get dark gray
		// and gray.
		Color bbColor = setAsCurrentCS? Color.GRAY: Color.DARK_GRAY;
		ControllableShape3D cs = new ControllableShape3D(
				m_Universe.getViewer().getView(),
				m_Canvas,
				m_Universe.getViewingPlatform().getViewPlatformTransform(),
				m_ControlInWorldTfxGrp,
				shape,
				sm.getName(),
				bbColor
				);
		
		cs.setUserData(sm);
		cs.setSkipControlVolume(true);
		
		Color labelColor = setAsCurrentCS? Color.WHITE: Color.GRAY;
		
		boolean visible = true;						
		if(sm.getSurfaceParams()!=null)
		{
			// A surface-parameter visibility value of 0 means visible; any other value hides the
			// shape when it is built.
			visible = sm.getSurfaceParams().getVisible()==0;
			if(!visible)
				cs.setVisible(false);
		}
		
		
		// The visibility flag goes into the parameter named selected, so the tree checkbox starts
		// checked exactly when the shape is visible.
		createOBTreeLeafPanel(cs, sm.getName(), labelColor, visible);
		if (offset != null)
			cs.setTransform(offset);

		if (setAsCurrentCS)
		{
			m_Canvas.setCurrentCS(cs);
		}
		if(fitGrp==FITGroup.A)
			setM_GroupA(cs);
		else if(fitGrp==FITGroup.B)
			setM_GroupB(cs);

		// When several models show a color map, the last one built becomes the deviation control.
		if(sm.getShowColorMap())
			m_DeviationControl = cs;

		cs.setSelected(selected);

		bg = new BranchGroup();

		// Java 3D only accepts capability bits before the node is compiled or live, so they must
		// precede compile().
		bg.setCapability(17);
		bg.setCapability(14);

		bg.addChild(cs);
		bg.compile();
		
		return bg;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//////////////////////// 3D Object Tree Panel /////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private class CSListener
	implements CSSelectionListener, CSVisibilityListener
	{
		Border m_NotSelectedBorder;
		Border m_SelectedBorder;
		JPanel m_Panel;
		JLabel m_Label;
		JCheckBox m_ChkBox;
		public CSListener(JPanel panel, JLabel label, JCheckBox chkBox) {
			m_Panel = panel;
			m_Label = label;
			m_ChkBox = chkBox;
			// The 1-pixel empty border matches the 1-pixel default line border, so the panel keeps
			// its size when selection toggles.
			m_NotSelectedBorder = BorderFactory.createEmptyBorder(1,1,1,1);
			m_SelectedBorder = BorderFactory.createLineBorder(Color.GRAY);
			m_Panel.setBorder(m_NotSelectedBorder);
		}
		
		public void selectionChanged(boolean selected) 
		{
			if(selected)
				m_Panel.setBorder(m_SelectedBorder);
			else
				m_Panel.setBorder(m_NotSelectedBorder);
			
			// The sliders are enabled only when the selected or only shape belongs to the main
			// image. Models reaching here must have surface params.
			ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
			if(cs!=null)
			{
				if(cs.getUserData()!=null && cs.getUserData() instanceof SurfaceModel)
				{
					SurfaceModel sm = (SurfaceModel) cs.getUserData();
					if(sm.getSurfaceParams().getImageID()!=m_MainImageId)
					{
						m_WindowSlider.setEnabled(false);
						m_WindowSlider.setToolTipText("Only main image contrast can be changed");
						m_LevelSlider.setEnabled(false);
						m_LevelSlider.setToolTipText("Only main image brightness can be changed");
						m_SharpenSlider.setEnabled(false);
						m_SharpenSlider.setToolTipText("Only main image softness can be changed");
					}
					else
					{
						m_WindowSlider.setEnabled(true);
						m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
						m_LevelSlider.setEnabled(true);
						m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
						m_SharpenSlider.setEnabled(true);
						m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
					}
				}
			}
			// While calibrating, the tree is not repainted on selection or visibility changes.
			if(!m_calibrating)
				m_OBTree.updateUI();
		}

		@Override
		public void visibilityChanged(boolean visible) 
		{
			if(!m_calibrating)
				m_OBTree.updateUI();
		}
	}
	
	private JPanel createOBTreeLeafPanel(final ControllableShape3D cs, 
			String name, Color textColor, boolean selected) 
	{
		JPanel chkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		chkBoxPanel.setBackground(Color.BLACK);
		// Each tree row is 140 by 24 pixels.
		chkBoxPanel.setPreferredSize(new Dimension(140,24));
		
		JLabel chkBoxLabel = new JLabel(name);
		
		chkBoxLabel.addMouseListener(new OBTreePanelMouseListener(cs));
		
		{
			JCheckBox chkBox = new JCheckBox();
			chkBox.setSelected(selected);
			chkBox.addActionListener(new ChkBoxAction(cs));
			
			chkBoxPanel.add(chkBox);
			
			chkBoxPanel.add(chkBoxLabel);
			// The row panel is attached to its shape so the shape carries its own tree row.
			cs.setAttachedObject(chkBoxPanel);

			CSListener csl = new CSListener(chkBoxPanel, chkBoxLabel, chkBox);
			cs.addSelectionListener(csl);
			cs.addVisibilityListener(csl);
		}
		
		return chkBoxPanel;
	}

}
