package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Color;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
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
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.SurfaceParams;

/**
 * User interface for viewing surface scans in the 3D view.
 */
public class SurfaceScanUI
    extends AbstractUI
    implements ActionModeChangeListener,
               ModuleChangeListener,
               IFittingReporter
{
  protected AbstractRenderingPanel m_RendererPanel;
  protected ProFaceImageControl m_ProfaceImageControl = null;
  private int m_Contrast = 0;
  private int m_Brightness = 0;
  private int m_Sharpen = 0;
  private boolean m_ImageChanged = false;
  protected JToggleButton m_WireframeButton;
  protected JToggleButton m_SurfaceButton;
  protected JToggleButton m_DeviationButton;
  private SimpleUniverse m_Universe = null;
  private PMCanvas3D m_Canvas;
  private TransformGroup m_RootTG;
  private TransformGroup m_ControlInWorldTfxGrp = null;
  private JTree m_OBTree;
  private Runnable m_OBTreeUpdater;
  CImage m_CurrentScan;
  int m_MainImageId = 0;
  int m_SelectedImageId = 0;
  private ControllableShape3D m_DeviationControl = null;

  private ControllableShape3D m_CALIB_ProFaceCS = null;
  private ControllableShape3D m_CALIB_STLProFaceCS = null;
  private ControllableShape3D m_CALIB_CBVTCS = null;
  private ControllableShape3D m_CALIB_STLCBVTCS = null;
    
    /**
   * Callback to load CImage into this UI
   * @param cimage image to load, may not be a surface scan image!
   */
  public void setCImage(CImage cimage)
  {
    // All three values restart at zero, so a null or non-surface image, or a scan without stored
    // values, leaves the sliders at zero.
    m_Contrast = m_Brightness = m_Sharpen = 0;
    m_WindowSlider.setEnabled(true);
    m_LevelSlider.setEnabled(true);
    m_SharpenSlider.setEnabled(true);

    setImageVisible();
    
    // The scene is rebuilt only for a surface scan, but the slider refresh after this block runs
    // for every call, including a null image.
    if (cimage!=null && cimage.isSurfaceScanImage() )
    {
      if (m_DeviationButton != null)
        m_DeviationButton.setSelected(false);

      if (m_Canvas != null)
        m_Canvas.setShowUpperLeftImage(false);

      // The groups and calibration shapes belong to the previous scene, so they are cleared before
      // the new one is built.
      setM_GroupA(null);
      setM_GroupB(null);
      m_CALIB_STLCBVTCS = null;
      m_CALIB_CBVTCS = null;
      m_CALIB_STLProFaceCS = null;
      m_CALIB_ProFaceCS = null;
      m_DeviationControl = null;
      
      LinkedList<SurfaceParams> surfaceParamsList = cimage.getSurfaceParamsList();
      SurfaceParams curSurfaceParams = cimage.getSurfaceParamsWithImageID(cimage.getImageID());
      // When this image has no parameters of its own, it gets new ones that reference itself
      // (image ID equals ref ID). Line 181 relies on the parameters being non-null.
      if (curSurfaceParams == null || surfaceParamsList.isEmpty())
      {
        curSurfaceParams = new SurfaceParams();
        curSurfaceParams.setImageID(cimage.getImageID());
        curSurfaceParams.setRefImageID(cimage.getImageID());
        curSurfaceParams.setName("");

        // add a loaded image to its surface params list
        cimage.addSurfaceParams( curSurfaceParams );
      }

      LinkedList<CAnnotation> measurements = new LinkedList<CAnnotation>();
      if (cimage.getCAnnotations() != null)
      {
        for (CAnnotation anno : cimage.getCAnnotations())
        {
          // Only annotations of type 20 become measurements on the model. clearAllSurfaceScans
          // merges them back into the scan's annotations.
          if (anno.getType() == 20)
            measurements.add(anno);
        }
      }
      
      ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
      SurfaceModel sm = pfir.getProFaceImage();
      sm.setSurfaceParams(curSurfaceParams);
      sm.setResetOffset( getResetOffsetFromCImage(cimage) );
      sm.setMeasurements(measurements);
      sm.setName(cimage.getImageDateTime());
      
      if (sm instanceof  ProFaceImage)
      {
        ProFaceImage pfi = (ProFaceImage) sm;
        // Subtype 110 is the subtype saveRenderingSnapshot gives to the images it creates.
        pfi.setIsCBVTSnapshot(cimage.getImageSubType() == 110);

      	boolean[] disableTriangleArray = null;
      	try
        {
          // Binary file 300 holds the cut triangles, which clearAllSurfaceScans writes back. If
          // loading fails, the failure is logged and the scan is shown with no triangles disabled.
          byte[] triangleBitArray = m_Img3DModule.m_ImagingProxy
                  .getImageSpecificBinaryFile(cimage, 300);
          
          if (triangleBitArray != null)
          {
            disableTriangleArray =
                    ProFaceImageReader.getDisabledTriangleArray(pfi.getGridWidth(), pfi.getGridHeight(), triangleBitArray);

            if (disableTriangleArray != null)
              pfi.setDisabledTriangleArray(disableTriangleArray);
          }
        }
        catch (Exception e)
        {
          RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
        }
      }

      BranchGroup bg = new BranchGroup();
      bg.setCapability(14);
      bg.setCapability(17);
       
      sm.setFill(!m_WireframeButton.isSelected());
      sm.setShowTexture(!m_SurfaceButton.isSelected());
      sm.setColor(Color.BLACK);
      Shape3D shape = sm.getShape3D();

      ControllableShape3D cs = new ControllableShape3D(m_Universe.getViewer().getView(),
          m_Canvas, m_Universe.getViewingPlatform().getViewPlatformTransform(),
          m_ControlInWorldTfxGrp, shape, sm.getName(), Color.GRAY);
      cs.setUserData(sm);
      cs.setSkipControlVolume(true);
      cs.setSelected(true);
      
      boolean visible = true;
      if(sm.getSurfaceParams() != null)
      {
        // A stored visibility of 0 means visible. Any other value hides the shape and unticks its
        // tree leaf.
        visible = (sm.getSurfaceParams().getVisible() == 0);
        
        if(!visible) // hide cs
          cs.setVisible(visible);
      }
      
      createOBTreeLeafPanel(cs, sm.getName(), Color.WHITE, visible);

      m_SelectedImageId = sm.getSurfaceParams().getImageID();
      m_MainImageId = m_SelectedImageId;
      
      m_Canvas.setCurrentCS(cs);
      
      Transform3D offset = new Transform3D();
      
      // Transform3D.setEuler also zeroes the translation, so the translation must be set after it,
      // never before.
      offset.setEuler(new Vector3d(curSurfaceParams.getRotX(), curSurfaceParams.getRotY(), curSurfaceParams.getRotZ()));
      offset.setTranslation(new Vector3d(curSurfaceParams.getX(), curSurfaceParams.getY(), curSurfaceParams.getZ()));
      cs.setTransform(offset);

      bg.addChild(cs);
      bg.compile();
      // The tree is emptied before the new branch goes in, so the main scan's branch is the only
      // child added here.
      m_RootTG.removeAllChildren();
      m_RootTG.addChild(bg);
      m_CurrentScan = cimage;  
      
      if(surfaceParamsList != null)
      {
        // Now add the other images of the surface params list
        for (SurfaceParams surfaceParams : surfaceParamsList)
        {
          // The main image is already in the scene, so its own entry is skipped to avoid loading
          // it twice.
          if(surfaceParams.getImageID() != cimage.getImageID())
          {
            CImage additionalCImage = null;
            try
            {
              boolean getPixels = true;
              boolean getThumbnail = false;
              ImageInfo ii = new ImageInfo(); 
              ii.setImageID(surfaceParams.getImageID()); 
              // A referenced image that fails to load, or comes back null, is skipped without any
              // message.
              additionalCImage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
            }
            catch (Exception e) 
            {
              // images that cannot be loaded are skipped
            }
            if(additionalCImage != null){
              addCImage(additionalCImage, surfaceParams); 
            }
          }
        }
      }
      
      // Only attribute 310 is tested. Attributes 311 to 317 are read on the assumption that
      // clearAllSurfaceScans wrote them together.
      if (cimage.getAttrib(310) != null)
      {
        double pan = cimage.getDoubleAttrib(310);
        double tilt = cimage.getDoubleAttrib(311);
        double dist = cimage.getDoubleAttrib(312);
        double fov = cimage.getDoubleAttrib(313);
        double zoom = cimage.getDoubleAttrib(314);

        double coiX = cimage.getDoubleAttrib(315);
        double coiY = cimage.getDoubleAttrib(316);
        double coiZ = cimage.getDoubleAttrib(317);
        
        if (m_Canvas != null)
          m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
      }
      else
        m_Canvas.resetCamera();
      
      // A value of -1 is treated as not stored, and the zero set at the top is kept.
      if (m_CurrentScan.getIntAttrib(730) != -1)
        m_Contrast = m_CurrentScan.getIntAttrib(730);
      
      if (m_CurrentScan.getIntAttrib(731) != -1)
        m_Brightness = m_CurrentScan.getIntAttrib(731);
      
      if (m_CurrentScan.getIntAttrib(732) != -1)
        m_Sharpen = m_CurrentScan.getIntAttrib(732);
    }
    m_SharpenSlider.setValue(m_Sharpen);
    m_SharpenLabel.setText(Integer.toString(m_Sharpen));
    m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
    m_WindowSlider.setValue(m_Contrast);
    m_WindowLabel.setText(Integer.toString(m_Contrast));
    m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
    m_LevelSlider.setValue(m_Brightness);
    m_LevelLabel.setText(Integer.toString(m_Brightness));
    m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
    // The runnable reads the fields when it runs, not when it is queued. A zero value leaves that
    // adjustment unapplied.
    SwingUtilities.invokeLater( new Runnable(){
      public void run()
      {  
        if (null != m_ProfaceImageControl)
        {
          if (m_Sharpen != 0)
            m_ProfaceImageControl.updateImage(m_Sharpen);
            
          if (m_Contrast != 0 || m_Brightness != 0 )
            m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
        }  
      } }
    );
    
    if(m_OBTree != null && m_OBTree.isVisible())
      SwingUtilities.invokeLater(m_OBTreeUpdater);
    
  }
  
  
  /**
   * Save overlay offset to image
   */
  public void saveOverlayOffset() 
  {
    if ( getM_GroupA()==null || getM_GroupB()==null )
    {
      JOptionPane.showMessageDialog( m_DialogOwner, ResImg3D.MSG_GROUPS_HAVE_TO_BE_DEFINED, ResImg3D.MSG_ERROR,
          JOptionPane.INFORMATION_MESSAGE );
      return;
    }
    else
    {
      Matrix4d tfxMatrixA = getM_GroupA().getMatrix();
      Matrix4d tfxMatrixBInv = getM_GroupB().getMatrix();
      
      // For a CBVT snapshot in group A, the two matrices are swapped, so the result always has the
      // same direction whichever group the snapshot is in.
      if(getM_GroupA().getUserData() != null && getM_GroupA().getUserData() instanceof SurfaceModel)
      {
        SurfaceModel sm = (SurfaceModel) getM_GroupA().getUserData();
        if(sm.isCBVTSnapshot())
        {
          tfxMatrixBInv = getM_GroupA().getMatrix();
          tfxMatrixA = getM_GroupB().getMatrix();
        }
      }
      
      tfxMatrixBInv.invert();
      // mul(m1, m2) stores m1·m2, so A becomes B⁻¹·A, which is A's transform expressed in B's
      // frame.
      tfxMatrixA.mul( tfxMatrixBInv, tfxMatrixA );
      
      Overlay overlay = m_ImageController.getOverlay( 1 );
      if ( overlay != null )
      {
        Vector3d eulerAngles = new Vector3d();
        MatrixOp.getEulerAngles( tfxMatrixA, eulerAngles );
        
        Overlay sOverlay = new Overlay( overlay );
       
        // The translation is the last column of the 4x4 matrix.
        sOverlay.setX( tfxMatrixA.m03 );
        sOverlay.setY( tfxMatrixA.m13 );
        sOverlay.setZ( tfxMatrixA.m23 );
        sOverlay.setRotX( eulerAngles.x );
        sOverlay.setRotY( eulerAngles.y );
        sOverlay.setRotZ( eulerAngles.z );
        
        try
        {
        	
          sOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay( overlay, sOverlay ); // save data into server       	
        	
        }
        catch (Exception e)
        {
          RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + 
                  overlay.getOverlayID() + ") - " + e.getMessage(), true);
        }

        // If the server update throws, sOverlay still holds the locally computed offset, and the
        // renderer is updated with it anyway.
        if ( m_RendererPanel != null ) /* Update local parameter */
          m_RendererPanel.updateOverlay(sOverlay, true);
      }
      else // overlay is null
      {
        JOptionPane.showMessageDialog( m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY,
                ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE );
      }
    }
  }
  
  
  /**
   * Save current rendering to image database 
   */
  public void saveRenderingSnapshot(ProFaceImage pfi) 
  {
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setPatientID( m_Img3DModule.m_CPatient.getPerson().getPersonID() );
    if (m_Img3DModule.getCUser()!=null)
    {
      imageInfo.setUpdatedBy( m_Img3DModule.getCUser().getPersonID() );
      imageInfo.setOperatorID( m_Img3DModule.getCUser().getPersonID() );
    }
      
    // These settings mark the new image as a surface snapshot. Subtype 110 is what setCImage
    // checks to set the CBVT snapshot flag.
    imageInfo.setImageType(8);
    imageInfo.setImageSubType(110);
    imageInfo.setBitDepth(8);
    imageInfo.setImageFormat("pro");
    imageInfo.setImageSource(7);
    
    
    byte[] profaceData = ProFaceImageWriter.getImageAsByteArray(pfi); // convert snapshot to byte array
    try {
      LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
      CStudy cstudy = null;
      CImage cimage = new CImage(imageInfo, null);
      cimage.setSurfaceScanImage( profaceData );
      cimage.setImageParams( imageParams );
      // Attributes 600 and 601 store the grid size alongside the mesh data.
      cimage.replaceAttribute( 600, pfi.getGridWidth() );
      cimage.replaceAttribute( 601, pfi.getGridHeight() );
        
      Overlay overlay = m_ImageController.getOverlay( 1 );
      
      // With no overlay, the offset stays the identity and all angles stay zero. Attributes 301 to
      // 306 and the reset offset are then left unset.
      Matrix4d offset = new Matrix4d();
      offset.setIdentity();
      Vector3d eulerAngles = new Vector3d();
      
      if (overlay != null)
      {
        Transform3D tfxOffset = new Transform3D();
        tfxOffset.setEuler( new Vector3d( overlay.getRotX(), overlay.getRotY(), overlay.getRotZ() ) );
        tfxOffset.setTranslation( new Vector3d( overlay.getX(), overlay.getY(), overlay.getZ() ) );
        tfxOffset.get(offset);
        // The stored offset is the inverse of the overlay transform. For example, an overlay
        // translation of (5, 0, 0) with no rotation is stored as (-5, 0, 0).
        offset.invert();
        MatrixOp.getEulerAngles( offset, eulerAngles );
        
        cimage.replaceAttribute( 301, offset.m03 );
        cimage.replaceAttribute( 302, offset.m13 );
        cimage.replaceAttribute( 303, offset.m23 );
        cimage.replaceAttribute( 304, eulerAngles.x );
        cimage.replaceAttribute( 305, eulerAngles.y );
        cimage.replaceAttribute( 306, eulerAngles.z );
        
        pfi.setResetOffset(offset);
      }
      
      if(m_Img3DModule.getCUser()!=null)
      {
        cimage.replaceAttribute(23, m_Img3DModule.getCUser().getPersonID());  
      }

      if (m_Img3DModule.m_ImagingProxy != null)
      {
        // The image returned by insertImage replaces the local object, and its image ID is used
        // below.
        cimage =  m_Img3DModule.insertImage(cimage);

        if(pfi.getThumbnail() != null)
          m_Img3DModule.updateProFaceThumbnail(cimage, pfi.getThumbnail());
        
      }
      
      // The mesh bytes are attached again to whichever object insertImage returned.
      cimage.setSurfaceScanImage( profaceData );
      
      // create surface params object for record
      SurfaceParams surfaceParams = new SurfaceParams();
      surfaceParams.setX( offset.m03);
      surfaceParams.setY( offset.m13);
      surfaceParams.setZ( offset.m23);
      surfaceParams.setRotX( eulerAngles.x);
      surfaceParams.setRotY( eulerAngles.y);
      surfaceParams.setRotZ( eulerAngles.z);
      surfaceParams.setImageID( cimage.getImageID() );
      surfaceParams.setName( "" );

      if(m_CurrentScan != null)
      {
        surfaceParams.setRefImageID( m_CurrentScan.getImageID() );
        // The snapshot's placement is recorded on the current scan with the scan as reference, so
        // a later setCImage of that scan loads the snapshot too.
        m_CurrentScan.addSurfaceParams( surfaceParams ); // add orientation and offset parameters for older image
      }

      addCImage(cimage, surfaceParams); // add new snapshot to 3D view
      
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
      RxLogWriter.writeLogMsg(
              "SurfaceScanUI:saveRenderingSnapshot() - Failed to save rendering snapshot  - " +
              e.getMessage(), true);
    }
  }
  
  /** 
   * Store view settings and pending changes of the current scan, then clear the scene
   */ 
  public void clearAllSurfaceScans()
  {
    if(m_CurrentScan != null)
    {
      if (m_Canvas != null)
      {
        // These are the camera attributes that setCImage reads back when the scan is reopened.
        m_CurrentScan.replaceAttribute( 310, m_Canvas.getCamPan() );
        m_CurrentScan.replaceAttribute( 311, m_Canvas.getCamTilt() );
        m_CurrentScan.replaceAttribute( 312, m_Canvas.getCamDist() );
        m_CurrentScan.replaceAttribute( 313, m_Canvas.getCamFOV() );
        m_CurrentScan.replaceAttribute( 314, m_Canvas.getCamZoom() );
        m_CurrentScan.replaceAttribute( 315, m_Canvas.getCOI_X() );
        m_CurrentScan.replaceAttribute( 316, m_Canvas.getCOI_Y() );
        m_CurrentScan.replaceAttribute( 317, m_Canvas.getCOI_Z() );
        
        // Each value is saved to the scan before the field is zeroed for the next image.
        m_CurrentScan.replaceAttribute(730, m_Contrast );
        m_Contrast = 0;
        
        m_CurrentScan.replaceAttribute(731, m_Brightness );
        m_Brightness = 0;
        
        m_CurrentScan.replaceAttribute(732, m_Sharpen );
        m_Sharpen = 0;
        
        if (null != m_ProfaceImageControl)
          remove(m_ProfaceImageControl);
        
        m_ImageChanged = true;
      }
      
      // The scan's own dirty flag is the starting point. New measurements and a changed cut also
      // force a save.
      boolean dirty = m_CurrentScan.isDirty(); 
     
      SurfaceModel sm = null;
      ControllableShape3D cs = m_Canvas.getCurrentCS();
      if(cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
      {
        sm = (SurfaceModel) cs.getUserData();
        
        LinkedList<CAnnotation> measurements = sm.getMeasurements();
        LinkedList<CAnnotation> emptyList = new LinkedList<CAnnotation>();
        // The model's list is swapped for an empty one before merging, so the old list is only
        // read from here on.
        sm.setMeasurements(emptyList);
       
        LinkedList<CAnnotation> annotations = m_CurrentScan.getCAnnotations();
        if (measurements != null && annotations != null)
        {
          // The list's monitor is held while iterating, so code that modifies the list under the
          // same lock cannot interleave.
          synchronized(measurements)
          {
            for( CAnnotation measurement : measurements)
            {
              // contains() keeps a measurement that is already in the annotations from being added
              // twice.
              if(!annotations.contains(measurement))
              {
                annotations.add(measurement);
                dirty = true;
              }
              
            }
          }
        }
      }
      
      // If cut as changed always save it to database
      if(sm != null && sm instanceof ProFaceImage)
      {
        ProFaceImage pfi = (ProFaceImage) sm;

        if(pfi.isCutDirty())
        {
          dirty = true;
          try
          {
            boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
            if (disabledTriangleArray != null)
            {
              // Convert boolean[] to byte[] where each bit mask
              // false = 0 and true = 1
              byte[] triangleBitArray =
              ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(),
                                                             pfi.getGridHeight(),
                                                             disabledTriangleArray);

              if (triangleBitArray != null)
              {
                // The user ID here comes from the application's current user, not from getCUser().
                int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
                ImageAttrib attrib = m_Img3DModule.m_ImagingProxy
                              .saveImageSpecificBinaryFile(userID, m_CurrentScan, 300, triangleBitArray);

                if (attrib != null)
                  m_CurrentScan.replaceAttribute(attrib); // keep the saved attribute in the client copy
              }
            }
          }
          catch (Exception e) {} // ignore and do nothing
        }
      }
      
      // A failed update is not reported. The scan reference is cleared either way, and unsaved
      // changes are dropped.
      if(dirty)
      {
        try
        {
          m_Img3DModule.m_ImagingProxy.updateImage(m_CurrentScan);
        }
        catch (Exception e) {} // ignore and do nothing
      } 
      m_CurrentScan = null;
    }
    
    // The scene and camera are reset even when no scan was loaded.
    m_RootTG.removeAllChildren();
    m_Canvas.resetCamera();
    if(m_OBTree != null && m_OBTree.isVisible())
      SwingUtilities.invokeLater(m_OBTreeUpdater);
  }
  
}
