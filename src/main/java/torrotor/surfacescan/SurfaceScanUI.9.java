package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.SurfaceParams;

/**
 * Swing and Java 3D front end for surface scans. Each scan or phantom goes under m_RootTG in its
 * own BranchGroup that wraps one ControllableShape3D, and it gets a matching leaf in the object
 * tree.
 */
public class SurfaceScanUI extends AbstractUI implements
	ActionModeChangeListener,
	ModuleChangeListener,
	IFittingReporter 
{

	// Rendering etc

	protected AbstractRenderingPanel m_RendererPanel;
	protected FittingSettingsDlg m_FittingSettingsDlg;
	protected ShowDeviationSettingsDlg m_ShowDeviationSettingsDlg;
	
	private boolean m_ImageChanged = false;

	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;

	private SimpleUniverse m_Universe = null;
	private PMCanvas3D m_Canvas;
	private TransformGroup m_RootTG;
	private BranchGroup m_Scene;
	private TransformGroup m_ControlInWorldTfxGrp = null;

	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	
	/**
	 * Only surface scan images are handled; any other CImage is ignored. The model's visibility,
	 * transform and image adjustments come from surfaceParams and the image attributes.
	 */
	public void addCImage(CImage cimage, SurfaceParams surfaceParams) {
		if (cimage.isSurfaceScanImage()) {
			ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
			SurfaceModel sm = pfir.getProFaceImage();
			sm.setName(cimage.getImageDateTime());
			sm.setSurfaceParams(surfaceParams);
			sm.setResetOffset(getResetOffsetFromCImage(cimage));
			
			ProFaceImage pfi = null;
			if (sm instanceof ProFaceImage) {
				pfi = (ProFaceImage) sm;
				pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110);
				boolean[] disableTriangleArray = null;
				try {
					// The disabled-triangle data is optional. A missing result leaves every
					// triangle enabled, and a failure is logged while the scan still loads.
					byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cimage, 300);
					if (triangleBitArray != null) {
						disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(
								pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);
						if (disableTriangleArray != null) {
							pfi.setDisabledTriangleArray(disableTriangleArray);
						}
					}
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("SurfaceScanUI:addCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
					// Continue...
				}
			}

			BranchGroup bg = new BranchGroup();
			bg.setCapability(14);
			bg.setCapability(17);


			// New shapes follow the current toggles: a selected surface button hides the texture,
			// and a selected wireframe button turns fill off.
			sm.setShowTexture(!m_SurfaceButton.isSelected());
			sm.setFill(!m_WireframeButton.isSelected()); // Wireframe means not fill
			sm.setColor(Color.BLACK);
			Shape3D shape = sm.getShape3D();
			ControllableShape3D cs = new ControllableShape3D(m_Universe.getViewer().getView(), m_Canvas, m_Universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, shape, sm.getName(), Color.DARK_GRAY);
			// This is null when the model is not a ProFaceImage. The calibration loaders read user
			// data back as a SurfaceModel, so such a scan gets no status update there.
			cs.setUserData(pfi);
			cs.setSkipControlVolume(true);
			
			
			boolean visible = true;
			if (sm.getSurfaceParams() != null) {
				// Only a value of 0 means shown; any other value hides the shape. The same flag is
				// passed to the tree leaf.
				visible = (sm.getSurfaceParams().getVisible()==0);
				if (!visible) {
					cs.setVisible(false);
				}
			}
						
			
			int contrast = 0;
			int brightness = 0;
			int sharpen = 0;
			
			// An attribute value of -1 means unset, and the adjustment then stays 0.
			if (cimage.getIntAttrib(730)!=-1) {
				contrast = cimage.getIntAttrib(730);
			}
			
			if (cimage.getIntAttrib(731)!=-1) {
				brightness = cimage.getIntAttrib(731);
			}
			
			if (cimage.getIntAttrib(732)!=-1) {
				sharpen = cimage.getIntAttrib(732);
			}
			
			Appearance app = sm.getAppearance();
			if (app != null && cs.getShape() != null) {
				cs.getShape().setAppearance(app);
				
				// set images
				ProFaceImageControl profaceImageControl = new ProFaceImageControl();
				Texture2D texture = (Texture2D)app.getTexture();
				BufferedImage bImage = sm.getTexture();
				// setFields must come before both updateImage calls, because they work on the
				// texture, appearance and image it receives.
				profaceImageControl.setFields(texture, app, bImage);
			
				profaceImageControl.updateImage(sharpen);
				profaceImageControl.updateImage(contrast, brightness);
				
				m_ImageChanged = true;
				
			}

			// Create OBTree panel
			{
				createOBTreeLeafPanel(cs, sm.getName(), Color.GRAY, visible);
			}

			if (surfaceParams != null) {
				Transform3D offset = new Transform3D();
				// setEuler resets the non-rotational part of the transform, so the translation has
				// to be set after it.
				offset.setEuler(new Vector3d(surfaceParams.getRotX(), surfaceParams.getRotY(), surfaceParams.getRotZ()));
				offset.setTranslation(new Vector3d(surfaceParams.getX(), surfaceParams.getY(), surfaceParams.getZ()));
				cs.setTransform(offset);
			}

			bg.addChild(cs);
			// The group is compiled before it is attached to the live root.
			bg.compile();

			m_RootTG.addChild(bg);
			
			// The tree refresh is queued on the event thread, and only while the tree is showing.
			if (m_OBTree != null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}

		}
	}

	/**
	 * Builds the branch group but does not attach it; the caller adds it to m_RootTG. Here the
	 * user data is the model itself.
	 */
	private BranchGroup addObjectToView(String title, SurfaceModel sm, Transform3D offset) {

		BranchGroup bg = new BranchGroup();
		bg.setCapability(14);
		bg.setCapability(17);

		sm.setShowTexture(!m_SurfaceButton.isSelected());
		sm.setFill(!m_WireframeButton.isSelected()); // Wireframe means not fill
		ControllableShape3D cs = new ControllableShape3D(m_Universe.getViewer().getView(), m_Canvas, m_Universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, sm.getShape3D(), title, Color.DARK_GRAY);
		cs.setUserData(sm);
		cs.setSkipControlVolume(true);
		
		if (offset != null) {
			cs.setTransform(offset);
		}
		
		boolean visible = true;
		if (sm.getSurfaceParams() != null) {
			visible = (sm.getSurfaceParams().getVisible()==0);
			if (!visible) {
				cs.setVisible(false);
			}
		}
		
		{
			createOBTreeLeafPanel(cs, title, Color.GRAY, visible);
		}
		
		bg.addChild(cs);
		bg.compile();

		return bg;
	}

	CImage m_CurrentScan;

	public CImage getCurrentScan() {
		return m_CurrentScan;
	}

	/**
	 * Clears the scene except the canvas's current shape, loads both phantoms at identity, then
	 * calibrates on background threads. A true result only means the calibration thread started.
	 * It returns false when a model file is missing or loading throws.
	 */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		try {

			// Remove all existing surface scans from scene graph
			// Create BranchGroup and TransformGroup

			m_RendererPanel.panTiltZoom(Math.PI/2d, 0d, 1d); // Front view
			m_RendererPanel.setThreshold(200, false);

			m_ShowDeviationSettingsDlg.setMaxDeviation(1);
			m_FittingSettingsDlg.setOverlap(100);
			m_FittingSettingsDlg.setMaxIterations(500);
			((RendererPanelRT)m_RendererPanel).m_RayTracingPanel.paint(null);
			
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			// The canvas's current shape is kept. Every other shape has its params marked with
			// status 3 and its branch group detached.
			for (ControllableShape3D cs : controlledShapes){
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && m_Canvas.getCurrentCS().equals(cs)) {
					continue; // Skip current
				}
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				if (sm!=null) {
					SurfaceParams sp = (SurfaceParams)sm.getSurfaceParams();
					if (sp!=null) {
						sp.setStatus(3);
					}
				}
				if (cs==null) {
					continue;
				}
					
				cs.setUserData(null);

				BranchGroup bg = null;
				Group bgParent = null;
				// Detach errors are ignored, so a shape whose parent chain is not BranchGroup
				// under Group stays in the scene.
				try {
					bg = (BranchGroup) cs.getParent();
					bgParent = (Group)bg.getParent();
					bgParent.removeChild(bg);
				} catch (Exception ex) {
					// Nothing
				}
				cs = null; 
			}
			
			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			
			if (useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
				if (stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (CAD)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace, xyzFileProFace, new Color(.2f, .2f, .2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT, xyzFileCBVT, new Color(.2f, .2f, .2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");
				if (fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (ProFace)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());

			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			Transform3D tfxProFace = new Transform3D();
			
			Transform3D tfxCBVT = new Transform3D();
			
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)", calObjProFace, tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)", calObjCBVT, tfxCBVT);
			
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);

			// Runs off the event thread. invokeAndWait makes the snapshot and tree refresh finish
			// before the shapes are collected.
			Thread calibrationThread = new Thread("CalibrationThread") {
				
				ControllableShape3D csPFScan = null;
				ControllableShape3D csPFPhantom = null;

				ControllableShape3D csCTScan = null;
				ControllableShape3D csCTPhantom = null;
				
				public void run() {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								onSaveRenderingSnapshot();
								if (m_OBTree!=null && m_OBTree.isVisible()) {
									SwingUtilities.invokeLater(m_OBTreeUpdater);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

					int count = 0;
					LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
					controlledShapes.clear();
					ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
					// Roles come from the order recurseAllControlledShapes returns: 1 ProFace
					// scan, 2 ProFace phantom, 3 CBVT phantom, 4 CT scan.
					for (ControllableShape3D cs : controlledShapes){
						if (++count==1) {
							csPFScan = cs;
						}
						if (count==2) {
							csPFPhantom = cs;
						}
						if (count==3) {
							csCTPhantom = cs;
						}
						if (count==4) {
							csCTScan = cs;
						}
					}
					
					// Any count other than exactly four shapes stops calibration before any
					// transform is touched.
					if (count != 4) {	
						JOptionPane.showMessageDialog(m_DialogOwner, "ProFace scan image is missing!", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Set initial transform for ProFace scan
				
					Transform3D tfxPFScan = new Transform3D();
					// Fixed starting pose for the fit. 3.14 rad is just under pi, about 179.91
					// degrees about Z.
					tfxPFScan.setEuler(new Vector3d(0d, 0d, 3.14d));
					tfxPFScan.setTranslation(new Vector3d(-1.0905222990268064d, -2.6248544649809156d, -16.794473075847744d));
					Matrix4d matPFScan = new Matrix4d();
					tfxPFScan.get(matPFScan);
					csPFScan.setMatrix(matPFScan);		
					
					// Set initial transform for CT scan
				
					Transform3D tfxCTScan = new Transform3D();
					tfxCTScan.setEuler(new Vector3d(0d, 0d, 0d));
					tfxCTScan.setTranslation(new Vector3d(-3.310827491450329d, 0.14204336766767717d, -5.100057861651258d));
					Matrix4d matCTScan = new Matrix4d();
					tfxCTScan.get(matCTScan);
					csCTScan.setMatrix(matCTScan);		
					
					// Auto Calibration

					Thread runner = new Thread() {
						public void run() {
							// m_calibrating is true for the span of calibrateOverlay. The outer
							// catch also clears it when setup fails before the thread starts.
							m_calibrating = true;

							pfOLCalibrator.calibrateOverlay(
										csPFScan, csPFPhantom, csCTScan, csCTPhantom);

							// After calibration the view is turned to the opposite side (-pi/2)
							// and zoomed to 3. Compare the front view at pi/2 and zoom 1 set on
							// entry.
							m_RendererPanel.panTiltZoom(-Math.PI/2d, 0d, 3d);
							m_calibrating = false;
						}
					};

					runner.start();
				}
			};
					
			if (m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}

			calibrationThread.start();
				
			return true;
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModelsAndAutocalibrate() - Failed to load ProFace calibration models - " + ex.getMessage(), true);
			ex.printStackTrace();
			m_calibrating = false;
			JOptionPane.showMessageDialog(m_DialogOwner, "Failed to load ProFace calibration models - " + ex.getMessage(), ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private boolean m_calibrating = false;

	private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);
	
	/**
	 * Same scene clearing as the autocalibrating variant, but it only places the two phantoms side
	 * by side and runs no fit.
	 */
	public boolean loadProFaceCalibrationModels() {
		try {
			// Remove all existing surface scans from scene graph
			// Create BranchGroup and TransformGroup
	
			m_RendererPanel.panTiltZoom(Math.PI/2d, 0d, 1d); // Front view
			m_RendererPanel.setThreshold(200, false);

			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			controlledShapes.clear();
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
			for (ControllableShape3D cs : controlledShapes){
				if (m_Canvas != null && m_Canvas.getCurrentCS() != null && m_Canvas.getCurrentCS().equals(cs)) {
					continue; // Skip current
				}
				
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				if (sm!=null) {
					SurfaceParams sp = (SurfaceParams)sm.getSurfaceParams();
					if (sp!=null) {
						sp.setStatus(3);
					}
				}
				
				if (cs==null) {
					continue;
				}

				cs.setUserData(null);
				
				BranchGroup bg = null;
				Group bgParent = null;
				try {
				bg = (BranchGroup) cs.getParent();
				bgParent = (Group)bg.getParent();
				bgParent.removeChild(bg);
				} catch (Exception ex) {
					
				}
				cs = null; 
			}
			
			
			// The snapshot runs concurrently with model loading below. invokeAndWait blocks only
			// this thread, not the caller.
			Thread snapshotThread = new Thread("SnapshotThread") {
				public void run() {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								onSaveRenderingSnapshot();
								if (m_OBTree!=null && m_OBTree.isVisible()) {
									SwingUtilities.invokeLater(m_OBTreeUpdater);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			snapshotThread.start();

			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			
			if (useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.stl");
				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.xyz");
				if (stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (CAD)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace, xyzFileProFace, new Color(.2f, .2f, .2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT, xyzFileCBVT, new Color(.2f, .2f, .2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/", "phantom_cbvt.pro");

				if (fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner, "Could not load calibration models (ProFace)", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());

			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT);
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			Transform3D tfxProFace = new Transform3D();
			// The ProFace phantom sits at the origin with no rotation.
			tfxProFace.setTranslation(new Vector3d(0d, 0d, 0d));
			
			Transform3D tfxCBVT = new Transform3D();
			Transform3D matOffSet2 = new Transform3D();
			matOffSet2.rotZ(Math.PI); // 180 degrees
			// mul applies the 180 degree Z rotation, and setTranslation then replaces only the
			// translation. The point (1,0,0) maps to (-1,0,0) + (125,0,0) = (124,0,0).
			tfxCBVT.mul(matOffSet2);
			tfxCBVT.setTranslation(new Vector3d(125d, 0d, 0d));
			
			Matrix4d matProFace = new Matrix4d();
			tfxProFace.get(matProFace);
			Matrix4d matCBVT = new Matrix4d();
			tfxCBVT.get(matCBVT);
			
			// Each reset offset equals the pose the phantom is first placed at.
			calObjProFace.setResetOffset(matProFace);
			calObjCBVT.setResetOffset(matCBVT);
			
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)", calObjProFace, tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)", calObjCBVT, tfxCBVT);
			
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);
			
			
			if (m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}

			return true;
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModels() - Failed to load ProFace calibration models - " + ex.getMessage(), true);
			ex.printStackTrace();
			return false;
		}
	}
}
