/*
 * Holds one implant library entry: an id, manufacturer, product line, model, a source file name,
 * five sizes in mm and a colour. Getters and setters store values unchanged. Implant carries the
 * same size and colour fields plus this entry's id, so an entry can be copied into a planned
 * implant field by field.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the implant library: one implant model of a manufacturer's product line, sizes in mm.
 */
public class ImplantLib implements Serializable {
	/**
	 * Matches by name and type the m_ImplantLibID field that Implant stores.
	 */
	private int m_ImplantLibID;
	private String m_Manufacturer;
	private String m_ProductLine;
	private String m_Model;
	private String m_SourceFile;
	/**
	 * Five sizes in mm; no setter checks that they are positive or that the occlusal and apical
	 * diameters relate in any way.
	 */
	private double m_ImplantLength;
	private double m_OcclusalDiam;
	private double m_ApicalDiam;
	private double m_DisplayDiam;
	private double m_CollarLength;
	private int m_Color;

	public ImplantLib() {
	}

	/**
	 * Copies all eleven fields of o; the shared Strings are immutable.
	 */
	public ImplantLib(ImplantLib o) {
		m_ImplantLibID = o.m_ImplantLibID;
		m_Manufacturer = o.m_Manufacturer;
		m_ProductLine = o.m_ProductLine;
		m_Model = o.m_Model;
		m_SourceFile = o.m_SourceFile;
		m_ImplantLength = o.m_ImplantLength;
		m_OcclusalDiam = o.m_OcclusalDiam;
		m_ApicalDiam = o.m_ApicalDiam;
		m_DisplayDiam = o.m_DisplayDiam;
		m_CollarLength = o.m_CollarLength;
		m_Color = o.m_Color;
	}

	public int getImplantLibID() { return m_ImplantLibID; }
	public void setImplantLibID(int v) { m_ImplantLibID = v; }
	public String getManufacturer() { return m_Manufacturer; }
	public void setManufacturer(String v) { m_Manufacturer = v; }
	public String getProductLine() { return m_ProductLine; }
	public void setProductLine(String v) { m_ProductLine = v; }
	public String getModel() { return m_Model; }
	public void setModel(String v) { m_Model = v; }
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
}
