package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.panoramic.tools.RxVector3d;
import torrotor.res.ResImg3D;

import romexis_lib_imaging.typesg.View3d;

public class CubeOrientation
{

	//************************************************************************************
	//************************************************************************************
	//***** Needed classes                                                            ****
	//************************************************************************************
	//************************************************************************************
    private ArrayList<SliceController>	m_SliceControllers = new ArrayList<SliceController>();


	//************************************************************************************
	//************************************************************************************
	//***** dir                                                                       ****
	//************************************************************************************
	//************************************************************************************

	/** dir (object) : along X axis. */
	public static final Object DIR_X = new Object();

	/** dir (object) : along Y axis. */
	public static final Object DIR_Y = new Object();

	/** dir (object) : along Z axis. */
	public static final Object DIR_Z = new Object();


	//************************************************************************************
	//************************************************************************************
	//***** colors                                                                    ****
	//************************************************************************************
	//************************************************************************************

	/** the color of the axial view line. */
	public static Color AXIAL = new Color(30, 30, 255);

	/** the color of the secondary axial view line. */
	public static Color SECONDARY_AXIAL = new Color(0, 0, 255, 160);

	/** the color of the panoramic view line. */
	public static Color PANORAMA = new Color(30, 255, 30);

	/** the color of the secondary panoramic view line. */
	public static Color SECONDARY_PANORAMA = new Color(0, 255, 0, 140);

	/** the color of the sagittal view line. */
	public static Color SAGITTAL = new Color(255, 30, 30);

	/** the color of the secondary sagittal view line. */
	public static Color SECONDARY_SAGITTAL = new Color(255, 0, 0, 140);

	/** the color of the tertiary sagittal view line. */
	public static Color TERTIARY_SAGITTAL = new Color(255, 0, 0, 100);

	/** the color of the panoramic contour. */
	public static Color PANORAMA_CONTOUR = new Color(255, 255, 30);

	/** the translucent color of the panoramic contour. */
	public static Color PANORAMA_CONTOUR_TR = new Color(255, 255, 0, 140);


	//************************************************************************************
	//************************************************************************************
	//***** members                                                                   ****
	//************************************************************************************
	//************************************************************************************

	/** the rotation matrix X base vector. */
	public Vec3	m_BaseX = new Vec3(1, 0, 0);

	/** the rotation matrix Y base vector. */
	public Vec3	m_BaseY = new Vec3(0, 1, 0);

	/** the rotation matrix Z base vector. */
	public Vec3	m_BaseZ = new Vec3(0, 0, 1);

	/** the unrotation matrix X base. */
	public Vec3	m_UnrotX = new Vec3(1, 0, 0);

	/** the unrotation matrix Y base. */
	public Vec3	m_UnrotY = new Vec3(0, 1, 0);

	/** the unrotation matrix Z base. */
	public Vec3	m_UnrotZ = new Vec3(0, 0, 1);

	/** the center of the cube. */
	public Vec3	m_Center = new Vec3(0, 0, 0);

	/** the intensity cube. */
	private VoxelCube m_VoxelCube = null;

	/** the rotation matrix. */
	private RotationMatrix m_RotMatrix = null;


	//************************************************************************************
	//************************************************************************************
	//***** construction and initialization                                           ****
	//************************************************************************************
	//************************************************************************************

	/**
	 * construction and initialization. a new orientation is set.
	 */
	public CubeOrientation(VoxelCube cube)
	{
		m_VoxelCube = cube;
		m_RotMatrix = new RotationMatrix();
	}


	/** add the cube(view3d) use this slice controller. (subscribes for update) */
	public void addSliceController(SliceController sliceController)
	{
		// there is no duplicate check, so a controller added twice is notified twice.
		m_SliceControllers.add(sliceController);
	}


	/** 
	 * this method is called every time cube is explored (sliced by x, y, z). 
	 */
	public void cubeExplored()
	{
		// controllers are notified in the order they were added.
		for(int i=0; i<m_SliceControllers.size(); i++)
		{
			m_SliceControllers.get(i).cubeExplored();
		}
	}


	/** 
	 * this method is called every time cube is turned (turned by x, y, z). 
	 */
	public void cubeTurned()
	{
		for(int i=0; i<m_SliceControllers.size(); i++)
		{
			m_SliceControllers.get(i).cubeTurned();
		}
	}


	/** 
	 * reset the view to the beginning position.
	 * @return true if the orientation or center changed.
	 */
	public boolean resetView()
	{
		Vec3 baseX = new Vec3(1, 0, 0);
		Vec3 baseY = new Vec3(0, 1, 0);
		Vec3 baseZ = new Vec3(0, 0, 1);
		Vec3 center = new Vec3(0, 0, 0);

		if(m_VoxelCube != null) 
		{
			int sizex = m_VoxelCube.getSizeX();
			int sizey = m_VoxelCube.getSizeY();
			int sizez = m_VoxelCube.getSizeZ();
			// integer division floors odd sizes, so a 101-voxel axis centers at 50. The same
			// halving is used in updateMatrix and the crop offsets.
			center = new Vec3(sizex/2, sizey/2, sizez/2);
		}

		// when nothing changes the matrix is not rebuilt and false is returned. No slice
		// controllers are notified here in either case.
		if(baseX.equals(m_BaseX) && baseY.equals(m_BaseY) && baseZ.equals(m_BaseZ) && center.equals(m_Center))
		{
			return false;
		}

		m_BaseX = baseX;
		m_BaseY = baseY;
		m_BaseZ = baseZ;
		m_Center = center;

		updateMatrix();

		return true;
	}

	
	/** 
	 * reset the cube's center of rotation to the geometric center, but leave the
	 * current orientation intact.
	 * @return true if new center differs from previous center.
	 */
	public boolean resetViewCenter()
	{
		boolean changed = false;

		if(m_VoxelCube != null)
		{
			int sizex = m_VoxelCube.getSizeX();
			int sizey = m_VoxelCube.getSizeY();
			int sizez = m_VoxelCube.getSizeZ();
			Vec3 c = new Vec3(sizex/2, sizey/2, sizez/2);

			// only the center is replaced, and the bases keep the current rotation.
			if(!m_Center.equals(c))
			{
				changed = true;
				m_Center = c;
				updateMatrix();
			}
		}

		return changed;	
	}


	/** return the center of the cube. */
	public Vec3 getCenter()
	{
		// a copy is returned, whereas getBaseVec and getWidthVec hand out the member vectors
		// themselves.
		return new Vec3(m_Center);
	}

	
	/** return the untranslated center of the cube. */
	public Vec3 getUntranslatedCenter()
	{
		// this requires a voxel cube, which the reset methods check for but this method does not.
		int sizex = m_VoxelCube.getSizeX();
		int sizey = m_VoxelCube.getSizeY();
		int sizez = m_VoxelCube.getSizeZ();
		return new Vec3(sizex/2, sizey/2, sizez/2);
	}


	//************************************************************************************
	//************************************************************************************
	//***** overall cube                                                              ****
	//************************************************************************************
	//************************************************************************************

	/** return the dir's base vector. */
	public Vec3 getBaseVec(Object dir)
	{
		// directions are compared by identity, so only the three DIR_ constants are accepted and
		// anything else throws IllegalArgumentException.
		if(dir == DIR_X)
		{
			return m_BaseX;
		}
		else if(dir == DIR_Y)
		{
			return m_BaseY;
		}
		else if(dir == DIR_Z)
		{
			return m_BaseZ;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	
	/** return the unrotated dir's base vector. */
	public Vec3 getUnrotatedBaseVec(Object dir)
	{
		if(dir == DIR_X)
		{
			return new Vec3(1, 0, 0);
		}
		else if(dir == DIR_Y)
		{
			return new Vec3(0, 1, 0);
		}
		else if(dir == DIR_Z)
		{
			return new Vec3(0, 0, 1);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the size in the dir dimension. */
	public int getSize(Object dir)
	{
		if(dir == DIR_X)
		{
			return m_VoxelCube.getSizeX();
		}
		else if(dir == DIR_Y)
		{			
			return m_VoxelCube.getSizeY();
		}
		else if(dir == DIR_Z)
		{			
			return m_VoxelCube.getSizeZ();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the dir related width dir. */
	public Object getWidthDir(Object dir)
	{
		if(dir == DIR_X)
		{
			return DIR_Y;
		}
		else if(dir == DIR_Y)
		{			
			return DIR_X;
		}
		else if(dir == DIR_Z)
		{			
			return DIR_X;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the dir related height dir. */
	public Object getHeightDir(Object dir)
	{
		if(dir == DIR_X)
		{
			return DIR_Z;
		}
		else if(dir == DIR_Y)
		{			
			return DIR_Z;
		}
		else if(dir == DIR_Z)
		{			
			return DIR_Y;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the width related to the dir. */
	public int getWidth(Object dir)
	{
		if(dir == DIR_X)
		{
			return m_VoxelCube.getSizeY();
		}
		else if(dir == DIR_Y)
		{
			return m_VoxelCube.getSizeX();
		}
		else if(dir == DIR_Z)
		{
			return m_VoxelCube.getSizeX();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the height related to the dir. */
	public int getHeight(Object dir)
	{
		if(dir == DIR_X)
		{
			return m_VoxelCube.getSizeZ();
		}
		else if(dir == DIR_Y)
		{
			return m_VoxelCube.getSizeZ();
		}
		else if(dir == DIR_Z)
		{
			return m_VoxelCube.getSizeY();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the rotated width base vector related to the dir. */
	public Vec3 getWidthVec(Object dir)
	{
		if(dir == DIR_X)
		{
			return m_BaseY;
		}
		else if(dir == DIR_Y)
		{
			return m_BaseX;
		}
		else if(dir == DIR_Z)
		{
			return m_BaseX;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the unrotated width vector related to the dir orientation. */
	public Vec3 getUnrotatedWidthVec(Object dir)
	{
		if(dir == DIR_X)
		{
			return new Vec3(0, 1, 0);
		}
		else if(dir == DIR_Y)
		{
			return new Vec3(1, 0, 0);
		}
		else if(dir == DIR_Z)
		{
			return new Vec3(1, 0, 0);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	
	/** return the height base vector related to the dir orientation. */
	public Vec3 getHeightVec(Object dir)
	{
		if(dir == DIR_X)
		{
			return m_BaseZ;
		}
		else if(dir == DIR_Y)
		{
			return m_BaseZ;
		}
		else if(dir == DIR_Z)
		{
			return m_BaseY;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/** return the unrotated height base vector related to the dir orientation. */
	public Vec3 getUnrotatedHeightVec(Object dir)
	{
		if(dir == DIR_X)
		{
			return new Vec3(0, 0, 1);
		}
		else if(dir == DIR_Y)
		{
			return new Vec3(0, 0, 1);
		}
		else if(dir == DIR_Z)
		{
			return new Vec3(0, 1, 0);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	//************************************************************************************
	//************************************************************************************
	//***** operations                                                                ****
	//************************************************************************************
	//************************************************************************************

	/**
	 * rotate the rotation matrix by a certain amount.
	 * @param da the angle to rotate.
	 * @param dir the dir (see DIR_X, DIR_Y, DIR_Z)
	 */
	public void rotate(Object dir, double da)
	{
		// the axis is read once before any base is reassigned, so all three bases turn about the
		// same current rotated vector of dir.
		Vec3 axis = getBaseVec(dir);
		m_BaseX = axis.transform(m_BaseX, da);
		m_BaseY = axis.transform(m_BaseY, da);
		m_BaseZ = axis.transform(m_BaseZ, da);
		updateMatrix();
	}


	/**
	 * translate the rotation matrix by a certain amount.
	 * @param tx how much to translate along the width dir of d.
	 * @param ty how much to translate along the height dir of d.
	 * @param d the dir (see DIR_X, DIR_Y, DIR_Z)
	 */
	public void translate(Object d, double tx, double ty)
	{
		// width and height dirs follow the table below: X maps to (Y, Z), Y to (X, Z) and Z to (X,
		// Y). The center moves against the requested offset, so tx = 5 along base (1,0,0) lowers
		// m_Center.x by 5.
		Object dx = getWidthDir(d);
		Object dy = getHeightDir(d);
		m_Center = m_Center.add(getBaseVec(dx).scale(-tx));
		m_Center = m_Center.add(getBaseVec(dy).scale(-ty));
		updateMatrix();
	}


	/**
	 * rotate the rotation matrix by a certain amount.
	 * @param da the angle to rotate.
	 * @param axis the rotation axis
	 */
	public void rotate(Vec3 axis, double da)
	{
		m_BaseX = axis.transform(m_BaseX, da);
		m_BaseY = axis.transform(m_BaseY, da);
		m_BaseZ = axis.transform(m_BaseZ, da);
		updateMatrix();
	}


	/**
	 * translate the rotation matrix by a certain amount.
	 * @param tx how much to translate along the width vector.
	 * @param ty how much to translate along the height vector.
	 * @param widthBase the width vector
	 * @param heightBase the height vector
	 */
	public void translate(Vec3 widthBase, Vec3 heightBase, double tx, double ty)
	{
		// as in the dir variant, the center moves opposite to tx and ty.
		m_Center = m_Center.add(widthBase.scale(-tx));
		m_Center = m_Center.add(heightBase.scale(-ty));
		updateMatrix();
	}


	/** set the rotation matrix. */
	public void setRotation(Vec3 baseVecX, Vec3 baseVecY, Vec3 baseVecZ)
	{
		// the given vectors are stored as they are, and the matrix is rebuilt only when one of
		// them differs.
		if(!m_BaseX.equals(baseVecX) || !m_BaseY.equals(baseVecY) || !m_BaseZ.equals(baseVecZ))
		{
			m_BaseX = baseVecX;
			m_BaseY = baseVecY;
			m_BaseZ = baseVecZ;
			updateMatrix();
		}
	}

	
	/** set the translation vector. */
	public void setTranslation(Vec3 centerVec)
	{
		// the given vector is stored as it is, and the matrix is rebuilt only on a change.
		if(!m_Center.equals(centerVec))
		{
			m_Center = centerVec;
			updateMatrix();
		}
	}


	/** 
	 * this method sets the new orientation taken from the given orientation.
	 * @return true if the orientation changed.
	 */
	public boolean setOrientation(CubeOrientation orient)
	{
		if(m_BaseX.equals(orient.m_BaseX) &&
			m_BaseY.equals(orient.m_BaseY) &&
			m_BaseZ.equals(orient.m_BaseZ) &&
			m_Center.equals(orient.m_Center))
		{
			return false;
		}

		// this orientation then shares the other orientation's Vec3 instances.
		m_BaseX = orient.m_BaseX;
		m_BaseY = orient.m_BaseY;
		m_BaseZ = orient.m_BaseZ;
		m_Center = orient.m_Center;
		updateMatrix();

		return true;
	}


	/** 
	 * this method sets the new rotation and translation.
	 * @return true if the orientation changed.
	 */
	public boolean setOrientation(Vec3 baseX, Vec3 baseY, Vec3 baseZ, Vec3 center)
	{
		if(m_BaseX.equals(baseX) &&
			m_BaseY.equals(baseY) &&
			m_BaseZ.equals(baseZ) &&
			m_Center.equals(center))
		{
			return false;
		}

		// the arguments are stored as they are and used from then on as the bases and the center.
		m_BaseX = baseX;
		m_BaseY = baseY;
		m_BaseZ = baseZ;
		m_Center = center;
		updateMatrix();

		return true;
	}


	//************************************************************************************
	//************************************************************************************
	//***** core methods                                                              ****
	//************************************************************************************
	//************************************************************************************
	
	/** update the rotation matrix. */
	private void updateMatrix()
	{
		// a new RotationMatrix is built on each update, pivoting about the geometric center
		// (integer halves of the sizes). A reference obtained earlier from getRotationMatrix keeps
		// the old state.
		m_RotMatrix = new RotationMatrix(new RxVector3d(m_VoxelCube.getSizeX()/2, 
														m_VoxelCube.getSizeY()/2, 
														m_VoxelCube.getSizeZ()/2));
		// m_Center is the translated center of rotation, set next to the three current base
		// vectors.
		m_RotMatrix.setRotation(m_BaseX, m_BaseY, m_BaseZ, new RxVector3d(m_Center.x, m_Center.y, m_Center.z));
	}


	/** return the rotation matrix. */
	public RotationMatrix getRotationMatrix()
	{
		return m_RotMatrix;
	}

	
	/** return whether a rotation is set. */
	public boolean rotationSet()
	{
		return m_RotMatrix.rotationSet();
	}


	/** return the image plane's transformation in world coordinates. */
	public Matrix4d getPlaneInWorldTfx(Object dir, int slice)
	{
		Vec3 uw = getUnrotatedBaseVec(getWidthDir(dir));
		Vec3 uh = getUnrotatedBaseVec(getHeightDir(dir));
		Vec3 ud = getUnrotatedBaseVec(dir);
		int w = getSize(getWidthDir(dir));
		int h = getSize(getHeightDir(dir));
		int d = getSize(dir);
		Vec3 center = getUntranslatedCenter();
		// the plane corner starts at the unrotated, untranslated geometric center and moves half a
		// size back along each axis, so it is the cube corner. slice then steps it along the depth
		// axis one voxel at a time.
		Vec3 uc = center.add(uw.scale(w * -.5)).add(uh.scale(h * -.5)).add(ud.scale(d * -.5));
		uc = uc.add(ud.scale(slice));
		// adX - uc and adY - uc equal uw and uh, so the x and y columns are unit axis vectors.
		Vec3 adX = uc.add(uw);
		Vec3 adY = uc.add(uh);

		Vec3 x = adX.sub(uc);
		Vec3 y = adY.sub(uc);
		// the z components of both in-plane axes are negated to match the mirrored z in m23, and z
		// is crossed from the negated axes so the third column follows that same mirrored frame.
		x.z = -x.z;
		y.z = -y.z;
		Vec3 z = Vec3.crossProduct(x,  y);

		Matrix4d axialTfx = new Matrix4d();
		axialTfx.setIdentity();
		axialTfx.m00 = x.x;
		axialTfx.m10 = x.y;
		axialTfx.m20 = x.z;
		axialTfx.m01 = y.x;
		axialTfx.m11 = y.y;
		axialTfx.m21 = y.z;
		axialTfx.m02 = z.x;
		axialTfx.m12 = z.y;
		axialTfx.m22 = z.z;
		axialTfx.m03 = uc.x;
		axialTfx.m13 = uc.y;
		// the z translation is mirrored so that slice index z lands at world z = sizeZ - z - 1. For a
		// 100x100x50 cube with dir DIR_Z and slice 10, the center is (50,50,25), uc becomes
		// (0,0,10) and m23 = 50 - 10 - 1 = 39.
		axialTfx.m23 = m_VoxelCube.getSizeZ() - uc.z - 1;

		return axialTfx;
	}


	/** return the image plane's transformation in world coordinates. */
	public Matrix4d getPlaneInWorldTfx(Vec3 corner, Vec3 unitWidth, Vec3 unitHeight, int maxHeight)
	{
		Vector3d xvec = new Vector3d();
		xvec.x = unitWidth.x;
		xvec.y = unitWidth.y;
		xvec.z = -unitWidth.z;
		Vector3d yvec = new Vector3d();
		yvec.x = unitHeight.x;
		yvec.y = unitHeight.y;
		yvec.z = -unitHeight.z;
		Vector3d zvec = new Vector3d();
		zvec.cross(xvec,  yvec);
		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		tfx.m00 = xvec.x;
		tfx.m10 = xvec.y;
		tfx.m20 = xvec.z;
		tfx.m01 = yvec.x;
		tfx.m11 = yvec.y;
		tfx.m21 = yvec.z;
		tfx.m02 = zvec.x;
		tfx.m12 = zvec.y;
		tfx.m22 = zvec.z;
		tfx.m03 = corner.x;
		tfx.m13 = corner.y;
		// maxHeight is the extent the caller mirrors z against, as in m23 = maxHeight - corner.z -
		// 1.
		tfx.m23 = maxHeight - corner.z - 1;

		return tfx;
	}

	
	/** return the rotated image plane's transformation in world coordinates. */
	public Matrix4d getPlaneInWorldTf(Object dir, int slice)
	{
		Vec3 uw = getBaseVec(getWidthDir(dir));
		Vec3 uh = getBaseVec(getHeightDir(dir));
		Vec3 ud = getBaseVec(dir);
		Vec3 uc = getCenter();
		int w = getSize(getWidthDir(dir));
		int h = getSize(getHeightDir(dir));
		int d = getSize(dir);
		// the rotated variant starts from the translated center and uses the current rotated
		// bases. Like the unrotated variant it mirrors z against the cube's z size whatever dir
		// is.
		uc = uc.add(uw.scale(w * -.5)).add(uh.scale(h * -.5)).add(ud.scale(d * -.5));
		uc = uc.add(ud.scale(slice));
		Vector3d xvec = new Vector3d();
		xvec.x = uw.x;
		xvec.y = uw.y;
		xvec.z = -uw.z;
		Vector3d yvec = new Vector3d();
		yvec.x = uh.x;
		yvec.y = uh.y;
		yvec.z = -uh.z;
		Vector3d zvec = new Vector3d();
		zvec.cross(xvec,  yvec);
		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		tfx.m00 = xvec.x;
		tfx.m10 = xvec.y;
		tfx.m20 = xvec.z;
		tfx.m01 = yvec.x;
		tfx.m11 = yvec.y;
		tfx.m21 = yvec.z;
		tfx.m02 = zvec.x;
		tfx.m12 = zvec.y;
		tfx.m22 = zvec.z;
		tfx.m03 = uc.x;
		tfx.m13 = uc.y;
		tfx.m23 = m_VoxelCube.getSizeZ() - uc.z - 1;

		return tfx;
	}


	/** 
	 * return the implant base geometry transformation in world coordinates,
	 * which is used in 3d view to transform the implant geometry to it's 
	 * location in world and rotate it along the top to bottom direction.
	 */
	public Matrix4d getImplantInWorldTfx(RxPoint3d top, RxPoint3d bottom)
	{
		Vector3f initOrientation = new Vector3f(0, 0, 1);
		Transform3D transform = new Transform3D();
		transform.setTranslation(new Vector3f((float)top.m_X, (float)top.m_Y, (float)top.m_Z));
		Vector3f orientation = new Vector3f((float)(bottom.m_X-top.m_X), (float)(bottom.m_Y-top.m_Y), (float)(bottom.m_Z-top.m_Z));
		// the rotation takes +Z onto the top-to-bottom direction. The axis is their cross product,
		// so it is a zero vector when the direction is parallel to +Z.
		float angle = orientation.angle(initOrientation);
		Vector3f axis = new Vector3f();
		axis.cross(initOrientation, orientation);
		if(axis.lengthSquared() == 0.0f && angle > java.lang.Math.PI/2.0d)
		{
			axis.set(1, 0, 0);
		}
		AxisAngle4f rotation = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
		transform.setRotation(rotation);
		Matrix4d implantTfx = new Matrix4d();
		transform.get(implantTfx);
		Matrix4d rotX90 = new Matrix4d();
		rotX90.rotX(java.lang.Math.PI/2.0d);
		// the post-multiplication applies rotX90 to the geometry first. This turns its +Y axis
		// onto +Z before the +Z to top-to-bottom rotation and the move to top.
		implantTfx.mul(implantTfx, rotX90);

		return implantTfx;
	}


	/** 
	 * get the labels for the different views. returns four labels,
	 * 0 and 2 for the height direction, 1 and 3 for the width direction.
	 */
	public String[] getLabels(Object dir, int wDir, int hDir)
	{
		// a view edge is labeled only when its vector is within 45 degrees of a horizontal patient
		// axis. Anterior is -Y, posterior +Y, left +X and right -X, and the first match wins. A
		// vector steeper than that leaves both of its entries null.
		double limitAngle = java.lang.Math.PI/4.0d;
		String labels[] = new String[4];		
		// wDir and hDir scale the vectors, so a negative value swaps the pair of labels for that
		// edge.
		Vec3 wv = new Vec3(getWidthVec(dir)).scale(wDir);
		Vec3 hv = new Vec3(getHeightVec(dir)).scale(hDir);
		
		// labels[0] names the direction opposite to the height vector and labels[2] the one it
		// points to, while the width labels follow the width vector itself.
		if(getAnteriorAngle(hv) <= limitAngle)
		{
			labels[0] = "P";
			labels[2] = "A";
		}
		else if(getPosteriorAngle(hv) <= limitAngle)
		{
			labels[0] = "A";
			labels[2] = "P";
		}
		else if(getLeftAngle(hv) <= limitAngle)
		{
			labels[0] = "R";
			labels[2] = "L";
		}
		else if(getRightAngle(hv) <= limitAngle)
		{
			labels[0] = "L";
			labels[2] = "R";
		}

		if(getAnteriorAngle(wv) <= limitAngle)
		{
			labels[1] = "A";
			labels[3] = "P";
		}
		else if(getPosteriorAngle(wv) <= limitAngle)
		{
			labels[1] = "P";
			labels[3] = "A";
		}
		else if(getLeftAngle(wv) <= limitAngle)
		{
			labels[1] = "L";
			labels[3] = "R";
		}
		else if(getRightAngle(wv) <= limitAngle)
		{
			labels[1] = "R";
			labels[3] = "L";
		}

		return labels;
	}


	/** 
	 * get the labels for the different views. returns four labels,
	 * 0 and 2 for the height direction, 1 and 3 for the width direction.
	 */
	public String[] getLabels(Vec3 widthVec, Vec3 heightVec)
	{
		double limitAngle = java.lang.Math.PI/4.0d;
		String labels[] = new String[4];		

		if(getAnteriorAngle(heightVec) <= limitAngle)
		{
			labels[0] = "P";
			labels[2] = "A";
		}
		else if(getPosteriorAngle(heightVec) <= limitAngle)
		{
			labels[0] = "A";
			labels[2] = "P";
		}
		else if(getLeftAngle(heightVec) <= limitAngle)
		{
			labels[0] = "R";
			labels[2] = "L";
		}
		else if(getRightAngle(heightVec) <= limitAngle)
		{
			labels[0] = "L";
			labels[2] = "R";
		}

		if(getAnteriorAngle(widthVec) <= limitAngle)
		{
			labels[1] = "A";
			labels[3] = "P";
		}
		else if(getPosteriorAngle(widthVec) <= limitAngle)
		{
			labels[1] = "P";
			labels[3] = "A";
		}
		else if(getLeftAngle(widthVec) <= limitAngle)
		{
			labels[1] = "L";
			labels[3] = "R";
		}
		else if(getRightAngle(widthVec) <= limitAngle)
		{
			labels[1] = "R";
			labels[3] = "L";
		}

		return labels;
	}

	/** get the labels for the given vector. */
	public String[] getLabels(Vec3 wv)
	{
		String labels[] = new String[2];		

		double limitAngle = java.lang.Math.PI/4.0d;
		// unlike the four-label versions this one always yields labels. It starts at A/P and moves
		// to each later axis whose angle is within 45 degrees or smaller than the best so far, so
		// the closest horizontal axis wins.
		double smallestAngle = getAnteriorAngle(wv);

		// anterior
		labels[0] = "A";
		labels[1] = "P";

		// posterior
		double angle = getPosteriorAngle(wv);
		if(angle <= limitAngle || smallestAngle > angle)
		{
			labels[0] = "P";
			labels[1] = "A";
			smallestAngle = angle;
		}
		
		// left
		angle = getLeftAngle(wv);
		if(angle <= limitAngle || smallestAngle > angle)
		{
			labels[0] = "L";
			labels[1] = "R";
			smallestAngle = angle;
		}
				
		// right
		angle = getRightAngle(wv);
		if((angle <= limitAngle) || (smallestAngle > angle))
		{
			labels[0] = "R";
			labels[1] = "L";
			smallestAngle = angle;
		}
		
		return labels;
	}

	
	/** 
	 * calculate the angle between the anterior vector and the given one.
	 */
	public double getAnteriorAngle(Vec3 vec)
	{
		Vec3 anterior = new Vec3(0.0d, -1.0d, 0.0d);
		return vec.angle(anterior);
	}


	/** 
	 * calculate the angle between the posterior vector and the given one.
	 */
	public double getPosteriorAngle(Vec3 vec)
	{
		Vec3 posterior = new Vec3(0.0d, 1.0d, 0.0d);
		return vec.angle(posterior);
	}


	/** 
	 * calculate the angle between the right vector and the given one.
	 */
	public double getRightAngle(Vec3 vec)
	{
		Vec3 right = new Vec3(-1.0d, 0.0d, 0.0d);
		return vec.angle(right);
	}


	/** 
	 * calculate the angle between the left vector and the given one.
	 */
	public double getLeftAngle(Vec3 vec)
	{
		Vec3 left = new Vec3(1.0d, 0.0d, 0.0d);
		return vec.angle(left);
	}
	


	/**
	 * return the rotation offset in x direction with respect to
	 * the cube center.
	 */
	public double getCropOffsetX(Object dir)
	{
		double xoff = 0.0f;
		if(dir == DIR_X)
		{
			// the result is m_Center minus the integer half size along the width axis. With sizeY
			// = 101 and m_Center.y = 60 it is 60 - 50 = 10. An unknown dir yields zero instead of
			// throwing.
			xoff = m_VoxelCube.getSizeY()/2 - m_Center.y;
		}
		else if(dir == DIR_Y)
		{
			xoff = m_VoxelCube.getSizeX()/2 - m_Center.x;
		}
		else if(dir == DIR_Z)
		{
			xoff = m_VoxelCube.getSizeX()/2 - m_Center.x;
		}
		return -xoff;
	}


	/**
	 * return the rotation offset in y direction with respect to
	 * the cube center.
	 */
	public double getCropOffsetY(Object dir)
	{
		double yoff = 0.0f;
		if(dir == DIR_X)
		{
			// the same rule is applied along the height axis of dir.
			yoff = m_VoxelCube.getSizeZ()/2 - m_Center.z;
		}
		else if(dir == DIR_Y)
		{
			yoff = m_VoxelCube.getSizeZ()/2 - m_Center.z;
		}
		else if(dir == DIR_Z)
		{
			yoff = m_VoxelCube.getSizeY()/2 - m_Center.y;
		}
		return -yoff;
	}

	
	/** return true if two CubeOrientation are equal. */
	public boolean equals(CubeOrientation orient)
	{
		// this overloads Object.equals instead of overriding it, so collections comparing
		// orientations still use identity.
		boolean theSame = false;

		if(m_BaseX.equals(orient.m_BaseX) &&
			m_BaseY.equals(orient.m_BaseY) &&
			m_BaseZ.equals(orient.m_BaseZ) &&
			m_Center.equals(orient.m_Center))
		{
			theSame = true;
		}
		
		return theSame;
	}



	//************************************************************************************
	//************************************************************************************
	//***** utility                                                                   ****
	//************************************************************************************
	//************************************************************************************

	/**
	 * return the string representation.
	 */
	@Override
	public String toString()
	{
		return m_BaseX + " " + m_BaseY + " " + m_BaseZ + " " + m_Center;
	}


	/** return the dir as string. */
	public String dirToString(Object dir)
	{
		if(dir == DIR_X)
		{
			return "DIR_X";
		}
		else if(dir == DIR_Y)
		{
			return "DIR_Y";
		}
		else if(dir == DIR_Z)
		{
			return "DIR_Z";
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	/**
	 * return the secondary color, depending on the used view.
	 */
	public Color getSecondaryColor(Color color)
	{
		// the comparison uses RGBA values, and a color that is not a primary view color is
		// returned unchanged.
		if(color.equals(AXIAL))
		{
			return SECONDARY_AXIAL;
		}
		else if(color.equals(PANORAMA))
		{
			return SECONDARY_PANORAMA;
		}
		else if(color.equals(SAGITTAL))
		{
			return SECONDARY_SAGITTAL;
		}

		return color;
	}
	
	
	/**
	 * return the primary color for an active panel.
	 */
	public Color getPrimaryColor(Color color)
	{
		// only the three secondary colors are mapped back, so the tertiary and contour colors pass
		// through.
		if(color.equals(SECONDARY_AXIAL))
		{
			return AXIAL;
		}
		else if(color.equals(SECONDARY_PANORAMA))
		{
			return PANORAMA;
		}
		else if(color.equals(SECONDARY_SAGITTAL))
		{
			return SAGITTAL;
		}

		return color;
	}


	/** the value format. */
	protected static DecimalFormat	m_ValueFormat = new DecimalFormat("0.00");


	/** paint the scale text. */
	public static void paintScaleText(Graphics g, double scale, int x, int y)
	{
		// the graphics color is left white on return, and the font is restored although it is not
		// changed here.
		String str = ResImg3D.L_SCALE + " " + 
			m_ValueFormat.format(scale);
		Font f = g.getFont();
		// draw the shadow
		g.setColor(Color.BLACK);
		g.drawString(str, x + 1, y + 1);
		// draw the bright text
		g.setColor(Color.WHITE);
		g.drawString(str, x, y);
		g.setFont(f);
	}


	/** paint the HU value text. */
	public static void paintHUText(Graphics g, int hu, int x, int y)
	{
		String str = ResImg3D.L_HU + " " + hu;
		Font f = g.getFont();
		// the font is restored afterwards but the color stays white.
		g.setFont(f.deriveFont(Font.BOLD, 12.0f));
		// draw the shadow
		g.setColor(Color.BLACK);
		g.drawString(str, x + 1, y + 1);
		// draw the bright text
		g.setColor(Color.WHITE);
		g.drawString(str, x, y);
		g.setFont(f);
	}

	
	//************************************************************************************
	//************************************************************************************
	//***** static utility                                                            ****
	//************************************************************************************
	//************************************************************************************

	/** display a number for the slice number. */
	public static void paintOrdinalText(Graphics g, String str, int x, int y, Color c)
	{
		Color oldc = g.getColor();
		Font f = g.getFont();
		g.setFont(f.deriveFont(Font.BOLD));
		int fh = g.getFont().getSize();
		int strw = g.getFontMetrics().stringWidth(str);

		// draw the translucent highlight
		g.setColor(c);
		// the composite is restored right after the 40 percent fill so that the text is drawn
		// opaque.
		Composite org = ((Graphics2D)g).getComposite();
		((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,.4f));
		// the text is drawn at baseline y, so the box top is y - fh + 1 and it reaches 2 px on
		// either side of the string.
		g.fillRoundRect(x - 2, y - fh + 1, strw + 4, fh + 1, 8, 8);
		((Graphics2D)g).setComposite(org);

		int yoff = 0;
		// fonts larger than 12 are raised by 2 px to sit inside the highlight box.
		if(fh > 12)
		{
			yoff = 2;
		}

		// draw the shadow
		g.setColor(Color.BLACK);
		g.drawString(str, x + 1, y +1 - yoff);

		// draw the bright text
		g.setColor(Color.WHITE);
		g.drawString(str, x, y - yoff);

		// reset to old state
		g.setFont(f);
		g.setColor(oldc);
	}


	/** 
	 * store all settings in a view3d object.
	 */
	public View3d getView(AbstractUI container)
	{
		View3d view = new View3d();

		view.setViewLevel(m_VoxelCube.getLevelValue());
		view.setViewWindow(m_VoxelCube.getWindowValue());
		view.setViewGamma(m_VoxelCube.getGammaValue());
		// gamma at or below 0.01 is stored as 1.0.
		if(view.getViewGamma() <= .01)
		{
			view.setViewGamma(1.0);
		}

		// with no container the slice fields keep View3d's defaults.
		if(container != null)
		{
			view.setSliceX(container.getSlice(DIR_X));
			view.setSliceY(container.getSlice(DIR_Y));
			view.setSliceZ(container.getSlice(DIR_Z));
		}

		view.setCenterX(m_Center.x);	
		view.setCenterY(m_Center.y);	
		view.setCenterZ(m_Center.z);	

		view.setBaseXX(m_BaseX.x);
		view.setBaseXY(m_BaseX.y);
		view.setBaseXZ(m_BaseX.z);

		view.setBaseYX(m_BaseY.x);
		view.setBaseYY(m_BaseY.y);
		view.setBaseYZ(m_BaseY.z);

		view.setBaseZX(m_BaseZ.x);
		view.setBaseZY(m_BaseZ.y);
		view.setBaseZZ(m_BaseZ.z);

		return view;
	}


}
