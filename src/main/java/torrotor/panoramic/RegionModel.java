/*
 * Builds a box-shaped region from the control points of a ROI3D and rotates them first when the
 * cube orientation has a rotation. From those points it derives edge lengths, unit axes, a
 * blob-to-world matrix and a rotation matrix for rendering. The constructor does all of this
 * geometry once. get2DProjection later combines the stored blob-to-world matrix with a slice
 * plane's world matrix and calculateBoundingBox, then hands the region's voxel blob to a Region2D.
 * A projection is only produced after setRegionBlob has supplied a blob. changed compares the
 * stored thresholds, filter options and truncated sizes with a ROI to tell whether the model no
 * longer matches it.
 */
package torrotor.panoramic;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/**
 *
 * Model of a 3D Region-of-Interest. For rendering, a rotational matrix
 * is calculated from the region's axes; translation is achieved
 * by a translated modelview matrix in rendering.
 *
 */
public class RegionModel
{
  private double                    m_SizeX;
  private double                    m_SizeY;
  private double                    m_SizeZ;
  private byte[]                    m_Blob;
  private short[][]                 m_RendBlob;
  private CubeOrientation           m_Orientation;
  /**
   * Blob-to-world transform built in the constructor; get2DProjection inverts a copy of it to
   * reach blob coordinates from a slice plane.
   */
  private Matrix4d                  m_wTb;
  private int                       m_Id;
  private Color                     m_Color;
  /**
   * Holds control point 5 once the constructor finishes, not point 0; point 0 serves only while
   * the axes and m_wTb are built.
   */
  private Vec3                      m_Corner;
  private Vec3                      m_UnitX;
  private Vec3                      m_UnitY;
  private Vec3                      m_UnitZ;
  private int                       m_GlobalThreshold;
  private int                       m_LocalThreshold;
  private int                       m_FilterOptions;
  private Matrix4d                  m_DebugMatrix = new Matrix4d();
  /**
   * Control points after the optional orientation rotation, in the order the ROI returned them.
   */
  RxPoint3d[]                       m_Region;
  private Matrix3d                  m_RendRotation = new Matrix3d();  

  /**
   * Creates a new instance of RegionModel
   * @param orient - The Cube Orientation
   * @param roi - The Region of Interest that should be modelled (the real model)
   */
  public RegionModel(CubeOrientation orient, ROI3D roi)
  {
    // At least six control points are needed, since indices 0, 1, 3 and 5 are read below.
    RxPoint3d[] pnts                    = roi.getCtrlPoints();
    m_Orientation                       = orient;
    m_Color                             = roi.getRegionColor();
    m_GlobalThreshold                   = roi.getGlobalThreshold();
    m_LocalThreshold                    = roi.getLocalThreshold();
    m_FilterOptions                     = roi.getFilterOptions();
    
    m_Region                            = new RxPoint3d[pnts.length];
    for (int i=0; i<pnts.length; i++) {
	    // The rotation is applied point by point when the orientation has one; otherwise the ROI's
	    // point objects are stored directly.
	    if(m_Orientation.rotationSet()) {
	        m_Region[i]=m_Orientation.getRotationMatrix().rotatePnt(pnts[i]);        	
	    }
	    else m_Region[i]=pnts[i];
    }
    RxPoint3d tmp=m_Region[0];

    m_Corner                            = new Vec3(tmp.m_X,tmp.m_Y,tmp.m_Z);
    tmp=m_Region[1];
    Vec3 ux=new Vec3(tmp.m_X,tmp.m_Y,tmp.m_Z);
    // Each edge is a point minus the corner; its length becomes the size along that axis and
    // dividing by it gives the unit vector. Example: corner (0,0,0) and point 1 at (30,40,0) give
    // m_SizeX 50 and unit x (0.6,0.8,0).
    ux=ux.sub(m_Corner);
    m_SizeX                             = ux.len();
    ux=ux.scale(1.0/m_SizeX);
    tmp=m_Region[3];
    Vec3 uy=new Vec3(tmp.m_X,tmp.m_Y,tmp.m_Z);
    uy=uy.sub(m_Corner);
    m_SizeY                             = uy.len();
    uy=uy.scale(1.0/m_SizeY);
    tmp=m_Region[5];
    Vec3 uz=new Vec3(tmp.m_X,tmp.m_Y,tmp.m_Z);
    uz=uz.sub(m_Corner);
    m_SizeZ                             = uz.len();
    uz=uz.scale(1.0/m_SizeZ);
    // The z unit vector is reversed after normalizing, so m_UnitZ points from point 5 back toward
    // point 0.
    uz=uz.scale(-1.0);
    m_UnitX                             = ux;
    m_UnitY                             = uy;
    m_UnitZ                             = uz;
        
    // Built with point 0 as origin before m_Corner is replaced below, so the translation uses the
    // first corner.
    m_wTb = getBlobInWorldTf(m_Corner,
                             ux,
                             uy);
    
    // f1 is the identity, so its inverse is too and the product below leaves m_RendRotation equal
    // to f3.
    Matrix3d f1=new Matrix3d(  1.0, 0.0, 0.0,0.0,1.0,0.0, 0.0,0.0,1.0  );  
    // Columns are the three unit axes with the third row negated, mirroring z in the same way
    // getBlobInWorldTf does.
    Matrix3d f3=new Matrix3d( ux.x,uy.x, uz.x, ux.y,uy.y,uz.y, -ux.z,-uy.z,-uz.z  );      
    f1.invert();    
    m_RendRotation.mul(f3,f1);
    
    // From here on getCorner reports control point 5, the far end of the z edge.
    tmp=m_Region[5];
    m_Corner                            = new Vec3(tmp.m_X,tmp.m_Y,tmp.m_Z);       

  }

  public Matrix3d getRendRotationMatrix()
  {
    return m_RendRotation;
  }


  /**
   * Truncating both sides to int ignores small size differences: a stored size of 10.7 and a ROI
   * dimension of 10.2 both become 10 and count as unchanged.
   */
  public boolean changed(ROI3D roi)
  {
    if (roi.getGlobalThreshold()!=m_GlobalThreshold ||
        roi.getLocalThreshold()!=m_LocalThreshold ||
        roi.getFilterOptions()!=m_FilterOptions)
      return true;
    if ((int)m_SizeX!=(int)roi.getXDim() ||
        (int)m_SizeY!=(int)roi.getYDim() ||
        (int)m_SizeZ!=(int)roi.getZDim())
      return true;
    return false;
  }

  /**
   * Determines the 2D representation of the 3D region on a slice of the requested direction
   * @param direction - The direction e.g. CubeOrientation.AXIAL,CubeOrientation.AXIAL_SECONDARY
   * @param slice - The slice of the Direction for which the 2D projection should be determined
   * @return The 2D projection of the 3D region.
   */
  public Region2D get2DProjection(Object direction, int slice)
  {
    // Without a blob, or when any exception occurs while building the projection, null is
    // returned.
    if (m_Blob!=null && m_wTb!=null)
    {
      try
      {
        int w=m_Orientation.getWidth(direction);
        int h=m_Orientation.getHeight(direction);
        Region2D region2d=new Region2D(m_Color,w,h);     
        Matrix4d wTp=m_Orientation.getPlaneInWorldTf(direction, slice);        
        // Inverting a copy keeps m_wTb intact for later calls.
        Matrix4d bTw=new Matrix4d(m_wTb);
        bTw.invert();


        Matrix4d bTp=new Matrix4d();
        // bTw times wTp maps plane coordinates into blob coordinates; the same matrix goes to the
        // bounding box and to Region2D.
        bTp.mul(bTw,wTp);

        double[] minB=new double[3];
        double[] maxB=new double[3];

        calculateBoundingBox(bTp,minB, maxB);

        region2d.setRealisticParameters(m_Blob,
                                        minB, maxB,
                                        bTp,(int)m_SizeX,(int)m_SizeY,(int)m_SizeZ);
        return region2d;
      }
      catch (Exception ex)
      {
        ex.printStackTrace(System.out);
      }
    }
    return null;
  }
  
  
  

  /**
   * Inverts the given plane-to-blob matrix to get blob-to-plane. It then moves the eight corners
   * of the box from the origin to (m_SizeX, m_SizeY, m_SizeZ) into the plane frame and writes the
   * per-axis minimum and maximum into minB and maxB, each of which needs at least three entries.
   */
  private void calculateBoundingBox(Matrix4d AInIv, double minB[], double maxB[])
  {
    Matrix4d IvInA=new Matrix4d(AInIv);    
    IvInA.invert();
    Transform3D implantInAxialTfx=new Transform3D();
    
    implantInAxialTfx.set(IvInA);
    Point3d bb000=new Point3d(0.0,0.0,0.0);
    
    Point3d bb001=new Point3d(0.0,0.0,m_SizeZ);
    
    Point3d bb010=new Point3d(0.0,m_SizeY,0.0);
    
    Point3d bb011=new Point3d(0.0,m_SizeY,m_SizeZ);
    
    Point3d bb100=new Point3d(m_SizeX,0.0,0.0);
    
    Point3d bb101=new Point3d(m_SizeX,0.0,m_SizeZ);
    
    Point3d bb110=new Point3d(m_SizeX,m_SizeY,0.0);
    
    Point3d bb111=new Point3d(m_SizeX,m_SizeY,m_SizeZ);
    
    Point3d[] points=new Point3d[] {bb000,
                                    bb001,
                                    bb010,
                                    bb011,
                                    bb100,
                                    bb101,
                                    bb110,
                                    bb111};

    for (int i=0; i<points.length; i++) 
      implantInAxialTfx.transform(points[i]);
    

    // These sentinels start the search; since all eight transformed corners are compared
    // afterwards, every axis gets a real extreme as long as coordinates stay within plus or minus
    // 9999999.
    for (int i=0; i<3; i++) {
    	minB[i]=9999999.0;
    	maxB[i]=-9999999.0;
    }

    for (int i=0; i<points.length; i++)
    {
      if (points[i].x<=minB[0])
        minB[0]=points[i].x;
      if (points[i].y<=minB[1])
        minB[1]=points[i].y;
      if (points[i].z<=minB[2])
        minB[2]=points[i].z;

      if (points[i].x>=maxB[0])
        maxB[0]=points[i].x;
      if (points[i].y>=maxB[1])
        maxB[1]=points[i].y;
      if (points[i].z>=maxB[2])
        maxB[2]=points[i].z;
    }
  }


  /**
   * Builds the transformation of the region blob into world coordinates.
   *
   * @param corner the FIRST corner (not necessarily the outmost corner) of the region
   * @param unitWidth  a unit width vector
   * @param unitHeight a unit height vector
   * @return the world transformation matrix
   */
  public Matrix4d getBlobInWorldTf(Vec3 corner,
                                   Vec3 unitWidth,
                                   Vec3 unitHeight)
  {
        // The z components of both axes are negated, mirroring z between the region's coordinates
        // and the world frame.
        Vector3d xvec   =  new Vector3d();
        xvec.x =  unitWidth.x;
        xvec.y =  unitWidth.y;
        xvec.z = -unitWidth.z;

        Vector3d yvec   =  new Vector3d();
        yvec.x =unitHeight.x;
        yvec.y =unitHeight.y;
        yvec.z =-unitHeight.z;

        Vector3d zvec   =  new Vector3d();
        // The third column is yvec cross xvec; for x (1,0,0) and y (0,1,0) this gives (0,0,-1).
        zvec.cross(yvec,xvec);
        Matrix4d tfx    =  new Matrix4d();
        tfx.setIdentity();

        tfx.m00=xvec.x;
        tfx.m10=xvec.y;
        tfx.m20=xvec.z;

        tfx.m01=yvec.x;
        tfx.m11=yvec.y;
        tfx.m21=yvec.z;

        tfx.m02=zvec.x;
        tfx.m12=zvec.y;
        tfx.m22=zvec.z;

        tfx.m03=corner.x;
        tfx.m13=corner.y;
        // The z translation is mirrored against the cube's z size: a cube 200 deep and a corner at
        // z 50 give 150.
        tfx.m23 = m_Orientation.getSize(CubeOrientation.DIR_Z) - corner.z;

        return tfx;
  }

  public double getSizeX()
  {
    return m_SizeX;
  }

  public double getSizeY()
  {
    return m_SizeY;
  }
  
  public double getSizeZ()
  {
    return m_SizeZ;
  }

  /**
   * get2DProjection returns null until this has been called with a non-null array.
   */
  public void setRegionBlob(byte[] blob)
  {
    m_Blob = blob;
  }

  public void setRendRegionBlob(short[][] blob)
  {
    m_RendBlob= blob;

  }  
  
  public short[][] getRendRegionBlob()
  {
    return  m_RendBlob;

  }
  
  public void setId(int id)
  {
    m_Id=id;
  }

  public int getId()
  {
    return m_Id;
  }
  
  public void setColor(Color color)
  {
    m_Color=color;
  }
  
  public Color getColor()
  {
    return m_Color;
  }

  public int getGlobalThreshold()
  {
    return m_GlobalThreshold;
  }

  public int getLocalThreshold()
  {
    return m_LocalThreshold;
  }

  public int getFilterOptions()
  {
    return m_FilterOptions;
  }
  
  public Vec3 getCorner()
  {
	    return m_Corner;
  }

  public Vec3 getUnitX()
  {
	    return m_UnitX;
  }
  
  public Vec3 getUnitY()
  {
	    return m_UnitY;
  }
  
  public Vec3 getUnitZ()
  {
	    return m_UnitZ;
  }  
}
