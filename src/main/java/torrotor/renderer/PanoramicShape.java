/*
 * Builds a half-transparent Java 3D band of triangles along a list of point pairs, spanning two
 * distances from each base point. The constructor sizes float buffers from the point count, fills
 * them through updateCoordinates, and hands both to a TriangleArray by reference. setValues swaps
 * in new points and bounds, then updateGeometry reruns updateCoordinates so the renderer sees the
 * rewritten buffer. The buffers never resize, so a later point list must not have more points than
 * the first.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.ui.Vec3;

public class PanoramicShape {

	private Shape3D m_Plane;
	private Color	m_Color;
	
	/**
	 * Each entry gives a base point at index 0 and a second point at index 2 that sets the band's
	 * direction there; index 1 is not read.
	 */
	private ArrayList<Vec3[]> m_SplinePoints;
	private int m_Min, m_Max;
	private double m_DataDim;
	private int m_CoordCnt;
	private float[] m_Colors, m_Coords;

	public PanoramicShape ( PanoramicShapeAttr attr )
	{
		m_Color = attr.getColor ();
		m_SplinePoints = attr.getSplinePoints ();
		m_Min = attr.getMin ();
		m_Max = attr.getMax ();
		m_DataDim = attr.getDataDimension ();
		
		Appearance app = new Appearance(); 

		// Create transparency for the main apparance
		final TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency( 0.5f );
		ta.setCapability(1);
		ta.setCapability(5);
		ta.setTransparencyMode(3);
		ta.setCapability(3);
	
		//check if this is DirectX because transparency is not supported
		boolean directX = false;		
		String rendPrp = System.getProperty("j3d.rend");
		if(rendPrp!=null && rendPrp.toLowerCase().equals("d3d"))
			directX = true;		
		
		if(!directX)
			app.setTransparencyAttributes(ta);

		m_Plane = new Shape3D();

		// With no point list the shape gets no geometry, so updateGeometry and setValues cannot be
		// used on it.
		if ( m_SplinePoints != null )
		{
			// 3 attr. (x, y, z) * 3 (3 vertex in a triangle) * 4 * points - 1
			m_CoordCnt = 4 * ( m_SplinePoints.size() - 1 ) * 3 * 3;
			m_Colors = new float [ m_CoordCnt * 3 ];
			m_Coords = new float [ m_CoordCnt * 3 ];

			m_Plane.setGeometry ( createGeometry () );

			float[] c = m_Color.getComponents ( new float[4] );
			// Colours are filled after the geometry exists, which works because the array is
			// shared by reference. The first vertex is white and every other vertex takes the
			// attribute colour.
			for ( int i = 0; i < m_Colors.length; i += 3 )
			{
				if ( i == 0 )
					c = Color.WHITE.getComponents ( new float[4] );
				else
					c = attr.getColor().getComponents ( new float[4] );

				m_Colors[i] = c[0]; m_Colors[i + 1 ] = c[1]; m_Colors[i + 2] = c[2];
			}
		}
		//set capabilities
		m_Plane.setCapability ( 12 );
		m_Plane.setCapability ( 13 );
		m_Plane.setCapability ( 19 );
		//
		m_Plane.setAppearance ( app );
	}

	public Shape3D getShape ()
	{
		return m_Plane;
	}

	private Geometry createGeometry () {

		updateCoordinates ();

		TriangleArray triangleArray = new TriangleArray ( m_CoordCnt,
			GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE );
		triangleArray.setCoordRefFloat ( m_Coords );
		triangleArray.setColorRefFloat ( m_Colors );

		triangleArray.setCapability ( 19 );
		triangleArray.setCapability ( 3 );
		triangleArray.setCapability ( 7 );

		return triangleArray;
	}

	private void updateCoordinates () {

		int in = 0;
		int on = m_CoordCnt / 2;

		Vec3 bot1 = null, top1 = null, u = new Vec3 (), v = new Vec3 ();

		// Points and distances are divided by m_DataDim: min 20, max 60 and dimension 200 give
		// offsets 0.1 and 0.3.
		double minScale = m_Min / m_DataDim;
		double maxScale = m_Max / m_DataDim;
		double scaleVal = 1.0 / m_DataDim;

		for ( int i = 0; i < m_SplinePoints.size(); i ++ )
		{
			Vec3[] pntVec = m_SplinePoints.get ( i );
			u = pntVec[0]; v = pntVec [ 2 ];

			// Unit direction from the base point toward index 2, so equal points give a zero
			// length and NaN coordinates. Example: base (100,0,0), other (100,10,0), dimension 200
			// gives v (0,1,0), u (0.5,0,0), top (0.5,0.1,0) and bottom (0.5,0.3,0).
			v = v.sub ( u ); v = v.scale ( 1 / v.len () );
			u = u.scale ( scaleVal );

			// The first point only seeds top1 and bot1; each later point closes a quad with the
			// previous pair, so n points give n−1 quads.
			if  ( i == 0 ) {
				top1 = u.add ( v.scale ( minScale ) );
				bot1 = u.add ( v.scale ( maxScale ) );
			}
			else
			{
				Vec3 top2 = u.add ( v.scale ( minScale ) );
				Vec3 bot2 = u.add ( v.scale ( maxScale ) );

				// Cursor on fills the second half of the written range and in fills the first
				// half. Each gets the quad as two triangles: (bot1, bot2, top2) and (bot1, top2,
				// top1) here, and the same area wound the other way there.
				m_Coords[ on ++ ] = ( float ) bot1.x;
				m_Coords[ on ++ ] = ( float ) bot1.y;
				m_Coords[ on ++ ] = ( float ) bot1.z;

				m_Coords[ on ++ ] = ( float ) bot2.x;
				m_Coords[ on ++ ] = ( float ) bot2.y;
				m_Coords[ on ++ ] = ( float ) bot2.z;
				
				m_Coords[ on ++ ] = ( float ) top2.x;
				m_Coords[ on ++ ] = ( float ) top2.y;
				m_Coords[ on ++ ] = ( float ) top2.z;

				m_Coords[ in ++ ] = ( float ) bot1.x;
				m_Coords[ in ++ ] = ( float ) bot1.y;
				m_Coords[ in ++ ] = ( float ) bot1.z;

				m_Coords[ in ++ ] = ( float ) top2.x;
				m_Coords[ in ++ ] = ( float ) top2.y;
				m_Coords[ in ++ ] = ( float ) top2.z;
				
				m_Coords[ in ++ ] = ( float ) bot2.x;
				m_Coords[ in ++ ] = ( float ) bot2.y;
				m_Coords[ in ++ ] = ( float ) bot2.z;

				m_Coords[ on ++ ] = ( float ) bot1.x;
				m_Coords[ on ++ ] = ( float ) bot1.y;
				m_Coords[ on ++ ] = ( float ) bot1.z;

				m_Coords[ on ++ ] = ( float ) top2.x;
				m_Coords[ on ++ ] = ( float ) top2.y;
				m_Coords[ on ++ ] = ( float ) top2.z;
				
				m_Coords[ on ++ ] = ( float ) top1.x;
				m_Coords[ on ++ ] = ( float ) top1.y;
				m_Coords[ on ++ ] = ( float ) top1.z;

				m_Coords[ in ++ ] = ( float ) bot1.x;
				m_Coords[ in ++ ] = ( float ) bot1.y;
				m_Coords[ in ++ ] = ( float ) bot1.z;

				m_Coords[ in ++ ] = ( float ) top1.x;
				m_Coords[ in ++ ] = ( float ) top1.y;
				m_Coords[ in ++ ] = ( float ) top1.z;
				
				m_Coords[ in ++ ] = ( float ) top2.x;
				m_Coords[ in ++ ] = ( float ) top2.y;
				m_Coords[ in ++ ] = ( float ) top2.z;

				bot1 = bot2;
				top1 = top2;
			}
		}
	}

	/**
	 * Takes the point list and both bounds from attr and rewrites the shared coordinates.
	 * m_DataDim and the colours keep their construction values, and the result is always false.
	 */
	public boolean setValues ( PanoramicShapeAttr attr ) {

		int pntCnt = attr.getSplinePoints ().size ();

		if ( pntCnt != m_SplinePoints.size () ) {
			m_Min = attr.getMin ();
		}

		m_Max = attr.getMax ();
		m_SplinePoints = attr.getSplinePoints ();
		m_Min = attr.getMin ();
		m_Max = attr.getMax ();

		updateGeometry ();

		return false;
	 }

	/**
	 * Returns the unnormalised cross product (w − o) × (u − o), a normal of triangle o, w, u.
	 */
	private Vector3f normVal ( Point3f o, Point3f w, Point3f u )
	{
		float[] oA = new float[3], wA = new float[3], uA = new float[3];

		o.get ( oA ); w.get ( wA ); u.get ( uA );

		Vector3f v = new Vector3f ( wA[0] - oA[0], wA[1] - oA[1], wA[2] - oA[2] );
		Vector3f w_ = new Vector3f ( uA[0] - oA[0], uA[1] - oA[1], uA[2] - oA[2] );

		w_.cross ( v, w_ );
		return w_;
	}

	/**
	 * The coordinates are rewritten inside GeometryUpdater.updateData, where Java 3D lets
	 * by-reference data change. The passed geometry is ignored because updateCoordinates writes
	 * the fields directly.
	 */
	public void updateGeometry () {

		GeometryArray geometryArray = ( GeometryArray ) m_Plane.getGeometry ();

		geometryArray.updateData ( new GeometryUpdater () {

			public void updateData ( Geometry geometry ) {
				// Update the geometry.
				updateCoordinates ();
			}

			} );
	}
}
