package torrotor.surfacescan;

import edu.wlu.cs.levy.CG.KDTree;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * This class computes, for each point of grid A, the signed distance to the nearest triangle of
 * grid B and maps those distances to colors. The distances are computed in the constructor.
 */
public class SurfaceDeviationCalculator {
	/**
	 * KD tree over the points of set B, used for nearest neighbour search.
	 */
	KDTree<Integer> m_KDTree;
	/**
	 * Point set which requests a deviation color map from set B. Dims are m_DimX_A and m_DimY_A.
	 */
	Point3d[] m_A;
	/**
	 * Point set which is used to calculate the deviation from. Dims are m_DimX_B and m_DimY_B.
	 */
	Point3d[] m_B;
	int m_DimX_B = 0;
	int m_DimY_B = 0;
    int m_DimX_A = 0;
    int m_DimY_A = 0;


	/**
	 * Array of signed distances between all points in A and the closest triangles in B.
	 */
	double[] m_DistanceArray = null;
	
	/**
	 * 256-entry color LUT running from dark red over red, yellow, green and cyan to dark blue.
	 */
	static Color3f[] m_PseudoLUT = null;
	static
	{
		// The LUT is static and shared by all instances. It is filled once when the class loads.
		m_PseudoLUT = new Color3f[256];
		Color[] colors = { new Color(0.35f,0f,0f), new Color(1f,0f,0f), new Color(1f,1f,0.4f), new Color(0f,1f,0f), new Color(0.2f,1f,1f), new Color(0f,0f,1f), new Color(0f,0f,0.35f) };
		// Only the x coordinates are read. They place the seven colors in sixths of the range, so
		// green sits at 0.5, the LUT middle where zero deviation lands.
		Point2D[] points = { new Point2D.Double(0,10),
							new Point2D.Double(0.1666,10),
							new Point2D.Double(0.3333,10),
							new Point2D.Double(0.5,10),
							new Point2D.Double(0.6666,10),
							new Point2D.Double(0.8333,10),
						    new Point2D.Double(1, 10)};
	    SurfaceDeviationCalculator.calculatePseudoLUT(m_PseudoLUT, points, colors);
	}
	
	/**
	 * Temporary variables to reduce calculation overhead
	 */
	Vector3d m_Diff = null;
	Vector3d m_Edge0 = null;
	Vector3d m_Edge1 = null;
	Vector3d m_CrossVec = null;
	Vector3d m_V0Vec = null;
	Vector3d m_PointVec = null;
	
	
	/**
	 * Normals of the points in A.
	 */
	Vector3f[] m_Normals;
	
	/**
	 * A and normals are indexed together. B is a row-major grid of dimX_B by dimY_B. Null entries
	 * mark undefined points.
	 */
	public SurfaceDeviationCalculator(Vector3f[] normals, Point3d[] A, Point3d[] B, int dimX_B, int dimY_B, int dimX_A, int dimY_A) {
		m_Normals = normals;
		m_A = A;
		m_B = B;
		m_DimX_B = dimX_B;
		m_DimY_B = dimY_B;
        m_DimX_A = dimX_A;
        m_DimY_A = dimY_A;
		// The array holds one signed distance per point of A, in the same order.
		m_DistanceArray = new double[m_A.length];
		m_Diff = new Vector3d();
		m_Edge0 = new Vector3d();
		m_Edge1 = new Vector3d();
		m_CrossVec = new Vector3d();
		m_V0Vec = new Vector3d();
		m_PointVec = new Vector3d();
		
		//Build k-d tree over comparison set B
		createKDTree(m_B);
		
		//now compute
		calculateDistanceArray();
	}
	
	/**
	 * After this the instance keeps its input arrays but can no longer compute distances or hand
	 * out colors.
	 */
	public void cleanUp() {
		m_KDTree = null;
		m_DistanceArray = null;
		m_Diff = null;
		m_Edge0 = null;
		m_Edge1 = null;
		m_CrossVec = null;
		m_V0Vec = null;
		m_PointVec = null;
	}
	
	/**
	 * Fills a LUT of 256 entries with gradients between the given colors. The x coordinate of
	 * each entry in <i>points</i> gives the position of the color with the same index in the
	 * interval <0 ... 1>. Some examples:
	 * -2 color entries, i.e. greyscale: colors = [black; grey]; points = [0.0; 1.0];
	 * -3 color entries, i.e. traffic light: colors = [red; yellow; green]; points = [0.0; 0.5; 1.0]
	 * 
	 * @param lut array receiving the 256 colors
	 * @param points positions of the colors
	 * @param colors colors of the gradient
	 * @return false if points or colors are missing, true otherwise
	 */
	public static  boolean calculatePseudoLUT(Color3f[] lut, Point2D[] points, Color[] colors) {
		if(points == null || colors == null) return false;
		if(lut == null) lut = new Color3f[256];		
		
        // A 256x1 image serves as a buffer so Java2D draws the gradients. Each pixel then becomes
        // one LUT entry.
        BufferedImage b  = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bg2 = b.createGraphics();
        // Pixels left of the first position keep the first color.
        bg2.setPaint(colors[0]);
        bg2.fillRect(0, 0, 256, 1);
        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = new Point2D.Double(0, 0);
        for (int i = 0 ; i < colors.length - 1 ; i ++)
        {
        	 if(points[i] == null || colors[i] == null) return false;
             p1.setLocation(points[i].getX() * 256, 0);
             p2.setLocation(points[i + 1].getX() * 256, 0);
             GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i + 1]);
           
            int width = (int)p2.getX();
            // The last segment is widened to reach pixel 255, so the right end takes the final
            // color.
            if(i == colors.length - 2) width = 256 - (int)p1.getX();
            bg2.setPaint(gp);
            bg2.fill(new Rectangle((int)p1.getX(), 0, width, 1));
        }
        
        for(int i = 0;i<256;i++) {
        	// getRGB returns packed ARGB, and this Color constructor ignores the alpha byte.
        	Color rgb = new Color(b.getRGB(i, 0));
        	lut[i] = new Color3f(rgb);
        }
        bg2.dispose();
        return true;
	}
	
	/**
	 * Creates and returns a 16x128 image showing the deviation color scale, which can be
     * drawn onto other frames.
	 * @return the color scale image
	 */
	public static BufferedImage getDeviationColorMap() {
		BufferedImage image = new BufferedImage(16, 128, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = (Graphics2D)image.getGraphics();
		
		float[] colorArray = { 0,0,0 };
		for(int i = 0;i<128;i++)
		{
			// Every second LUT entry is drawn, so the 128 rows run from index 0 (dark red, top
			// row) to index 254.
			m_PseudoLUT[2*i].get(colorArray);
		    Color color = new Color(colorArray[0], colorArray[1], colorArray[2]);
            g2d.setColor(color);
		    g2d.drawLine(0,i, image.getWidth(), i);
		}
		  			
		return image;
	}
	
	/**
	 * Returns the deviation color for the slice image
	 */
	public Color3f[] getDeviationColorArray(double spectrumWidth, Color3f[] resultColors) {
		if(resultColors == null) resultColors = new Color3f[m_A.length];
		
				
		// The loop runs over resultColors, so a passed array must not be longer than m_A. Entries
		// that already exist are reused instead of reallocated.
		for(int i = 0;i<resultColors.length;i++)
		{
			if(resultColors[i] == null) resultColors[i] = new Color3f();
			
			// Undefined points of A and failed nearest searches are shown in black.
			if(Double.isNaN(m_DistanceArray[i])) { //distance was undefined
				resultColors[i].set(Color.BLACK);
			}
			else { //distance is resolvable
				double dist = m_DistanceArray[i];
				// spectrumWidth must be positive. The clamp keeps the value in [-spectrumWidth,
				// spectrumWidth], so it maps to LUT indices 0 to 255.
				if(dist <  -spectrumWidth) { //underslope
					dist = -spectrumWidth;
				}
				else if(dist > spectrumWidth) { //overslope
					dist = spectrumWidth;
				}
				
				//Normalize value to 8 bit range
				double dpos = (dist / spectrumWidth) * 127.5;
				//Add green offset:
				dpos = dpos + 127.5;
				// Example with spectrumWidth 2: dist 1 gives 63.75 + 127.5 = 191.25 and index 191.
				// Dist 0 gives index 127, near the green at the middle of the LUT. Dist -2 gives
				// index 0, dark red.
				int pos = (int)dpos;
				if(pos < 0) pos = 0;
				else if(pos > 255) pos = 255;
				resultColors[i].set(m_PseudoLUT[pos]);
			}
		}
		
		return resultColors;
	}
		
	
	/**
	 * Calculates the local deviation of set A from base set B and stores
	 * the result in a preallocated array of signed distances. If no positional correlation can be found,
	 * NaN is written into the array.
	 * For each point in A the closest point in B is found using the k-d tree, then the distance
	 * to each triangle of B around that point is computed and the minimum is used.
	 */
	public void calculateDistanceArray() {
		// The constructor builds the tree before its first call here. After cleanUp this returns
		// at once.
		if(m_KDTree == null) return;
		
		int x = 0;
		int y = 0;
		int closestTriangle = 0;
		double minSquaredDistance = Double.MAX_VALUE;
		int minV0 = 0;
		int minV1 = 0;
		int minV2 = 0;
		// This one-element array is an out parameter of findClosestPoint. Its value is not read in
		// this loop.
		double[] minDistSquared = new double[]{0};
		
		
		for(int i = 0; i < m_A.length;i++) {
			minSquaredDistance = Double.MAX_VALUE;
			if(m_A[i] == null) m_DistanceArray[i] = Double.NaN; //writes NaN for undefined points in A
			else {
				// -1 marks that no triangle has been accepted. The checks below set 1 to 6 only
				// for a triangle whose three vertices are all defined.
				closestTriangle = -1;

			    //Find point in B which is nearest to the point in comparison set A
			    //It is computed using the KD-Tree constructed before
				int indexOfClosestInB = findClosestPoint(m_A[i], minDistSquared);
				
				if(indexOfClosestInB < 0) m_DistanceArray[i] = Double.NaN; //writes NaN if no closest point was found
				else {
					//Calculate the closest triangle around the closest point - this is done by computing
					//the distance to each of the adjacent triangles and selecting the one with the minimum distance
					x = indexOfClosestInB % m_DimX_B;
					// B is read row-major, index = y * m_DimX_B + x. With m_DimX_B = 10, index 23
					// gives x = 3, y = 2. m_B.length must equal m_DimX_B * m_DimY_B for the
					// neighbour indices below to stay in range.
					y = indexOfClosestInB / m_DimX_B;

					// The six checks cover the fan of triangles around the vertex in a grid split
					// along diagonals from lower left to upper right: up/left, left/down-left,
					// down-left/down, down/right, right/up-right, up-right/up. Each guard drops
					// the triangles that would leave the grid at a border.
					if(x > 0 && y > 0) {  //upper left quad to the right
						int v0 = indexOfClosestInB;
						int v1 = indexOfClosestInB - m_DimX_B;
						int v2 = indexOfClosestInB - 1;
						
						//check whether verts are defined
						if(m_B[v0] != null && m_B[v1] != null && m_B[v2] != null)
						{
							double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2],m_A[i]);
							if(distSquared < minSquaredDistance) {
								minSquaredDistance = distSquared;
								closestTriangle = 1;	
								minV0 = v0;
								minV1 = v1;
								minV2 = v2;
							}
						}
					}

					if(x > 0 && y < m_DimY_B - 1) { //upper left quad to the right lower triangle
						int v0 = indexOfClosestInB;
						int v1 =  indexOfClosestInB - 1;
						int v2 =  indexOfClosestInB + m_DimX_B - 1;

						//check whether verts are defined
						if(m_B[v0] != null && m_B[v1] != null && m_B[v2] != null)
						{
							double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2],m_A[i]);
							if(distSquared < minSquaredDistance) {
								minSquaredDistance = distSquared;
								closestTriangle = 2;	
								minV0 = v0;
								minV1 = v1;
								minV2 = v2;
							}
						}	
					}

					if(x > 0 && y < m_DimY_B - 1) { //bottom left quad to the right upper triangle
						int v0 = indexOfClosestInB;
						int v1 =  indexOfClosestInB + m_DimX_B - 1;
						int v2 =  indexOfClosestInB + m_DimX_B;

						//check whether verts are defined
						if(m_B[v0] != null && m_B[v1] != null && m_B[v2] != null)
						{
							double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2],m_A[i]);
							if(distSquared < minSquaredDistance) {
								minSquaredDistance = distSquared;
								closestTriangle = 3;	
								minV0 = v0;
								minV1 = v1;
								minV2 = v2;
							}
						}
					}
					
					
					if(x < m_DimX_B-1 && y < m_DimY_B - 1) { //bottom left quad to the right down triangle
						int v0 = indexOfClosestInB;
						int v1 =  indexOfClosestInB + m_DimX_B;
						int v2 =  indexOfClosestInB + 1;

						//check whether verts are defined
						if(m_B[v0] != null && m_B[v1] != null && m_B[v2] != null)
						{
							double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2],m_A[i]);
							if(distSquared < minSquaredDistance) {
								minSquaredDistance = distSquared;
								closestTriangle = 4;
								minV0 = v0;
								minV1 = v1;
								minV2 = v2;
							}
						}
					}
					
					
					if(x < m_DimX_B - 1 && y > 0) { //bottom right quad to the left lower triangle
						int v0 = indexOfClosestInB;
						int v1 =  indexOfClosestInB + 1;
						int v2 =  indexOfClosestInB - m_DimX_B + 1;
					
						//check whether verts are defined
						if(m_B[v0] != null && m_B[v1] != null && m_B[v2] != null)
						{
							double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2],m_A[i]);
							if(distSquared < minSquaredDistance) {
								minSquaredDistance = distSquared;
								closestTriangle = 5;
								minV0 = v0;
								minV1 = v1;
								minV2 = v2;
							}
						}
					}
					
					
					if(x < m_DimX_B - 1 && y > 0) { //bottom right quad to the left upper triangle
						int v0 = indexOfClosestInB;
						int v1 =  indexOfClosestInB - m_DimX_B + 1 ;
						int v2 =  indexOfClosestInB - m_DimX_B;

						//check whether verts are defined
						if(m_B[v0] != null && m_B[v1] != null && m_B[v2] != null)
						{
							double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2],m_A[i]);
							if(distSquared < minSquaredDistance) {
								minSquaredDistance = distSquared;
								closestTriangle = 6;
								minV0 = v0;
								minV1 = v1;
								minV2 = v2;
							}
						}
					}


					/*
					 * Now that the closest triangle has been found, the sign of the distance is
					 * computed by inserting the center of the closest triangle into the plane through A[i]
					 * with the normal of A[i]. The result tells whether the triangle lies above or below that plane.
					 */
					if(closestTriangle > 0) {
						// The sign is positive when the centroid of the closest triangle lies on
						// the side of the plane through A[i] that m_Normals[i] points to, and
						// negative on the other side. It is zero on the plane, which also makes
						// the distance 0. m_Normals needs a non-null entry for each defined point
						// of A.
						Vector3f V0Vec = new Vector3f(m_A[i]);

						//compute plane equation d of the plane through A[i]
						double d = -m_Normals[i].dot(V0Vec);


						//Compute approximated position of closest triangle
						Vector3f pointVec = new Vector3f((float)(m_B[minV0].x+m_B[minV1].x+m_B[minV2].x),
								(float)(m_B[minV0].y+m_B[minV1].y+m_B[minV2].y),
								(float)(m_B[minV0].z+m_B[minV1].z+m_B[minV2].z));

						// The sum of the three vertices divided by 3 is the centroid of the
						// triangle.
						pointVec.scale(1.0f/3.0f);
						//insert point in plane equation to find out whether the given point is on the plane, above and below
						//0 means that the point is on the plane
						int direction = (int)Math.signum(m_Normals[i].dot(pointVec) + d); 
						// minSquaredDistance is the squared Euclidean distance, so its root is the
						// unsigned distance in the units of the points.
						m_DistanceArray[i] = direction * Math.sqrt(minSquaredDistance);
						
					}
					else {
						//no defined triangle around the closest point
						m_DistanceArray[i] = Double.NaN;
						System.out.println("SurfaceDeviationCalculator:calculateDistanceArray() - Could not find triangle.");
					}
				}
			}
		}
	}
	//Specific KD-Tree Construction Method
	protected void createKDTree(Point3d[] mesh)
	{
		//Now create KD-Tree from the given mesh
		m_KDTree = null;
		m_KDTree = new KDTree<Integer>(3);
		
		for(int i = 0;i<mesh.length;i++) {
			if(mesh[i] != null) {
				double[] key = { mesh[i].x, mesh[i].y, mesh[i].z };
				try {
					// The stored value is the index into m_B, which findClosestPoint uses
					// directly. A point whose insert throws is left out and can never be returned
					// as a nearest neighbour.
					m_KDTree.insert(key, new Integer(i));
				} catch (Exception e) {
					//points that cannot be inserted are skipped
				}
			}
		}
	}
	
	//Linear search which finds the closest point in B for a certain point in A
	private int findClosestPoint2(Point3d point, double[] minDistSquared)
	{
		int closestPoint = -1;
		
		double minDist = Double.MAX_VALUE;
		double dist = 0;
		for(int i = 0;i<m_B.length;i++)
		{
			if(m_B[i] != null) {
				dist = m_B[i].distanceSquared(point);
				if( dist < minDist)
				{
					minDist = dist;
					closestPoint = i;
				}
			}
		}
		
		if(m_B[closestPoint] == null || minDistSquared == null || minDistSquared.length <= 0)
			minDistSquared[0] = Double.NaN;
		else minDistSquared[0] = minDist;
		
		
		return closestPoint;
	}

	//K-D tree call to get near neighbour
	private int findClosestPoint(Point3d point, double[] minDistSquared)
	{
		double[] key = new double[3];
		int closestPoint = -1;
		
		try { 
			key[0] = point.x; key[1] = point.y; key[2] = point.z;
			// Any exception thrown before this assignment completes leaves closestPoint at -1,
			// which calculateDistanceArray turns into NaN.
			closestPoint = m_KDTree.nearest(key).intValue();
			
			if(m_B[closestPoint] == null || minDistSquared == null || minDistSquared.length <= 0)
				minDistSquared[0] = Double.NaN;
			else minDistSquared[0] = point.distanceSquared(m_B[closestPoint]);
		}
		catch (Exception kse) {
			System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
		}
		
		return closestPoint;
	}
	
	/**
	 * Computes the shortest squared distance from a given point to the triangle <V0, V1, V2>.
	 * 
	 * The problem is solved as finding the minimum of
	 * || (V0 + s*(V1 - V0) + t*(V2 - V0)) - Point ||^2
	 * with the conditions (s >= 0) && (t >= 0) && (s + t <= 1).
	 * Depending on the signs of s, t and 1 - s - t, the minimum lies inside the triangle
	 * (region 0) or on one of its edges or vertices (regions 1 to 6).
	 */
	public double getSquaredPntDistFromTriangle(Point3d V0, Point3d V1, Point3d V2, Point3d point) 
	{
		double sqrDistance;
		// The scratch vectors are shared fields, so calls on one instance must not run at the same
		// time. A call after cleanUp throws.
		Vector3d diff = m_Diff;
		diff.sub(V0, point);
		Vector3d edge0 = m_Edge0;
		edge0.sub(V1, V0);
		Vector3d edge1 = m_Edge1;
		edge1.sub(V2, V0);
		double a00 = edge0.lengthSquared(); //|| V1 - V0 || ^ 2
	        double a01 = edge0.dot(edge1); //<V1 - V0, V2 - V0>
	        double a11 = edge1.lengthSquared();
	        double b0 = diff.dot(edge0);
	        double b1 = diff.dot(edge1);
	        double c = diff.lengthSquared(); //<V0 - Point, V0 - Point>
	        double det = Math.abs(a00 * a11 - a01 * a01);
	        double s = a01 * b1 - a11 * b0;
	        double t = a01 * b0 - a00 * b1;

	    	
	        // s and t are still scaled by det here. The true parameters are s/det and t/det, so s
	        // + t <= det tests s + t <= 1 without dividing first.
	        if (s + t <= det) {
	        	if (s < 0.0) {
	        		if (t < 0.0) { //region 4
	        			if (b0 < 0.0) {
	        				t = 0.0;

	        				if (-b0 >= a00) {
	        					s = 1.0;
	        					sqrDistance = a00 + (2.0)*b0 + c;
	        				}
	        				else {
	        					// Along edge V0-V1 (t = 0) the quadratic has its minimum at s =
	        					// -b0/a00, where its value reduces to b0*s + c.
	        					s = -b0/a00;
	        					sqrDistance = b0*s + c;
	        				}
	        			}
	        			else {
	        				s = 0.0;
	        				if (b1 >= 0.0) {
	        					t = 0.0;
	        					sqrDistance = c;
	        				}
	        				else if (-b1 >= a11) {
	        					t = 1.0;
	        					sqrDistance = a11 + (2.0)*b1 + c;
	        				}
	        				else {
	        					t = -b1/a11;
	        					sqrDistance = b1*t + c;
	        				}
	        			}
	        		}
	        		else { //region 3
	        			s = 0.0;
	        			if (b1 >= 0.0) {
	        				t = 0.0;
	        				sqrDistance = c;
	        			}
	        			else if (-b1 >= a11) {
	        				t = 1.0;
	        				sqrDistance = a11 + (2.0)*b1 + c;
	        			}
	        			else {
	        				t = -b1/a11;
	        				sqrDistance = b1*t + c;
	        			}
	        		}
	        	}
	        	else if (t < 0.0) { //region 5
	        		t = 0.0;
	        		if (b0 >= 0.0) {
	        			s = 0.0;
	        			sqrDistance = c;
	        		}
	        		else if (-b0 >= a00) {
	        			s = 1.0;
	        			sqrDistance = a00 + (2.0)*b0 + c;
	        		}
	        		else {
	    				s = -b0/a00;
	    				sqrDistance = b0*s + c;
	    			}
	        	}
	        	else { //region 0
	        		// minimum at interior point. Inside the triangle!
	        		double invDet = (1.0)/det;
	        		s *= invDet;
	        		t *= invDet;
	        		// This expands a00*s^2 + 2*a01*s*t + a11*t^2 + 2*b0*s + 2*b1*t + c at the
	        		// chosen (s, t). The vertex and edge branches use shortened forms of the same
	        		// expression, e.g. a00 + 2*b0 + c at s = 1, t = 0.
	        		sqrDistance = s*(a00*s + a01*t + (2.0)*b0) + t*(a01*s + a11*t + (2.0)*b1) + c;
	        	}
	        }
	        else { //s + t > 1
	        	double tmp0, tmp1, numer, denom;
				 
	        	if (s < 0.0) { //region 2
	        		tmp0 = a01 + b0;
	        		tmp1 = a11 + b1;
	        		
	        		// The comparison decides whether the minimum lies on edge V1-V2 or on edge
	        		// V0-V2 (s = 0).
	        		if (tmp1 > tmp0) {
	        			numer = tmp1 - tmp0;
	        			// a00 - 2*a01 + a11 is the squared length of V2 - V1, the edge on which s
	        			// + t = 1.
	        			denom = a00 - 2.0*a01 + a11;

	        			if (numer >= denom) {
	        				s = 1.0;
	        				t = 0.0;
	        				sqrDistance = a00 + (2.0)*b0 + c;
	        			}
	        			else {
	        				s = numer/denom;
	        				t = 1.0 - s;
	        				sqrDistance = s*(a00*s + a01*t + (2.0)*b0) + t*(a01*s + a11*t + (2.0)*b1) + c;
	        			}
	        			
	        		}
	        		else {
	        			s = 0.0;

	        			if (tmp1 <= 0.0) {
	        				t = 1.0;
	        				sqrDistance = a11 + (2.0)*b1 + c;
	        			}
	        			else if (b1 >= 0.0) {
	        				t = 0.0;
	        				sqrDistance = c;
	        			}
	        			else {
	        				t = -b1/a11;
	        				sqrDistance = b1*t + c;
	        			}
	        		}
	        	}
	        	else if (t < 0.0) { //region 6
	        		tmp0 = a01 + b1;

	        		tmp1 = a00 + b0;
	        		if (tmp1 > tmp0) {
	        			numer = tmp1 - tmp0;

	        			denom = a00 - 2.0*a01 + a11;
	        			if (numer >= denom) {
	        				t = 1.0;
	        				s = 0.0;
	        				sqrDistance = a11 + (2.0)*b1 + c;
	        			}
	        			else {
	        				t = numer/denom;
	        				s = 1.0 - t;
	        				sqrDistance = s*(a00*s + a01*t + (2.0)*b0) + t*(a01*s + a11*t + (2.0)*b1) + c;
	        			}
	        		}
	        		else {
	        			t = 0.0;
	        			if (tmp1 <= 0.0) {
	        				s = 1.0;
	        				sqrDistance = a00 + (2.0)*b0 + c;
	        			}
	        			else if (b0 >= 0.0) {
	        				s = 0.0;
	        				sqrDistance = c;
	        			}
	        			else {
	        				s = -b0/a00;
	        				sqrDistance = b0*s + c;
	        			}
	        		}
	        	}
	        	else { //region 1
				 
	        		numer = a11 + b1 - a01 - b0;
	        		if (numer <= 0.0) {
	        			s = 0.0;
	        			t = 1.0;
	        			sqrDistance = a11 + (2.0)*b1 + c;
	        		}
	        		else {
	        			denom = a00 - 2.0*a01 + a11;
	        			if (numer >= denom) {
	        				s = 1.0;
	        				t = 0.0;
	        				sqrDistance = a00 + (2.0)*b0 + c;
	        			}
	        			else {
	        				s = numer/denom;
	        				t = 1.0 - s;
	        				sqrDistance = s*(a00*s + a01*t + (2.0)*b0) +	
	        				t*(a01*s + a11*t + (2.0)*b1) + c;
	        			}
	        		}
	        	}
	        }
	
	        //Account for numerical round-off error.
	        if (sqrDistance < 0.0) {
	        	sqrDistance = 0.0;
	        }
	        
	        return sqrDistance;
	}
}
