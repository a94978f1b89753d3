/*
 * Turns a region's settings into a lit Java 3D surface. The constructor copies colour, sizes,
 * thresholds and filter options from a RegionModel, and createShape builds the Shape3D from a
 * voxel volume. changed and colorChanged compare a newer model with those copies, so the caller
 * can choose between rebuilding and recolouring. createShape must run before getShape returns a
 * shape and before changeColor, which dereferences it.
 */
package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.RegionModel;

public class RegionShape {

	private Shape3D m_Shape;
	private Color m_Color;

	private float m_PixelSize;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private int m_RendererType;
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	
	public RegionShape ( int rendType, float pixelSize, RegionModel rm ) {
		
		m_Color = rm.getColor ();
		m_PixelSize = pixelSize;		
		m_SizeX = ( int ) rm.getSizeX ();
		m_SizeY = ( int ) rm.getSizeY ();
		m_SizeZ = ( int ) rm.getSizeZ ();

		m_GlobalThreshold = rm.getGlobalThreshold ();
		m_LocalThreshold = rm.getLocalThreshold ();
		m_FilterOptions = rm.getFilterOptions ();

		m_RendererType = rendType;
	}
	
	/**
	 * Passes MarchingCubes the volume, a fixed level of 50, the stored sizes, and m_PixelSize as
	 * the spacing on all three axes, then prints the elapsed seconds. scale goes only to
	 * getShape3D.
	 */
	public void createShape ( short[][] blob, float scale, RotationMatrix matrix ) {

		MarchingCubes mc = new MarchingCubes ( true, matrix );
		
		long startTime = System.nanoTime();
				 
		mc.GenerateSurface2 ( blob, ( short ) 50, m_SizeX, m_SizeY, m_SizeZ,
				m_PixelSize, m_PixelSize, m_PixelSize );		
		Geometry geometry = mc.getShape3D ( scale );
		double execTime = ( System.nanoTime () - startTime ) * 1e-9;
		System.out.println ( "Marching Cubes time " + String.valueOf ( execTime ) );

		m_Shape = new Shape3D ( geometry, createAppearance () );

		m_Shape.setCapability ( 15 );
		m_Shape.setCapability ( 19 );
	}

	private Appearance createAppearance ()
	{		
		//create appearance
		Appearance regApp = new Appearance(); 
		
		// Set attributes for the polygons, such as wheter to show them solid or as a wireframe.			
		PolygonAttributes polygonAtt = new PolygonAttributes ();
		
		//enable lighting on both sides
		polygonAtt.setCullFace (PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip ( true );
		
		//set polygon mode
		polygonAtt.setPolygonMode ( PolygonAttributes.POLYGON_FILL );
		//
		regApp.setPolygonAttributes ( polygonAtt ); 
		
		// Load the material, specifying all its components.
		Material material = new Material();

		// Ambient darkens red twice but green and blue once, at 70% per step. Red 200 becomes 140,
		// then 98, or about 0.384 after dividing by 255. Diffuse darkens all three components
		// once.
		Color3f ambientColor = new Color3f(m_Color.darker().darker().getRed()/255f, m_Color.darker().getGreen()/255f, m_Color.darker().getBlue()/255f);
		Color3f diffuseColor = new Color3f(m_Color.darker().getRed()/255f, m_Color.darker().getGreen()/255f, m_Color.darker().getBlue()/255f);
		Color3f specularColor = new Color3f(1, 1, 1);

		material.setShininess( 20.5f );

		material.setAmbientColor(ambientColor );
		material.setDiffuseColor(diffuseColor );
		material.setSpecularColor(specularColor );

		//set capabilities
		material.setCapability ( Material.ALLOW_COMPONENT_READ  );
		material.setCapability ( Material.ALLOW_COMPONENT_WRITE );

		regApp.setMaterial ( material );

		return regApp;

	}	
	public Shape3D getShape ()
	{
		return m_Shape;
	}
	
	/**
	 * True when either threshold, the filter options or any size differs; colour is checked
	 * separately by colorChanged.
	 */
	public boolean changed ( RegionModel m )
	{
		if ( m.getGlobalThreshold() == m_GlobalThreshold &&
				m.getLocalThreshold() == m_LocalThreshold &&
				m.getFilterOptions() == m_FilterOptions &&
				m_SizeX == m.getSizeX() && m_SizeY == m.getSizeY() &&
				m_SizeZ == m.getSizeZ () ) {
			
			return false;
		}
		
		return true;
	}

	public boolean colorChanged ( Color c )
	{
		boolean changed = false;

		if ( !m_Color.equals ( c ) ) {
			changed = true;
		}

		return changed;
	}

	/**
	 * Replaces the whole appearance with a fresh Material from the new colour rather than editing
	 * the existing one.
	 */
	public void changeColor ( Color c )
	{
		m_Color = c;
		m_Shape.setAppearance ( createAppearance () );
	}
}
