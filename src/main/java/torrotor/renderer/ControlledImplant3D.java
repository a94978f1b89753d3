/*
 * Binds one implant model to a controllable Java 3D shape and turns the positions of its two
 * control transforms into point pairs for the implant shape and the plan controller. The
 * constructor places the top control point on the local Y axis at the implant length. For volume
 * rendering it also allocates the transforms that map world coordinates back into the rendering
 * group's frame. updateControlLineShape sends the bottom and top points to ImplantShape, while
 * updateSlices sends them to PlanController with Z flipped against m_MaxZ. Selecting the shape can
 * activate the implant in the controller.
 */
package torrotor.renderer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix4d;

import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.panoramic.tools.RxPoint3d;

public class ControlledImplant3D extends ControlledShape3D {

	private PlanController m_Controller;
	private ImplantModel m_ImplantModel;
	private ImplantShape m_ImplantShape;
	private int m_ID;

	/**
	 * Divisor applied to each translation component to turn Java 3D units back into rendering
	 * units.
	 */
	private double m_Java3DScaling = 1;
	/**
	 * Slice count along Z, used to flip Z in updateSlices; with m_MaxZ 100, a value of 20 maps to
	 * 79.
	 */
	private int m_MaxZ;
	/**
	 * Group whose world placement and own transform together map rendering coordinates to world
	 * coordinates.
	 */
	private TransformGroup m_TfxGroup;

	private Transform3D m_ObjectGroupInWorldTfx;
	private Transform3D m_RenderingInObjectGroupTfx;
	private Transform3D m_RenderingInWorldTfx;
	private Matrix4d m_WorldInRenderingMatrix;

	private Matrix4d m_ControlPointInWorld;
	private Matrix4d m_ControlPointInRendering;

	/**
	 * When true, control point translations are used directly with their axes permuted; when
	 * false, they are first mapped through the inverse of m_TfxGroup's world transform.
	 */
	private boolean m_IsSurfaceRendering = true;

	/**
	 * Reused holders for the bottom (m_P1) and top (m_P2) control points, overwritten on each
	 * update and then passed on.
	 */
	RxPoint3d m_P1 = new RxPoint3d();
	RxPoint3d m_P2 = new RxPoint3d();

        private boolean m_SurfaceScanFreezed = false;
	
	public ControlledImplant3D(PlanController controller, ImplantModel implantModel, ImplantShape implantShape, View view, Canvas3D canvas, TransformGroup cameraTfx, TransformGroup controlTfxGrp, 
			Shape3D implantShape3D, Shape3D additionalShape3D, Transform3D geometryTfx, double java3DScaling, int maxZ, TransformGroup tfxGroup, boolean isSurfaceRendering, String name) {
		
		super(view, canvas, cameraTfx, controlTfxGrp, implantShape3D, geometryTfx, name);

		m_Controller = controller;
		m_ImplantModel = implantModel;
		m_ImplantShape = implantShape;
		m_ID = implantModel.getId();

		m_Java3DScaling = java3DScaling;
		m_MaxZ = maxZ;
		m_TfxGroup = tfxGroup;
		
		m_IsSurfaceRendering = isSurfaceRendering;

		double implantLength = m_ImplantModel.getlength_mm();

		// The top control point sits on the local Y axis at the implant length, so the control
		// line spans the implant.
		super.m_TopPoint.set(0, implantLength, 0);
		super.m_TopPointVector.set(0, implantLength, 0);
		super.m_TopPointVectorLength = implantLength;

                // The additional shape joins the switch only when the model has a manufacturer and
                // it is not "Surface scan".
                String manu = m_ImplantModel.getManufacturer();
                if(manu != null && !manu.equals("Surface scan"))
                    super.m_Switch.addChild(additionalShape3D);

		m_ControlPointInWorld = new Matrix4d();
		m_ControlPointInRendering = new Matrix4d();

		// The world-to-rendering transforms are needed only for volume rendering; the surface
		// branches never touch them.
		if (m_IsSurfaceRendering) {
			;
		} else {
			m_ObjectGroupInWorldTfx = new Transform3D();
			m_RenderingInObjectGroupTfx = new Transform3D();
			m_RenderingInWorldTfx = new Transform3D();
		}
		m_WorldInRenderingMatrix = new Matrix4d();

	}

	public int getImplantID() {
		return m_ID;
	}

	public ImplantModel getImplantModel() {
		return m_ImplantModel;
	}

	/**
	 * This method is needed to determine whether or not we can move around the
	 * implant.
	 * 
	 * @return true if we can select this instance in the GUI.
	 */
	public boolean selectable() {
		if (!m_ImplantModel.isSelectable())
			return false;
		return true;
	}

	/*
	 * Methods to handle selection
	 */
	@Override
	public void setSelected(boolean selected) {
		// The single-argument form always notifies the controller.
		final boolean updateController = true;
		setSelected(selected, updateController);
	}

	/**
	 * Marks us as selected, and possibly tells the controller that we want to
	 * be active.
	 * 
	 * @param selected
	 *            true if we want to select.
	 * @param updateController
	 *            true if we want to tell the controller.
	 */
	public void setSelected(boolean selected, boolean updateController) {

		super.setSelected(selected);

		// Only selecting activates the implant in the controller; deselecting never notifies it.
		if (updateController && selected)
			m_Controller.activateObject(m_ID);

	}

	@Override
	protected void updateControlLineShape() {

		super.updateControlLineShape();
		
                
		// Rendering-to-world is the group's local-to-world transform times its own transform;
		// inverting that product gives world-to-rendering for the control points.
		if (!m_IsSurfaceRendering) {
			m_TfxGroup.getLocalToVworld(m_ObjectGroupInWorldTfx);
			m_TfxGroup.getTransform(m_RenderingInObjectGroupTfx);
			m_RenderingInWorldTfx.mul(m_ObjectGroupInWorldTfx, m_RenderingInObjectGroupTfx);
			m_RenderingInWorldTfx.get(m_WorldInRenderingMatrix); // get
																					// rendering->world matrix
																					// for this object
			m_WorldInRenderingMatrix.invert(); // world->rendering
		}

		// Only the translation column (m03, m13, m23) of the control transform is used, divided by
		// m_Java3DScaling. In surface rendering the axes are permuted: with scaling 0.1 and
		// translation (1, 2, 3), P1 becomes X 30, Y 10, Z 20.
		m_ControlBottomTfx.get(m_ControlPointInWorld); // control
																								// point in
																								// world
																								// coordinates
		if (m_IsSurfaceRendering) {
			m_ControlPointInRendering.set(m_ControlPointInWorld); // control
																																// point
																																// in
																																// rendering
																																// coordinates
			m_P1.m_Y = m_ControlPointInRendering.m03 / m_Java3DScaling;
			m_P1.m_Z = m_ControlPointInRendering.m13 / m_Java3DScaling;
			m_P1.m_X = m_ControlPointInRendering.m23 / m_Java3DScaling;
		} else {
			// In volume rendering, a mapped translation of (1, 2, 3) at scaling 0.1 keeps its axis
			// order and gives X 10, Y 20, Z 30.
			m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld); // control
																																					// point
																																					// in
																																					// rendering
																																					// coordinates
																																					// (scaled)
			m_P1.m_X = m_ControlPointInRendering.m03 / m_Java3DScaling;
			m_P1.m_Y = m_ControlPointInRendering.m13 / m_Java3DScaling;
			m_P1.m_Z = m_ControlPointInRendering.m23 / m_Java3DScaling;
		}

		m_ControlTopTfx.get(m_ControlPointInWorld); // control
																								// point in
																								// world
																								// coordinates
		if (m_IsSurfaceRendering) {
			m_ControlPointInRendering.set(m_ControlPointInWorld); // control
																																// point
																																// in
																																// rendering
																																// coordinates
			m_P2.m_Y = m_ControlPointInRendering.m03 / m_Java3DScaling;
			m_P2.m_Z = m_ControlPointInRendering.m13 / m_Java3DScaling;
			m_P2.m_X = m_ControlPointInRendering.m23 / m_Java3DScaling;
		} else {
			m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld); // control
																																					// point
																																					// in
																																					// rendering
																																					// coordinates
																																					// (scaled)
			m_P2.m_X = m_ControlPointInRendering.m03 / m_Java3DScaling;
			m_P2.m_Y = m_ControlPointInRendering.m13 / m_Java3DScaling;
			m_P2.m_Z = m_ControlPointInRendering.m23 / m_Java3DScaling;
		}
                
                // The top point goes first and the bottom point second.
                m_ImplantShape.updateControlPoints(m_P2, m_P1);
	}

	public void updateSlices() {

		// Runs only while m_RefreshOn is false and the controller has a current implant. It calls
		// the base updateControlLineShape, so ImplantShape is not updated from here.
		if (!super.m_RefreshOn) {

			if (m_Controller.getCurrentImplant() == null)
				return;

			super.updateControlLineShape();

			if (!m_IsSurfaceRendering) {
				m_TfxGroup.getLocalToVworld(m_ObjectGroupInWorldTfx);
				m_TfxGroup.getTransform(m_RenderingInObjectGroupTfx);
				m_RenderingInWorldTfx.mul(m_ObjectGroupInWorldTfx, m_RenderingInObjectGroupTfx);
				m_RenderingInWorldTfx.get(m_WorldInRenderingMatrix); // get
																						// rendering->world matrix
																						// for this object
				m_WorldInRenderingMatrix.invert(); // world->rendering
			}

			m_ControlBottomTfx.get(m_ControlPointInWorld); // control
																									// point in
																									// world
																									// coordinates
			if (m_IsSurfaceRendering) {
				m_ControlPointInRendering.set(m_ControlPointInWorld); // control
																																	// point
																																	// in
																																	// rendering
																																	// coordinates
				m_P1.m_Y = m_ControlPointInRendering.m03 / m_Java3DScaling;
				// Same conversion as updateControlLineShape, except Z is flipped as m_MaxZ - 1 -
				// value; for example, m_MaxZ 100 and a value of 20 give 79.
				m_P1.m_Z = m_MaxZ - 1 - m_ControlPointInRendering.m13 / m_Java3DScaling;
				m_P1.m_X = m_ControlPointInRendering.m23 / m_Java3DScaling;
			} else {
				m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld); // control
																																						// point
																																						// in
																																						// rendering
																																						// coordinates
																																						// (scaled)
				m_P1.m_X = m_ControlPointInRendering.m03 / m_Java3DScaling;
				m_P1.m_Y = m_ControlPointInRendering.m13 / m_Java3DScaling;
				m_P1.m_Z = m_MaxZ - 1 - m_ControlPointInRendering.m23 / m_Java3DScaling;
			}

			m_ControlTopTfx.get(m_ControlPointInWorld); // control
																									// point in
																									// world
																									// coordinates
			if (m_IsSurfaceRendering) {
				m_ControlPointInRendering.set(m_ControlPointInWorld); // control
																																	// point
																																	// in
																																	// rendering
																																	// coordinates
				m_P2.m_Y = m_ControlPointInRendering.m03 / m_Java3DScaling;
				m_P2.m_Z = m_MaxZ - 1 - m_ControlPointInRendering.m13 / m_Java3DScaling;
				m_P2.m_X = m_ControlPointInRendering.m23 / m_Java3DScaling;
			} else {
				m_ControlPointInRendering.mul(m_WorldInRenderingMatrix, m_ControlPointInWorld); // control
																																						// point
																																						// in
																																						// rendering
																																						// coordinates
																																						// (scaled)
				m_P2.m_X = m_ControlPointInRendering.m03 / m_Java3DScaling;
				m_P2.m_Y = m_ControlPointInRendering.m13 / m_Java3DScaling;
				m_P2.m_Z = m_MaxZ - 1 - m_ControlPointInRendering.m23 / m_Java3DScaling;
			}

			// The controller receives the top point first and the bottom point second.
			m_Controller.setImplantCtrlPnts(m_P2, m_P1);

		}

	}

}
