/*
 * Loads an STL triangle mesh from a byte array or a file, detecting whether it is binary or text,
 * and builds Java 3D scene objects from it. The constructors probe the input with isBinarySTL,
 * then rewind or reopen it and pass it to parseBinaryFile or parseASCIIFile. Both parsers fill
 * vertices with three points per triangle and normals with each facet normal repeated once per
 * vertex. getShape and getBranchGroup turn vertices into a TriangleArray, let NormalGenerator
 * compute normals, and apply a material built from the stored color. setTransform needs
 * getBranchGroup to have run first, because it uses the transform group that method creates.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class STLObjectJ3D {

	private String 					m_Filename;
	/**
	 * Facet normals gathered by the text parser, one per facet; they are expanded to three per
	 * triangle once parsing ends.
	 */
	private Vector<Vector3f>  		m_Normals = new  Vector<Vector3f>();
    /**
     * Scratch buffers reused for every text line; if a line has fewer than three numbers, the
     * remaining slots keep the previous line's values.
     */
    private double[] 				m_TmpVertex = new double[3];
    private float[] 				m_TmpVertexNormals = new float[3];
    
    /**
     * Vertices gathered by the text parser in file order; getShape clears this list.
     */
    private Vector<Point3d>     m_verticesVector = new Vector<Point3d>();
	/**
	 * Flat triangle list: entries 3k, 3k+1 and 3k+2 form triangle k; getShape replaces it with a
	 * sorted copy.
	 */
	private Point3d[]     	vertices;
    private Vector3f[]    	normals; 
	private Shape3D			shapeSTL;
	private BranchGroup 	m_BranchGroup;
	private Switch				m_Switch;
	private TransformGroup	m_TransformGroup;
	private Transform3D		m_Transform;
	private Color3f 		m_Color;
	
	public STLObjectJ3D( byte[] stlBytes, Color3f color ){
		// With null input every array stays null, so getVertices returns null and getShape returns
		// null.
		if( stlBytes == null )
			return;
		ByteArrayInputStream bais = new ByteArrayInputStream( stlBytes );
		m_Color = color;
		if( isBinarySTL(bais) ) {
			// The probe has consumed bytes; reset returns to position 0, the default mark of a
			// ByteArrayInputStream, so the parser sees the header again.
			bais.reset();
			parseBinaryFile(bais);		
		} else {
			bais.reset();
			parseASCIIFile(bais);
		}
		bais = null;
	}
	
	public STLObjectJ3D( String filename, Color3f color ){
		m_Filename = filename;
		m_Color    = color;
		File f = new File(filename);
		// A missing file is not reported; vertices stays null.
		if( !f.exists() ) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream( f );
			if( fis != null ) {
				if( isBinarySTL(fis) ) {
					// The probe has read part of the stream and closed it through its
					// DataInputStream, so a fresh stream is opened before parsing.
					fis.close();
					fis = new FileInputStream( f );
					parseBinaryFile(fis);		
				} else {
					fis.close();
					fis = new FileInputStream( f );
					parseASCIIFile(fis);
				}
			}
			fis.close();
			fis = null;
		} catch (Exception e) {
			// Errors are printed and the object keeps whatever arrays parsing had already set.
			e.printStackTrace(System.out);
		}
	}
	
	public Point3d[] getVertices() {
		return vertices;
	}
	
	public Vector3f[]  getNormals() {
		return normals;
	}
	
	/**
	 * Looks for "ASCII" or "BINARY" in the 80-byte header first; failing that, it scans the
	 * following 80-byte blocks and returns true at the first byte that is neither printable nor
	 * whitespace. For text-only input, or on an I/O error, it returns false. Every return path
	 * except the error path closes the stream.
	 */
	private boolean isBinarySTL( InputStream in ) {
		boolean retValue = false;
		DataInputStream dis = null;
		byte[] charBuffer = new byte[80];
		try {
			dis = new DataInputStream( in );
			dis.read(charBuffer, 0, 80);
			String headerStr = new String(charBuffer);
			if (headerStr.toUpperCase().indexOf("ASCII") >= 0) {
				// This is an ASCII file
				dis.close();
				return false;
			} else if (headerStr.toUpperCase().indexOf("BINARY") >= 0) {
				// This is an Binary file
				dis.close();
				return true;
			}
			while (dis.read(charBuffer, 0, 80) > 0) {
				for (int i = 0; i < charBuffer.length; i++) {
					// Java bytes are signed, so any byte of 128 or above reads as negative and
					// counts as non-text; for example 0x80 reads as -128.
					if ( (!((charBuffer[i] < 32) || (charBuffer[i] > 165))) || Character.isWhitespace(charBuffer[i]) ) continue;
					// This is a BINARY STL file
					dis.close();
					return true;
				}
			}
		} catch(IOException ioe) {
			if (dis != null) try {
				dis.close();
			} catch(IOException ioe2) {
				// we did our best to find out
			}
		}
		return retValue;
	}

	/**
	 * Layout: an 80-byte header, an unsigned little-endian 32-bit triangle count, then for each
	 * triangle twelve little-endian floats (normal, then three vertices) and a 2-byte attribute.
	 */
	public boolean parseBinaryFile( InputStream in ) {
		DataInputStream dis = null;
		try {
			// A 1 MiB buffer keeps the many 4-byte reads from each reaching the underlying stream.
			dis = new DataInputStream( new BufferedInputStream(in,1024*1024) );
			byte[] stlHeader = new byte[0x50];
			byte[] triCount  = new byte[0x04];
			int attribute = 0;
			dis.read(stlHeader,0,0x50);
			dis.read(triCount,0,0x04);
			long triangles = extractUnsigned32(triCount);
			// Each triangle needs three array slots, so the count must stay at or below
			// Integer.MAX_VALUE / 3; for example, 715,827,883 triangles would need 2,147,483,649
			// slots, which is more than an array can hold.
			if( triangles > Integer.MAX_VALUE / 3 ) {
				dis.close();
				return false;
			}
			Vector<Point3d>  vertexList = new Vector<Point3d>();
			Vector<Vector3f> normalList = new Vector<Vector3f>();
			float x=0,y=0,z=0;
			for( int objects = 0; objects < triangles; objects++) {
				try {
					dis.read(triCount,0,0x04);
					// The cast back to int keeps the raw bit pattern, which intBitsToFloat
					// reinterprets as an IEEE float.
					x = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					y = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					z = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					Vector3f n = new Vector3f(x,y,z);
					// The same normal is added three times so that normals lines up index for
					// index with vertices.
					normalList.add(n);
					normalList.add(n);
					normalList.add(n);
					
					dis.read(triCount,0,0x04);
					x = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					y = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					z = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					vertexList.add(new Point3d(x,y,z));
					dis.read(triCount,0,0x04);
					x = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					y = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					z = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					vertexList.add(new Point3d(x,y,z));
					dis.read(triCount,0,0x04);
					x = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					y = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount,0,0x04);
					z = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					vertexList.add(new Point3d(x,y,z));
					// readUnsignedShort advances past the two attribute bytes.
					attribute = dis.readUnsignedShort();
				} catch (EOFException eof ) {
					dis.close();
					return false;
				}
			}
			vertices = vertexList.toArray(new Point3d[vertexList.size()]);
			normals  = normalList.toArray(new Vector3f[normalList.size()]);
			dis.close();
	    }catch (IOException e) {
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * Masking with 0xff stops sign extension. Because bigEndian is false, byte 0 is the lowest
	 * byte: bytes 01 00 00 00 give 1, and FF FF FF FF give 4294967295.
	 */
	final long extractUnsigned32(byte[] buffer) {
		final boolean bigEndian  = false; 
		long v1 = buffer[0] & 0xffl;
		long v2 = buffer[1] & 0xffl;
		long v3 = buffer[2] & 0xffl;
		long v4 = buffer[3] & 0xffl;

		if (bigEndian) return (((((v1 << 8 | v2) << 8) |
				v3) << 8) | v4);
		else           return (((((v4 << 8 | v3) << 8) |
				v2) << 8) | v1);
	}

	
    /**
     * Trims each line and matches keyword prefixes without regard to case; "facet normal" lines
     * add a normal and "vertex" lines add a point. It appends to the instance lists, which persist
     * until getShape clears them.
     */
    public boolean parseASCIIFile( InputStream in ) {
        int nVtxCount = 0;
        boolean errorOccurred = false;

        try 
        {
        	BufferedReader input = new BufferedReader( new InputStreamReader(in) );

            try 
            {
                String line = null;
                String tempLine = "";
                int lineLength = 0;

                while ((line = input.readLine()) != null) 
                {
					line = line.trim();
                    lineLength = line.length();
					if( lineLength> 11)
	                    line.substring(0,12);

                    if( (lineLength > 4) &&
                        (line.substring(0,4).equalsIgnoreCase("SOLID")) ) 
                    {
                        tempLine = line.substring( 4, line.length() ).trim();
                    }
                    else if( (lineLength > 11) &&
                             (line.substring(0,12).equalsIgnoreCase("FACET NORMAL")) ) 
                    {
                        tempLine = line.substring( 12, line.length() ).trim();
                        StringTokenizer st = new StringTokenizer(tempLine);

                        int i = 0;
                        // A token that is not a number throws NumberFormatException; the outer
                        // catch records it and the method returns false.
                        while ((i < 3) && st.hasMoreTokens()) 
                        {
                            m_TmpVertexNormals[i++] = 
                                Float.valueOf(st.nextToken()).floatValue();
                        }
						Vector3f p = new Vector3f(m_TmpVertexNormals);
						m_Normals.add(p);
                    }
                    else if( (lineLength > 9) &&
                             (line.substring(0,9).equalsIgnoreCase("OUTER LOOP")) ) 
                    {
                        tempLine=line.substring( 9, line.length() ).trim();
                    }
                    else if( (lineLength > 5) &&
                             (line.substring(0,6).equalsIgnoreCase("VERTEX")) ) 
                    {
                        tempLine=line.substring( 6, line.length() ).trim();
                        StringTokenizer st = new StringTokenizer(tempLine);

                        int i = 0;
                        while ((i < 3) && st.hasMoreTokens()) 
                        {
                            m_TmpVertex[i++] = Double.valueOf
                                                        (st.nextToken()).doubleValue();
                        }
						Point3d p = new Point3d(m_TmpVertex);
						m_verticesVector.add(p);
						if( ++nVtxCount == 3 ) {
							nVtxCount = 0;
						}
                    }
                    else if( ((lineLength > 6) &&
                             (line.substring(0,6).equalsIgnoreCase("ENDLOOP"))) ||
                             ((lineLength > 7) &&
                             (line.substring(0,7).equalsIgnoreCase("ENDFACET"))) ||
                             ((lineLength > 7) &&
                             (line.substring(0,7).equalsIgnoreCase("ENDSOLID")))    ) {
                    }
                }
            } 
            catch(Exception e) 
            {
					e.printStackTrace();
                errorOccurred = true; // Error
            } finally {
                // The reader is closed whether or not parsing failed.
                input.close();
            }
        } catch(IOException ex) {
			ex.printStackTrace();
        	return false;
        }

        if( errorOccurred == true ) 
        {
            return false;
        }
		vertices = new Point3d[m_verticesVector.size()];
		// Each facet k fills slots 3k to 3k+2; for example, two facets give six entries.
		normals = new Vector3f[m_Normals.size()*3];
		for( int i = 0; i < m_verticesVector.size(); i++ ) {
			vertices[i] = m_verticesVector.get(i);
		}
		for( int i = 0; i < normals.length/3; i++ ) {
			normals[3*i+0] = m_Normals.get(i);
			normals[3*i+1] = m_Normals.get(i);
			normals[3*i+2] = m_Normals.get(i);
		}

        return true;
    }

	/**
	 * Ambient and diffuse colors come from m_Color and the specular color is white; m_Color is
	 * read at the time of the call.
	 */
	private Appearance createAppearance() {		
		Appearance appear = new Appearance(); 

		Material material = new Material();
		Color3f ambientColor = new Color3f( m_Color );
		Color3f diffuseColor = new Color3f( m_Color );
		Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
	    material.setShininess(120.5f);
	    material.setAmbientColor(ambientColor);
	    material.setDiffuseColor(diffuseColor);
	    material.setSpecularColor(specularColor);
	    
		material.setCapability(0);

		material.setCapability(1);

		appear.setMaterial(material);
		
		PolygonAttributes po = new PolygonAttributes();
		// CULL_NONE draws both faces, so triangles stay visible whatever their winding order.
		po.setCullFace(PolygonAttributes.CULL_NONE);
		appear.setPolygonAttributes(po);
        
		return appear;
	}
	
	/**
	 * Affects only shapes and branch groups built after this call.
	 */
	public void setColor( Color3f color ) {
		m_Color = color;
	}
	
	/**
	 * Needs at least three vertices. Each triangle is keyed by its largest z and largest x; the
	 * vertices field is rewritten in sorted order before the geometry is built.
	 */
	public Shape3D getShape() {
		if( vertices == null || vertices.length < 3 ) return null;

		System.out.println("STLObjectJ3D:getShape:Z-order sort:vertices:"+vertices.length);
		class Blob {
			int index;
			double maxx;
			double maxz;

			public Blob() {}
		}
		// Sort the triangles by their largest z (compared as int), then by their largest x
		Blob[] verts_blob = new Blob[vertices.length/3];
		for( int i=0, j = 0; i < vertices.length; ) {
			verts_blob[j] = new Blob();
			double maxz = vertices[i].z;
			if( vertices[i+1].z > maxz ) maxz = vertices[i+1].z;
			if( vertices[i+2].z > maxz ) maxz = vertices[i+2].z;
			verts_blob[j].maxz = maxz;
			double maxx = vertices[i].x;
			if( vertices[i+1].x > maxx ) maxx = vertices[i+1].x;
			if( vertices[i+2].x > maxx ) maxx = vertices[i+2].x;
			verts_blob[j].maxx = maxx;
			verts_blob[j].index = i;
			i += 3;
			j++;
		}
		// Arrays.sort is stable for objects, so triangles with equal keys keep their earlier
		// order.
		Arrays.sort(verts_blob, new Comparator() {
			public int compare(Object o1, Object o2) {
				Blob b1 = (Blob)o1;
				Blob b2 = (Blob)o2;
				// The z values are compared after truncation to int, so 2.3 and 2.9 tie and are
				// then ordered by largest x, while 2.9 and 3.1 are ordered by z.
				if( (int)b1.maxz == (int)b2.maxz) {
					double v = b1.maxx - b2.maxx;
					return v == 0 ? 0 : v < 0 ? -1 : 1;
				} else {
					double v = b1.maxz - b2.maxz;
					return v == 0 ? 0 : v < 0 ? -1 : 1;
				}
			}
		});
		Point3d new_verts[] = new Point3d[vertices.length];
		for( int i = 0; i < verts_blob.length; i++ ) {	
			int ind = verts_blob[i].index;
			new_verts[i*3+0] = vertices[ind+0];
			new_verts[i*3+1] = vertices[ind+1];
			new_verts[i*3+2] = vertices[ind+2];
		}
		vertices = new_verts;
		verts_blob = null;

		System.out.println("STLObjectJ3D:getShape:Z-order sort");
				
		TriangleArray myTris = new TriangleArray(vertices.length, TriangleArray.COORDINATES);
		myTris.setCoordinates(0, vertices);

		// NormalGenerator computes normals from the triangle geometry itself.
		GeometryInfo gi = new GeometryInfo(myTris);

		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);

		GeometryArray result = gi.getGeometryArray();
		Appearance ap = createAppearance();
		
		shapeSTL = new Shape3D(result, createAppearance());

		shapeSTL.setCapability( 18 );
		shapeSTL.setCapability( 14 );
		shapeSTL.setCapability( 19 );
		shapeSTL.setCapability( 15 );
		shapeSTL.setCapability( 12 );
		shapeSTL.setCapability( 13 );
		
		
	    shapeSTL.setPickable(true);

	    // Only the text-parser lists are cleared; the sorted vertices array is kept for later
	    // calls.
	    m_verticesVector.clear();
	    m_Normals.clear();
		System.out.println("STLObjectJ3D:getShape:shape geometry:"+((TriangleArray)shapeSTL.getGeometry()).getVertexCount());
		return shapeSTL;
	}
	

	/**
	 * Creates a new BranchGroup, Switch, TransformGroup and Shape3D on each call and stores them
	 * in the fields, so setTransform acts on the most recent group. It uses vertices as they
	 * stand, which means sorted order only if getShape ran first, and it needs parsing to have set
	 * vertices.
	 */
	public BranchGroup getBranchGroup() {
		m_BranchGroup = new BranchGroup();
		m_BranchGroup.setCapability(14);
		m_BranchGroup.setCapability(13);
		m_BranchGroup.setCapability(17);

		m_Switch = new Switch();
		m_Switch.setCapability(18);
		// -2 is Switch.CHILD_ALL, so every child is rendered.
		m_Switch.setWhichChild(-2);
		m_TransformGroup = new TransformGroup();
		m_TransformGroup.setCapability(17);
		m_TransformGroup.setCapability(18);

		Transform3D translation = new Transform3D();
		// Built from a new Transform3D, so it starts as the identity transform.
		m_Transform = new Transform3D(translation);

		TriangleArray myTris = new TriangleArray(vertices.length, TriangleArray.COORDINATES);
		myTris.setCoordinates(0, vertices);
		
		GeometryInfo gi = new GeometryInfo(myTris);
        
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);

		GeometryArray result = gi.getGeometryArray();
		
		shapeSTL = new Shape3D(result, createAppearance());		

		m_TransformGroup.setTransform(m_Transform);
		m_TransformGroup.addChild(shapeSTL);
		m_Switch.addChild(m_TransformGroup);
		m_BranchGroup.addChild(m_Switch);

		return m_BranchGroup;
	}
	
	/**
	 * Needs a prior getBranchGroup call; before that m_TransformGroup is null.
	 */
	public void setTransform( Transform3D transform ) {
		m_TransformGroup.setTransform(transform);
	}
}
