/*
 * Converts the 3D annotations saved with a voxel image (lengths, angles, texts and regions of
 * interest) into 2D models for each display panel, and writes edits made on those panels back as
 * 3D annotations with named views. Panel keys ending in "A" are treated as planar panels, where a
 * point's X and Y are panel coordinates and the slice is Z. Keys ending in "R" or "L" are section
 * panels, whose horizontal axis runs along a section line supplied by the slice controller.
 * setAnnotations and the slice and action-mode listeners call updatePlanarModels and
 * updateSectionModels. These clear the per-key storages and call convertTo2D for every saved view
 * that still matches the current geometry, while the store, move and update methods go through
 * convertTo3D and register or rename image views. While m_GenerationState is off, rebuilds are
 * skipped and m_GenerationNeeded records the backlog, which action-mode event 31 clears.
 */
package torrotor.tmj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Label2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.tools.RxPoint2i;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * Relies on inherited state: m_Orientation, m_Annotations, m_ModuleKeys, the four per-key
 * storages, m_EventListeners, m_DecimalFormat and the stroke and colour settings that the
 * conversions hand to every model.
 */
public class AnnotationControllerTMJ extends AnnotationController
  implements SliceChangeListener, ActionModeChangeListener
{
  //Represents the slice controller
  private SliceControllerTMJ m_SliceController;
  
  //Represents the state of generation of model for two-dimensional panels
  private boolean m_GenerationState = true;
  
  //Represents the state of necessity for model generation for two-dimensional panels
  private boolean m_GenerationNeeded = false;
  
  /**
   * Creates a new annotation controller for tmj.
   */
  public AnnotationControllerTMJ(
         ImageController imageController,
         VoxelCube voxelCube, CubeOrientation orient,
         SliceControllerTMJ sliceController, String uiKey)
  {
    super(imageController, voxelCube, orient, sliceController, uiKey);
    // A typed copy of the controller passed to super; every section-geometry call in this class
    // goes through it.
    m_SliceController = sliceController;
  }
  
  /**
   * Scales each vertex from integer thousandths to plain coordinates, so (12500, -300, 4000)
   * becomes (12.5, -0.3, 4.0); an empty list gives an empty vector. No rotation is undone here,
   * unlike the inline conversions in convertTo2D.
   */
  private Vector<RxPoint3d> convertVertices(LinkedList<AnnotationVertex> verts)
  {
    Vector<RxPoint3d> vertices = new Vector<RxPoint3d>();
    
    for (AnnotationVertex vert: verts)
    {
      RxPoint3d pnt = new RxPoint3d();
      pnt.set(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
      vertices.add(pnt);
    }
    
    return vertices;
  }

  /**
   * Converts a 3d annotation into a view corresponding to specified slice.
   * 
   * @param   moduleKey   the module key
   * @param   slice       the slice
   * @param   anno        the annotation
   */    
  @Override
  protected boolean convertTo2D(
                      String moduleKey,
                      double slice,
                      CAnnotation anno,
                      String value)
  {
    // Builds one 2D model for the annotation, fills it with the panel coordinates of its points
    // and appends it to the storage vector for moduleKey; value is the view-name text, or four ROI
    // statistics. Types 20, 21, 2/11 and 15/16 become Length2D, Angle2D, Text2D and ROI2D; any
    // other type, or a key ending in none of A, R or L, adds nothing.
    boolean depricatedData = false;
    int type = anno.getAnnotation().getAnnotationType();
    int number = anno.getAnnotationNumber();
    LinkedList<AnnotationVertex> verts = anno.getVertices();
    RxPoint3d pnt = null;
    int width = 0;
    int height = 0;
    
    // Planar panels take their size from the orientation's width and height directions taken
    // relative to the Z direction.
    if (moduleKey.endsWith("A"))
    {
      width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
    }
    
    if (moduleKey.endsWith("R") || moduleKey.endsWith("L"))
    {
      // The double slice is rounded to the nearest section index (12.6 gives 13), and getSection
      // returns three points: the corner, one point along the width and one along the height.
      Vec3[] section = m_SliceController.getSection((int)(slice + 0.5), moduleKey);
      height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
      double dWidth = m_SliceController.getSectionWidth(moduleKey);
      Vec3 corner = section[0];
      Vec3 unitW = section[1];
      Vec3 unitH = section[2];
      // Subtracting the corner and dividing by the length turns the second and third points into
      // unit direction vectors.
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1. / unitW.len());
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1. / unitH.len());
        
      // Moving the corner back by half the section width puts panel x = 0 at one end of the
      // section line: with dWidth 200, corner (100, 50) and unitW (1, 0), the new corner is (0,
      // 50).
      corner = corner.add(unitW.scale(-0.5 * dWidth));
      
      // Type 20 becomes a Length2D whose vertex i gets a label when the annotation stores at least
      // i + 1 label points.
      if (type == 20)
      {
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Length2D len = new Length2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        // Section panels are dWidth wide, rounded to the nearest integer, and as tall as the
        // orientation's height along Z.
        len.setDataDimensions((int)(dWidth + 0.5), height, -1);
        Label2D label = null;
        double x;
        
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          // Stored vertices are integers in thousandths, so dividing by 1000 restores the
          // coordinates; when the orientation is rotated, the point is first brought back into the
          // unrotated frame that the section geometry uses.
          pnt = new RxPoint3d(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
      
          if (m_Orientation.rotationSet())
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          
          if (labelPnts != null && labelPnts.size() > i)
          {
            RxPoint3d lpnt = labelPnts.get(i);
            
            if (m_Orientation.rotationSet())
              lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
            
            // Length labels are indexed by vertex position, so each segment end keeps its own
            // label.
            label = new Label2D(Label2D.LENGTH, i, moduleKey);
            
            // Only X and Y locate a label along the section line; Z passes straight through as the
            // panel's vertical coordinate.
            Vec3 vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0.);
            vecPnt = vecPnt.sub(corner);
            
            // x is the distance from the shifted corner, made negative when unitW.angle(vecPnt)
            // exceeds 1, and the extra 0.5 before the int cast rounds by magnitude. Against corner
            // (0, 50), the point (30, 50) gives 30.5, cast to 30, and (-10, 50) gives -10.5, cast
            // to -10.
            if (unitW.angle(vecPnt) > 1.)
              x = -1. * vecPnt.len() - 0.5;
            else
              x = vecPnt.len() + 0.5;
            
            label.set((int)(x), lpnt.m_Z);
          }
          
          Vec3 vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0.);
          vecPnt = vecPnt.sub(corner);
          
          if (unitW.angle(vecPnt) > 1.)
            x = -1. * vecPnt.len() - 0.5;
          else
            x = vecPnt.len() + 0.5;
          
          // Each vertex becomes one control point, in the annotation's vertex order, with the
          // label last created passed alongside.
          len.addPoint((int)(x), pnt.m_Z, label);
        }
        
        // Label positions are recomputed only after all points are in; slice, annotation number
        // and edit colour tie the model back to its stored annotation so later moves can find it.
        len.updateLabelPositions();
        len.setSlice(slice);
        len.setAnnotationNumber(number);
        len.setEditColor(m_EditColor);
        len.finish();
        // The storage must already hold a vector for moduleKey, since Hashtable.get returns null
        // for an unknown key.
        m_LengthStorage.get(moduleKey).add(len);
      }
      else if (type == 21)
      {
        // Type 21 uses a single angle label, built from the first stored label point and passed
        // with every vertex of the Angle2D.
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        double x;
        
        if (labelPnts != null && labelPnts.size() != 0)
        {
          RxPoint3d lpnt = labelPnts.get(0);
          
          if (m_Orientation.rotationSet())
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          
          Vec3 vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0.);
          vecPnt = vecPnt.sub(corner);
          
          if (unitW.angle(vecPnt) > 1.)
            x = -1. * vecPnt.len() - 0.5;
          else
            x = vecPnt.len() + 0.5;
          
          label.set((int)(x), lpnt.m_Z);
        }
        
        Angle2D ang = new Angle2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        ang.setDataDimensions((int)(dWidth + 0.5), height, -1);
        
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new RxPoint3d(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
      
          if (m_Orientation.rotationSet())
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          
          Vec3 vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0.);
          vecPnt = vecPnt.sub(corner);
          
          if (unitW.angle(vecPnt) > 1.)
            x = -1. * vecPnt.len() - 0.5;
          else
            x = vecPnt.len() + 0.5;
          
          ang.addPoint((int)(x), pnt.m_Z, label);
        }
        
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(m_EditColor);
        m_AngleStorage.get(moduleKey).add(ang);
      }
      else if (type == 2 || type == 11)
      {
        // Types 2 and 11 get at most one text label, from the first stored label point.
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        double x;
        
        if (labelPnts != null && labelPnts.size() != 0)
        {
          RxPoint3d lpnt = labelPnts.get(0);
          
          if (m_Orientation.rotationSet())
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          
          label = new Label2D(Label2D.TEXT, 1, moduleKey);
          
          Vec3 vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0.);
          vecPnt = vecPnt.sub(corner);
          
          if (unitW.angle(vecPnt) > 1.)
            x = -1. * vecPnt.len() - 0.5;
          else
            x = vecPnt.len() + 0.5;
          
          label.set((int)(x), lpnt.m_Z);
        }
        
        // Annotation type 11 maps to text model type 5 and type 2 maps to 6; storeText and
        // updateText apply the reverse mapping.
        Text2D text = new Text2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey, (type == 11) ? 5 : 6);
        text.setDataDimensions((int)(dWidth + 0.5), height, -1);
        // A text has one anchor, read from the annotation's point 1 instead of its vertex list, so
        // it yields exactly one control point.
        pnt = new RxPoint3d(anno.getX1(1.) / 1000., anno.getY1(1.) / 1000., anno.getZ1(1.) / 1000.);
      
        if (m_Orientation.rotationSet())
          pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          
        Vec3 vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0.);
        vecPnt = vecPnt.sub(corner);
          
        if (unitW.angle(vecPnt) > 1.)
          x = -1. * vecPnt.len() - 0.5;
        else
          x = vecPnt.len() + 0.5;
          
        text.addPoint((int)(x), pnt.m_Z, label);
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(number);
        text.setEditColor(m_EditColor);
        text.setValue(value);
        m_TextStorage.get(moduleKey).add(text);
      }
      else if (type == 16 || type == 15)
      {
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        double x;
        
        if (labelPnts != null && labelPnts.size() != 0)
        {
          RxPoint3d lpnt = labelPnts.get(0);
          
          if (m_Orientation.rotationSet())
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
          
          // Region labels use index 0, whereas angle and text labels use 1.
          label = new Label2D(Label2D.TEXT, 0, moduleKey);
          
          Vec3 vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0.);
          vecPnt = vecPnt.sub(corner);
          
          if (unitW.angle(vecPnt) > 1.)
            x = -1. * vecPnt.len() - 0.5;
          else
            x = vecPnt.len() + 0.5;
          
          label.set((int)(x), lpnt.m_Z);
        }
        
        // Type 16 maps to ROI model type 7 and 15 maps to 8, the reverse of the mapping in
        // storeROI and updateROI.
        ROI2D roi = new ROI2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey, (type == 16) ? 7 : 8);
        roi.setDataDimensions((int)(dWidth + 0.5), height, -1);
        
        // Only even-indexed vertices are read, so eight vertices give four control points (indices
        // 0, 2, 4 and 6), and only the first carries the label.
        for (int i = 0; i < verts.size(); i += 2)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new RxPoint3d(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
          
          if (m_Orientation.rotationSet())
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          
          Vec3 vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0.);
          vecPnt = vecPnt.sub(corner);
          
          if (unitW.angle(vecPnt) > 1.)
            x = -1. * vecPnt.len() - 0.5;
          else
            x = vecPnt.len() + 0.5;
          
          roi.addPoint((int)(x), pnt.m_Z, (i == 0) ? label : null);
        }
        
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(m_EditColor);
        // value must hold four fields split on a tab or space, in the order storeROI writes them
        // after the value: mean, std, min and max. "101.5 8.2 40 160" gives 101.5, 8.2, 40 and
        // 160; min and max must parse as integers.
        String sp[] = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        m_2DROIStorage.get(moduleKey).add(roi);
      }
    }
    else if (moduleKey.endsWith("A"))
    {
      // Planar branch: after unrotating, a point's X and Y become the panel coordinates and its Z
      // is dropped, with the panel size taken from the width and height set above.
      if (type == 20)
      {
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Length2D len = new Length2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        len.setDataDimensions(width, height, -1);
        Label2D label = null;
        
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new RxPoint3d(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
          
          if (m_Orientation.rotationSet())
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
          
          if (labelPnts != null && labelPnts.size() > i)
          {
            RxPoint3d lpnt = labelPnts.get(i);
            
            if (m_Orientation.rotationSet())
              lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
        
            // Same per-vertex label rule as the section branch, with the label placed at the
            // unrotated X and Y.
            label = new Label2D(Label2D.LENGTH, i, moduleKey);
            
            if (moduleKey.endsWith("S"))
              label.set(lpnt.m_Y, lpnt.m_Z);
            else if (moduleKey.endsWith("A"))
              label.set(lpnt.m_X, lpnt.m_Y);
          }
          
          if (moduleKey.endsWith("S"))
          	len.addPoint(pnt.m_Y, pnt.m_Z, label);
          else if (moduleKey.endsWith("A"))
          	len.addPoint(pnt.m_X, pnt.m_Y, label);
        }
        
        len.updateLabelPositions();
        len.setSlice(slice);
        len.setAnnotationNumber(number);
        len.setEditColor(m_EditColor);
        len.finish();
        m_LengthStorage.get(moduleKey).add(len);
      }
      else if (type == 21)
      {
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        
        if (labelPnts != null && labelPnts.size() != 0)
        {
          RxPoint3d lpnt = labelPnts.get(0);
        
          if (m_Orientation.rotationSet())
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
      
          label = new Label2D(Label2D.ANGLE, 1, moduleKey);
          
          if (moduleKey.endsWith("S"))
            label.set(lpnt.m_Y, lpnt.m_Z);
          else if (moduleKey.endsWith("A"))
            label.set(lpnt.m_X, lpnt.m_Y);
        }
        
        Angle2D ang = new Angle2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey);
        ang.setDataDimensions(width, height, -1);
        
        for (int i = 0; i < verts.size(); i++)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new RxPoint3d(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
        
          if (m_Orientation.rotationSet())
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        
          if (moduleKey.endsWith("S"))
            ang.addPoint(pnt.m_Y, pnt.m_Z, label);
          else if (moduleKey.endsWith("A"))
            ang.addPoint(pnt.m_X, pnt.m_Y, label);
        }
        
        ang.updateLabelPositions();
        ang.setSlice(slice);
        ang.setAnnotationNumber(number);
        ang.setEditColor(m_EditColor);
        m_AngleStorage.get(moduleKey).add(ang);
      }
      else if (type == 2 || type == 11)
      {
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        
        if (labelPnts != null && labelPnts.size() != 0)
        {
          RxPoint3d lpnt = labelPnts.get(0);
        
          if (m_Orientation.rotationSet())
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
      
          label = new Label2D(Label2D.TEXT, 1, moduleKey);
          
          if (moduleKey.endsWith("S"))
            label.set(lpnt.m_Y, lpnt.m_Z);
          else if (moduleKey.endsWith("A"))
            label.set(lpnt.m_X, lpnt.m_Y);
        }
        
        // Same type 11 to 5, type 2 to 6 mapping and point-1 anchor as the section branch.
        Text2D text = new Text2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey, (type == 11) ? 5 : 6);
        text.setDataDimensions(width, height, -1);
        pnt = new RxPoint3d(anno.getX1(1.) / 1000., anno.getY1(1.) / 1000., anno.getZ1(1.) / 1000.);
      
        if (m_Orientation.rotationSet())
          pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        
        if (moduleKey.endsWith("S"))
          text.addPoint(pnt.m_Y, pnt.m_Z, label);
        else if (moduleKey.endsWith("A"))
          text.addPoint(pnt.m_X, pnt.m_Y, label);
        
        text.updateLabelPositions();
        text.setSlice(slice);
        text.setAnnotationNumber(number);
        text.setEditColor(m_EditColor);
        text.setValue(value);
        m_TextStorage.get(moduleKey).add(text);
      }
      else if (type == 16 || type == 15)
      {
        Vector<RxPoint3d> labelPnts = convertLabels(anno);
        Label2D label = null;
        
        if (labelPnts != null && labelPnts.size() != 0)
        {
          RxPoint3d lpnt = labelPnts.get(0);
        
          if (m_Orientation.rotationSet())
            lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
      
          label = new Label2D(Label2D.TEXT, 0, moduleKey);
          
          if (moduleKey.endsWith("S"))
            label.set(lpnt.m_Y, lpnt.m_Z);
          else if (moduleKey.endsWith("A"))
            label.set(lpnt.m_X, lpnt.m_Y);
        }
        
        ROI2D roi = new ROI2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(), moduleKey, (type == 16) ? 7 : 8);
        roi.setDataDimensions(width, height, -1);
        
        // Every second vertex again, matching what the section branch reads.
        for (int i = 0; i < verts.size(); i += 2)
        {
          AnnotationVertex vert = verts.get(i);
          pnt = new RxPoint3d(vert.getX() / 1000., vert.getY() / 1000., vert.getZ() / 1000.);
          
          if (m_Orientation.rotationSet())
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
      
          if (moduleKey.endsWith("S"))
            roi.addPoint(pnt.m_Y, pnt.m_Z, (i == 0) ? label : null);
          else if (moduleKey.endsWith("A"))
            roi.addPoint(pnt.m_X, pnt.m_Y, (i == 0) ? label : null);
        }
        
        roi.updateLabelPositions();
        roi.setSlice(slice);
        roi.setAnnotationNumber(number);
        roi.setEditColor(m_EditColor);
        // Same four-field statistics format as the section branch.
        String sp[] = value.split("[\t ]");
        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
        m_2DROIStorage.get(moduleKey).add(roi);
      }
    }
    
    return depricatedData;
  }
  
  /**
   * Converts a view into a 3d annotation.
   * 
   * @param    ctrlPnts   the control points
   * @param    moduleKey  the module key
   * @param    slice      the slice
   * 
   * @return   the 3d points
   */
  @Override
  protected RxPoint3d[] convertTo3D(
                          Vector<RxPoint3d> ctrlPnts,
                          String moduleKey,
                          double slice)
  {
    // Reverses the coordinate mapping of convertTo2D, giving one 3D point per control point in the
    // same order; an empty vector yields an empty array. Results are in plain coordinates, not
    // thousandths; storeText multiplies by 1000 itself before setPoint1.
    RxPoint3d pnt = null;
    RxPoint3d[] points = new RxPoint3d[ctrlPnts.size()];
    
    if (moduleKey.endsWith("A"))
    {
      for (int i = 0; i < ctrlPnts.size(); i++)
      {
        RxPoint3d pp = ctrlPnts.get(i);
        // A planar point keeps its X and Y and takes the slice as Z, so (40, 25) on slice 60
        // becomes (40, 25, 60); rotatePnt then reverses the unrotatePnt used in convertTo2D.
        pnt = new RxPoint3d(pp.m_X, pp.m_Y, slice);
                
        if (m_Orientation.rotationSet())
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);

        points[i] = pnt;
      }
    }
    else
    {
      // The section frame is rebuilt exactly as in convertTo2D, with the same slice rounding,
      // normalisation and half-width shift, so a point converted to 2D and back stays on the same
      // line.
      Vec3[] section = m_SliceController.getSection((int)(slice + 0.5), moduleKey);
      double width = m_SliceController.getSectionWidth(moduleKey);
      Vec3 corner = section[0];
      Vec3 unitW = section[1];
      Vec3 unitH = section[2];
      unitW = unitW.sub(corner);
      unitW = unitW.scale(1. / unitW.len());
      unitH = unitH.sub(corner);
      unitH = unitH.scale(1. / unitH.len());
      
      corner = corner.add(unitW.scale(-0.5 * width));
      
      for (int i = 0; i < ctrlPnts.size(); i++)
      {
      	RxPoint3d pp = ctrlPnts.get(i);
      	// Walking pp.m_X along unitW from the shifted corner gives X and Y, and the panel's
      	// vertical coordinate becomes Z: with corner (0, 50) and unitW (1, 0), (30, 12) maps to
      	// (30, 50, 12), and negative x walks the other way.
      	Vec3 vecPnt = corner.add(unitW.scale(pp.m_X));
        pnt = new RxPoint3d(vecPnt.x, vecPnt.y, pp.m_Y);
                
        if (m_Orientation.rotationSet())
          pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);

        points[i] = pnt;
      }
    }
    
    return points;
  }
  
  /**
   * Updates the annotations whenever view point changes.
   */
  @Override
  public void viewPointChanged()
  {
    // Notifies every registered module key in list order, or marks the backlog while generation is
    // off.
    for (int i = 0; i < m_ModuleKeys.size(); i++)
      viewPointChanged(m_ModuleKeys.get(i));
  }
  
  /**
   * Updates the annotations for the specified module whenever viewPoint changes.
   */
  @Override
  public void viewPointChanged(String moduleKey)
  {
    // Event type 8 tells listeners the view point changed; while generation is off nothing fires,
    // and the flag makes actionModeChangePerformed rebuild and notify later.
    if (m_GenerationState)
      fireAnnotationChangeEvent(8, moduleKey);
    else
      m_GenerationNeeded = true;
  }
  
  /**
   * Sets the annotations. The specified annotations are then converted
   * to matching views.
   */
  @Override
  public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations)
  {
    // The map is stored even when generation is off, so the deferred rebuild in
    // actionModeChangePerformed works from the newest annotations.
    m_Annotations = annotations;
    
    if (m_GenerationState)
    {
      // Both model sets are rebuilt before event type 5 fires for each key, so listeners reading
      // the storages see the new models.
      updatePlanarModels();
      updateSectionModels();
      
      for (int i = 0; i < m_ModuleKeys.size(); i++)
        fireAnnotationChangeEvent(5, m_ModuleKeys.get(i));
    }
    else
      m_GenerationNeeded = true;
  }
  
  /**
   * Updates all planar models of two-dimensional panels.
   */
  @Override
  protected void updatePlanarModels()
  {
    // Only planar storages, those with keys ending in A, are reset to empty vectors; section
    // storages are left to updateSectionModels. Putting a new value under a key the table already
    // holds leaves the key set unchanged while it is enumerated.
    Enumeration keys = m_AngleStorage.keys();
    String moduleKey = null;
    
    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("A"))
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
    }
    
    keys = m_LengthStorage.keys();

    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("A"))
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
    }
    
    keys = m_TextStorage.keys();

    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("A"))
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
    }
    
    keys = m_2DROIStorage.keys();

    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("A"))
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
    }
    
    // The current orientation basis and centre; each saved view is compared against them to decide
    // whether it belongs to the present planar layout.
    Vec3 x = m_Orientation.m_BaseX;
    Vec3 y = m_Orientation.m_BaseY;
    Vec3 z = m_Orientation.m_BaseZ;
    Vec3 center = m_Orientation.m_Center;
    Vec3 ax = new Vec3();
    Vec3 ay = new Vec3();
    Vec3 az = new Vec3();
    View3d view;
    int slice;
    Vec3 vc;
    String value = null;
    
    Enumeration annotationKeys = m_Annotations.keys();
    boolean carryOn = false;
    
    while (annotationKeys.hasMoreElements())
    {
      CView3d cview = (CView3d)annotationKeys.nextElement();
      view = cview.getView3d();
      vc = new Vec3(view.getCenterX(), view.getCenterY(), view.getCenterZ());
      // View names have the form number:moduleKey:text, so sp[1] is the key; region names carry
      // four more colon-separated statistics in sp[3] to sp[6].
      String sp[] = view.getViewName().split(":");
      moduleKey = sp[1];
      
      if (moduleKey.endsWith("A"))
      {
        CAnnotation annotation = m_Annotations.get(cview);
        az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
        carryOn = false;
        
        // Regions (types 15 and 16) are shown only when all three saved basis axes pass parallel()
        // against the current ones through their cross products. Their value is rebuilt from the
        // name, so a name ending in 12.3:101.5:8.2:40:160 gives "101.5 8.2 40 160".
        if (annotation.getType() == 15 || annotation.getType() == 16)
        {
        	ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
        	ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
        	
        	if (parallel(Vec3.crossProduct(az, z)) &&
        	    parallel(Vec3.crossProduct(ay, y)) &&
        	    parallel(Vec3.crossProduct(ax, x)))
        	{
        		carryOn = true;
        		value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
        	}
        }
        else if (parallel(Vec3.crossProduct(az, z)) && sameLevel(z, vc, center))
        {
          value = view.getViewName().split(":", 3)[2];
          carryOn = true;
        }
        
        if (carryOn)
        {
          // The saved axial slice becomes the model's slice.
          slice = view.getSliceZ();
          convertTo2D(moduleKey, (double)(slice), annotation, value);
        }
      }
    }
  }
  
  /**
   * Updates the section models of two-dimensional panels
   */
  private void updateSectionModels()
  {
    // Section panels are those with keys ending in R or L; only their storages are reset here,
    // leaving planar models intact.
    Enumeration keys = m_AngleStorage.keys();
    String moduleKey = null;
    
    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L"))
        m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
    }
    
    keys = m_LengthStorage.keys();

    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L"))
        m_LengthStorage.put(moduleKey, new Vector<Length2D>());
    }
    
    keys = m_TextStorage.keys();

    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L"))
        m_TextStorage.put(moduleKey, new Vector<Text2D>());
    }
    
    keys = m_2DROIStorage.keys();

    while (keys.hasMoreElements())
    {
      moduleKey = (String)keys.nextElement();
      
      if (moduleKey.endsWith("R") || moduleKey.endsWith("L"))
        m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
    }
    
    Vec3 x = m_Orientation.m_BaseX;
    Vec3 y = m_Orientation.m_BaseY;
    Vec3 z = m_Orientation.m_BaseZ;
    Vec3 center = m_Orientation.m_Center;
    Vec3 ax = new Vec3();
    Vec3 ay = new Vec3();
    Vec3 az = new Vec3();
    Vec3 ac = new Vec3();
    View3d view;
    int slice;
    int currentDist;
    int annoSecDist;
    int remainder;
    String value = null;
    // Saved and current distances are divided by the pixel size and rounded, so spacings are
    // compared in whole pixels.
    double pixelSize = m_SliceController.getPixelSize();
    int secSize;
    Vec3 end1= new Vec3();
    Vec3 end2= new Vec3();
    Vec3 currentPA;
    Vec3 modelPA;
    RxPoint2i currMiddle;
    RxPoint2i modelMiddle;
    ViewAttrib attrib;
    
    Enumeration annotationKeys = m_Annotations.keys();
    boolean carryOn;
    
    while (annotationKeys.hasMoreElements())
    {
      CView3d cview = (CView3d)annotationKeys.nextElement();
      carryOn = false;
      
      // A view without attributes cannot be placed on a section and is skipped.
      if (cview.getViewAttributes().size() > 0)
      {
        carryOn = true;
        view = cview.getView3d();

        String sp[] = view.getViewName().split(":");
        moduleKey = sp[1];
        
        if (moduleKey.endsWith("R") || moduleKey.endsWith("L"))
        {
          secSize = m_SliceController.getSectionCnt(moduleKey);
          attrib = cview.getViewAttribute(8, moduleKey);
          // Attribute 8 holds the slice as an offset from the middle section, so adding half the
          // current section count restores the index. With 41 sections an offset of 5 gives 20 + 5
          // = 25. A negative index or one at or past the count is skipped.
          slice = secSize / 2 + attrib.getIntValue();
          
          if (slice < 0 || slice >= secSize)
            carryOn = false;
          
          if (carryOn)
          {
            // Keeps the annotation only if its slice, in saved spacings, lands exactly on a
            // current section: with annoSecDist 4, currentDist 2 and slice 25, 100 % 2 = 0 keeps
            // it, while currentDist 8 gives 100 % 8 = 4 and drops it.
            currentDist = (int)(m_SliceController.getSectionDistance(moduleKey) / pixelSize + 0.5);
            attrib = cview.getViewAttribute(5, moduleKey);
            annoSecDist = (int)(attrib.getDoubleValue() / pixelSize + 0.5);
            remainder = (slice * annoSecDist) % currentDist;
            
            if (remainder != 0)
              carryOn = false;
          }
          
          if (carryOn)
          {
            CAnnotation annotation = m_Annotations.get(cview);
            
            ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
            ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
            az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
            ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
            
            // All three saved axes and the saved centre must pass parallel() against the current
            // orientation through their cross products; otherwise the view is dropped.
            if (!(parallel(Vec3.crossProduct(ax, x)) &&
                  parallel(Vec3.crossProduct(ay, y)) &&
                  parallel(Vec3.crossProduct(az, z)) &&
                  parallel(Vec3.crossProduct(ac, center))))
            {
              carryOn = false;
            }
            
            if (carryOn)
            {
              // The current section line end points (x1, y1, x2, y2) are compared with those saved
              // in attribute 10. Both normalised directions must pass parallel(), and both
              // midpoints, rounded and halved by integer division, must be equal. Ends (100, 40)
              // and (60, 20) give midpoint (80, 30) and currMiddle (40, 15); without end points
              // the view is dropped.
              double currEndPnts[] = m_SliceController.getEndPoints(moduleKey);
              
              if (currEndPnts != null)
              {
                end1.set(currEndPnts[0], currEndPnts[1], 0.);
                end2.set(currEndPnts[2], currEndPnts[3], 0.);
                currentPA = end1.sub(end2);
                end1 = end2.add(currentPA.scale(0.5));
                currMiddle = new RxPoint2i((int)(end1.x + 0.5) / 2, (int)(end1.y + 0.5) / 2);
                currentPA = currentPA.scale(1. / currentPA.len());
                
                // Attribute 10 is filed under the P key of the crossing pair, so the lookup picks
                // the same key that createCrossSectionViewAttribs used when writing it.
                attrib = cview.getViewAttribute(10,
                                                (moduleKey.startsWith("P")) ? moduleKey : m_SliceController.getCrossingKey(moduleKey));
                // The saved line is four numbers joined by colons, in the same x1, y1, x2, y2
                // order as getEndPoints.
                String tmj[] = attrib.getStringValue().split(":");
                end1.set(Double.valueOf(tmj[0]), Double.valueOf(tmj[1]), 0.);
                end2.set(Double.valueOf(tmj[2]), Double.valueOf(tmj[3]), 0.);
                modelPA = end1.sub(end2);
                modelPA.len();
                end1 = end2.add(modelPA.scale(0.5));
                modelMiddle = new RxPoint2i((int)(end1.x + 0.5) / 2, (int)(end1.y + 0.5) / 2);
                modelPA = modelPA.scale(1. / modelPA.len());
                
                if (!(parallel(Vec3.crossProduct(currentPA, modelPA)) &&
                    currMiddle.equals(modelMiddle)))
                {
                  carryOn = false;
                }
              }
              else
                carryOn = false;
            }
            
            if (carryOn)
            {
            	// The value comes from the view name by the same rules as in updatePlanarModels,
            	// and the recomputed section index, not the saved offset, is passed on as the
            	// slice.
            	if (annotation.getType() == 15 || annotation.getType() == 16)
            		value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
            	else
              	value = view.getViewName().split(":", 3)[2];
              
              convertTo2D(moduleKey, (double)(slice), annotation, value);
            }
          }
        }
      }
    }
  }
  
  /**
   * Stores the completed distance measurement.
   */  
  @Override
  public void storeLength()
  {
    // A length already stored is ignored, and when finish() returns true the method returns before
    // anything is saved.
    if (!m_CurrentLength.stored())
    {
      if (m_CurrentLength.finish())
        return;
      
      // Control points and label positions go through the same convertTo3D call, so both land in
      // the same 3D frame.
      RxPoint3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(), 
                                     m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
      RxPoint3d[] labelPos = convertTo3D(m_CurrentLength.getLabelPositions(), 
                                         m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
      // Type 20 is the type convertTo2D turns back into a Length2D; the image assigns the
      // annotation number on add, and it is copied into the model so later moves can find the
      // view.
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                          20);
      canno.setColor(m_CurrentLength.m_Color);
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());
      String name;
      String moduleKey = m_CurrentLength.getModuleKey();
      m_SliceController.getPanelGrid(moduleKey);
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      
      if (moduleKey.endsWith("A"))
      {
        // The name keeps the number:key:text layout that both model updates split on colons;
        // everything after the second colon becomes the displayed value.
        name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
        // Planar lengths save only the axial thickness, as attribute 4, while section lengths get
        // the full attribute set that updateSectionModels checks.
        attributes.add(createViewAttrib(0, 4, 
                                        moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      }
      else
      {
        name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice() + 0.5));
      }
      
      // The view copies the current orientation, so its basis and centre are what the parallel()
      // checks later compare against; slice Z is the current axial slice, X the crossing section
      // and Y the current section.
      CView3d view = new CView3d(m_Orientation.getView(null));
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(ImageController.VIEW_ANNOTATION);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);
      // Event type 2 announces the new annotation for this key.
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }
  
  /**
   * Moves the length.
   * 
   * @param len   the length to move
   */  
  @Override
  public void moveLength(Length2D len)
  {
    // Finds the stored view for this annotation number by a linear search that stops at the first
    // match; if none matches, oldName stays null and view id 0 goes into the attributes.
    int annoNum = len.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    
    Enumeration keys = m_Annotations.keys();
    
    while (keys.hasMoreElements())
    {
      CView3d cview = (CView3d)keys.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    
    String moduleKey = len.getModuleKey();
    RxPoint3d[] pnts = convertTo3D(len.getCtrlPnts(), 
                                   len.getModuleKey(), len.getSlice());
    RxPoint3d[] labelPos = convertTo3D(len.getLabelPositions(), 
                                       len.getModuleKey(), len.getSlice());
    // The annotation is rebuilt under the same number and replaces the old one in the image, then
    // updateView renames the old view and swaps its attributes.
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                        20);
    canno.setColor(len.m_Color);
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    String name;
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    
    if (moduleKey.endsWith("A"))
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey 
               + ":" + ResImg.L_LENGTH + " " + len.getValue() + "mm";
      attributes.add(createViewAttrib(viewId, 4, 
                                      moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    }
    else
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + ResImg.L_LENGTH + " " + len.getValue() + "mm";
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(len.getSlice() + 0.5));
    }
    
    m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION, oldName, name, attributes);
  }
  
  /**
   * Moves the angle.
   * 
   * @param ang  the angle to move
   */  
  @Override
  public void moveAngle(Angle2D ang)
  {
    // Same search, rebuild and rename sequence as moveLength, using annotation type 21.
    int annoNum = ang.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    
    Enumeration keys = m_Annotations.keys();
    
    while (keys.hasMoreElements())
    {
      CView3d cview = (CView3d)keys.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    
    String moduleKey = ang.getModuleKey();
    RxPoint3d[] pnts = convertTo3D(ang.getCtrlPnts(), 
                                   ang.getModuleKey(), ang.getSlice());
    RxPoint3d[] labelPos = convertTo3D(ang.getLabelPositions(), 
                                       ang.getModuleKey(), ang.getSlice());
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                        21);
    canno.setColor(ang.m_Color);
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    String name;
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    
    if (moduleKey.endsWith("A"))
    {
      // The name ends with the angle value and a degree sign; it adds no colons, so the value read
      // back later is the whole text after the second colon.
      name = annoNum + ":" + moduleKey 
                 + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00B0";
      attributes.add(createViewAttrib(viewId, 4, 
                                      moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    }
    else
    {
      name = annoNum + ":" + moduleKey 
                 + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00B0";
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(ang.getSlice() + 0.5));
    }
    
    m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION,
                                 oldName, name, attributes);
  }
  
  /**
   * Stores the completed angle.
   */  
  @Override
  public void storeAngle()
  {
    // Follows storeLength with type 21; the annotation number is read once, after addAnnotation
    // has assigned it.
    if (!m_CurrentAngle.stored())
    {
      if (m_CurrentAngle.finish())
        return;
      
      RxPoint3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), 
                                     m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
      RxPoint3d[] labelPos = convertTo3D(m_CurrentAngle.getLabelPositions(), 
                                         m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                          21);
      canno.setColor(m_CurrentAngle.m_Color);
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      int annoNum = canno.getAnnotationNumber();
      m_CurrentAngle.setAnnotationNumber(annoNum);
      String name;
      String moduleKey = m_CurrentAngle.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
         
      if (moduleKey.endsWith("A"))
      {
        name = annoNum + ":" + moduleKey 
                 + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00B0";
        attributes.add(createViewAttrib(0, 4, 
                                        moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      }
      else
      {
        name = annoNum + ":" + moduleKey 
                 + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00B0";
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice() + 0.5));
      }
       
      CView3d view = new CView3d(m_Orientation.getView(null));
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(ImageController.VIEW_ANNOTATION);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }
  
  /**
   * Stores the completed text annotation.
   */  
  @Override
  public void storeText()
  {
    // Texts have no finish() step; a text not yet stored is saved at once.
    if (!m_CurrentText.stored())
    {
      RxPoint3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(), 
                                     m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
      RxPoint3d[] labelPos = convertTo3D(m_CurrentText.getLabelPositions(), 
                                         m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                          (m_CurrentText.getType() == 5) ? 11 : 2);
      canno.setColor(m_CurrentText.m_Color);
      // Only the first converted point is written, as point 1 in thousandths with rounding, so
      // 12.3456 becomes 12346.
      RxPoint3d pnt = pnts[0];
      canno.setPoint1((int)(pnt.m_X * 1000. + 0.5), (int)(pnt.m_Y * 1000. + 0.5), (int)(pnt.m_Z * 1000. + 0.5));
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());
      String name;
      String moduleKey = m_CurrentText.getModuleKey();
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      
      if (moduleKey.endsWith("A"))
      {
        // The typed text is the name's third field; because the model updates split with a limit
        // of 3, colons in the text survive.
        name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + m_CurrentText.getValue();
        attributes.add(createViewAttrib(0, 4, 
                                        moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      }
      else
      {
        name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + m_CurrentText.getValue();
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice() + 0.5));
      }
      
      CView3d view = new CView3d(m_Orientation.getView(null));
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(ImageController.VIEW_ANNOTATION);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);
      fireAnnotationChangeEvent(2, moduleKey);
    }
  }
  
  /**
   * Updates the text annotation.
   * 
   * @param  text  the text
   */  
  @Override
  public void updateText(Text2D text)
  {
    // Same search, rebuild and rename as moveLength, with the text-type mapping and point-1 anchor
    // of storeText.
    int annoNum = text.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    
    Enumeration keys = m_Annotations.keys();
    
    while (keys.hasMoreElements())
    {
      CView3d cview = (CView3d)keys.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    
    String moduleKey = text.getModuleKey();
    m_SliceController.getPanelGrid(moduleKey);
    RxPoint3d[] pnts = convertTo3D(text.getCtrlPnts(), 
                                   text.getModuleKey(), text.getSlice());
    RxPoint3d[] labelPos = convertTo3D(text.getLabelPositions(), 
                                       text.getModuleKey(), text.getSlice());
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                        (text.getType() == 5) ? 11 : 2);
    canno.setColor(text.m_Color);
    canno.setAnnotationNumber(annoNum);
    RxPoint3d pnt = pnts[0];
    canno.setPoint1((int)(pnt.m_X * 1000. + 0.5), (int)(pnt.m_Y * 1000. + 0.5), (int)(pnt.m_Z * 1000. + 0.5));
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    String name;
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>( );;
    
    if (moduleKey.endsWith("A"))
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + text.getValue();
      attributes.add(createViewAttrib(viewId, 4, 
                                      moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    }
    else
    {
      name = canno.getAnnotationNumber() + ":" + moduleKey 
               + ":" + text.getValue();
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(text.getSlice() + 0.5));
    }
    
    m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION,
                                 oldName, name, attributes);
  }
  
  /**
   * Stores the completed region of interest.
   */  
  @Override
  public void storeROI()
  {
    // Regions are saved without a finish() check; model type 7 becomes annotation type 16, and any
    // other becomes 15.
    if (!m_Current2DROI.stored())
    {
      String moduleKey = m_Current2DROI.getModuleKey();
      RxPoint3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(), 
                                     moduleKey, m_Current2DROI.getSlice());
      RxPoint3d[] labelPos = convertTo3D(m_Current2DROI.getLabelPositions(), 
                                         moduleKey, m_Current2DROI.getSlice());
      CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                          (m_Current2DROI.getType() == 7) ? 16 : 15);
      canno.setColor(m_Current2DROI.m_Color);
      addPoints(canno, pnts);
      addLabels(canno, labelPos);
      m_VoxelCube.getCImage().addAnnotation(canno);
      m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());
      LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
      // The statistics follow the value as colon-separated fields, so the model updates can read
      // them back as sp[3] to sp[6]; the value itself shares sp[2] with the label text.
      String name = canno.getAnnotationNumber() + ":" + moduleKey 
                        + ":" + ResImg.L_ROI 
                        + " " + m_Current2DROI.getValue() + ":" 
                        + m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":"
                        + m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax();
      
      if (moduleKey.endsWith("A"))
      {
        attributes.add(createViewAttrib(0, 4, 
                                        moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
      }
      else
      {
        attributes = createCrossSectionViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice() + 0.5));
      }
       
      CView3d view = new CView3d(m_Orientation.getView(null));
      view.setSliceX(0);
      view.setSliceY(0);
      view.setSliceZ(m_SliceController.getCurrentAxial());
      view.setViewName(name);
      view.setViewType(ImageController.VIEW_ANNOTATION);
      view.setViewAttributes(attributes);
      view.setSliceX(m_SliceController.getCurrentCrossingSection(moduleKey));
      view.setSliceY(m_SliceController.getCurrentSection(moduleKey));
      m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);
      // Event type 4, not 2, announces a new region.
      fireAnnotationChangeEvent(4, moduleKey);
    }
  }
  
  /**
   * Updates the region of interest.
   */  
  @Override
  public void updateROI(ROI2D roi)
  {
    // Same search, rebuild and rename as moveLength, with the region-type mapping and statistics
    // name of storeROI.
    int annoNum = roi.getAnnotationNumber();
    String oldName = null;
    int viewId = 0;
    
    Enumeration keys = m_Annotations.keys();
    
    while (keys.hasMoreElements())
    {
      CView3d cview = (CView3d)keys.nextElement();
      CAnnotation oldanno = m_Annotations.get(cview);
      
      if (oldanno.getAnnotationNumber() == annoNum)
      {
        oldName = cview.getViewName();
        viewId = cview.getViewID();
        break;
      }
    }
    
    String moduleKey = roi.getModuleKey();
    RxPoint3d[] pnts = convertTo3D(roi.getCtrlPnts(), 
                                   roi.getModuleKey(), roi.getSlice());
    RxPoint3d[] labelPos = convertTo3D(roi.getLabelPositions(), 
                                       roi.getModuleKey(), roi.getSlice());
    CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 
                                        (roi.getType() == 7) ? 16 : 15);
    canno.setColor(roi.m_Color);
    canno.setAnnotationNumber(annoNum);
    addPoints(canno, pnts);
    addLabels(canno, labelPos);
    m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);
    String name;
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>( );;
    name = canno.getAnnotationNumber() + ":" + moduleKey 
                 + ":" + ResImg.L_ROI 
                 + " " + roi.getValue() + ":" + roi.getMean() + ":" + roi.getStd()
                 + ":" + roi.getMin() + ":" + roi.getMax();
    
    if (moduleKey.endsWith("A"))
    {
      attributes.add(createViewAttrib(viewId, 4, moduleKey, 
                                      Double.valueOf(m_DecimalFormat.format(m_SliceController.getAxialThickness())).doubleValue()));
    }
    else
    {
      attributes = createCrossSectionViewAttribs(viewId, moduleKey, (int)(roi.getSlice() + 0.5));
    }
    
    m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION,
                                 oldName, name, attributes);
  }
  
  /**
   * Toggles the model generation or concludes the current measurement.
   * 
   * @param event  the ActionModeChangeEvent
   */
  public void actionModeChangePerformed(ActionModeChangeEvent event) 
  {
    // Event 31 sets generation and, when it turns on with work pending, rebuilds both model sets,
    // notifies every key and clears the flag; event 58 sets the state without that catch-up.
    int id = event.getID();
    boolean on = event.on();
    
    if (id == 31)
    {
      m_GenerationState = on;
      
      if (m_GenerationState && m_GenerationNeeded)
      {
        updatePlanarModels();
        updateSectionModels();
        viewPointChanged();
        m_GenerationNeeded = false;
      }
    }
    else if (id == 58)
    {
      m_GenerationState = on;
    }
    else if (id == 50 ||
             id == 49 ||
             id == 27 ||
             id == 32)
    {
      // Ids 50, 49, 27 and 32 end the measurement in progress through the inherited conclude().
      conclude();
    }
  }
  
  /**
   * Updates the annotations when the slices change.
   * 
   * @param event   the SliceChangeEvent
   */  
  @Override
  public void sliceChangePerformed(SliceChangeEvent event)
  {
    int id = event.getID();
    boolean changeOn = event.getChangeState();
    String moduleKey;
    
    // Ids 33 and 35 rebuild section models only once getChangeState reports false, so events sent
    // while the change is still on do nothing.
    if (id == 33 || 
        id == 35)
    {
      if (!changeOn)
      {
        if (m_GenerationState)
        {
          updateSectionModels();
          viewPointChanged();
        }
        else
          m_GenerationNeeded = true;
      }
    }
    else if (id == 17)
    {
      // Id 17 rebuilds the planar models once for each planar key and notifies only that key;
      // nothing is deferred when generation is off.
      for (int i = 0; i < m_ModuleKeys.size(); i++)
      {
        moduleKey = m_ModuleKeys.get(i);
        
        if (moduleKey.endsWith("A"))
        {
          if (m_GenerationState)
          {
            updatePlanarModels();
            viewPointChanged(moduleKey);
          }
        }
      }
    }
    else if (id == 19 ||
             id == 27)
    {
      // Ids 19 and 27 rebuild both model sets and send event 8 to each key.
      if (m_GenerationState)
      {
        updatePlanarModels();
        updateSectionModels();
        
        for (int i = 0; i < m_ModuleKeys.size(); i++)
          fireAnnotationChangeEvent(8, m_ModuleKeys.get(i));
      }
      else
        m_GenerationNeeded = true;
    }
    else if (id == 31)
    {
      // Id 31 rebuilds only section models, and id 30 below only planar ones, each followed by a
      // view-point notice to every key.
      if (m_GenerationState)
      {
        updateSectionModels();
        viewPointChanged();
      }
      else
        m_GenerationNeeded = true;
    }
    else if (id == 30)
    {
      if (m_GenerationState)
      {
        updatePlanarModels();
        viewPointChanged();
      }
      else
        m_GenerationNeeded = true;
    }
    else if (id == 20)
    {
      // Id 20 drops all annotations by installing an empty map; no models are rebuilt and no
      // events fire here.
      m_Annotations = new Hashtable<CView3d, CAnnotation>();
    }
  }
  
  /**
   * Fires a new AnnotationChangeEvent.
   * 
   * @param  type  the type of the change
   */
  @Override
  protected void fireAnnotationChangeEvent(int type, String moduleKey)
  {
    // The listener list holds class/listener pairs, so the loop walks it from the end two entries
    // at a time and calls only the AnnotationChangeListener entries.
    AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type, moduleKey);
    Object[] listeners = m_EventListeners.getListenerList();
  
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if(listeners[i] == AnnotationChangeListener.class)
        ((AnnotationChangeListener) listeners[i + 1]).annotationChangePerformed(changeEvent);
    }
  }
  
  /**
   * Collects the attributes updateSectionModels reads back for a section annotation: 10 the
   * section line, 9 the width, 5 the distance, 4 the thickness, 2 and 3 the data range, 8 the
   * slice offset, 6 and 7 the grid counts and 26 the lock mode.
   */
  protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(
                                     int viewId, String moduleKey, int slice)
  {
    SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    double[] paEndPnts = m_SliceController.getEndPoints(moduleKey);
    // The four end-point coordinates are formatted with m_DecimalFormat and joined by colons, the
    // form updateSectionModels splits apart and compares.
    String tmjLine = m_DecimalFormat.format(paEndPnts[0]) + ":" + 
                     m_DecimalFormat.format(paEndPnts[1]) + ":" + 
                     m_DecimalFormat.format(paEndPnts[2]) + ":" + 
                     m_DecimalFormat.format(paEndPnts[3]);
    // paKey is the P key of the crossing pair and secKey the other, whichever of the two moduleKey
    // is; the line is filed under paKey and the width under secKey.
    String paKey = (moduleKey.startsWith("P")) ? moduleKey : m_SliceController.getCrossingKey(moduleKey);
    String secKey = (moduleKey.startsWith("P")) ? m_SliceController.getCrossingKey(moduleKey) : moduleKey;
    attributes.add(createViewAttrib(viewId, 10, 
                                    paKey, tmjLine));
    attributes.add(createViewAttrib(viewId, 9, 
                                    secKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionWidth(secKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 5, 
                                    moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionDistance(moduleKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 4, 
                                    moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionThickness(moduleKey))).doubleValue()));
    attributes.add(createViewAttrib(viewId, 2, 
                                    moduleKey, m_SliceController.getDataRangeMin()));
    attributes.add(createViewAttrib(viewId, 3, 
                                    moduleKey, m_SliceController.getDataRangeMax()));
    // The slice is saved as an offset from the middle section: with 30 sections, slice 10 gives 10
    // - 15 = -5.
    attributes.add(createViewAttrib(viewId, 8, 
                                    moduleKey, slice - m_SliceController.getSectionCnt(moduleKey) / 2));
    attributes.add(createViewAttrib(viewId, 6, 
                                    moduleKey, grid.getPanelCnt()));
    attributes.add(createViewAttrib(viewId, 7, 
                                    moduleKey, grid.getRowCnt()));
    // Lock mode is saved as 1 when on and 0 when off.
    attributes.add(createViewAttrib(viewId, 26, 
                                    moduleKey, m_SliceController.getLockMode() ? 1 : 0));
    return attributes;
  }
}
