package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import norrevia.NorreVia;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.panoramic.Model2D;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Levels3dDlg;
import torrotor.ui.SlicePanel;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.ViewAttrib;

public class SurfaceScanUI
                   extends AbstractUI
                   implements ActionModeChangeListener,
                              ModuleChangeListener,
									    IFittingReporter
{
	
    SurfaceScanActionController m_Controller;
	 
	 protected JPanel m_LowerRightPanel;
	
	 protected AbstractRenderingPanel m_RendererPanel;
	
	 protected FittingSettingsDlg m_FittingSettingsDlg;

	 protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	 	 
	 Vector3d m_EulerAngles = new Vector3d();

	 DecimalFormat m_FitDecFormat = new DecimalFormat("0.000");
	 
	 JICP m_JICP = null;
	 
	 Component m_OldGlassPane = null;
	 ProgressMonitor m_ProgressMonitor = null;
	 int m_Progress = 0;

	 ////////////////////////////
	 //ProFace calibration
	 private ControllableShape3D m_GroupA = null;
	 private ControllableShape3D m_GroupB = null;
	 
	 private ControllableShape3D m_CALIB_ProFaceCS = null;
	 private ControllableShape3D m_CALIB_STLProFaceCS = null;
	 private ControllableShape3D m_CALIB_CBVTCS = null;
	 private ControllableShape3D m_CALIB_STLCBVTCS = null;
    
    public boolean saveProFaceCalibration(NorreVia norreVia) {
    	// All four calibration shapes must be set before anything is computed. The ProFace pair is
    	// checked first, so if both pairs are missing only the ProFace message is shown. Returns
    	// false without saving.
    	if( m_CALIB_ProFaceCS == null || m_CALIB_STLProFaceCS == null ||
    		 m_CALIB_CBVTCS == null || m_CALIB_STLCBVTCS == null )
    	{
    		if( m_CALIB_ProFaceCS == null || m_CALIB_STLProFaceCS == null ) {
    			JOptionPane.showMessageDialog(m_DialogOwner,
        				"ProFace/CAD calibration is not done. Please fit models.",
    					"Calibration",
    					JOptionPane.INFORMATION_MESSAGE);
    		} else if( m_CALIB_CBVTCS == null || m_CALIB_STLCBVTCS == null ) {
    			JOptionPane.showMessageDialog(m_DialogOwner,
    				"CBVT/CAD calibration is not done. Please fit models.",
					"Calibration",
					JOptionPane.INFORMATION_MESSAGE);
    		}
    		return false;
    	}
    	
    	// The offset is derived from the fitted matrices of both ProFace/CAD and CBVT/CAD pairs,
    	// so all four shapes must come from finished fits.
    	Matrix4d offset = getProFaceInCBVTTransform(
    		m_CALIB_ProFaceCS.getMatrix(),
    		m_CALIB_STLProFaceCS.getMatrix(),
    		m_CALIB_CBVTCS.getMatrix(),
    		m_CALIB_STLCBVTCS.getMatrix() );
    	
    	String sensorId = "";
    	// Values are saved only when the ProFace shape carries a ProFaceImage. Otherwise nothing
    	// is sent and the method still returns true.
    	if( m_CALIB_ProFaceCS.getUserData()!=null &&
    		 m_CALIB_ProFaceCS.getUserData() instanceof ProFaceImage ) {
    		ProFaceImage pfi = (ProFaceImage)m_CALIB_ProFaceCS.getUserData();
    		sensorId = pfi.getSerialNumber();
    		
    		//Convert offset matrix to calibration values: translation xyz and rotation angles xyz
    		Vector3d eulerAngles = MatrixOp.getEulerAngles(offset);
    		// The translation comes from the last column of the offset and is then shifted by the
    		// target minus x-ray target difference. For example, m03 = 10.0, target X = 5.0 and
    		// x-ray target X = 2.0 give x = 7.0.
    		double x = offset.m03;
    		double y = offset.m13;
    		double z = offset.m23;
  			double dx = pfi.getTargetX()-pfi.getXRayTargetX();
  			double dy = pfi.getTargetY()-pfi.getXRayTargetY();
  			double dz = pfi.getTargetZ()-pfi.getXRayTargetZ();
  			x -= dx; y -= dy; z -= dz;
    		CLocalSettings m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
    		String host = CLocalSettings.getStringVal(1);
    		m_CLocalSettings = m_Img3DModule.m_CLocalSettings;
    		int port = CLocalSettings.getIntVal(1);
    		// The rotation angles are taken from the uncorrected offset, so only the translation
    		// includes the target shift.
    		boolean result = norreVia.saveProFaceOverlayCalibration(
    			host, port,
    			sensorId,
    			x, y, z,
    			eulerAngles.x, eulerAngles.y, eulerAngles.z );
    		// The outcome is only reported to the user and does not change the return value.
    		if( result) {
      			JOptionPane.showMessageDialog(m_DialogOwner,
      				"Calibration values saved succesfully.",
    					"Calibration",
    					JOptionPane.INFORMATION_MESSAGE);
    		} else {
      			JOptionPane.showMessageDialog(m_DialogOwner,
      				"Failed to save calibration values.",
    					"Calibration",
    					JOptionPane.INFORMATION_MESSAGE);
    		}
    	}
    	System.out.println(offset);
    	
    	return true;
	}
	 
	 ////////////////////////////
	
	 @Override
   protected void setImageVisible()
   {
		 
		 openDefaultPanels();
		 
		 if (m_VoxelCube.dataAvailable()) {
		 }
   }
	

   // ************************************************************************
   // ***** AbstractUI ***** AbstractUI ***** AbstractUI ***** AbstractUI *****
   // ************************************************************************
	
		 
   // ***** setDefaultEditState() *****

   @Override
   public void setDefaultEditState()
   {
   }

		 
   // ***** updateViews() *****

   @Override
   public void updateViews()
   {
   }


   // ***** resetView() *****

   @Override
   public void resetView()
   {
   }


   // ***** setView() *****
   @Override
   public void setView(CView3d cview, boolean updateLastGoodView, boolean handleSlidersState)
   {  
   }

		
   // ***** setViews() *****

   @Override
   public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu)
   {
		// Builds radio items per group, then adds the groups to the menu in the fixed order user,
		// TA, R, L. A separator goes between groups that exist, never before the first one.
		String name = null, key1 = null;
		boolean show = false;
		String groupKey = null;
		Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		JRadioButtonMenuItem item = null;
		
		// build the first part of the menu
		for(CView3d view : views) {
			// A final copy is needed because the anonymous actions below capture the view.
			final CView3d menuview = view;
			show = false;
			// 4: TMJ 3D view
			if(view.getViewType() == 4) {
				// A TMJ view name must have at least three ':'-separated parts, since sp[1] and
				// sp[2] are read.
				String[] sp = view.getViewName().split(":");
				name = sp[1];
				// The exact "TA" match is tested before the L/R suffix tests. Names matching none
				// of them are not shown.
				if (name.equals("TA")) {
					groupKey = name;
					name = sp[0] + " " + ResImg3D.L_AXIAL + ": " + sp[2];
					show = true;
				}
				else if (name.endsWith("L")) {
					groupKey = "L";
					name = sp[0] + " Left: " + sp[2];
					show = true;
				}
				else if (name.endsWith("R")) {
					groupKey = "R";
					name = sp[0] + " Right: " + sp[2];
					show = true;
				}
			// 1: user defined 3D view
			} else if (view.getViewType() == 1) {
				groupKey = "user";
				String[] sp = view.getViewName().split(":");
				// Only user views named "name:key" whose key equals this UI's key are listed.
				// Names without ':' are skipped.
				if (sp.length > 1) {
					if(sp[1].equals(getUIKey())) {
						name = sp[0];
						show = true;
					} else
						show = false;
				}
			}
		
		    if (show) {
			 	AbstractAction menuaction = null;
		   		// deleteMenu decides whether picking an item deletes the view or applies it.
		   		if (deleteMenu == true){
	    	  		menuaction = new AbstractAction(name) {
	    		  		public void actionPerformed(ActionEvent e) {
	    					deleteView(menuview);
	    	  			}
	    	  		};
		   		} else {
	    	  		menuaction = new AbstractAction(name) {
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
		
		// first stays true until a group has been added, so no separator can lead the menu.
		boolean first = true;
		Vector<JRadioButtonMenuItem> items;
		
		key1 = "user";
		if (cache.containsKey(key1)) {
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
		
		key1 = "TA";
		if (cache.containsKey(key1)) {
			if (!first)
				viewmenu.addSeparator();
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
		
		key1 = "R";
		if (cache.containsKey(key1)) {
			if (!first)
				viewmenu.addSeparator();
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
		
		key1 = "L";
		if (cache.containsKey(key1)) {
			if (!first)
				viewmenu.addSeparator();
			items = cache.get(key1);
			for (Iterator<JRadioButtonMenuItem> it = items.iterator(); it.hasNext(); ) {
				viewmenu.add(it.next());
			}
			first = false;
		}
   }


   // ***** onMeasureMode() *****

   @Override
   public void onMeasureMode(boolean on, int measurementType) 
   {
		
   }   

	
	public void deleteView(CView3d view) 
	{
	   m_ImageController.removeVoxelCubeView (m_VoxelCube, 1, view.getViewName());
		if (view.getViewType() == 4)
			updateViews();
	}
	
	
	// ***** getCurrentModel2D() *****
	
	@Override
	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	// ***** deleteCurrentModel2D() *****
	
	@Override
	public void deleteCurrentModel2D()
	{
	  	if (m_CurrentModel2D != null) {
			if (m_CurrentModel2D.viewType()) {
				// The view to delete is found through the current model's annotation number.
				CView3d view = m_Controller.getView(m_CurrentModel2D.getAnnotationNumber());
				deleteView(view);
			}
		}
   }


   // ***** setGenerationState() *****

   @Override
   public void setGenerationState(boolean state)
   {
   }

	
   // ***** getViewAttributes() *****

   @Override
   public LinkedList<ViewAttrib> getViewAttributes(int viewtype, boolean threeDButtonState)
   {
	   return null;
   }
   
   

	// ************************************************************************
   // ***** IFittingReporter ***** IFittingReporter ***** IFittingReporter *****
   // ************************************************************************
	
	@Override
	public void reportIntermediateResult( int iterations, double mse, Matrix4d offset )
   {
		//move group A model so the user sees the change
		if( offset!=null && offset.determinant()!=0.0 ) {
			// Reached only for non-null offsets with a non-zero determinant, so a singular matrix
			// never replaces the shape's pose. The surface parameters are kept in step with the
			// shape matrix.
			getM_GroupA().setMatrix(offset);
			MatrixOp.getEulerAngles(offset, m_EulerAngles);
			if( getM_GroupA().getUserData() != null &&
					getM_GroupA().getUserData() instanceof SurfaceModel ) {
				SurfaceModel sm = (SurfaceModel)getM_GroupA().getUserData();
				if( sm.getSurfaceParams()!= null ) {
					sm.getSurfaceParams().setX( offset.m03 );
					sm.getSurfaceParams().setY( offset.m13 );
					sm.getSurfaceParams().setZ( offset.m23 );
					sm.getSurfaceParams().setRotX( m_EulerAngles.x );
					sm.getSurfaceParams().setRotY( m_EulerAngles.y );
					sm.getSurfaceParams().setRotZ( m_EulerAngles.z );
				}
			}
		}
		
		//update ui progress status
		if( m_ProgressMonitor != null ) {
			// On cancel the fitter is stopped, the glass pane is hidden and the monitor is
			// dropped. Later reports therefore skip progress handling entirely.
			if( m_ProgressMonitor.isCanceled() && m_JICP != null ) {
				m_JICP.cancel();
				m_OldGlassPane.setVisible(false);
				m_ProgressMonitor = null;
				return;
			}
			m_ProgressMonitor.setNote("Iteration " +
					String.valueOf(iterations) + "/" + 
					String.valueOf( m_FittingSettingsDlg.getMaxIterations()));
			// m_Progress counts reports received, not the iteration number shown in the note.
			m_Progress++;
			m_ProgressMonitor.setProgress( m_Progress );
		}
   }
	
	@Override
	public void reportFinalResult( int iterations, double mse, Matrix4d offset )
	{
		// The monitor is closed before the modal result dialog, which blocks until dismissed.
		if( m_ProgressMonitor!=null ){
			m_ProgressMonitor.close();
		}
		//move group A model so the user sees the change
		if( offset.determinant()!=0.0 ) {
			getM_GroupA().setMatrix(offset);
			MatrixOp.getEulerAngles(offset, m_EulerAngles);
			if( getM_GroupA().getUserData() != null &&
					getM_GroupA().getUserData() instanceof SurfaceModel ) {
				SurfaceModel sm = (SurfaceModel)getM_GroupA().getUserData();
				if( sm.getSurfaceParams()!= null ) {
					sm.getSurfaceParams().setX( offset.m03 );
					sm.getSurfaceParams().setY( offset.m13 );
					sm.getSurfaceParams().setZ( offset.m23 );
					sm.getSurfaceParams().setRotX( m_EulerAngles.x );
					sm.getSurfaceParams().setRotY( m_EulerAngles.y );
					sm.getSurfaceParams().setRotZ( m_EulerAngles.z );
				}
			}
		}
		// The MSE shown is read from m_JICP, not from the mse argument, so m_JICP must be set. It
		// is formatted to three decimals, e.g. 0.0123456 becomes "0.012".
		JOptionPane.showMessageDialog(m_DialogOwner,
   			ResImg3D.MSG_FITTING_READY + ", " + ResImg3D.MSG_MSE + ": " + 
   				m_FitDecFormat.format(m_JICP.getMSEError()),
   				ResImg3D.MSG_FITTING_RESULT,
					JOptionPane.INFORMATION_MESSAGE);
	   // m_OldGlassPane must already be set when fitting finishes.
	   m_OldGlassPane.setVisible(false);
	 	if( m_ProgressMonitor!=null ){
	 		m_ProgressMonitor.close();
	 		m_ProgressMonitor = null;
	 	}
	}
	
	// ***** getButtonList() *****
	
	@Override
	public LinkedList getButtonList()
	{
		return m_ButtonList;
	}


	// ***** getController() *****
	
	@Override
	public SurfaceScanActionController getController()
	{
		return m_Controller;
	}
	
	
   // ******************************
   // ***** Working subroutines *****
   // ******************************
	
   // ***** getUIKey() *****

   @Override
   public String getUIKey()
   {
      return ("S");
   }
	
	
	// ***** onShowAxial() *****
	
	@Override
	protected void onShowAxial()
	{
		m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
		m_RendererPanel.doUpdate();		
		// The XYZ button is selected only while all three plane buttons are selected.
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}
	
	
	// ***** onShowCoronal() *****
	
	@Override
	protected void onShowCoronal()
	{
		m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.doUpdate();		
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}

	
	// ***** onShowSagittal() *****
	
	@Override
	protected void onShowSagittal()
	{
		m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
		m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());		
		m_RendererPanel.doUpdate();		
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}	
	
	
	// ***** onShowAll() *****
	
	@Override
	protected void onShowAll()
	{
		// Reapplies every plane flag from the button states but leaves the XYZ button unchanged.
		m_RendererPanel.setShowTMJAxial(m_ButtonZPlane.isSelected());
		m_RendererPanel.setShowRightPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowLeftPA(m_ButtonYPlane.isSelected());
		m_RendererPanel.setShowRightCross(m_ButtonXPlane.isSelected());
		m_RendererPanel.setShowLeftCross(m_ButtonXPlane.isSelected());
		m_RendererPanel.doUpdate();
	}
	
	// save snap shot image
	public LinkedList<CDecodedImage> onProfaceQuickshot( final BufferedImage buffImage ) {
		// A null snapshot returns at once and starts no threads.
		if( buffImage == null )
			return null;
		
		// Waits for the previous generation thread so that only one thread at a time uses
		// m_PrintedCDimages. An interrupt is ignored and the new thread starts anyway.
		if( m_GeneratePrintImages!=null && m_GeneratePrintImages.isAlive() ){
			try { m_GeneratePrintImages.join(); } catch( InterruptedException e ) {}
		}
		m_GeneratePrintImages =
			new Thread( new Runnable() {
    				@Override
    				public void run()
    				{
    					 // A fresh list is built for each run and cleared once process2DImage has
    					 // returned.
    					 m_PrintedCDimages = new LinkedList<CDecodedImage>();
    					 CImage image = new CImage(new ImageInfo(), null);
					 
    					 // The new image info is a copy taken from an empty CImage, with its ID
    					 // and type set explicitly.
    					 ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
    					 imageInfo.setImageID(0);
    					 imageInfo.setImageType(5);
    					 imageInfo.setImageSubType(2);
					
    					 CImage cimage = new CImage(imageInfo, null);
					 
    					 LinkedList<ImageAttrib> attribs = image.cloneAttributes();
    					 cimage.setAttributes(attribs);
    					 cimage.replaceAttribute(8, image.getImageInfo().getImageID());
    					 cimage.replaceAttribute(190, 13);
					 
    					 LinkedList<ImageParam> params = image.getImageParams();
    					 cimage.setImageParams(params);
					
    					 CDecodedImage cdimage = new CDecodedImage(cimage);
    					 cdimage.setImage(buffImage);
					
    					 m_PrintedCDimages.add(cdimage);
					
    					 m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
    					 m_PrintedCDimages = null;
    				}
    			}
    		);
			m_GeneratePrintImages.start();
		//quick progress..
		final Thread progress = new Thread( new Runnable() {
    			@Override
    	      public void run() {
    				try {
    					int progress = 10;
    					while( progress != 99 ) {
    						Thread.sleep(100);
    						progress++;
    					if( m_GeneratePrintImages==null || !m_GeneratePrintImages.isAlive() ) {
    						if( m_GeneratePrintImages!=null && !m_GeneratePrintImages.isAlive() ) {
    						}
    						break;
    					}
    					}
    				} catch( Exception e ) {}
    				
    			}
    		} 
		);
		progress.start();
    	
		// Always returns null. The image is handed on inside the worker thread instead.
		return null;
	}
	

   // ***** onAdjustLevels() *****
	
	@Override
	public void onAdjustLevels()
	{
		// The static instance limits the levels dialog to one open at a time.
		if (Levels3dDlg.instance != null)
			return;
		
		Levels3dDlg dlg = new Levels3dDlg(m_DialogOwner, m_VoxelCube, this, false);
		dlg.setVisible(true);
	}
	
	
	// ************************************************************************
	// ***** Callback methods ***************** Callback methods ***************** 
	// ************************************************************************
	
	
	// ***** actionModeChangePerformed() *****
	
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		super.actionModeChangePerformed (event);

		int id = event.getID();
		event.on();

		// 70: snapshot captured
		if(id == 70) {
			// For this event the source must be a PMCanvas3D, or the cast throws.
			PMCanvas3D pmc = (PMCanvas3D)event.getSource();
			onProfaceQuickshot(pmc.getSnapShot());
		}

	}
	
 
   // ***** ModuleChanged *****

   public void moduleChangePerformed(ModuleChangeEvent event) 
   {
		int id = event.getID();
		boolean on = event.on();

      // 1: zoom, 2: annotation, 3: module changed
      if (id == 1) 
      	m_Controller.setZoomMode(on);
      
      else if (id == 2) {
		  	m_Controller.showOverlay(on);
		  	if (!on) {
			  	m_DrawArrowButton.setSelected(false);
			  	m_DrawTextButton.setSelected(false);
		  	}
      }
      else if (id == 3) {
		  	// Any module change resets annotation buttons and edit state and clears the current 2D
		  	// model.
		  	unselectAnnotationButtons();
		  	m_Controller.setDefaultEditState();
		  	m_Controller.showOverlay(m_Img3DModule.getShowHideButton().isSelected());
			m_CurrentModel2D = null;
			
		   String moduleKey = event.getModuleKey();
					 
			if(m_RendereringEnabled) {
				// The renderer panel is attached to this UI only while this UI's key is the
				// selected module. Otherwise it is detached and every plane flag is cleared.
				if (getUIKey().equals(moduleKey)) {
					m_LowerRightPanel.add(m_RendererPanel);
					m_RendererPanel.setGenerationState(getUIKey());
					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_Selected = true;
					m_Controller.setGenerationState(m_VoxelCube.dataAvailable());
					if (m_FirstVisit) {
						m_FirstVisit = false;
					}
					revalidate();
					
					// The size is set after revalidate, together with the refresh of buttons,
					// sliders and planes that follows.
					m_RendererPanel.setCanvasSize(new Dimension(300,300));
					
					updateRendButtonStates();
					updateRendSliderValues();
					onShowAll();
					// The threshold slider may not exist, hence the null check.
					if( m_Threshold1Slider!=null ) m_Threshold1Slider.requestFocus();
				 } else {
					 m_Selected = false;
					 m_Controller.setGenerationState(false);
					 m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
					 m_LowerRightPanel.remove(m_RendererPanel);
					 m_RendererPanel.setShowTMJAxial(false);
					 m_RendererPanel.setShowRightPA(false);
					 m_RendererPanel.setShowLeftPA(false);
					 m_RendererPanel.setShowRightCross(false);
					 m_RendererPanel.setShowLeftCross(false);
					 m_RendererPanel.doUpdate();		
				 }
			} else {
				if (getUIKey().equals(moduleKey)) {
					m_Controller.setGenerationState(true);
					if (m_FirstVisit) {
						m_FirstVisit = false;
					}
				} else
					m_Controller.setGenerationState(false);
			}
		}
   }
   
   
   // ***** ImageChanged *****

   public void imageChangePerformed(ImageChangeEvent event)
   {
		
   }

	
	// ***** setPrintablePanels() *****
	
	@Override
	protected void setPrintablePanels ()
	{
	}

	

   // ************************************************************************
   // ***** Overridden methods *****
   // ************************************************************************
	
	  // ***** setVisible() *****
	
		@Override
		public void setVisible(boolean aFlag)
		{
			super.setVisible(aFlag);
		}

		
	// ************************************************************************
	// ***** Unimplemented methods ***** ***** ***** ***** *****
	// ************************************************************************
	
	
   // ***** getPanel() *****
	
	@Override
	public SlicePanel getPanel(Object dir)
	{
		// Directions are compared by identity. DIR_Y is not accepted here and throws, while
		// getSlice accepts all three.
		if (dir == CubeOrientation.DIR_X)
			return null;
		else if (dir == CubeOrientation.DIR_Z)
			return null;
		else
			throw new IllegalArgumentException ();
	}
	
   // ***** getSlice *****

   @Override
   public int getSlice(Object dir)
   {
		if (dir == CubeOrientation.DIR_X)
			return 0;
		else if (dir == CubeOrientation.DIR_Y)
			return 0;
		else if (dir == CubeOrientation.DIR_Z)
			return 0;
		else
			throw new IllegalArgumentException ();
   }
   
  
   // ***** getHelpCode() *****
	
	@Override
	public int getHelpCode ()
	{
		return 0;
	}

	
	//Getter and setter methods for generating calibration values
	public void setM_GroupA(ControllableShape3D m_GroupA) {
		this.m_GroupA = m_GroupA;
	}
	public ControllableShape3D getM_GroupA() {
		return m_GroupA;
	}
	public void setM_GroupB(ControllableShape3D m_GroupB) {
		this.m_GroupB = m_GroupB;
	}
	public ControllableShape3D getM_GroupB() {
		return m_GroupB;
	}
	public void saveOverlayOffset( Matrix4d tfxMatrixA ) {
		Overlay overlay = m_ImageController.getOverlay(1);
		if( overlay != null ) {
			Vector3d eulerAngles = new Vector3d();
			MatrixOp.getEulerAngles(tfxMatrixA, eulerAngles);
			// The old overlay is kept because the update call takes both the old and the new
			// values.
			Overlay newOverlay = new Overlay(overlay);//Clone old overlay and update values
			newOverlay.setX(tfxMatrixA.m03);
			newOverlay.setY(tfxMatrixA.m13);
			newOverlay.setZ(tfxMatrixA.m23);
			newOverlay.setRotX(eulerAngles.x);
			newOverlay.setRotY(eulerAngles.y);
			newOverlay.setRotZ(eulerAngles.z);
			try {
			   // If the update fails, the error is only logged. newOverlay stays the local clone,
			   // and the renderer below still shows those values.
			   newOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(overlay, newOverlay);				   
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id="
					+String.valueOf(overlay.getOverlayID())+") - "+e.getMessage(), true);
			}
			if (m_RendererPanel != null ) {
				m_RendererPanel.updateOverlay(newOverlay, true);
			}
		} else
			JOptionPane.showMessageDialog(m_DialogOwner,
				ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY,
				ResImg3D.MSG_ERROR,
				JOptionPane.INFORMATION_MESSAGE);
	}
}
