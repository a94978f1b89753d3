/*
 * Holds a face surface scan as a regular grid of 3D points with a texture image, and turns it into
 * Java 3D shapes. Points are stored row-major in a width-by-height grid, and each grid cell holds
 * two triangles whose disabled state lives in a flag array; per-vertex disabled flags are derived
 * from it. Construction stores the data, derives the vertex flags and prunes isolated points from
 * the mesh. getShape3D then triangulates the surviving points, averages normals and builds an
 * appearance for plain color, texture, color map or selection display. Cuts and selections change
 * the shared flag and index arrays that these builders read.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.tools.ImageTools;

public class ProFaceImage extends SurfaceModel {

	private int m_Version = 3;
	private int m_Date = 0;
	private int m_Time = 0;
	private String m_SerialNumber = "";
	private int m_GridWidth = 80;
	private int m_GridHeight = 80;
	/**
	 * Grid points in row-major order, index row * m_GridWidth + col; a null entry means no
	 * measured point there.
	 */
	private Point3d m_Mesh[];
	private Point3f m_NullPoint = new Point3f();
	/**
	 * Float copy of m_Mesh rebuilt by createGeometryInfo, in which missing points share one marker
	 * instance.
	 */
	private Point3f m_Nodes[];
	private int m_Indices[];
	private Vector3f m_Normals[];
	/**
	 * Two flags per grid cell: index 2 * (row * (width - 1) + col) is the upper-left triangle and
	 * the next index is the lower-right one.
	 */
	private boolean m_DisabledTriangleArray[];
	/**
	 * One flag per grid node, true when any triangle touching that node is disabled; recomputed
	 * from m_DisabledTriangleArray.
	 */
	private boolean m_DisabledVertexArray[];
	/**
	 * Set by cutData and resetCut so callers can tell the triangle flags changed.
	 */
	private boolean m_IsCutDirty = false;

	private BufferedImage m_TextureImage;
	private BufferedImage m_ThumbImage;
	private Matrix4d m_Offset = null;
	private double m_TargetX = 0.0;
	private double m_TargetY = 0.0;
	private double m_TargetZ = 0.0;
	private double m_XRayTargetX = 0.0;
	private double m_XRayTargetY = 0.0;
	private double m_XRayTargetZ = 0.0;
	private boolean m_IsCBVTSnapshot = false;
	/**
	 * Grid node indices of the current selection, or null when nothing is selected.
	 */
	int m_SelectionIndices[] = null;

	public ProFaceImage(int version, int date, int time, String serialnumber, int gridWidth, int gridHeight,
			Point3d mesh[], int indices[], boolean disabledTriangleArray[], BufferedImage texImage,
			BufferedImage thumbImage, double targetX, double targetY, double targetZ, double xrayTargetX,
			double xrayTargetY, double xrayTargetZ, Matrix4d offset) {
		// The target coordinates come before the offset here but after it in init, so the argument
		// order differs between the two.
		init(version, date, time, serialnumber, gridWidth, gridHeight, mesh, indices, disabledTriangleArray, texImage,
				thumbImage, offset, targetX, targetY, targetZ, xrayTargetX, xrayTargetY, xrayTargetZ, false);
	}

	public ProFaceImage(int version, int date, int time, String serialnumber, int gridWidth, int gridHeight,
			Point3d mesh[], int indices[], boolean disabledTriangleArray[], BufferedImage texImage,
			BufferedImage thumbImage, Matrix4d offset) {
		init(version, date, time, serialnumber, gridWidth, gridHeight, mesh, indices, disabledTriangleArray, texImage,
				thumbImage, offset, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false);
	}

	protected void init(int version, int date, int time, String serialnumber, int gridWidth, int gridHeight,
			Point3d mesh[], int indices[], boolean disabledTriangleArray[], BufferedImage texImage,
			BufferedImage thumbImage, Matrix4d offset, double targetX, double targetY, double targetZ,
			double xrayTargetX, double xrayTargetY, double xrayTargetZ, boolean isCBVTSnapshot) {
		m_Version = version;
		m_Date = date;
		m_Time = time;
		m_SerialNumber = serialnumber;
		m_GridWidth = gridWidth;
		m_GridHeight = gridHeight;
		m_Mesh = mesh;
		m_Indices = indices;
		m_DisabledTriangleArray = disabledTriangleArray;
		(m_DisabledVertexArray) = new boolean[m_GridWidth * m_GridHeight];
		m_TextureImage = texImage;
		m_ThumbImage = thumbImage;
		m_TargetX = targetX;
		m_TargetY = targetY;
		m_TargetZ = targetZ;
		m_XRayTargetX = xrayTargetX;
		m_XRayTargetY = xrayTargetY;
		m_XRayTargetZ = xrayTargetZ;

		// Set default thumb if no thumb was given
		if (thumbImage == null) {
			try {
				// If loading fails the thumbnail stays null and only a log entry is written.
				m_ThumbImage = ImageTools.iconToBufferedImage(ResImg.loadIcon("icon_proface.png"));
			} catch (Exception e) {
				RxLogWriter.writeLogMsg(
						"ProFaceImage:init() - ProFace-thumbnail missing. Failed to set default thumbnail. - "
								+ e.getMessage(),
						true);
			}
		}

		if (offset == null) {
			// A null offset becomes the identity, so getOffset and setOffset always have a matrix
			// to work on.
			m_Offset = new Matrix4d();
			m_Offset.setIdentity();
		} else {
			m_Offset = offset;
		}

		m_IsCBVTSnapshot = isCBVTSnapshot;

		// Must run after m_DisabledTriangleArray and the grid size are set, because it reads the
		// triangle flags for every node.
		calculateDisabledVertices();
		// Nulls isolated points in the caller's mesh array itself, since m_Mesh holds the same
		// reference; the vertex flags computed just before are not updated for these removals.
		removeSinglePoints(m_Mesh);
	}

	public int getVersion() {
		return m_Version;
	}

	public int getDate() {
		return m_Date;
	}

	public int getTime() {
		return m_Time;
	}

	public String getSerialNumber() {
		return m_SerialNumber;
	}

	public int getGridWidth() {
		return m_GridWidth;
	}

	public int getGridHeight() {
		return m_GridHeight;
	}

	public Point3d[] getCoordinates() {
		return m_Mesh;
	}

	@Override
	public BufferedImage getTexture() {
		return m_TextureImage;
	}

	/**
	 * Treats the raster as consecutive 3-byte pixels and changes every all-zero triple to 0,0,1,
	 * so no pixel stays fully black. The raster must be backed by bytes, otherwise the cast
	 * throws.
	 */
	public void removeAllBlackFromTexture() {
		if (m_TextureImage != null) {
			DataBuffer db = m_TextureImage.getRaster().getDataBuffer();
			byte data[] = (((DataBufferByte) db).getData());

			for (int i = 0; i < data.length - 2; i += 3) {
				if (((data[i] & 0xFF) == 0) && ((data[i + 1] & 0xFF) == 0) && ((data[i + 2] & 0xFF) == 0)) {
					data[i + 2] |= 0x01;
				}
			}
		}
	}

	public BufferedImage getThumbnail() {
		return m_ThumbImage;
	}

	/** Indicates if the ProFace was cbvt-captured with CBVT-snapshot-image */
	@Override
	public boolean isCBVTSnapshot() {
		return m_IsCBVTSnapshot;
	}

	public void setIsCBVTSnapshot(boolean value) {
		m_IsCBVTSnapshot = value;
	}

	/**
	 * Builds an indexed triangle list over the grid. It has side effects: it sets m_UseTexture,
	 * m_Nodes, m_Normals and m_Indices.
	 */
	public GeometryInfo createGeometryInfo(boolean texture, Color3f[] colors) {
		m_UseTexture = texture;

		int r = m_GridHeight;
		int c = m_GridWidth;
		int i, j;

		// addIndex compares points by reference, so only this instance marks a missing point; a
		// real point at the origin is a separate object and is kept.
		Point3f nullPoint = new Point3f();
		m_Nodes = new Point3f[m_Mesh.length];
		for (i = 0; i < m_Mesh.length; i++) {
			if (m_Mesh[i] == null) {
				m_Nodes[i] = nullPoint;
			} else {
				m_Nodes[i] = new Point3f(m_Mesh[i]);
			}
		}

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

		// Take the grid points and create two triangles per grid cell.
		int indices[] = new int[6 * (r - 1) * (c - 1)];
		int ic = 0;
		for (i = 0; i < r - 1; i++) {
			for (j = 0; j < c - 1; j++) {
				// For cell (i, j) the upper-left triangle uses nodes (i, j+1), (i, j), (i+1, j).
				// With c = 80, cell (0, 0) gives nodes 1, 0 and 80.
				if (!m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
					ic = addIndex(nullPoint, ic, indices, m_Nodes, i * c + (j + 1), i * c + j, (i + 1) * c + j);
				}

				if (!m_DisabledTriangleArray[2 * (i * (c - 1) + j) + 1]) {
					// The lower-right triangle uses nodes (i+1, j+1), (i, j+1), (i+1, j); for cell
					// (0, 0) with c = 80 these are 81, 1 and 80.
					ic = addIndex(nullPoint, ic, indices, m_Nodes, (i + 1) * c + (j + 1), i * c + (j + 1),
							(i + 1) * c + j);
				}
			}
		}

		int tc = ic / 3;

		// Make a copy of the filled part of the array
		int t[] = new int[ic];
		System.arraycopy(indices, 0, t, 0, ic);
		indices = t;

		// Calculate the normals
		Vector3f normals[] = new Vector3f[m_Nodes.length];
		for (i = 0; i < m_Nodes.length; i++) {
			normals[i] = new Vector3f();
		}

		i = 0;
		while (i < ic) {
			int index1 = indices[i++];
			int index2 = indices[i++];
			int index3 = indices[i++];

			// Calculate the normal for this triangle
			Vector3f n1 = normal(m_Nodes, index1, index2, index3);

			// Save the normal for each point in the triangle
			normals[index1].add(n1);
			normals[index2].add(n1);
			normals[index3].add(n1);
		}

		// Normalize all vectors.
		for (int n = 0; n < m_Nodes.length; n++) {
			normals[n].normalize();
		}

		// All per-vertex arrays line up with the node list, so the same index array serves
		// coordinates, normals, colors and texture coordinates.
		gi.setCoordinates(m_Nodes);
		gi.setCoordinateIndices(indices);
		gi.setNormals(normals);
		gi.setNormalIndices(indices);

		// The colors array must have one entry per grid node, because it is indexed with the node
		// indices.
		if (colors != null) {
			gi.setColors(colors);
			gi.setColorIndices(indices);
		}

		// Create texture coordinates
		TexCoord2f texcoords[] = new TexCoord2f[m_Nodes.length];

		// u = col / width and v = row / height. With c = 80, column 40 maps to u = 0.5, and the
		// last column maps to 79/80 rather than 1.
		for (int row = 0; row < r; row++) {
			for (j = 0; j < c; j++) {
				texcoords[row * c + j] = new TexCoord2f(j / (float) c, row / (float) r);
			}
		}

		gi.setTextureCoordinateParams(1, 2);
		gi.setTextureCoordinates(0, texcoords);
		gi.setTextureCoordinateIndices(0, indices);

		m_Normals = normals;
		m_Indices = indices;

		return gi;
	}

	public boolean[] getDisabledVerticesArray() {
		return m_DisabledVertexArray;
	}

	/**
	 * Marks a node disabled when any triangle that contains it is disabled. An interior node
	 * touches six triangles: the lower one of cell (i-1, j-1), both of cell (i, j-1), the upper
	 * one of cell (i, j) and both of cell (i-1, j). Border and corner nodes check only the cells
	 * that exist.
	 */
	protected void calculateDisabledVertices() {
		int r = m_GridHeight;
		int c = m_GridWidth;
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				boolean isFullyConnected = true;

				// Top row: corner (0, 0) lies only in the upper triangle of cell (0, 0), and
				// corner (0, c-1) lies in both triangles of cell (0, c-2).
				if (i == 0) {
					if (j == 0) {
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					} else if (j == (c - 1)) {
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					} else {
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					}
				} else if (i == r - 1) {
					if (j == 0) {
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}
					} else if (j == (c - 1)) {
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					} else {
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					}
				} else {
					if (j == 0) {
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					} else if (j == (c - 1)) {
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}

						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					} else {
						if ((i > 0) && (j > 0) && (i < (r - 1)) && (j < (c - 1))) {
							// Example with c = 80 at node (1, 1): the checked triangle flags are
							// 1, 158, 159, 160, 3 and 2.
							if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
								isFullyConnected = false;
							}

							if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
								isFullyConnected = false;
							}

							if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
								isFullyConnected = false;
							}

							if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
								isFullyConnected = false;
							}

							if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
								isFullyConnected = false;
							}

							if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
								isFullyConnected = false;
							}
						}
					}
				}

				if (isFullyConnected) {
					m_DisabledVertexArray[i * c + j] = false;
				} else {
					m_DisabledVertexArray[i * c + j] = true;
				}
			}
		}
	}

	public Point3d[] getNodes() {
		return m_Mesh;
	}

	@Override
	public Vector3f[] getNormals() {
		return m_Normals;
	}

	public Point3f getNullPoint() {
		return m_NullPoint;
	}

	/**
	 * Calculate the normal vector for this triangle.
	 */
	static Vector3f normal(Point3f origin, Point3f first, Point3f second) {
		Vector3f d1 = new Vector3f(first);
		Vector3f d2 = new Vector3f(second);
		Vector3f v = new Vector3f(origin);
		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();
		return n;
	}

	static Vector3f normal(Point3d origin, Point3d first, Point3d second) {
		Vector3f d1 = new Vector3f(first);
		Vector3f d2 = new Vector3f(second);
		Vector3f v = new Vector3f(origin);
		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();
		return n;
	}

	public static Vector3f normal(Point3f nodes[], int i, int j, int k) {
		return normal(nodes[i], nodes[j], nodes[k]);
	}

	public static Vector3f normal(Point3d nodes[], int i, int j, int k) {
		return normal(nodes[i], nodes[j], nodes[k]);
	}

	/**
	 * Returns the next free position, so callers chain it as a write cursor; a triangle with a
	 * missing node leaves pos unchanged.
	 */
	static int addIndex(Point3f nullPoint, int pos, int indices[], Point3f nodes[], int node1, int node2, int node3) {
		// Add an index only if all 3 nodes exist.
		if ((nodes[node1] != nullPoint) && (nodes[node2] != nullPoint) && (nodes[node3] != nullPoint)) {
			indices[pos++] = node1;
			indices[pos++] = node2;
			indices[pos++] = node3;
		}

		return pos;
	}

	/**
	 * Counts the six neighbours that share a triangle with the node in this grid split: up,
	 * up-right, left, right, down-left and down. row1 and row3 count neighbours above and below,
	 * while col1 and col3 count those to the left and right.
	 */
	public void removeSinglePoints(Point3d mesh[]) {
		for (int i = 0; i < m_GridHeight; i++) {
			for (int j = 0; j < m_GridWidth; j++) {
				int index = (i * m_GridWidth + j);

				int neighbors = 0;
				int row1 = 0, row2 = 0, row3 = 0;
				int col1 = 0, col3 = 0;

				if (i - 1 >= 0) {
					if (mesh[index - m_GridWidth] != null) {
						neighbors++;
						row1++;
					}
				}
				if (i - 1 >= 0 && j + 1 < m_GridWidth) {
					if (mesh[index - m_GridWidth + 1] != null) {
						neighbors++;
						row1++;
						col3++;
					}
				}
				if (j - 1 >= 0) {
					if (mesh[index - 1] != null) {
						neighbors++;
						row2++;
						col1++;
					}
				}
				if (j + 1 < m_GridWidth) {
					if (mesh[index + 1] != null) {
						neighbors++;
						row2++;
						col3++;
					}
				}
				if (i + 1 < m_GridHeight && j - 1 >= 0) {
					if (mesh[index + m_GridWidth - 1] != null) {
						neighbors++;
						row3++;
						col1++;
					}
				}
				if (i + 1 < m_GridHeight) {
					if (mesh[index + m_GridWidth] != null) {
						neighbors++;
						row3++;
					}
				}

				// A point is removed when it has fewer than two neighbours, none above and none
				// below, or none left and none right. For example, a point with only left and
				// right neighbours has row1 = row3 = 0 and is removed. Nodes are visited
				// row-major, so later nodes already see earlier removals.
				if (neighbors < 2 || (row1 <= 0 && row3 <= 0) || (col1 <= 0 && col3 <= 0)) {
					mesh[index] = null;
				}
			}
		}
	}

	private Shape3D createShape(GeometryInfo gi, boolean fill, boolean shiny, Color c, boolean useTexture,
			boolean useColorMap) {
		Shape3D shape = new Shape3D(gi.getGeometryArray());

		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

		// ColorMap does not use a Texture Map.
		if (useColorMap) {
			useTexture = false;
		}

		Appearance appearance = null;

		// The selection appearance bakes the highlight into a copy of the texture, so it only
		// applies when textured.
		if (m_IsSelectionActive && useTexture && !useColorMap) {
			appearance = getSelectionAppearance();
		} else {
			appearance = this.createAppearance(c, useTexture, fill, shiny, useColorMap, m_TextureImage);
		}

		shape.setAppearance(appearance);

		return shape;
	}

	public Appearance createAppearance(Color c, boolean useTexture, boolean fill, boolean shiny, boolean useColorMap,
			BufferedImage textureImage) {
		Appearance ap = new Appearance();

		// getAdjustmentStarted works as a one-shot request: it makes this appearance use the
		// adjustable texture path and is then cleared.
		setAdjustBrightnessContrastSharpness(false);

		if (getAdjustmentStarted()) {
			setAdjustBrightnessContrastSharpness(true);
			setAdjustmentStarted(false);
		}

		// A plain textured surface gets no material, so it is drawn unlit. A material is added
		// only for untextured, shiny or color-map display.
		if (!useTexture || shiny || useColorMap) {
			if (useColorMap) {
				Material material = new Material();
				// Unlit, with the diffuse color taken from the vertex colors set in
				// createGeometryInfo.
				material.setColorTarget(Material.DIFFUSE);
				material.setLightingEnable(false);

				ap.setMaterial(material);
			} else {
				Material material = new Material();
				float r = (float) c.getRed() / 255.0f;
				float g = (float) c.getGreen() / 255.0f;
				float b = (float) c.getBlue() / 255.0f;
				Color3f ambientColor = new Color3f(r, g, b);
				Color3f diffuseColor = new Color3f(r, g, b);
				Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

				// Shininess is 127.5 for a shiny textured surface and 2.5 otherwise.
				if (shiny && useTexture) {
					material.setShininess(255.0f / 2.0f);
				} else {
					material.setShininess(15.0f / 6.0f);
				}
				material.setAmbientColor(ambientColor);
				material.setDiffuseColor(diffuseColor);
				material.setSpecularColor(specularColor);

				material.setCapability(Material.ALLOW_COMPONENT_READ);
				material.setCapability(Material.ALLOW_COMPONENT_WRITE);

				ap.setMaterial(material);
			}
		}

		PolygonAttributes polygonAtt = new PolygonAttributes();
		// Both faces are drawn, and back faces flip their normals so they are lit like the front.
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);

		ap.setPolygonAttributes(polygonAtt);

		// The non-null check is made on m_TextureImage, but the loaded image is the textureImage
		// argument, which can be the selection overlay.
		if (useTexture && m_TextureImage != null && !useColorMap && !getAdjustBrightnessContrastSharpness()) {
			TextureLoader loader = new TextureLoader(textureImage, TextureLoader.BY_REFERENCE | TextureLoader.Y_UP,
					null);

			Texture texture = loader.getTexture();
			texture.setBoundaryModeT(Texture.CLAMP);

			ap.setTexture(texture);

			TextureAttributes ta = new TextureAttributes();
			// REPLACE shows the texture colors as they are, without combining them with lighting.
			ta.setTextureMode(TextureAttributes.REPLACE);

			ap.setTextureAttributes(ta);
		}

		// Texture stuff for Brightness Contrast and Sharpness
		if (useTexture && m_TextureImage != null && getAdjustBrightnessContrastSharpness()) {
			ap.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

			TextureLoader loader = new TextureLoader(m_TextureImage, TextureLoader.BY_REFERENCE | TextureLoader.Y_UP);

			Texture2D texture = (Texture2D) loader.getTexture();

			ImageComponent2D imageComp = (ImageComponent2D) texture.getImage(0);
			BufferedImage bImage = imageComp.getImage();

			imageComp.set(bImage);

			texture.setCapability(7);

			texture.setBoundaryModeT(Texture.CLAMP);

			texture.setImage(0, imageComp);

			ap.setTexture(texture);

			TextureAttributes ta = new TextureAttributes();
			// MODULATE multiplies the texture with the surface color instead of replacing it.
			ta.setTextureMode(TextureAttributes.MODULATE);

			ap.setTextureAttributes(ta);
		}

		// Vertex colors are honoured only for the color map; otherwise they are ignored, even if
		// present.
		if (!useColorMap) {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setIgnoreVertexColors(true);
			ap.setRenderingAttributes(ra);
		} else {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setIgnoreVertexColors(false);
			ap.setRenderingAttributes(ra);
		}

		ColoringAttributes coloringAtt = new ColoringAttributes();
		if (useColorMap) {
			coloringAtt.setShadeModel(ColoringAttributes.SHADE_FLAT);
		} else {
			coloringAtt.setShadeModel(ColoringAttributes.NICEST);
		}
		ap.setColoringAttributes(coloringAtt);

		return ap;
	}

	public boolean[] getDisabledTriangleArray() {
		return m_DisabledTriangleArray;
	}

	public void setDisabledTriangleArray(boolean array[]) {
		m_DisabledTriangleArray = array;
	}

	private Appearance createPointAppearance(float r, float g, float b, float pointSize) {
		Appearance appear = new Appearance();

		PointAttributes pointAttributes = new PointAttributes();
		pointAttributes.setPointSize(pointSize);
		pointAttributes.setPointAntialiasingEnable(true);
		appear.setPointAttributes(pointAttributes);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(r, g, b);
		appear.setColoringAttributes(ca);

		return appear;
	}

	@Override
	public Shape3D getShape3D() {
		// Returns null when there is no mesh, or when texturing is requested but no texture image
		// exists.
		if ((m_Mesh == null) || (m_UseTexture && m_TextureImage == null)) {
			return null;
		}

		GeometryInfo gi = createGeometryInfo(m_UseTexture, null);

		boolean useColorMap = false;
		Shape3D shape = createShape(gi, m_Fill, m_Shiny, m_Color, m_UseTexture, useColorMap);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

		return shape;
	}

	@Override
	public Shape3D getShape3D(Color3f colors[]) {
		if ((m_Mesh == null) || (m_UseTexture && m_TextureImage == null)) {
			return null;
		}

		GeometryInfo gi = createGeometryInfo(m_UseTexture, colors);

		boolean useColorMap = true;
		// The color is ignored on this path, because the color-map material takes its color from
		// the vertices.
		Shape3D shape = createShape(gi, m_Fill, m_Shiny, Color.BLACK, m_UseTexture, useColorMap);

		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

		return shape;
	}

	@Override
	public Appearance getAppearance() {
		// Returns null whenever there is no texture image, even if texturing is off.
		if (m_TextureImage == null) {
			return null;
		}

		Appearance ap = null;

		if (m_IsSelectionActive && m_UseTexture && !m_UseColorMap) {
			ap = getSelectionAppearance();
		} else {
			ap = this.createAppearance(m_Color, m_UseTexture, m_Fill, m_Shiny, m_UseColorMap, m_TextureImage);
		}

		return ap;
	}

	@Override
	public String getModelType() {
		return "PROFACE";
	}

	@Override
	public Matrix4d getResetOffset() {
		return m_ResetOffset;
	}

	@Override
	public Point3d[] getMesh() {
		return getNodes();
	}

	@Override
	public int[] getIndices() {
		return m_Indices;
	}

	@Override
	public boolean getTextureSupport() {
		return true;
	}

	@Override
	public Point3d[] getPointsInSelection() {
		Point3d selection[] = null;
		// Texture selection
		if (m_SelectionIndices != null) {
			int count = 0;

			// Count selected points
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				// Selected nodes are kept only when their point exists and their vertex is not
				// disabled. The result holds copies in selection order.
				if ((m_Mesh[m_SelectionIndices[i]] != null) && (m_DisabledVertexArray[m_SelectionIndices[i]] == false)) {
					count++;
				}
			}

			selection = new Point3d[count];

			// Read points to selection array
			int index = 0;
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				if ((m_Mesh[m_SelectionIndices[i]] != null) && (m_DisabledVertexArray[m_SelectionIndices[i]] == false)) {
					selection[index++] = new Point3d(m_Mesh[m_SelectionIndices[i]]);
				}
			}
		} else {
			int count = 0;

			for (int i = 0; i < m_Mesh.length; i++) {
				if ((m_Mesh[i] != null) && (m_DisabledVertexArray[i] == false)) {
					count++;
				}
			}

			selection = new Point3d[count];

			int index = 0;
			for (int i = 0; i < m_Mesh.length; i++) {
				if ((m_Mesh[i] != null) && (m_DisabledVertexArray[i] == false)) {
					selection[index++] = new Point3d(m_Mesh[i]);
				}
			}
		}

		return selection;
	}

	@Override
	public void setPointsInSelection(int[] indices) {
		m_SelectionIndices = indices;
	}

	@Override
	public void clearPointSelection() {
		m_SelectionIndices = null;
	}

	@Override
	public boolean getShowSelectionAsAppearance() {
		return true;
	}

	@Override
	public boolean getSupportsROIOperations() {
		return true;
	}

	/**
	 * Draws the texture into a new ARGB image and fills a square at 35% opacity in the selection
	 * color over each selected node. With no selection, every existing grid point is highlighted.
	 */
	protected Appearance getSelectionAppearance() {
		if (m_TextureImage == null) {
			return null;
		}

		int selectionIndices[] = m_SelectionIndices;

		// If m_SelectionIndices is null we will display all mesh points.
		if (m_SelectionIndices == null) {
			int count = 0;
			for (int i = 0; i < m_GridHeight; i++) {
				for (int j = 0; j < m_GridWidth; j++) {
					int index = (i * m_GridWidth + j);
					if (m_Mesh[index] != null) {
						count++;
					}
				}
			}
			selectionIndices = new int[count];

			count = 0;
			for (int i = 0; i < m_GridHeight; i++) {
				for (int j = 0; j < m_GridWidth; j++) {
					int index = (i * m_GridWidth + j);
					if (m_Mesh[index] != null) {
						selectionIndices[count++] = index;
					}
				}
			}
		}

		BufferedImage biSelection = new BufferedImage(m_TextureImage.getWidth(), m_TextureImage.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) biSelection.getGraphics();
		g2d.drawImage(m_TextureImage, 0, 0, null);

		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f);
		g2d.setComposite(c);

		// Pixels per grid step, from the width only, using integer division; it is used for both
		// axes. For a 640-wide texture and an 80-wide grid, factor = 8, so node 81 (x = 1, y = 1)
		// fills the 8 by 8 square at (4, 4).
		int factor = m_TextureImage.getWidth() / getGridWidth();
		int sideLen = factor;

		for (int i = 0; i < selectionIndices.length; i++) {
			g2d.setColor(m_SelectionColor);
			int x = selectionIndices[i] % getGridWidth();
			int y = selectionIndices[i] / getGridWidth();

			// x,y is the coordinate in the mesh grid. Map this to Texture-image.

			g2d.fillRect(x * factor - (sideLen / 2), y * factor - (sideLen / 2), sideLen, sideLen);
		}

		g2d.dispose();

		Appearance ap = createAppearance(m_Color, m_UseTexture, m_Fill, m_Shiny, m_UseColorMap, biSelection);

		return ap;
	}

	@Override
	public Shape3D getSelectionShape3D(Color color) {
		GeometryArray pointArray = createSelectionGeometryInfo();

		if (pointArray == null) {
			return null;
		}

		Shape3D selectionShape = new Shape3D(pointArray, createPointAppearance(color.getRed() / 255.0f,
				color.getGreen() / 255.0f, color.getBlue() / 255.0f, 5.0f));

		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		selectionShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		selectionShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

		return selectionShape;
	}

	/**
	 * Returns null for a missing or empty selection. Otherwise it builds a coordinates-only point
	 * array with one entry per selected index.
	 */
	public GeometryArray createSelectionGeometryInfo() {
		if (m_SelectionIndices == null || m_SelectionIndices.length == 0) {
			return null;
		}

		ArrayList<Point3d> points = new ArrayList<Point3d>();

		int counter = 0;
		for (int i = 0; i < m_Mesh.length; i++) {
			if (m_Mesh[i] != null) {
				counter++;
			}
		}

		counter = 0;
		for (int i = 0; i < m_GridHeight; i++) {
			for (int j = 0; j < m_GridWidth; j++) {
				int index = (i * m_GridWidth + j);
				if (m_Mesh[index] != null) {
					points.add(m_Mesh[index]);
				}
			}
		}

		// NOTE: Keep m_SelectionIndices order.
		Point3d pointsArr[] = new Point3d[m_SelectionIndices.length];

		for (int i = 0; i < m_SelectionIndices.length; i++) {
			pointsArr[i] = m_Mesh[m_SelectionIndices[i]];
		}

		PointArray pa = new PointArray(pointsArr.length, GeometryArray.COORDINATES);
		pa.setCoordinates(0, pointsArr);

		return pa;
	}

	@Override
	public void cutData(int[] triangles) {
		boolean disabledTriangles[] = m_DisabledTriangleArray;
		int row = 0, col = 0;

		for (int i = 0; i < triangles.length / 3; i++) {
			if (triangles[3 * i] < triangles[3 * i + 2]) // Top Triangle
			{
				// Example with width 80, cell (2, 5): the upper triangle starts at node 166 and
				// ends at 245, giving row 2, col 5 and flag 326.
				row = triangles[3 * i] / m_GridWidth;
				col = triangles[3 * i] % m_GridWidth - 1;
				disabledTriangles[2 * (row * (m_GridWidth - 1) + col)] = true;
			} else // Bot Triangle
			{
				// A lower-right triangle starts at node (i+1, j+1). For cell (2, 5), first = 246
				// gives row 3 - 1 = 2, col 5 and flag 327.
				row = triangles[3 * i] / m_GridWidth - 1;
				col = triangles[3 * i] % m_GridWidth - 1;
				disabledTriangles[2 * (row * (m_GridWidth - 1) + col) + 1] = true;
			}
		}

		calculateDisabledVertices();
		m_IsCutDirty = true;
	}

	@Override
	public void resetCut() {
		// Re-enables every triangle. Points already nulled by removeSinglePoints stay missing.
		Arrays.fill(m_DisabledTriangleArray, false);
		calculateDisabledVertices();
		m_IsCutDirty = true;
	}

	public boolean isCutDirty() {
		return m_IsCutDirty;
	}

	public Matrix4d getOffset() {
		return m_Offset;
	}

	public void setOffset(Matrix4d offset) {
		// Null or singular matrices are ignored. Valid ones are copied into the existing matrix,
		// so references from getOffset see the change.
		if ((offset != null) && offset.determinant() != 0) {
			m_Offset.set(offset);
		}
	}

	public double getTargetX() {
		return m_TargetX;
	}

	public double getTargetY() {
		return m_TargetY;
	}

	public double getTargetZ() {
		return m_TargetZ;
	}

	public double getXRayTargetX() {
		return m_XRayTargetX;
	}

	public double getXRayTargetY() {
		return m_XRayTargetY;
	}

	public double getXRayTargetZ() {
		return m_XRayTargetZ;
	}
}
