/*
 * Describes one stored patient image: ids, type and subtype, source, format, date and time, size,
 * bit depth, pixel size, rotation, mirroring, tooth mask, operator, status and audit fields. A
 * dirty flag is raised by every setter and lowered only by setClean, so a change made after
 * setClean raises it again. ImgContext reads the type and tooth mask to choose an image list, and
 * the date and time to sort.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the image table: one stored image of a patient. Every setter marks the row dirty.
 */
public class ImageInfo implements Serializable {
	private int m_ImageID;
	private int m_PatientID;
	private int m_ImageType;
	private int m_ImageSubType;
	private int m_ImageSource;
	private String m_ImageFormat;
	/**
	 * ImgContext.sortData compares these as plain ints, date first, so their encoding has to sort
	 * in time order.
	 */
	private int m_ImageDate;
	private int m_ImageTime;
	private int m_ImageSize;
	private int m_BitDepth;
	private int m_PixelSize;
	private int m_RotationAngle;
	private int m_IsMirrored;
	/**
	 * ImgContext.addImage files a type 3 image whose mask is 0 under type 7 instead of 3.
	 */
	private int m_ToothMask;
	private int m_OperatorID;
	private int m_Status;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	/**
	 * Starts false and is carried over by the copy constructor, so a dirty row gives a dirty copy,
	 * and setClean on one leaves the other unchanged.
	 */
	private boolean m_bDirty;

	public ImageInfo() {
	}

	public ImageInfo(ImageInfo o) {
		m_ImageID = o.m_ImageID;
		m_PatientID = o.m_PatientID;
		m_ImageType = o.m_ImageType;
		m_ImageSubType = o.m_ImageSubType;
		m_ImageSource = o.m_ImageSource;
		m_ImageFormat = o.m_ImageFormat;
		m_ImageDate = o.m_ImageDate;
		m_ImageTime = o.m_ImageTime;
		m_ImageSize = o.m_ImageSize;
		m_BitDepth = o.m_BitDepth;
		m_PixelSize = o.m_PixelSize;
		m_RotationAngle = o.m_RotationAngle;
		m_IsMirrored = o.m_IsMirrored;
		m_ToothMask = o.m_ToothMask;
		m_OperatorID = o.m_OperatorID;
		m_Status = o.m_Status;
		m_UpdatedBy = o.m_UpdatedBy;
		m_UpdatedDate = o.m_UpdatedDate;
		m_UpdatedTime = o.m_UpdatedTime;
		m_bDirty = o.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }
	/**
	 * Lowers the flag without touching any field.
	 */
	public void setClean() { m_bDirty = false; }

	public int getImageID() { return m_ImageID; }
	/**
	 * Setters mark the row dirty even for an unchanged value, e.g. setImageID(getImageID()) still
	 * makes isDirty true.
	 */
	public void setImageID(int v) { m_ImageID = v; m_bDirty = true; }
	public int getPatientID() { return m_PatientID; }
	public void setPatientID(int v) { m_PatientID = v; m_bDirty = true; }
	public int getImageType() { return m_ImageType; }
	public void setImageType(int v) { m_ImageType = v; m_bDirty = true; }
	public int getImageSubType() { return m_ImageSubType; }
	public void setImageSubType(int v) { m_ImageSubType = v; m_bDirty = true; }
	public int getImageSource() { return m_ImageSource; }
	public void setImageSource(int v) { m_ImageSource = v; m_bDirty = true; }
	public String getImageFormat() { return m_ImageFormat; }
	public void setImageFormat(String v) { m_ImageFormat = v; m_bDirty = true; }
	public int getImageDate() { return m_ImageDate; }
	public void setImageDate(int v) { m_ImageDate = v; m_bDirty = true; }
	public int getImageTime() { return m_ImageTime; }
	public void setImageTime(int v) { m_ImageTime = v; m_bDirty = true; }
	public int getImageSize() { return m_ImageSize; }
	public void setImageSize(int v) { m_ImageSize = v; m_bDirty = true; }
	public int getBitDepth() { return m_BitDepth; }
	public void setBitDepth(int v) { m_BitDepth = v; m_bDirty = true; }
	public int getPixelSize() { return m_PixelSize; }
	public void setPixelSize(int v) { m_PixelSize = v; m_bDirty = true; }
	public int getRotationAngle() { return m_RotationAngle; }
	public void setRotationAngle(int v) { m_RotationAngle = v; m_bDirty = true; }
	public int getIsMirrored() { return m_IsMirrored; }
	public void setIsMirrored(int v) { m_IsMirrored = v; m_bDirty = true; }
	public int getToothMask() { return m_ToothMask; }
	public void setToothMask(int v) { m_ToothMask = v; m_bDirty = true; }
	public int getOperatorID() { return m_OperatorID; }
	public void setOperatorID(int v) { m_OperatorID = v; m_bDirty = true; }
	public int getStatus() { return m_Status; }
	public void setStatus(int v) { m_Status = v; m_bDirty = true; }
	public int getUpdatedBy() { return m_UpdatedBy; }
	public void setUpdatedBy(int v) { m_UpdatedBy = v; m_bDirty = true; }
	public int getUpdatedDate() { return m_UpdatedDate; }
	public void setUpdatedDate(int v) { m_UpdatedDate = v; m_bDirty = true; }
	public int getUpdatedTime() { return m_UpdatedTime; }
	public void setUpdatedTime(int v) { m_UpdatedTime = v; m_bDirty = true; }
}
