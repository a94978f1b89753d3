package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {

	/**
	 * Group ids are stored on models by ordinal (NONE 0, A 1, B 2), so reordering these constants
	 * changes the group numbers that setToGroup writes and getGroup reads back.
	 */
	public enum FITGroup {NONE, A, B}					// FIT group names
	
	protected AbstractRenderingPanel m_RendererPanel;	// surface renderer panel
	
	protected FittingSettingsDlg m_FittingSettingsDlg;	// fitting setting dialog
	protected ShowDeviationSettingsDlg m_ShowDeviationSettingsDlg;
	protected BufferedImage m_DeviationPaletteImage;	// palette image used when surface shape is colorized according to deviations
	protected BufferedImage m_DeviationScaleImage;		// palette image with scale texts next to it
	
	protected JToggleButton m_WireframeButton;			// show wireframe -button 
	protected JToggleButton m_SurfaceButton;			// show surface -button 
	protected JToggleButton m_DeviationButton;			// show deviation map -button 

	/**
	 * Holds section title strings as well as buttons, which is why the element type is Object.
	 */
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;				// main canvas
	private BranchGroup m_Scene;				// main scene
	private JTree m_OBTree;						// main tree
	private Runnable m_OBTreeUpdater;
	
	/**
	 * Kept separately because the hide branch must reach this shape even after the groupings have
	 * changed.
	 */
	private ControllableShape3D m_DeviationControl = null;	// shape that shows the deviation map - needed to remove the map later
	
	/**
	 * Builds the fitting tool buttons, two per row. Adding to group B uses blue and adding to
	 * group A uses green, so the shape colors match the group.
	 */
	protected JPanel createFittingControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);
		
		Action action = null;
		ImageIcon iconNormal = null;
		ImageIcon iconSelected = null;
		ImageIcon iconHover = null;
		String tip = null;
		boolean isModeButton = false;
		boolean toggleButton = false;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
                    // The group is assigned before removeGrouping runs, and cs is passed to it, so
                    // only a previously assigned shape loses the grouping.
                    sm.setToGroup(FITGroup.B.ordinal());
					setM_GroupB(cs);
					// A whole-shape assignment first clears any ROI point selection, so the
					// selection shows the entire shape.
					sm.clearPointSelection();
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.BLUE);
					// The old selection shape is removed before a new one is built, so a recolored
					// selection does not stack on the previous one.
					cs.removeSelectionShape();
					cs.showSelection(false);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.BLUE));
                    	cs.showSelection(true);
                    }
                    
                    // if any shape was previously assigned as B, remove the grouping
                    removeGrouping(FITGroup.B, cs);
                }
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addblue.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addblue_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addblue_h.png");
        tip = ResImg3D.TIP_ADD_TO_BEFORE_GROUP;
        AbstractButton button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
                    sm.setToGroup(FITGroup.A.ordinal());
					setM_GroupA(cs);
					sm.clearPointSelection();
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.GREEN);
					cs.removeSelectionShape();
					cs.showSelection(false);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.GREEN));
                    	cs.showSelection(true);
                    }

                    // if any shape was previously assigned as A, remove the grouping
                    removeGrouping(FITGroup.A, cs);
				}
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addgreen.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addgreen_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addgreen_h.png");
        tip = ResImg3D.TIP_ADD_TO_AFTER_GROUP;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
					// Checked before any group change, so an unsupported model keeps its current
					// grouping.
					if(!sm.getSupportsROIOperations()) {
						showROIOpsNotSupportedError();
						return;
					}
                                    
                    sm.setToGroup(FITGroup.B.ordinal());
					setM_GroupB(cs);
					Point3d mesh[] = sm.getMesh();
					int indices[] = sm.getIndices();
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					// Only points visible on the canvas inside the ROI are taken. The
					// local-to-world transform lets the canvas test the mesh in world coordinates.
					boolean selectOnlyVisible = true;
                    int visiblePoints[] = m_Canvas.getPointsWithinROI(indices, mesh, selectOnlyVisible, tfxLocalInWorld);
					sm.setPointsInSelection(visiblePoints);
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.BLUE);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.BLUE));
                    	cs.showSelection(true);
                    }

                    // if any shape was previously assigned as B, remove the grouping
                    removeGrouping(FITGroup.B, cs);
                }
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addroiblue.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addroiblue_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addroiblue_h.png");
        tip = ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ControllableShape3D cs = null;
                SurfaceModel sm = null;
				cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                    sm = (SurfaceModel) cs.getUserData();
					if(!sm.getSupportsROIOperations()) {
						showROIOpsNotSupportedError();
						return;
					}
				            
                    sm.setToGroup(FITGroup.A.ordinal());
					setM_GroupA(cs);
					Point3d mesh[] = sm.getMesh();
					int indices[] = sm.getIndices();
					Transform3D tfxLocalInWorld = new Transform3D();
					cs.getTransform(tfxLocalInWorld);
					boolean selectOnlyVisible = true;
                    int visiblePoints[] = m_Canvas.getPointsWithinROI(indices, mesh, selectOnlyVisible, tfxLocalInWorld);
					sm.setPointsInSelection(visiblePoints);
					
					sm.setIsSelectionActive(true);
					sm.setSelectionColor(Color.GREEN);
                    if(sm.getShowSelectionAsAppearance()) {
                        Shape3D shape = cs.getShape();
                        shape.setAppearance(sm.getAppearance());
                    } else {
                    	cs.setSelectionShape(sm.getSelectionShape3D(Color.GREEN));
                    	cs.showSelection(true);
                    }

                    // if any shape was previously assigned as A, remove the grouping
                    removeGrouping(FITGroup.A, cs);
				}
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_addroigreen.png");
        iconSelected = ResImg3D.loadIcon("i_prof_addroigreen_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_addroigreen_h.png");
        tip = ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                onRemoveGrouping(cs);            	
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_removegroup.png");
        iconSelected = ResImg3D.loadIcon("i_prof_removegroup_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_removegroup_h.png");
        tip = ResImg3D.TIP_REMOVE_GROUPING;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onRemoveAllGroupings();
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_removeallgroups.png");
        iconSelected = ResImg3D.loadIcon("i_prof_removeallgroups_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_removeallgroups_h.png");
        tip = ResImg3D.TIP_REMOVE_ALL_GROUPINGS;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {				
				onFitAfterToBefore(true);
            }
        };
        iconNormal = ResImg3D.loadIcon("i_prof_fitgreento.png");
        iconSelected = ResImg3D.loadIcon("i_prof_fitgreento_s.png");
        iconHover = ResImg3D.loadIcon("i_prof_fitgreento_h.png");
        tip = ResImg3D.TIP_FIT_AFTER_TO_BEFORE;
        button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
        buttonList.add(button);
		
		// This flag is shared by every createButton call. Only the deviation button gets true,
		// which matches its JToggleButton cast. Every other button is cast to JButton, so the flag
		// must be false again for them.
		toggleButton = true;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				// The dialog's maximum deviation becomes the half-width of the color spectrum.
				int spectrumWidth = m_ShowDeviationSettingsDlg.getMaxDeviation();
				onShowDeviation(spectrumWidth);
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_deviation.png");
		iconSelected = ResImg3D.loadIcon("i_prof_deviation_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_deviation_h.png");
		tip = ResImg3D.TIP_SHOW_DEVIATION_MAP;
		m_DeviationButton = (JToggleButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(m_DeviationButton);
		
		toggleButton = false;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				m_FittingSettingsDlg.setVisible(true);
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_fittingset.png");
		iconSelected = ResImg3D.loadIcon("i_prof_fittingset_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_fittingset_h.png");
		tip = ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);

		toggleButton = false;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				m_ShowDeviationSettingsDlg.setVisible(true);
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_deviationset.png");
		iconSelected = ResImg3D.loadIcon("i_prof_deviationset_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_deviationset_h.png");
		tip = ResImg3D.TIP_SHOW_DEVIATION_SETTINGS_DIALOG;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);
        
		toggleButton = false;
		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				onSaveRenderingSnapshot();
			}
		};
		iconNormal = ResImg3D.loadIcon("i_prof_snapshot.png");
		iconSelected = ResImg3D.loadIcon("i_prof_snapshot_s.png");
		iconHover = ResImg3D.loadIcon("i_prof_snapshot_h.png");
		tip = ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);

		action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
				saveOverlayOffset();
			}
		};
		iconNormal = ResImg3D.loadIcon("i_overlay_offset.png");
		iconSelected = ResImg3D.loadIcon("i_overlay_offset_s.png");
		iconHover = ResImg3D.loadIcon("i_overlay_offset_h.png");
		tip = ResImg3D.TIP_SAVE_OVERLAY_OFFSET;
		button = (JButton) createButton(action, iconNormal, iconSelected, iconHover, tip, isModeButton, toggleButton);
		buttonList.add(button);

		int buttonsPerRow = 2;
		//add buttons to panel
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		buttonPanel.setOpaque(false);

		// add buttons to master list
		m_ButtonList.add(new String(ResImg3D.L_FITTING));
		m_ButtonList.addAll(buttonList);
		//add button panel to the bottom of this panel
		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);
		
		return panel;
	}
	
	/**
	 * Shows or hides the deviation map, depending on the toggle state the button has just switched
	 * to.
	 */
	public void onShowDeviation(int spectrumWidth) {

		FITGroup fitGrp = FITGroup.NONE;

        if(m_DeviationButton.isSelected()) {
            
			if(m_Canvas != null) {
				m_Canvas.setShowUpperLeftImage(true);
			}
			
			// A map needs both groups. A supplies the P points and normals, and B supplies the X
			// points.
			if(getM_GroupA() != null && getM_GroupB() != null) {
			
				SurfaceModel sm = null;
				sm = (SurfaceModel) getM_GroupA().getUserData();
				SurfaceModel smX = null;
				smX = (SurfaceModel) getM_GroupB().getUserData();
				if(sm == null || smX == null) {
					return;
				}
				
				// Only ProFaceImage provides the grid sizes and the disabled-vertex array that the
				// calculation needs.
				if(!(sm instanceof ProFaceImage) || !(smX instanceof ProFaceImage)) {
					return;
				}

				m_DeviationControl = getM_GroupA();
				
				sm.setShowColorMap(true);
				
				Point3d pOrig[] = sm.getMesh();		// groups A and B are P and X of the deviation algorithm
				Point3d xOrig[] = smX.getMesh();
				Vector3f nOrig[] = sm.getNormals();

				boolean disabledVerticesX[] = ((ProFaceImage) smX).getDisabledVerticesArray();
				
				// local copies where we can remove vertices
				Point3d p[] = new Point3d[pOrig.length];
				// The copies keep the original lengths and indices, so grid positions still line
				// up. For example, a 6-vertex X with vertex 2 disabled gives a length-6 x with
				// x[2] null.
				Point3d x[] = new Point3d[xOrig.length];
				Vector3f normals[] = new Vector3f[nOrig.length];

				// copy the existing vertices; disabled X vertices are left out
				for(int i=0; i < pOrig.length; i++) {
					if(pOrig[i] != null) {
						p[i] = new Point3d(pOrig[i]);
					}
				}
				
				for(int i=0; i < xOrig.length; i++) {
					if(!disabledVerticesX[i] && xOrig[i] != null) {
						x[i] = new Point3d(xOrig[i]);
					}
				}

				// remove single points from x vertices
				((ProFaceImage) smX).removeSinglePoints(x);
				
				// copy the normal vectors
				for(int i=0; i < nOrig.length; i++) {
					// Normals are indexed like p, so normals[i] belongs to p[i].
					if(nOrig[i] != null) {
						normals[i] = new Vector3f(nOrig[i]);
					}
				}
				
				// get the actual transformations
				Matrix4d pTfx = getM_GroupA().getMatrix();
				Matrix4d xTfx = getM_GroupB().getMatrix();

				// transform the copies using the tfx matrices - normals for p only
				for(int i=0; i<p.length; i++) {
					if(p[i] != null) {
						pTfx.transform(p[i]);
						// Matrix4d.transform on a Vector3f applies rotation and scale without
						// translation, which suits direction vectors.
						pTfx.transform(normals[i]);
					}
				}
				
				for(int i=0; i<x.length; i++) {
					if(x[i] != null) {
						xTfx.transform(x[i]);
					}
				}

				// Read while group A still holds its current shape, before its branch group is
				// replaced below. The result is passed on to the rebuilt group.
				boolean isCurCS = ((Object) getM_GroupA()).equals(m_Canvas.getCurrentCS());
				SurfaceDeviationCalculator sdc = null;
				Cursor oldCursor = getCursor();
				try {
					// The wait cursor covers the calculation. finally restores the previous cursor
					// on failure too.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
					// The X grid size comes first and the P grid size second.
					sdc = new SurfaceDeviationCalculator(normals, p, x, ((ProFaceImage) smX).getGridWidth(), ((ProFaceImage) smX).getGridHeight(), ((ProFaceImage) sm).getGridWidth(), ((ProFaceImage) sm).getGridHeight());
				
				} catch(Exception ex) {
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_CALCULATE_DEVIATION_MAP, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to calculate deviation map " + " - " + ex.getMessage(), true);
				} finally {
					setCursor(oldCursor);
				}

				// The scale is symmetric around zero. A spectrumWidth of 5 labels the palette from
				// -5 to 5.
				m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteImage, -spectrumWidth, spectrumWidth);
				m_Canvas.setUpperLeftImage(m_DeviationScaleImage);
				
				// get the colors
				Color3f colors[] = sdc.getDeviationColorArray(spectrumWidth, null);

				// local-to-world transform of group A, used for the rebuilt branch group
				Transform3D tfxLocalInWorld = new Transform3D();
				// The transform is read before the branch group is detached, so the rebuilt group
				// keeps group A's placement.
				getM_GroupA().getTransform(tfxLocalInWorld);

				fitGrp = FITGroup.A;
				
				// detach the old branch group, remembering its position in the parent
				Group parent = null;
				// The child index is remembered so that the rebuilt group is inserted back at the
				// same position among its siblings.
				int childIndex = 0;
				try {
					BranchGroup bg = (BranchGroup) getM_GroupA().getParent();
					parent = (Group) bg.getParent();
					childIndex = parent.indexOfChild(bg);
					parent.removeChild(bg);
				} catch(Exception ex) {}
				
				// The old shape gives up its model before a new branch group is built for the same
				// model.
				getM_GroupA().setUserData(null);
				
				BranchGroup bg = getImageBranchGroup(sm, tfxLocalInWorld, colors, fitGrp, isCurCS);
				
				parent.insertChild(bg, childIndex);
				
				// The calculator and the transformed copies are released once the colors are in
				// the new branch group.
				sdc.cleanUp();
				p = null;
				x = null;
				normals = null;
			}
			
        } else {
			if(m_Canvas != null) {
				m_Canvas.setShowUpperLeftImage(false);
			}
			
			ControllableShape3D cs = null;
			SurfaceModel sm = null;
			// shape that currently shows the deviation map
			cs = m_DeviationControl;

			if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
                sm = (SurfaceModel) cs.getUserData();
				// Texture is shown only while the surface button is unselected, and fill only
				// while the wireframe button is unselected.
				sm.setShowTexture(!m_SurfaceButton.isSelected());
				sm.setFill(!m_WireframeButton.isSelected());
				sm.setShowColorMap(false);
				if(sm.getShowSelectionAsAppearance()) {
					Shape3D shape = cs.getShape();
					shape.setAppearance(sm.getAppearance());
				} else {
					// An empty Shape3D replaces the colored selection so that nothing from the map
					// stays visible.
					cs.setSelectionShape(new Shape3D());
					cs.showSelection(false);
				}
			}
		}

		// The tree refresh is posted to the Swing event thread, and only while the tree is
		// visible.
		if(m_OBTree != null && m_OBTree.isVisible()) {
			SwingUtilities.invokeLater(m_OBTreeUpdater);
		}
	}

	/**
	 * Clears both group references, then removes the groupings. No shape is passed, unlike the
	 * assign actions.
	 */
	public void onRemoveAllGroupings() {
		setM_GroupA(null);
		setM_GroupB(null);
		
		removeGrouping(FITGroup.A, null);
		removeGrouping(FITGroup.B, null);
	}
	
	/**
	 * Does nothing for a null shape, a shape without a SurfaceModel, or a model in group NONE.
	 */
	public void onRemoveGrouping(ControllableShape3D cs) {
		SurfaceModel sm = null;
		
		if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
            sm = (SurfaceModel) cs.getUserData();
			int group = sm.getGroup();
			if(group == FITGroup.A.ordinal()) {
				setM_GroupA(null);
				removeGrouping(FITGroup.A, null);
			} else if(group == FITGroup.B.ordinal()) {
				setM_GroupB(null);
				removeGrouping(FITGroup.B, null);
			}
        }
	}
	
	protected void onSaveRenderingSnapshot() {
		ProFaceImage pfiSnapshot = m_RendererPanel.getRenderingSnapshot();
		
		if(pfiSnapshot != null) {
			saveRenderingSnapshot(pfiSnapshot);
		} else if(m_RendererPanel != null && m_RendererPanel.getRenderingType() == 1) {
			if(((RendererPanelRT) m_RendererPanel).getMode() < 2) {
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
}
