/*
 * Holds one typed attribute value of an image, together with its audit fields and a dirty flag
 * that every setter raises. Nothing in the class clears the flag. The no-argument constructor
 * starts clean, so a row filled through setters is dirty straight away.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the image attribute table: a typed int, double or string value of one image. Every setter marks the row dirty.
 */
public class ImageAttrib implements Serializable {
	private int m_AttribID;
	private int m_ImageID;
	private int m_AttribType;
	private int m_IntValue;
	private double m_DoubleValue;
	private String m_StringValue;
	private int m_Status;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	/**
	 * False on construction; the copy constructor carries it over, so a copy of a dirty row is
	 * dirty too.
	 */
	private boolean m_bDirty;

	public ImageAttrib() {
	}

	public ImageAttrib(ImageAttrib o) {
		m_AttribID = o.m_AttribID;
		m_ImageID = o.m_ImageID;
		m_AttribType = o.m_AttribType;
		m_IntValue = o.m_IntValue;
		m_DoubleValue = o.m_DoubleValue;
		m_StringValue = o.m_StringValue;
		m_Status = o.m_Status;
		m_UpdatedBy = o.m_UpdatedBy;
		m_UpdatedDate = o.m_UpdatedDate;
		m_UpdatedTime = o.m_UpdatedTime;
		m_bDirty = o.m_bDirty;
	}

	/**
	 * Reports only the flag: true after any setter call, including the ones that first fill the
	 * row.
	 */
	public boolean isDirty() { return m_bDirty; }

	public int getAttribID() { return m_AttribID; }
	/**
	 * An unchanged value still marks the row dirty, because no comparison is made.
	 */
	public void setAttribID(int v) { m_AttribID = v; m_bDirty = true; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; m_bDirty = true; }
	public int getAttribType() { return m_AttribType; }
	public void setAttribType(int v) { m_AttribType = v; m_bDirty = true; }
	public int getIntValue() { return m_IntValue; }
	public void setIntValue(int v) { m_IntValue = v; m_bDirty = true; }
	public double getDoubleValue() { return m_DoubleValue; }
	public void setDoubleValue(double v) { m_DoubleValue = v; m_bDirty = true; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String v) { m_StringValue = v; m_bDirty = true; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; m_bDirty = true; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; m_bDirty = true; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; m_bDirty = true; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; m_bDirty = true; }
}
