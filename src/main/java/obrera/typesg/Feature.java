/*
 * Feature-table row with one int code and a dirty flag that setFeatureCode raises; the copy
 * constructor carries the flag over, so a copy of a changed row still reads as changed.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * Row of the license feature table: a feature code of a module.
 */
public class Feature implements Serializable {
	private int m_FeatureCode;
	private boolean m_bDirty;

	public Feature() {
	}

	public Feature(Feature f) {
		m_FeatureCode = f.m_FeatureCode;
		m_bDirty = f.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }

	public int getFeatureCode() { return m_FeatureCode; }
	public void setFeatureCode(int v) { m_FeatureCode = v; m_bDirty = true; }
}
