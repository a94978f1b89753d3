/*
 * Holds one stored 3D view: ids, a name and type, a display level, window and gamma, three slice
 * indices, a centre point, nine Base values and a status. Accessors store values unchanged. Unlike
 * every other field, the slice indices start at -1, so a view built with the no-argument
 * constructor can be told apart from one set to slice 0.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the 3D view table: a stored display state of a volume (levels, slices, orientation).
 */
public class View3d implements Serializable {
	private int m_ViewID;
	private int m_ImageID;
	private String m_ViewName;
	private int m_ViewType;
	/**
	 * Level and window are ints while gamma is a double. No setter limits any of them, so a zero
	 * or negative window is stored as given.
	 */
	private int m_ViewLevel;
	private int m_ViewWindow;
	private double m_ViewGamma;
	/**
	 * Starting at -1 rather than Java's default 0 lets readers tell a never-set slice from slice
	 * 0. Nothing here bounds the indices by the volume size.
	 */
	private int m_SliceX = -1;
	private int m_SliceY = -1;
	private int m_SliceZ = -1;
	/**
	 * Centre coordinates are doubles, while the slices are int indices.
	 */
	private double m_CenterX;
	private double m_CenterY;
	private double m_CenterZ;
	/**
	 * Nine values that group by name into three triples, X*, Y* and Z*; nothing here checks any
	 * relation among them.
	 */
	private double m_BaseXX;
	private double m_BaseXY;
	private double m_BaseXZ;
	private double m_BaseYX;
	private double m_BaseYY;
	private double m_BaseYZ;
	private double m_BaseZX;
	private double m_BaseZY;
	private double m_BaseZZ;
	private int m_Status;

	public View3d() {
	}

	public int getViewID() { return m_ViewID; }
	public void setViewID(int v) { m_ViewID = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public String getViewName() { return m_ViewName; }
	public void setViewName(String v) { m_ViewName = v; }
	public int getViewType() { return m_ViewType; }
	public void setViewType(int v) { m_ViewType = v; }
	public int getViewLevel() { return m_ViewLevel; }
	public void setViewLevel(int v) { m_ViewLevel = v; }
	public int getViewWindow() { return m_ViewWindow; }
	public void setViewWindow(int v) { m_ViewWindow = v; }
	public double getViewGamma() { return m_ViewGamma; }
	public void setViewGamma(double v) { m_ViewGamma = v; }
	public int getSliceX() { return m_SliceX; }
	public void setSliceX(int v) { m_SliceX = v; }
	public int getSliceY() { return m_SliceY; }
	public void setSliceY(int v) { m_SliceY = v; }
	public int getSliceZ() { return m_SliceZ; }
	public void setSliceZ(int v) { m_SliceZ = v; }
	public double getCenterX() { return m_CenterX; }
	public void setCenterX(double v) { m_CenterX = v; }
	public double getCenterY() { return m_CenterY; }
	public void setCenterY(double v) { m_CenterY = v; }
	public double getCenterZ() { return m_CenterZ; }
	public void setCenterZ(double v) { m_CenterZ = v; }
	public double getBaseXX() { return m_BaseXX; }
	public void setBaseXX(double v) { m_BaseXX = v; }
	public double getBaseXY() { return m_BaseXY; }
	public void setBaseXY(double v) { m_BaseXY = v; }
	public double getBaseXZ() { return m_BaseXZ; }
	public void setBaseXZ(double v) { m_BaseXZ = v; }
	public double getBaseYX() { return m_BaseYX; }
	public void setBaseYX(double v) { m_BaseYX = v; }
	public double getBaseYY() { return m_BaseYY; }
	public void setBaseYY(double v) { m_BaseYY = v; }
	public double getBaseYZ() { return m_BaseYZ; }
	public void setBaseYZ(double v) { m_BaseYZ = v; }
	public double getBaseZX() { return m_BaseZX; }
	public void setBaseZX(double v) { m_BaseZX = v; }
	public double getBaseZY() { return m_BaseZY; }
	public void setBaseZY(double v) { m_BaseZY = v; }
	public double getBaseZZ() { return m_BaseZZ; }
	public void setBaseZZ(double v) { m_BaseZZ = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
}
