/*
 * Keeps attributes in insertion order, so initialize runs them in the order they were added, and
 * adding a second attribute under a name replaces the first. The table setters store the caller's
 * arrays themselves, and Texture2DVolume.color prefers m_Lut16 over m_Lut.
 */
package torrotor.renderer.attributes;

import java.util.LinkedHashMap;

/**
 * The rendering state: the attributes by name, the lookup tables and the crop box of the volume.
 */
public class Context {

	private final LinkedHashMap<String, Attr> m_Attrs = new LinkedHashMap<String, Attr>();

	/** high quality: 3D textures. */
	public boolean m_HQ;
	/** gray value of each 12-bit data value, 0..4095. */
	public short[] m_Lut16;
	/** RGB of each data value. */
	public int[] m_Lut;
	/** RGB pseudo colors (256 entries) or null. */
	public int[] m_ColorLut;
	/** crop box in voxels; -1 for no crop. */
	public int m_CropMinX = -1, m_CropMaxX = -1, m_CropMinY = -1, m_CropMaxY = -1, m_CropMinZ = -1, m_CropMaxZ = -1;

	public void addAttr(Attr attr) {
		m_Attrs.put(attr.getName(), attr);
	}

	public Attr getAttr(String name) {
		// Returns null for a name never added.
		return m_Attrs.get(name);
	}

	public void initialize() {
		for (Attr a : m_Attrs.values()) {
			a.initialize();
		}
	}

	public void setLookupTable(short[] lut) {
		m_Lut16 = lut;
	}

	public void setLookupTable(int[] lut) {
		m_Lut = lut;
	}

	public void setColorLookupTable(int[] lut) {
		m_ColorLut = lut;
	}

	public void setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
		m_CropMinX = minX;
		m_CropMaxX = maxX;
		m_CropMinY = minY;
		m_CropMaxY = maxY;
		m_CropMinZ = minZ;
		m_CropMaxZ = maxZ;
	}
}
