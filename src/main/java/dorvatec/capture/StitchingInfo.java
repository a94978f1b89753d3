/*
 * Value holder set only by its constructor; the three getters return what it was given.
 */
package dorvatec.capture;

import java.io.Serializable;

/**
 * One volume of a stitched (multi-volume) 3D exposure, as the reconstruction PC posts it: its
 * image ID and whether it holds a face scan, and an X-ray volume besides.
 */
public class StitchingInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String m_id;
	private boolean m_proFace;
	private boolean m_both;

	public StitchingInfo(String id, boolean proFace, boolean both) {
		m_id = id;
		m_proFace = proFace;
		m_both = both;
	}

	public String id() {
		return m_id;
	}

	public boolean containsProFace() {
		return m_proFace;
	}

	public boolean containsBoth() {
		return m_both;
	}
}
