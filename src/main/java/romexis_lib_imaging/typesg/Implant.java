/*
 * Holds one planned implant: ids tying it to an image and to an implant library entry, descriptive
 * strings, the model's sizes, a colour, two 3D end points and a status. Getters and setters store
 * values as given, with no checks. The size, name and colour fields match those of ImplantLib, so
 * a caller can fill them from a library entry, after which the row keeps its own values. The copy
 * constructor gives a separate row for editing.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the implant table: an implant planned in a volume, positions and sizes in mm.
 */
public class Implant implements Serializable {
	private int m_ImplantID;
	private int m_ImageID;
	/**
	 * Only an int id; the library values this row needs are stored again in its own fields, so
	 * later changes to an ImplantLib object do not reach an existing Implant.
	 */
	private int m_ImplantLibID;
	private String m_Name;
	private String m_Manufacturer;
	private String m_ProductLine;
	private String m_Model;
	private String m_ImplantText;
	private String m_SourceFile;
	/**
	 * Sizes are in mm per the class comment; no setter rejects zero or negative values.
	 */
	private double m_ImplantLength;
	private double m_OcclusalDiam;
	private double m_ApicalDiam;
	private double m_DisplayDiam;
	private double m_CollarLength;
	private int m_Color;
	/**
	 * The occlusal and apical points are set one coordinate at a time. Nothing here keeps their
	 * distance equal to m_ImplantLength, so a caller moving one end must keep the other fields
	 * consistent itself.
	 */
	private double m_OcclusalX;
	private double m_OcclusalY;
	private double m_OcclusalZ;
	private double m_ApicalX;
	private double m_ApicalY;
	private double m_ApicalZ;
	private int m_Status;

	public Implant() {
	}

	/**
	 * Copies all twenty-two fields; the Strings are shared with o, which is harmless because they
	 * are immutable.
	 */
	public Implant(Implant o) {
		m_ImplantID = o.m_ImplantID;
		m_ImageID = o.m_ImageID;
		m_ImplantLibID = o.m_ImplantLibID;
		m_Name = o.m_Name;
		m_Manufacturer = o.m_Manufacturer;
		m_ProductLine = o.m_ProductLine;
		m_Model = o.m_Model;
		m_ImplantText = o.m_ImplantText;
		m_SourceFile = o.m_SourceFile;
		m_ImplantLength = o.m_ImplantLength;
		m_OcclusalDiam = o.m_OcclusalDiam;
		m_ApicalDiam = o.m_ApicalDiam;
		m_DisplayDiam = o.m_DisplayDiam;
		m_CollarLength = o.m_CollarLength;
		m_Color = o.m_Color;
		m_OcclusalX = o.m_OcclusalX;
		m_OcclusalY = o.m_OcclusalY;
		m_OcclusalZ = o.m_OcclusalZ;
		m_ApicalX = o.m_ApicalX;
		m_ApicalY = o.m_ApicalY;
		m_ApicalZ = o.m_ApicalZ;
		m_Status = o.m_Status;
	}

	public int getImplantID() { return m_ImplantID; }
	public void setImplantID(int v) { m_ImplantID = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getImplantLibID() { return m_ImplantLibID; }
	public void setImplantLibID(int v) { m_ImplantLibID = v; }
	public String getName() { return m_Name; }
	public void setName(String v) { m_Name = v; }
	public String getManufacturer() { return m_Manufacturer; }
	public void setManufacturer(String v) { m_Manufacturer = v; }
	public String getProductLine() { return m_ProductLine; }
	public void setProductLine(String v) { m_ProductLine = v; }
	public String getModel() { return m_Model; }
	public void setModel(String v) { m_Model = v; }
	public void setImplantText(String v) { m_ImplantText = v; }
	public String getSourceFile() { return m_SourceFile; }
	public void setSourceFile(String v) { m_SourceFile = v; }
	public double getImplantLength() { return m_ImplantLength; }
	public void setImplantLength(double v) { m_ImplantLength = v; }
	public double getOcclusalDiam() { return m_OcclusalDiam; }
	public void setOcclusalDiam(double v) { m_OcclusalDiam = v; }
	public double getApicalDiam() { return m_ApicalDiam; }
	public void setApicalDiam(double v) { m_ApicalDiam = v; }
	public double getDisplayDiam() { return m_DisplayDiam; }
	public void setDisplayDiam(double v) { m_DisplayDiam = v; }
	public double getCollarLength() { return m_CollarLength; }
	public void setCollarLength(double v) { m_CollarLength = v; }
	public int getColor() { return m_Color; }
	public void setColor(int v) { m_Color = v; }
	public double getOcclusalX() { return m_OcclusalX; }
	public void setOcclusalX(double v) { m_OcclusalX = v; }
	public double getOcclusalY() { return m_OcclusalY; }
	public void setOcclusalY(double v) { m_OcclusalY = v; }
	public double getOcclusalZ() { return m_OcclusalZ; }
	public void setOcclusalZ(double v) { m_OcclusalZ = v; }
	public double getApicalX() { return m_ApicalX; }
	public void setApicalX(double v) { m_ApicalX = v; }
	public double getApicalY() { return m_ApicalY; }
	public void setApicalY(double v) { m_ApicalY = v; }
	public double getApicalZ() { return m_ApicalZ; }
	public void setApicalZ(double v) { m_ApicalZ = v; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; }
}
