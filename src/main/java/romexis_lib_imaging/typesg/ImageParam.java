/*
 * Holds one image parameter record: its own id, the image id, a parameter number, and a value
 * stored both as a double and as a String. Setters store values unchanged, so either value slot
 * may stay at 0.0 or null.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the image parameter table: a numbered exposure or DICOM parameter of one image.
 */
public class ImageParam implements Serializable {
	private int m_ParamID;
	private int m_ImageID;
	private int m_ParamNumber;
	private double m_DoubleValue;
	private String m_StringValue;

	public ImageParam() {
	}

	/**
	 * Field-by-field copy; the String is shared with o, which is harmless because Strings are
	 * immutable.
	 */
	public ImageParam(ImageParam o) {
		m_ParamID = o.m_ParamID;
		m_ImageID = o.m_ImageID;
		m_ParamNumber = o.m_ParamNumber;
		m_DoubleValue = o.m_DoubleValue;
		m_StringValue = o.m_StringValue;
	}

	public int getParamID() { return m_ParamID; }
	public void setParamID(int v) { m_ParamID = v; }
	public int getImageID() { return m_ImageID; }
	public void setImageID(int v) { m_ImageID = v; }
	public int getParamNumber() { return m_ParamNumber; }
	public void setParamNumber(int v) { m_ParamNumber = v; }
	public double getDoubleValue() { return m_DoubleValue; }
	public void setDoubleValue(double v) { m_DoubleValue = v; }
	public String getStringValue() { return m_StringValue; }
	public void setStringValue(String v) { m_StringValue = v; }
}
