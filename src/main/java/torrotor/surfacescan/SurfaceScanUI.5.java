package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import romexis_lib_imaging.types.CAnnotation;

/**
 * Builds the surface scan control panels: rendering mode buttons and measurement buttons, each
 * section also recorded in m_ButtonList after its label.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
		IFittingReporter {

	/**
	 * Starts as VIEW and afterwards holds the last measurement mode a button switched on.
	 */
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;

	/** Shape rendering mode buttons: */
	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;

	/** Measurement control buttons: */
	protected JToggleButton m_ShowMeasButton;
	protected JToggleButton m_MeasureButton;
	protected JToggleButton m_2SurfaceMeasButton;
	protected JToggleButton m_SelectMeasButton;

	/** Buttons in order and groups: */
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

	/** Our 3D canvas: */
	private PMCanvas3D m_Canvas;

	/** Our 3D scene: */
	private BranchGroup m_Scene;

	/** Decimal formatter for the area message: */
	DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");

	/**
	 * Creates the panel for image rendering mode controls (as well as the
	 * buttons).
	 */
	protected JPanel createRendModeControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);

		Action action = null;

		boolean isModeButton = true; // is a mode button
		boolean toggleButton = true; // is a toggle button

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		// Wireframe:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton wireframeButton = (JToggleButton) e.getSource();
				LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

				for (ControllableShape3D cs : controlledShapes) {
					if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
						SurfaceModel sm = (SurfaceModel) cs.getUserData();
						if (sm != null) {
							// A selected wireframe button turns fill off. The model's appearance
							// is then set on the shape again after the flag changes.
							sm.setFill(!wireframeButton.isSelected());
							Appearance app = sm.getAppearance();
							if (app != null && cs.getShape() != null) {
								cs.getShape().setAppearance(app);
							}
						}
					}
				}
			}
		};

		m_WireframeButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_wireframe.png"),
				ResImg3D.loadIcon("i_prof_wireframe_s.png"), ResImg3D.loadIcon("i_prof_wireframe_h.png"),
				ResImg3D.TIP_WIREFRAME, isModeButton, toggleButton);
		buttonList.add(m_WireframeButton);

		// Surface:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton surfaceButton = (JToggleButton) e.getSource();
				LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

				for (ControllableShape3D cs : controlledShapes) {
					if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
						SurfaceModel sm = (SurfaceModel) cs.getUserData();
						if (sm != null) {
							// A selected surface button turns the texture off, the inverse of the
							// button state.
							sm.setShowTexture(!surfaceButton.isSelected());
							Appearance app = sm.getAppearance();
							if (app != null && cs.getShape() != null) {
								cs.getShape().setAppearance(app);
							}
						}
					}
				}
			}
		};

		m_SurfaceButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_surface.png"),
				ResImg3D.loadIcon("i_prof_surface_s.png"), ResImg3D.loadIcon("i_prof_surface_h.png"),
				ResImg3D.TIP_SURFACE, isModeButton, toggleButton);
		buttonList.add(m_SurfaceButton);

		// Parallel projection:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton parallelProjectionButton = (JToggleButton) e.getSource();
				if (parallelProjectionButton.isSelected()) {
					// Selected means parallel projection, deselected goes back to perspective.
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PARALLEL);
				} else {
					m_Canvas.setProjectionMode(PMCanvas3D.ProjectionMode.PERSPECTIVE);
				}
			}
		};

		JToggleButton parallelProjectionButton = (JToggleButton) createButton(action,
				ResImg3D.loadIcon("i_show_vbox.png"), ResImg3D.loadIcon("i_show_vbox_s.png"),
				ResImg3D.loadIcon("i_show_vbox_h.png"), "Parallel Projection", isModeButton, toggleButton);
		buttonList.add(parallelProjectionButton);

		// Two buttons per row, so the three rendering buttons take two rows with one button in the
		// second.
		int buttonsPerRow = 2;

		// Add buttons to panels:
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);

		buttonPanel.setOpaque(false);

		// Add all the buttons to the global button list:
		m_ButtonList.add(new String(ResImg3D.L_REND_MODE));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return panel;
	}

	/**
	 * Creates the panel for measurement controls (as well as the buttons).
	 */
	protected JPanel createMeasurementControlsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);

		Action action = null;

		boolean isModeButton = true; // is a mode button
		boolean toggleButton = true; // is a toggle button

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_ShowMeasButton.isSelected()) {
					// The other mode buttons are deselected before the canvas mode changes, so
					// only one measurement mode is ever shown as active.
					untoggleModeButtons(m_ShowMeasButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_MEASUREMENTS);
					// m_LastGUIMode records only modes that were switched on; deselecting a button
					// returns the canvas to VIEW but leaves this value as it was.
					m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_MEASUREMENTS;
				} else {
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_ShowMeasButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measureshow.png"),
				ResImg3D.loadIcon("i_prof_measureshow_s.png"), ResImg3D.loadIcon("i_prof_measureshow_h.png"),
				ResImg3D.L_SHOW_MEASUREMENTS, isModeButton, toggleButton);
		buttonList.add(m_ShowMeasButton);

		// Add Measurement:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_MeasureButton.isSelected()) {
					untoggleModeButtons(m_MeasureButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE);
					m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE;
				} else {
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_MeasureButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measadd.png"),
				ResImg3D.loadIcon("i_prof_measadd_s.png"), ResImg3D.loadIcon("i_prof_measadd_h.png"),
				ResImg3D.TIP_POLYLINE_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(m_MeasureButton);

		// Two surface measurement:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_2SurfaceMeasButton.isSelected()) {
					// Check that we have at least two visible surfaces:
					LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
					ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
					int visibleCount = 0;
					for (ControllableShape3D cs : controlledShapes) {
						// Every controlled shape is counted here, not only those carrying a
						// SurfaceModel.
						if (cs.isVisible()) {
							visibleCount++;
						}
					}
					// With no controlled shapes at all, neither branch applies and the mode is
					// still switched. With exactly one shape the user is only told; with two or
					// more they are offered to show them all.
					if (visibleCount < 2 && controlledShapes.size() == 1) {
						// Here we have only one surface present:
						JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES,
								ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
						// Un-toggle the button again, because we don't want to do
						// the switch...
						m_2SurfaceMeasButton.setSelected(false);
						controlledShapes.clear();
						return;
					} else if (visibleCount < 2 && controlledShapes.size() >= 2) {
						// Here we have at least two present but too few visible:
						if (JOptionPane.showConfirmDialog(SurfaceScanUI.this,
								ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES + " "
										+ ResImg3D.MSG_DO_YOU_WANT_TO_SET_ALL_IMAGES_VISIBLE,
								ResImg3D.MSG_WARNING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.NO_OPTION) {
							// All visible is OK:
							for (ControllableShape3D cs : controlledShapes) {
								cs.setVisible(true); // make not ghosted
								Object object = cs.getAttachedObject();
								if (object != null && object instanceof JPanel) {
									// Check the checkbox if not checked:
									JPanel panel = (JPanel) object;
									// The attached panel's first component must be a JCheckBox, or
									// this cast throws. Clicking it, rather than setting its
									// state, fires its listeners so the rest of the UI follows the
									// visibility change.
									JCheckBox cb = (JCheckBox) panel.getComponent(0);
									if (cb != null && !cb.isSelected()) {
										cb.doClick(); // make visible
									}
								}
							}
						} else {
							// Not OK:
							// Un-toggle the button again, because we don't want to
							// do the switch...
							m_2SurfaceMeasButton.setSelected(false);
							controlledShapes.clear();
							return;
						}
					}
					untoggleModeButtons(m_2SurfaceMeasButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.MEASURE_2SURF);
					m_LastGUIMode = PMCanvas3D.GUIMode.MEASURE_2SURF;
				} else {
					// Hidden shapes are restored only when leaving the two-surface mode; the other
					// mode buttons return to VIEW without this.
					m_Canvas.resetHiddenCS();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_2SurfaceMeasButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measure2face.png"),
				ResImg3D.loadIcon("i_prof_measure2face_s.png"), ResImg3D.loadIcon("i_prof_measure2face_h.png"),
				ResImg3D.TIP_TWO_SURFACE_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(m_2SurfaceMeasButton);

		// Edit measurements
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_SelectMeasButton.isSelected()) {
					untoggleModeButtons(m_SelectMeasButton);
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SELECT_MEASUREMENT);
					m_LastGUIMode = PMCanvas3D.GUIMode.SELECT_MEASUREMENT;
				} else {
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
				}
			}
		};
		m_SelectMeasButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_prof_measedit.png"),
				ResImg3D.loadIcon("i_prof_measedit_s.png"), ResImg3D.loadIcon("i_prof_measedit_h.png"),
				ResImg3D.TIP_SELECT_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(m_SelectMeasButton);

		// The remaining buttons are plain push buttons, which is why createButton's result is cast
		// to JButton below instead of JToggleButton.
		isModeButton = false; // NOT a mode button
		toggleButton = false; // NOT a toggle button

		// Delete selected measurements:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
				if (csList != null) {
					// Just remove all measurements that are marked selected.
					for (ControllableShape3D cs : csList) {
						if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
							boolean dirty = false;
							SurfaceModel sm = (SurfaceModel) cs.getUserData();
							// Remove all selected measurements:
							LinkedList<CAnnotation> measurements = sm.getMeasurements();
							for (CAnnotation cann : measurements) {
								if (cann.isSelected()) {
									// Selected measurements are marked and their shapes dropped
									// rather than removed from the list, so the list is not
									// modified while being iterated.
									cann.getAnnotation().setStatus(3); // to be
									// removed
									cann.setShapes(null);
									dirty = true;
								}
							}
							// The surface is only refreshed when at least one of its measurements
							// was marked.
							if (dirty) {
								sm.startMeasurement();
							}
						}
					}
					csList.clear();
					csList = null;
					// Update 3D view:
					m_Canvas.updateView();
				}
			}
		};
		AbstractButton button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_measdel.png"),
				ResImg3D.loadIcon("i_prof_measdel_s.png"), ResImg3D.loadIcon("i_prof_measdel_h.png"),
				ResImg3D.TIP_DELETE_MEASUREMENT, isModeButton, toggleButton);
		buttonList.add(button);

		// Clear All Measurements:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Confirm deletion:
				if (JOptionPane.showConfirmDialog(SurfaceScanUI.this, ResImg3D.L_CLEAR_ALL_MEASUREMENTS + "?",
						ResImg3D.L_MEASUREMENTS.toUpperCase(), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}

				LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
				if (csList != null) {
					for (ControllableShape3D cs : csList) {
						if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
							SurfaceModel sm = (SurfaceModel) cs.getUserData();
							// Remove all measurements:
							sm.clearMeasurements();
						}
					}
					csList.clear();
					csList = null;
					// Update 3D view:
					m_Canvas.updateView();
				}
			}
		};
		button = (JButton) createButton(action, ResImg3D.loadIcon("i_prof_measdelall.png"),
				ResImg3D.loadIcon("i_prof_measdelall_s.png"), ResImg3D.loadIcon("i_prof_measdelall_h.png"),
				ResImg3D.L_CLEAR_ALL_MEASUREMENTS, isModeButton, toggleButton);
		buttonList.add(button);

		// Calculate area within ROI:
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// With no selected shape and more than one present this returns null and the
				// button does nothing.
				ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				if (selectedCS == null) {
					return;
				}

				SurfaceModel sm = null;

				if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
					sm = (SurfaceModel) selectedCS.getUserData();
					// Surfaces without ROI support get an error dialog instead of an area.
					if (!sm.getSupportsROIOperations()) {
						showROIOpsNotSupportedError();
						return;
					}

					Point3d[] mesh = sm.getMesh();
					int[] indices = sm.getIndices();

					Transform3D tfxLocalInWorld = new Transform3D();
					selectedCS.getTransform(tfxLocalInWorld);

					boolean selectOnlyVisible = true;

					// Get the triangles visible *and* inside ROI:
					int[] visibleTriangles = m_Canvas.getTrianglesWithinROI(indices, mesh, selectOnlyVisible,
							tfxLocalInWorld);

					boolean copyData = false;
					TriangleAreaCalculator tac = new TriangleAreaCalculator(mesh, visibleTriangles, copyData);

					double area = tac.calculateArea();

					// The area is shown in mm² with one decimal, e.g. 12.34 is shown as "12.3".
					JOptionPane.showMessageDialog(m_DialogOwner,
							"Area within ROI: " + m_AreaDecFormat.format(area) + " mm\u00b2", "Area Measurement",
							JOptionPane.INFORMATION_MESSAGE);

					System.out.println("AREA: " + m_AreaDecFormat.format(area) + " mm\u00b2");
				}
			}
		};
		button = createButton(action, ResImg3D.loadIcon("i_prof_drawroi.png"),
				ResImg3D.loadIcon("i_prof_drawroi_s.png"), ResImg3D.loadIcon("i_prof_drawroi_h.png"),
				"Calculate Area", isModeButton, toggleButton);
		buttonList.add(button);

		int buttonsPerRow = 2;

		// Add buttons to panels:
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);

		buttonPanel.setOpaque(false);

		// Add all the buttons to the global button list:
		m_ButtonList.add(new String(ResImg3D.L_MEAS));
		m_ButtonList.addAll(buttonList);

		panel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return panel;
	}
}
