/*
 * Holds the placement of one surface image against a reference image: a name, a position, three
 * rotations, a status and a visibility flag. Accessors store values unchanged. A new object starts
 * at position zero with zero rotations, and because m_Visible starts at 0 it is shown.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the surface parameter table: the placement of a surface scan against a volume.
 */
public class SurfaceParams implements Serializable {
	private int m_ImageID;
	/**
	 * The reference image id, stored as given.
	 */
	private int m_RefImageID;
	private String m_Name;
	private double m_X;
	private double m_Y;
	private double m_Z;
	/**
	 * This class defines neither the rotation unit nor the rotation order; the values are stored
	 * as given.
	 */
	private double m_RotX;
	private double m_RotY;
	private double m_RotZ;
	private int m_Status;
	/** 0: shown, any other value: hidden */
	private int m_Visible;

	public SurfaceParams() {
	}

	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public void setRefImageID(int v) { m_RefImageID = v; }
	public String getName() { return m_Name; }
	public void setName(String v) { m_Name = v; }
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
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
	public int getVisible() { return m_Visible; }
	public void setVisible(int v) { m_Visible = v; }
}
