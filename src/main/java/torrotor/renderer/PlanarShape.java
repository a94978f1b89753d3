/*
 * Builds a half-transparent Java 3D rectangle from a corner and two edge vectors, and can export
 * one face as an ASCII STL file. Coordinates live in a 36-float buffer that updateCoordinates
 * fills and the TriangleArray reads by reference. setValues stores a new corner, edges and scale
 * factors, then updateGeometry rewrites that buffer in place. The constructor builds the geometry
 * before reading the corner and edges from the attribute, so every vertex sits at the origin until
 * the first setValues or updateGeometry.
 */
package torrotor.renderer;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.ui.Vec3;

class PlanarShape {

	private Shape3D m_Plane;

	/**
	 * Twelve vertices make two triangles for each face. It must stay declared above the arrays,
	 * whose sizes read it during field initialisation; declared later it would still be zero
	 * there.
	 */
	private int coordCnt = 12;

	private float[] m_Colors = new float[ coordCnt * 3 ], m_Coords = new float[ coordCnt * 3 ];

	private Vec3 m_Corner = new Vec3 ( 0, 0, 0 ), 
		m_UnitHeigh = new Vec3 ( 0, 0, 0 ), m_UnitWidth = new Vec3 ( 0, 0, 0 );
	/**
	 * Set only by setValues and used only to scale exported STL coordinates; both are zero until
	 * then.
	 */
	private double m_PixelSize;
	private double m_DataDim;

	public PlanarShape ( PlanarShapeAttr attr )
	{		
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

		m_Plane = new Shape3D ( createGeometry () );

		//set capabilities
		m_Plane.setCapability ( 12 );
		m_Plane.setCapability ( 13 );
		m_Plane.setCapability ( 19 );
		//
		m_Plane.setAppearance ( app );

		m_Corner = attr.getCorner ();
		m_UnitHeigh = attr.getUnitHeight ();
		m_UnitWidth = attr.getUnitWidth ();

		float[] c = attr.getColor().getComponents ( new float[4] );
		// Every vertex takes the attribute colour. The array is shared by reference, so filling it
		// after the shape exists still reaches the renderer.
		for ( int i = 0; i < m_Colors.length; i += 3 )
		{
			c = attr.getColor().getComponents ( new float[4] );
			m_Colors[i] = c[0]; m_Colors[i + 1 ] = c[1]; m_Colors[i + 2] = c[2];
		}
	}

	public Shape3D getShape ()
	{
		return m_Plane;
	}
	private Geometry createGeometry () {

		updateCoordinates ();

		TriangleArray triangleArray = new TriangleArray ( coordCnt,
			GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE );
		triangleArray.setCoordRefFloat ( m_Coords );
		triangleArray.setColorRefFloat ( m_Colors );

		triangleArray.setCapability ( 19 );
		triangleArray.setCapability ( 3 );
		triangleArray.setCapability ( 7 );

		return triangleArray;
	}
	/**
	 * Method that updates plane coordinates
	 */
	private void updateCoordinates () {

		// u and v are one height step and one width step from the corner, and w is the opposite
		// corner. With corner (0,0,0), height (0,1,0) and width (1,0,0) they are (0,1,0), (1,0,0)
		// and (1,1,0).
		Vec3 u = m_Corner.add ( m_UnitHeigh ), v = m_Corner.add ( m_UnitWidth ),
			w = v.add ( m_UnitHeigh );

		// Floats 0–17 hold triangles (corner, u, w) and (corner, w, v). Floats 18–35 repeat them
		// with reversed winding, which forms the other face.
		m_Coords[ 0 ] = ( float ) m_Corner.x;
		m_Coords[ 1 ] = ( float ) m_Corner.y;
		m_Coords[ 2 ] = ( float ) m_Corner.z;

		m_Coords[ 3 ] = ( float ) u.x;
		m_Coords[ 4 ] = ( float ) u.y;
		m_Coords[ 5 ] = ( float ) u.z;

		m_Coords[ 6 ] = ( float ) w.x;
		m_Coords[ 7 ] = ( float ) w.y;
		m_Coords[ 8 ] = ( float ) w.z;

		//

		m_Coords[ 9 ] = ( float ) m_Corner.x;
		m_Coords[ 10 ] = ( float ) m_Corner.y;
		m_Coords[ 11 ] = ( float ) m_Corner.z;

		m_Coords[ 12 ] = ( float ) w.x;
		m_Coords[ 13 ] = ( float ) w.y;
		m_Coords[ 14 ] = ( float ) w.z;

		m_Coords[ 15 ] = ( float ) v.x;
		m_Coords[ 16 ] = ( float ) v.y;
		m_Coords[ 17 ] = ( float ) v.z;


		//

		m_Coords[ 18 ] = ( float ) m_Corner.x;
		m_Coords[ 19 ] = ( float ) m_Corner.y;
		m_Coords[ 20 ] = ( float ) m_Corner.z;

		m_Coords[ 21 ] = ( float ) w.x;
		m_Coords[ 22 ] = ( float ) w.y;
		m_Coords[ 23 ] = ( float ) w.z;

		m_Coords[ 24 ] = ( float ) u.x;
		m_Coords[ 25 ] = ( float ) u.y;
		m_Coords[ 26 ] = ( float ) u.z;

		//

		m_Coords[ 27 ] = ( float ) m_Corner.x;
		m_Coords[ 28 ] = ( float ) m_Corner.y;
		m_Coords[ 29 ] = ( float ) m_Corner.z;

		m_Coords[ 30 ] = ( float ) v.x;
		m_Coords[ 31 ] = ( float ) v.y;
		m_Coords[ 32 ] = ( float ) v.z;

		m_Coords[ 33 ] = ( float ) w.x;
		m_Coords[ 34 ] = ( float ) w.y;
		m_Coords[ 35 ] = ( float ) w.z;
	}
	
	/**
	 * Writes only the first two triangles, one face, multiplying each coordinate by m_DataDim ×
	 * m_PixelSize. Each normal is the normalised cross product of the two edges leaving the first
	 * vertex. Each call reopens a fixed path and replaces what was there, and errors from opening
	 * it go to the caller.
	 */
	public void getSTL () throws Exception {

		PrintWriter stlFile = new PrintWriter ( new FileOutputStream ( "C:/MIRA/planarSTL" ), true );

		stlFile.println ( "solid ascii" );

		Vector3f norm = new Vector3f ();

		// First triangle
		double x1 = m_Coords[ 0 ] * m_DataDim * m_PixelSize;
		double y1 = m_Coords[ 1 ] * m_DataDim * m_PixelSize;
		double z1 = m_Coords[ 2 ] * m_DataDim * m_PixelSize;

		double x2 = m_Coords[ 3 ] * m_DataDim * m_PixelSize;
		double y2 = m_Coords[ 4 ] * m_DataDim * m_PixelSize;
		double z2 = m_Coords[ 5 ] * m_DataDim * m_PixelSize;

		double x3 = m_Coords[ 6 ] * m_DataDim * m_PixelSize;
		double y3 = m_Coords[ 7 ] * m_DataDim * m_PixelSize;
		double z3 = m_Coords[ 8 ] * m_DataDim * m_PixelSize;
		
		Vector3f v1 = new Vector3f ( ( float ) ( x2 - x1 ), ( float ) ( y2 - y1 ), ( float ) ( z2 - z1 ) );
		Vector3f v2 = new Vector3f ( ( float ) ( x3 - x1 ), ( float ) ( y3 - y1 ), ( float ) ( z3 - z1 ) );

		norm.cross ( v1, v2 ); norm.normalize ();

		stlFile.println ( "facet normal " + norm.x + " " + norm.y + " " + norm.z );
		stlFile.println ( " outer loop" );
		stlFile.println ( "  vertex " + x1 + " " + y1 + " " + z1 );
		stlFile.println ( "  vertex " + x2 + " " + y2 + " " + z2 );
		stlFile.println ( "  vertex " + x3 + " " + y3 + " " + z3 );
		stlFile.println ( " endloop" );
		stlFile.println ( "endfacet" );

		//Second triangle
		
		x1 = m_Coords[ 9 ] * m_DataDim * m_PixelSize;
		y1 = m_Coords[ 10 ] * m_DataDim * m_PixelSize;
		z1 = m_Coords[ 11 ] * m_DataDim * m_PixelSize;

		x2 = m_Coords[ 12 ] * m_DataDim * m_PixelSize;
		y2 = m_Coords[ 13 ] * m_DataDim * m_PixelSize;
		z2 = m_Coords[ 14 ] * m_DataDim * m_PixelSize;

		x3 = m_Coords[ 15 ] * m_DataDim * m_PixelSize;
		y3 = m_Coords[ 16 ] * m_DataDim * m_PixelSize;
		z3 = m_Coords[ 17 ] * m_DataDim * m_PixelSize;
		
		v1 = new Vector3f ( ( float ) ( x2 - x1 ), ( float ) ( y2 - y1 ), ( float ) ( z2 - z1 ) );
		v2 = new Vector3f ( ( float ) ( x3 - x1 ), ( float ) ( y3 - y1 ), ( float ) ( z3 - z1 ) );

		norm.cross ( v1, v2 ); norm.normalize ();

		stlFile.println ( "facet normal " + norm.x + " " + norm.y + " " + norm.z );
		stlFile.println ( " outer loop" );
		stlFile.println ( "  vertex " + x1 + " " + y1 + " " + z1 );
		stlFile.println ( "  vertex " + x2 + " " + y2 + " " + z2 );
		stlFile.println ( "  vertex " + x3 + " " + y3 + " " + z3 );
		stlFile.println ( " endloop" );
		stlFile.println ( "endfacet" );

		stlFile.println ( "endsolid" );
		stlFile.close ();
	}

	/**
	 * Stores the attribute's geometry and scale, then rewrites the coordinates. The colour is not
	 * reread, so it stays as the constructor set it.
	 */
	public void setValues ( PlanarShapeAttr attr )
	{
		m_Corner = attr.getCorner (); 
		m_UnitHeigh = attr.getUnitHeight (); 
		m_UnitWidth = attr.getUnitWidth ();
		m_PixelSize = attr.getPixelSize ();
		m_DataDim = attr.getDataDim ();

		updateGeometry ();
	}

	public Vec3 getCorner () {
		return m_Corner;
	}
	
	/**
	 * Same pattern as the panoramic band: the coordinate buffer is rewritten only inside
	 * updateData, and the geometry argument is ignored.
	 */
	public void updateGeometry ( ) {

		GeometryArray geometryArray = ( GeometryArray ) m_Plane.getGeometry ();

		geometryArray.updateData ( new GeometryUpdater () {

			public void updateData ( Geometry geometry ) {
				// Update the geometry.
				updateCoordinates ();
			}

		} );
	}
}
