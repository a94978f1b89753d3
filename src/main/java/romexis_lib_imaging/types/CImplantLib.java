/*
 * Wraps one implant library row so client code can work with its sizes and its colour as a Color.
 * Every accessor reads or writes straight through to the wrapped ImplantLib, so the wrapper keeps
 * no state of its own and changes show in the row at once. The first constructor adopts an
 * existing row. The second builds a fresh row from sizes and a colour and leaves the id and text
 * fields for later setters.
 */
package romexis_lib_imaging.types;

import java.awt.Color;
import java.io.Serializable;

import romexis_lib_imaging.typesg.ImplantLib;

/**
 * An implant library entry as the client uses it: the library row, with its colour as a Color.
 */
public class CImplantLib implements Serializable {
	/**
	 * The same reference the caller passed in, also handed out by getImplantLib; the field is
	 * final but the row itself stays changeable.
	 */
	private final ImplantLib m_ImplantLib;

	public CImplantLib(ImplantLib implantLib) {
		m_ImplantLib = implantLib;
	}

	/** A new entry of these sizes (mm), with no manufacturer, product line or model yet. */
	public CImplantLib(double length, double occlusalDiameter, double apicalDiameter, double displayDiameter,
			Color color) {
		m_ImplantLib = new ImplantLib();
		m_ImplantLib.setImplantLength(length);
		m_ImplantLib.setOcclusalDiam(occlusalDiameter);
		m_ImplantLib.setApicalDiam(apicalDiameter);
		m_ImplantLib.setDisplayDiam(displayDiameter);
		// Color.getRGB packs alpha, red, green and blue into one int, e.g. opaque red becomes
		// 0xFFFF0000.
		m_ImplantLib.setColor(color.getRGB());
	}

	public ImplantLib getImplantLib() { return m_ImplantLib; }
	public int getLibId() { return m_ImplantLib.getImplantLibID(); }
	public void setLibId(int id) { m_ImplantLib.setImplantLibID(id); }
	public String getManufacturer() { return m_ImplantLib.getManufacturer(); }
	public void setManufacturer(String v) { m_ImplantLib.setManufacturer(v); }
	public String getProductLine() { return m_ImplantLib.getProductLine(); }
	public void setProductLine(String v) { m_ImplantLib.setProductLine(v); }
	public String getModel() { return m_ImplantLib.getModel(); }
	public void setModel(String v) { m_ImplantLib.setModel(v); }
	public String getSourceFile() { return m_ImplantLib.getSourceFile(); }
	public void setSourceFile(String v) { m_ImplantLib.setSourceFile(v); }
	public double getLength() { return m_ImplantLib.getImplantLength(); }
	public void setLength(double v) { m_ImplantLib.setImplantLength(v); }
	public double getOcclusalDiameter() { return m_ImplantLib.getOcclusalDiam(); }
	public void setOcclusalDiameter(double v) { m_ImplantLib.setOcclusalDiam(v); }
	public double getApicalDiameter() { return m_ImplantLib.getApicalDiam(); }
	public void setApicalDiameter(double v) { m_ImplantLib.setApicalDiam(v); }
	public double getDisplayDiameter() { return m_ImplantLib.getDisplayDiam(); }
	public void setDisplayDiameter(double v) { m_ImplantLib.setDisplayDiam(v); }
	public double getCollarLength() { return m_ImplantLib.getCollarLength(); }
	public void setCollarLength(double v) { m_ImplantLib.setCollarLength(v); }
	/**
	 * new Color(int) reads only the low 24 bits and makes the colour opaque, so alpha stored
	 * through setColor is not returned here.
	 */
	public Color getColor() { return new Color(m_ImplantLib.getColor()); }
	public void setColor(Color c) { m_ImplantLib.setColor(c.getRGB()); }
}
