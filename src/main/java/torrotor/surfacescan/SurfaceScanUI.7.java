package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI 
implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter{

	protected FittingSettingsDlg m_FittingSettingsDlg;

	// Toolbar buttons
	protected JToggleButton m_MoveButton;
	protected JToggleButton m_WireframeButton, m_SurfaceButton;
	
	// J3D preparations
	private Transform3D m_T3d;
	private Transform3D m_Translation = new Transform3D();
	private TransformGroup m_RootTG;
	private DirectionalLight m_Light1;
	private BranchGroup m_Scene;
	private Background m_Background;
	private Switch m_ControlWidgetSwitch;

	// Fitting
	DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
	JICP m_JICP = null;
	Component m_OldGlassPane = null;
	ProgressMonitor m_ProgressMonitor = null;
	int m_Progress = 0;
	
	public enum FITGroup {NONE, A, B};

	// Calibration objects
	private ControllableShape3D m_CALIB_ProFaceCS = null;

	private ControllableShape3D m_CALIB_STLProFaceCS = null;

	private ControllableShape3D m_CALIB_CBVTCS = null;
	private ControllableShape3D m_CALIB_STLCBVTCS = null;
	

	public int viewCalibrationResult(double pfMSE, double ctMSE){
		
		String pfGoodness = "FAIL";
		String ctGoodness = "FAIL";
				
		// Each MSE is graded by fixed upper bounds, and anything at or above the highest bound is
		// FAIL. For example, pfMSE 0.05 gives "OK" and ctMSE 0.05 gives "FAIL".
		if(pfMSE < 0.042)
			pfGoodness = "Very Good";
		else if(pfMSE < 0.075)
			pfGoodness = "OK";
		else if(pfMSE < 0.1)
			pfGoodness = "Bad";
		
		
		if(ctMSE < 0.023)
			ctGoodness = "Very Good";
		else if(ctMSE < 0.026)
			ctGoodness = "OK";
		else if(ctMSE < 0.03)
			ctGoodness = "Bad";
		
			
			Object[] options = {"Yes", "No"};
			
			
			int n = JOptionPane.showOptionDialog(m_DialogOwner, 
				    "Proface Scan Fitting: " + pfGoodness + " (" + m_FitDecFormat.format(pfMSE) + ")\n" +
					"Xray Scan Fitting: " + ctGoodness + " (" + m_FitDecFormat.format(ctMSE) + ")\n\n" +
					"Would you like to save the calibration result?",
				    "Calibration Result",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,     //do not use a custom Icon
				    options,  //the titles of buttons
				    options[0]); //default button title
			
		// 0 for Yes, 1 for No, JOptionPane.CLOSED_OPTION if the dialog is closed.
		return n;
	}
	
	public double onFitAfterToBefore(boolean separateThread){
		
		// -1.0 means no result: a group or model is missing, a selection was rejected, or the fit
		// was started in its own thread.
		double mse = -1.0;

		if(getM_GroupA() != null){
			if(getM_GroupB() != null){

				SurfaceModel smP, smX;

				smP = ((SurfaceModel) getM_GroupA().getUserData());
				smX = ((SurfaceModel) getM_GroupB().getUserData());

				if(smP == null || smX == null) 
					return mse;

				// Remember calibration objects, if the groups contain any
				checkForCalibrationObjects(getM_GroupB(), getM_GroupA());

				Point3d [] p = smP.getPointsInSelection();
				Point3d [] x = smX.getPointsInSelection();

				if( (p.length==0) || (x.length==0) ){
					JOptionPane.showMessageDialog(m_DialogOwner, 
							"Both point sets must contain points", 
							ResImg3D.MSG_WARNING, 
							JOptionPane.INFORMATION_MESSAGE);
					return mse;
				}

				// Group A's selection must not hold more points than group B's. Otherwise the fit
				// is refused and -1.0 is returned.
				if(p.length > x.length){
					JOptionPane.showMessageDialog(m_DialogOwner, 
							ResImg3D.MSG_BEFORE_GROUP_HAS_LESS_POINTS, 
							ResImg3D.MSG_WARNING, 
							JOptionPane.INFORMATION_MESSAGE);
					return mse;
				}

				if(m_FittingSettingsDlg.getUseEverySecondPnt()){
					//Use only every second point

					if(p.length > 1){ //minimum length
						// Keeps indices 0, 2, 4 and so on. With 5 points the array gets
						// ceil(5/2.0) = 3 slots, all filled, so no null entries remain.
						Point3d [] pHalf = new Point3d[(int)Math.ceil(p.length/2.0)];
						for(int i = 0; i < p.length; i += 2) pHalf[i/2] = p[i]; 
						p = pHalf; 
					}

					if(x.length > 1){ //minimum length
						Point3d [] xHalf = new Point3d[(int)Math.ceil(x.length/2.0)];
						for(int i = 0; i < x.length; i += 2) xHalf[i/2] = x[i];
						x = xHalf; 

					}
				}


				m_Progress = 0;

				//Make sure there is no old progress bar shown
				while(m_ProgressMonitor != null){
					try {
						Thread.sleep(100); //Just wait until old progressmonitor instance is cleared
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				m_ProgressMonitor = new ProgressMonitor(m_MoveButton,
						"Fitting data sets",
						"", 0, m_FittingSettingsDlg.getMaxIterations());
				m_ProgressMonitor.setNote("Please wait..");
				m_ProgressMonitor.setMillisToDecideToPopup(0); // Always show progress dlg
				m_ProgressMonitor.setProgress(0);

				// The progress monitor above uses the same maximum iteration count, so each
				// iteration reported maps onto one monitor step.
				m_JICP = new JICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 1e-14, this);
				Matrix4d initTfx = getM_GroupA().getMatrix();
				Matrix4d xTfx = getM_GroupB().getMatrix();
				Matrix4d resultMatrix = new Matrix4d();

				// P and X must be effectively final for the thread below. X shares x's array, so
				// the loop that follows also hands the thread B's points already moved by B's
				// matrix.
				final Point3d[] P = p;
				final Point3d[] X = x;

				// Each point is transformed in place, so B's selected points enter the fit in B's
				// current placement while A's stay untransformed and start from initTfx.
				for(int i  = 0; i < x.length; i++){
					xTfx.transform(x[i]);
				}

				System.out.println("p size = " + String.valueOf(p.length));
				System.out.println("x size = " + String.valueOf(x.length));


				m_OldGlassPane.setVisible(true);

				Thread fittingThread = new Thread("CBVT Fitting Thread"){


					@Override
					public void run(){
						try{
							m_JICP.doICP(P, X, initTfx, resultMatrix, m_FittingSettingsDlg.getOverlap());	


							System.out.println("JICP end reason: " + m_JICP.getEndReason());

						} catch (Exception ex){

							JOptionPane.showMessageDialog(m_DialogOwner, 
									ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS, 
									ResImg3D.MSG_WARNING, 
									JOptionPane.INFORMATION_MESSAGE);
							RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - " +
									"Failed to fit chosen objects  - " + 
									ex.getMessage(), true);

						}
					}

				};

				// With separateThread the method returns -1.0 at once, and the result must be read
				// later. Otherwise the fit runs on the calling thread, waits for the monitor to
				// clear, then returns the fitted MSE.
				if(separateThread){
					fittingThread.start(); //Run in own thread
				}
				else{
					fittingThread.run();
					while(m_ProgressMonitor != null){
						try {
							Thread.sleep(100); //Just wait until old progressmonitor instance is cleared
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				
					mse = m_JICP.getMSEError();
				}

				p = null; x = null;

			}
		}

		return mse;
	}
	
	
	/*
	 * Check for CBVT and ProFace calibration objects for future use
	 */
	private void checkForCalibrationObjects(ControllableShape3D csB,
			ControllableShape3D csA) {
		
		SurfaceModel smB = (SurfaceModel) csB.getUserData();
		SurfaceModel smA = (SurfaceModel) csA.getUserData();
		
		// CBVT is checked before PROFACE, and B before A. Only the first match is stored: the
		// tagged model becomes the STL reference and the other the scanned object. If nothing
		// matches, earlier stored objects are kept.
		if(smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT){
			m_CALIB_STLCBVTCS = csB;
			m_CALIB_CBVTCS = csA;
		}
		else if(smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT){
			m_CALIB_STLCBVTCS = csA;
			m_CALIB_CBVTCS = csB;
		}
		else if(smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE){
			m_CALIB_STLProFaceCS = csB;
			m_CALIB_ProFaceCS = csA;
		}
		else if(smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE){
			m_CALIB_STLProFaceCS = csA;
			m_CALIB_ProFaceCS = csB;
		}
	}


	/* Get Transform from ProFace to CBVT model
	 * 
	 * Calculate  ProFace in STLProFace Space
	 * Calculate  CBVT in STLCBVT Space
	 * 
	 * Combine them to get ProFaceInCBVT
	 */
	public Matrix4d getProFaceInCBVTTransform(
			Matrix4d ProFaceInWorld,	// not changed
			Matrix4d STLproInWorld,		// not changed
			Matrix4d CBVTInWorld,		// not changed
			Matrix4d STLcbvtInWorld		// not changed
			){

		//Step 1: WorldInSTLcbvt
		Matrix4d WorldInSTLcbvt = new Matrix4d(STLcbvtInWorld);
		// Copies are inverted so the caller's matrices stay unchanged. A singular matrix makes
		// vecmath throw SingularMatrixException.
		WorldInSTLcbvt.invert();
		
		//Step 2: CBVTInSTL = WorldInSTLcbvt * CBVTInWorld
		Matrix4d CBVTInSTL = new Matrix4d();
		CBVTInSTL.mul(WorldInSTLcbvt, CBVTInWorld);
			
		
		//Step 3: WorldInSTLpro
		Matrix4d WorldInSTLpro = new Matrix4d(STLproInWorld);
		WorldInSTLpro.invert();
		
		//Step 4: ProFaceInSTL
		Matrix4d ProFaceInSTL = new Matrix4d();
		ProFaceInSTL.mul(WorldInSTLpro, ProFaceInWorld);
		
		
		//Step 5: ProfaceInCBVT
		Matrix4d STLinCBVT = new Matrix4d(CBVTInSTL);
		STLinCBVT.invert();
		
		Matrix4d ProFaceInCBVT = new Matrix4d();
		// ProFaceInCBVT = inverse(CBVTInSTL) * ProFaceInSTL. This treats the two STL frames as one
		// shared frame, so both references must be the same physical object.
		ProFaceInCBVT.mul(STLinCBVT, ProFaceInSTL);
		
		return ProFaceInCBVT;
	}

	
	private BufferedImage getDeviationScaleImage(BufferedImage deviationPalette,
			int minValue, int maxValue) {
		
		// 40 px are added on the right for labels and 10 px above and below. A 30x200 palette
		// gives a 70x220 image with lines at y = 10, 110 and 210.
		BufferedImage resImage = new BufferedImage(deviationPalette.getWidth() + 40, deviationPalette.getHeight() + 20,  BufferedImage.TYPE_4BYTE_ABGR);
		
		Graphics2D g2d = (Graphics2D) resImage.getGraphics();
		
		// Paint scale image to normal image
		g2d.drawImage(deviationPalette, 0, 10, deviationPalette.getWidth(), deviationPalette.getHeight(), null);
		
		g2d.setColor(Color.WHITE);

		// Top, middle and bottom lines
		g2d.drawLine(0, 10, deviationPalette.getWidth() + 5, 10);
		g2d.drawLine(0, deviationPalette.getHeight()/2 + 10, deviationPalette.getWidth() + 5, deviationPalette.getHeight()/2 + 10);
		g2d.drawLine(0, deviationPalette.getHeight() + 10, deviationPalette.getWidth() + 5, deviationPalette.getHeight() + 10);
		
		// Add texts
		
		g2d.drawString(" " + String.valueOf(maxValue), 
						deviationPalette.getWidth() + 7, 
						14);
		
		// Labels sit 4 px below their line so the text lines up with the line.
		g2d.drawString(" " + "0", 
				deviationPalette.getWidth() + 7, 
				deviationPalette.getHeight()/2 + 14);
		
		g2d.drawString(String.valueOf(minValue), 
				deviationPalette.getWidth() + 7, 
				deviationPalette.getHeight() + 14);

		g2d.dispose();
		
		return resImage;
		
	}

	/**
	 * Every model in the given group except exceptionCS goes back to NONE, with fill and texture
	 * taken from the toolbar toggles.
	 */
	private void removeGrouping(FITGroup group, ControllableShape3D exceptionCS) {

		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);

		for(ControllableShape3D cs : controlledShapes){
			if(cs != null){
				if(cs != exceptionCS){
					if(cs.getUserData() != null){
						if( cs.getUserData() instanceof SurfaceModel){

							SurfaceModel sm = (SurfaceModel)cs.getUserData();

							// Groups are stored as the FITGroup ordinal, so reordering the enum
							// changes the meaning of stored values.
							if( sm.getGroup() == group.ordinal()){

								sm.setShowTexture(!m_SurfaceButton.isSelected());
								sm.setFill(!m_WireframeButton.isSelected());
								sm.setToGroup(FITGroup.NONE.ordinal());
								sm.setIsSelectionActive(false);

								if(sm.getShowSelectionAsAppearance()){
									Shape3D shape = cs.getShape(); //Get default shape (that contains the mesh)
									shape.setAppearance(sm.getAppearance());	//Set the model's default appearance	
								}
								else{
									cs.setSelectionShape(new Shape3D());
									cs.showSelection(false);
								}
							}
						}
					}
				}
			}
		}
	}

	public int getCImageIDForSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		
		// 0 is returned when nothing is selected or the model has no surface parameters.
		if(selectedCS == null)
			return 0;
		
		SurfaceModel sm = null;
		if(selectedCS.getUserData() != null){
			if( selectedCS.getUserData() instanceof SurfaceModel){
				sm = (SurfaceModel) selectedCS.getUserData();
				if(sm.getSurfaceParams() != null){
					return sm.getSurfaceParams().getImageID();
				}
			}
		}
		
		return 0; 
	}

	
	public boolean isShapeSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return (selectedCS != null);
	}

	public boolean isShapeExportable() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		
		if(selectedCS != null){
			if(selectedCS.getUserData() != null){
				if( selectedCS.getUserData() instanceof ProFaceImage){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean exportSurfaceScan(
			String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset) {
		
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		
		if(selectedCS == null)
			return false;
		
		SurfaceModel sm = null;
		if(selectedCS.getUserData() != null){
			if( selectedCS.getUserData() instanceof ProFaceImage){
				// Only ProFaceImage models are exported. Any type other than 0 or 1 writes
				// nothing.
				sm = (SurfaceModel) selectedCS.getUserData();
				boolean success = false;
				ProFaceImage pfi = (ProFaceImage)sm;
				
				if(type == 0){ // *.pro file
					ProFaceImageWriter pfiw = new ProFaceImageWriter();
					if(useActiveOverlayOffset && (m_ImageController != null)){
						Overlay overlay = m_ImageController.getOverlay(1);
						 // If overlay 1 is missing, a new Overlay supplies the offsets.
						 if(overlay == null){
							 overlay = new Overlay();
						 }
						 success = pfiw.writeFile(path + FileTools.getFileSeparator() +
								filenameWithoutExt + "." + "pro", pfi,
								overlay.getX(),
								overlay.getY(),
								overlay.getZ(),
								overlay.getRotX(),
								overlay.getRotY(),
								overlay.getRotZ());
					}else{
						success = pfiw.writeFile(path + FileTools.getFileSeparator() +
								filenameWithoutExt + "." + "pro", pfi);
					}

				}else if(type == 1){ // .obj file
					ProFaceToOBJConverter objConverter = new ProFaceToOBJConverter();
					objConverter.convert(pfi, path, filenameWithoutExt);
				}
				
				return success;
			}
		}
		
		return false;
	}
	
	/**
	 * export ProFace image to a pro file
	 * @param filePath file's full path
	 * @param imgCtrl image controller, can  not be null
	 * @return if export successful
	 */
	public static boolean exportProFace(String filePath, ImageController imgCtrl){
		
		boolean successed = false;
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		Overlay activeOverlay;
		CImage cimage;
		try {
			// Errors fetching the overlay or image are logged and give false. imgCtrl must not be
			// null.
			activeOverlay = imgCtrl.getActiveOverlay();
			cimage = imgCtrl.getProFaceCImage(activeOverlay);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return false;
		}
		
		
		ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
		ProFaceImage pfi = pfir.getProFaceImage();
		try {
			pfiw.writeFile(filePath, pfi, 
					activeOverlay.getX(),
					activeOverlay.getY(),
					activeOverlay.getZ(),
					activeOverlay.getRotX(),
					activeOverlay.getRotY(),
					activeOverlay.getRotZ());
			// success is set only if writeFile returns without throwing.
			successed = true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error writing overlay: " + e.getMessage());
		}

		return successed;
	}

	@Override
	public BranchGroup createSceneGraph(BranchGroup objRoot) {

		// Set AxisControl to "Object Follow" mode
		ControllableShape3D.setAxisControlMode(ControllableShape3D.AxisControlMode.OBJECT);

		// Add control widget switch
		m_ControlWidgetSwitch = ControllableShape3D.getControlWidget();
		objRoot.addChild(m_ControlWidgetSwitch);

		// Add translation Transform3D
		m_T3d = new Transform3D();
		Transform3D rotation = new Transform3D();
		rotation.setRotation(new AxisAngle4d(0.57,0.57,-0.57,Math.PI/4.0));

		m_T3d.mul(m_Translation);

		// Create View TransformGroup
		m_RootTG = new TransformGroup(m_T3d);
		
		// Java 3D allows capabilities to be set only before the graph is compiled or live.
		// ALLOW_CHILDREN_EXTEND lets models be added after the scene is shown.
		m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		
		// Add group to root
		objRoot.addChild(m_RootTG);


		// Add light
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

		Color3f light1Color = new Color3f(0.85f,0.85f,0.85f);
		Vector3f light1Direction = new Vector3f(0.0f, 0.0f, -1.0f);

		m_Light1 = new DirectionalLight(light1Color, light1Direction);
		// Only geometry inside the 1000-unit sphere around the origin is lit by this light.
		m_Light1.setInfluencingBounds(bounds);
		m_Light1.setCapability(19);

		//Add the lights to the root
		objRoot.addChild(m_Light1);
		
		Color3f ambientColor = new Color3f(1.0f, 1.0f, 1.0f);
		AmbientLight ambientLightNode = new AmbientLight(ambientColor);
		ambientLightNode.setInfluencingBounds(bounds);
		objRoot.addChild(ambientLightNode);

		// Allow children to be added later
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// Add Background
		m_Background = new Background(new Color3f((Color.BLACK)));
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
		m_Background.setApplicationBounds(sphere);

		// Allow to change these at later state
		m_Background.setCapability(16);
		m_Background.setCapability(17);

		// Add the background node to scene's root group
		objRoot.addChild(m_Background);

		// Compile after every capability and child is set. Later changes are limited to the
		// capabilities enabled here.
		objRoot.compile();

		return objRoot;
	}

	/**
	 * Get the offset matrix stored in the image attributes
	 * @param cimage image to read the offset from
	 * @return the stored offset, or the identity matrix if there is none
	 */
	protected Matrix4d getResetOffsetFromCImage(CImage cimage) {
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		
		// Offsets are read only for this image subtype and only when the first attribute exists.
		// The other five attributes are then read without their own check.
		if(cimage.getImageSubType() == 110){
			if(cimage.getAttrib(301) != null){
				double x     = cimage.getDoubleAttrib(301);
				double y     = cimage.getDoubleAttrib(302);
				double z     = cimage.getDoubleAttrib(303);
				double rot_x = cimage.getDoubleAttrib(304);
				double rot_y = cimage.getDoubleAttrib(305);
				double rot_z = cimage.getDoubleAttrib(306);

				Transform3D tfxOffset = new Transform3D();
				// setEuler resets the non-rotational part as for an identity matrix, so the
				// translation has to be set after it.
				tfxOffset.setEuler(new Vector3d(rot_x, rot_y, rot_z));
				tfxOffset.setTranslation(new Vector3d(x, y, z));
				
				tfxOffset.get(offset);
			}
		}
		
		return offset;
	}
    
    
}
