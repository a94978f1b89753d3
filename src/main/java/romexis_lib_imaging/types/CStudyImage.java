/*
 * Links a stored study image row to the decoded image it refers to. Only the row is serialized;
 * the decoded image is transient and has to be set again after deserialization.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;

import romexis_lib_imaging.typesg.StudyImage;

/**
 * A study image row together with the loaded image it names (not sent to the server).
 */
public class CStudyImage implements Serializable {
	private StudyImage m_StudyImage;
	private transient CDecodedImage m_CDecodedImage;

	public CStudyImage(StudyImage studyImage) {
		m_StudyImage = studyImage;
	}

	public StudyImage getStudyImage() { return m_StudyImage; }
	public CDecodedImage getCDecodedImage() { return m_CDecodedImage; }
	public void setCDecodedImage(CDecodedImage cdimage) { m_CDecodedImage = cdimage; }
}
