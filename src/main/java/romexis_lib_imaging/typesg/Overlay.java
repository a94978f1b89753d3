/*
 * Holds one overlay record: ids for the volume and a second image, a type, name, on/off flag,
 * colour, transparency and threshold, a position and three rotations, texture and geometry paths,
 * a status and update stamps. Every accessor stores or returns the raw value. Flags and codes are
 * ints, not booleans or enums, and nothing checks their range. The copy constructor gives an
 * editable duplicate.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the overlay table: a surface or threshold model shown with a volume.
 */
public class Overlay implements Serializable {
	private int m_OverlayID;
	private int m_ImageID;
	/**
	 * A second image id next to m_ImageID; this class only stores it.
	 */
	private int m_PfImageID;
	private int m_Type;
	/**
	 * An int rather than a boolean, so this class does not restrict which values appear.
	 */
	private int m_Enabled;
	private int m_Color;
	/**
	 * Stored as given; no setter clamps transparency or threshold to a range.
	 */
	private double m_Transparency;
	private int m_Threshold;
	private double m_X;
	private double m_Y;
	private double m_Z;
	/**
	 * Three separate rotation values; this class states neither their unit nor the order in which
	 * they apply.
	 */
	private double m_RotX;
	private double m_RotY;
	private double m_RotZ;
	private String m_TexturePath;
	private String m_GeometryPath;
	private int m_Status;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private String m_Name;

	public Overlay() {
	}

	/**
	 * Copies all twenty-one fields, m_Name among them even though it is declared last; the path
	 * and name Strings are shared with o.
	 */
	public Overlay(Overlay o) {
		m_OverlayID = o.m_OverlayID;
		m_ImageID = o.m_ImageID;
		m_PfImageID = o.m_PfImageID;
		m_Type = o.m_Type;
		m_Name = o.m_Name;
		m_Enabled = o.m_Enabled;
		m_Color = o.m_Color;
		m_Transparency = o.m_Transparency;
		m_Threshold = o.m_Threshold;
		m_X = o.m_X;
		m_Y = o.m_Y;
		m_Z = o.m_Z;
		m_RotX = o.m_RotX;
		m_RotY = o.m_RotY;
		m_RotZ = o.m_RotZ;
		m_TexturePath = o.m_TexturePath;
		m_GeometryPath = o.m_GeometryPath;
		m_Status = o.m_Status;
		m_UpdatedBy = o.m_UpdatedBy;
		m_UpdatedDate = o.m_UpdatedDate;
		m_UpdatedTime = o.m_UpdatedTime;
	}

	public int getOverlayID() { return m_OverlayID; }
	public void setOverlayID(int v) { m_OverlayID = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getPfImageID() { return m_PfImageID; }
	public void setPfImageID(int v) { m_PfImageID = v; }
	public int getType() { return m_Type; }
	public void setName(String v) { m_Name = v; }
	public void setType(int v) { m_Type = v; }
	public int getEnabled() { return m_Enabled; }
	public void setEnabled(int v) { m_Enabled = v; }
	public int getColor() { return m_Color; }
	public void setColor(int v) { m_Color = v; }
	public double getTransparency() { return m_Transparency; }
	public void setTransparency(double v) { m_Transparency = v; }
	public int getThreshold() { return m_Threshold; }
	public void setThreshold(int v) { m_Threshold = v; }
	public double getX() { return m_X; }
	public void setX(double v) { m_X = v; }
	public double getY() { return m_Y; }
	public void setY(double v) { m_Y = v; }
	public double getZ() { return m_Z; }
	public void setZ(double v) { m_Z = v; }
	public double getRotX() { return m_RotX; }
	public void setRotX(double v) { m_RotX = v; }
	public double getRotY() { return m_RotY; }
	public void setRotY(double v) { m_RotY = v; }
	public double getRotZ() { return m_RotZ; }
	public void setRotZ(double v) { m_RotZ = v; }
	public String getTexturePath() { return m_TexturePath; }
	public void setTexturePath(String v) { m_TexturePath = v; }
	public void setGeometryPath(String v) { m_GeometryPath = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; }
}
