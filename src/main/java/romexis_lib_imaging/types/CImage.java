package romexis_lib_imaging.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.SurfaceParams;

/**
 * An image as the server stores it: its info row, the stored image bytes and everything kept with
 * it (parameters, attributes, 3D views, annotations, operations, implants). Attributes are keyed
 * by their type; status 1 is active, 3 deleted.
 */
public class CImage implements Serializable {
	private ImageInfo m_ImageInfo;
	private byte[] m_ArrImage;
	private LinkedList<ImageParam> m_ImageParams;
	private LinkedList<ImageAttrib> m_Attributes;
	private LinkedList<CView3d> m_3DViews;
	private LinkedList<CAnnotation> m_CAnnotations;
	private LinkedList<CImageOp> m_ImageOps;
	private LinkedList<Implant> m_Implants;
	private LinkedList<SurfaceParams> m_SurfaceParams;
	private String m_Diagnose;
	private String m_RadiologicalFindings;
	private Point2D[] m_PseudoPoints;
	private Color[] m_PseudoColors;
	private RawImage m_RawImage;
	private byte[] m_SurfaceScanImage;
	private TransferImage m_TransferImage;
	private boolean m_bIsThumbnail;
	private boolean m_bHasThumbnail;
	private boolean m_bReadOnly;
	private boolean m_bDirty;

	public CImage(ImageInfo imageInfo, byte[] arrImage) {
		m_ImageInfo = imageInfo;
		m_ArrImage = arrImage;
		m_Attributes = new LinkedList<ImageAttrib>();
	}

	public CImage(ImageInfo imageInfo, LinkedList<ImageParam> params, LinkedList<ImageAttrib> attribs,
			LinkedList<CView3d> views, byte[] arrImage, LinkedList<CAnnotation> cannos,
			LinkedList<CImageOp> ops, LinkedList<Implant> implants) {
		m_ImageInfo = imageInfo;
		m_ImageParams = params;
		m_Attributes = attribs != null ? attribs : new LinkedList<ImageAttrib>();
		m_3DViews = views;
		m_ArrImage = arrImage;
		m_CAnnotations = cannos;
		m_ImageOps = ops;
		m_Implants = implants;
	}

	/**
	 * Shares the info, the data and the lists with the source object.
	 */
	public CImage(CImage c) {
		m_ArrImage = c.m_ArrImage;
		m_RawImage = c.m_RawImage;
		m_SurfaceScanImage = c.m_SurfaceScanImage;
		m_TransferImage = c.m_TransferImage;
		updateContents(c);
	}

	/**
	 * Takes everything but the image data (bytes, raw, surface scan and transfer images) from the
	 * other image, sharing its objects.
	 */
	public void updateContents(CImage c) {
		m_ImageInfo = c.m_ImageInfo;
		m_ImageParams = c.m_ImageParams;
		m_Attributes = c.m_Attributes;
		m_3DViews = c.m_3DViews;
		m_CAnnotations = c.m_CAnnotations;
		m_ImageOps = c.m_ImageOps;
		m_Implants = c.m_Implants;
		m_SurfaceParams = c.m_SurfaceParams;
		m_Diagnose = c.m_Diagnose;
		m_RadiologicalFindings = c.m_RadiologicalFindings;
		m_PseudoPoints = c.m_PseudoPoints;
		m_PseudoColors = c.m_PseudoColors;
		m_bIsThumbnail = c.m_bIsThumbnail;
		m_bHasThumbnail = c.m_bHasThumbnail;
		m_bDirty = c.m_bDirty;
	}

	/** Drops the image data, so that only the contents are sent. */
	public void resetImageData() {
		m_ArrImage = null;
		m_RawImage = null;
		m_SurfaceScanImage = null;
		m_TransferImage = null;
	}

	/**
	 * Dirty after a change made through this object, or when the info or an attribute is dirty;
	 * never for a read-only copy, which is not to be stored.
	 */
	public boolean isDirty() {
		if (m_bReadOnly) return false;
		if (m_bDirty || m_ImageInfo.isDirty()) return true;
		for (ImageAttrib a : m_Attributes) {
			if (a.isDirty()) return true;
		}
		return false;
	}

	public ImageInfo getImageInfo() { return m_ImageInfo; }
	public void setImageInfo(ImageInfo info) { m_ImageInfo = info; m_bDirty = true; }
	public int getImageID() { return m_ImageInfo.getImageID(); }
	public int getImageType() { return m_ImageInfo.getImageType(); }
	public int getImageSubType() { return m_ImageInfo.getImageSubType(); }
	public void setImageDate(int date) { m_ImageInfo.setImageDate(date); }
	public int getUpdatedBy() { return m_ImageInfo.getUpdatedBy(); }
	public int getUpdatedDate() { return m_ImageInfo.getUpdatedDate(); }
	public int getUpdatedTime() { return m_ImageInfo.getUpdatedTime(); }

	/** Image date (yyyymmdd) and time (hhmmss and milliseconds) as "yyyy-mm-dd hh:mm:ss". */
	public String getImageDateTime() {
		int d = m_ImageInfo.getImageDate();
		int t = m_ImageInfo.getImageTime() / 1000;
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", d / 10000, d / 100 % 100, d % 100,
				t / 10000, t / 100 % 100, t % 100);
	}

	/** Type 5 subtype 1 is a CT volume. */
	public boolean is3dVolume() { return getImageType() == 5 && getImageSubType() == 1; }
	/** Type 8 is a surface scan. */
	public boolean isSurfaceScanImage() { return getImageType() == 8; }
	/** Sources 1 (sensor) and 2 (camera) are the maker's own devices. */
	public boolean isPmImage() { return m_ImageInfo.getImageSource() == 1 || m_ImageInfo.getImageSource() == 2; }
	public boolean isPmXRay() { return m_ImageInfo.getImageSource() == 1; }
	public boolean isMirrored() { return m_ImageInfo.getIsMirrored() != 0; }
	/** The pixels are in an archive while attribute 131 (the archive id) is present. */
	public boolean isArchived() { return getAttrib(131) != null; }

	/** Pixel size is kept in micrometres. */
	public double getPixelSize_mm() { return m_ImageInfo.getPixelSize() / 1000.0; }

	/** The calibrated scale (attribute 20), or the pixel size in mm when not calibrated. */
	public double getCalibScale() {
		double scale = getDoubleAttrib(20);
		return scale > 0 ? scale : getPixelSize_mm();
	}

	public byte[] getArrImage() { return m_ArrImage; }
	public void setImageArr(byte[] arr) { m_ArrImage = arr; }
	public void resetImageArr() { m_ArrImage = null; }
	public RawImage getRawImage() { return m_RawImage; }
	public void setRawImage(RawImage raw) { m_RawImage = raw; }
	public byte[] getSurfaceScanImage() { return m_SurfaceScanImage; }
	public void setSurfaceScanImage(byte[] data) { m_SurfaceScanImage = data; }
	public TransferImage getTransferImage() { return m_TransferImage; }
	public void setTransferImage(TransferImage image) { m_TransferImage = image; }
	public boolean isThumbnail() { return m_bIsThumbnail; }
	public void setIsThumbnail(boolean b) { m_bIsThumbnail = b; if (b) m_bHasThumbnail = true; }
	public boolean hasThumbnail() { return m_bHasThumbnail; }

	/** Marks a copy that is not to be stored. */
	public void setReadOnly(boolean b) { m_bReadOnly = b; }

	public String getDiagnose() { return m_Diagnose; }
	public void setDiagnose(String text) { m_Diagnose = text; m_bDirty = true; }
	public String getRadiologicalFindings() { return m_RadiologicalFindings; }
	public void setRadiologicalFindings(String text) { m_RadiologicalFindings = text; m_bDirty = true; }
	/** The pseudo color scale, null when the image has none. */
	public Point2D[] getPseudoPoints() { return m_PseudoPoints; }
	public Color[] getPseudoColors() { return m_PseudoColors; }

	//----------------------------------------------------------------------------------
	// attributes

	public LinkedList<ImageAttrib> getAttributes() { return m_Attributes; }
	public void setAttributes(LinkedList<ImageAttrib> attribs) { m_Attributes = attribs; m_bDirty = true; }

	public LinkedList<ImageAttrib> cloneAttributes() {
		LinkedList<ImageAttrib> list = new LinkedList<ImageAttrib>();
		for (ImageAttrib a : m_Attributes) list.add(new ImageAttrib(a));
		return list;
	}

	/** The attribute of this type, deleted ones included, or null. */
	public ImageAttrib getAttrib(int type) {
		for (ImageAttrib a : m_Attributes) {
			if (a.getAttribType() == type) return a;
		}
		return null;
	}

	/** -1 when the attribute is missing. */
	public int getIntAttrib(int type) {
		ImageAttrib a = getAttrib(type);
		return a == null ? -1 : a.getIntValue();
	}

	public double getDoubleAttrib(int type) {
		ImageAttrib a = getAttrib(type);
		return a == null ? 0 : a.getDoubleValue();
	}

	public String getStringAttrib(int type) { return getStringAttrib(type, null); }

	public String getStringAttrib(int type, String def) {
		ImageAttrib a = getAttrib(type);
		return a == null || a.getStringValue() == null ? def : a.getStringValue();
	}

	/**
	 * Puts the attribute in place of the one of the same type (keeping that one's id) or adds it,
	 * and makes it active.
	 */
	public void replaceAttribute(ImageAttrib attrib) {
		ImageAttrib old = getAttrib(attrib.getAttribType());
		if (old != attrib) {
			if (old != null) {
				if (attrib.getAttribID() == 0) attrib.setAttribID(old.getAttribID());
				m_Attributes.set(m_Attributes.indexOf(old), attrib);
			} else {
				m_Attributes.add(attrib);
			}
		}
		attrib.setImageID(getImageID());
		attrib.setStatus(1);
		m_bDirty = true;
	}

	private ImageAttrib attribFor(int type) {
		ImageAttrib a = getAttrib(type);
		if (a == null) {
			a = new ImageAttrib();
			a.setAttribType(type);
		}
		return a;
	}

	public void replaceAttribute(int type, int value) {
		ImageAttrib a = attribFor(type);
		a.setIntValue(value);
		replaceAttribute(a);
	}

	public void replaceAttribute(int type, double value) {
		ImageAttrib a = attribFor(type);
		a.setDoubleValue(value);
		replaceAttribute(a);
	}

	public void replaceAttribute(int type, String value) {
		ImageAttrib a = attribFor(type);
		a.setStringValue(value);
		replaceAttribute(a);
	}

	//----------------------------------------------------------------------------------
	// parameters

	public LinkedList<ImageParam> getImageParams() { return m_ImageParams; }
	public void setImageParams(LinkedList<ImageParam> params) { m_ImageParams = params; m_bDirty = true; }

	/** The parameter with this number, or null. */
	public ImageParam getImageParam(int number) {
		if (m_ImageParams != null) {
			for (ImageParam p : m_ImageParams) {
				if (p.getParamNumber() == number) return p;
			}
		}
		return null;
	}

	/** 0 when the parameter is missing. */
	public double getDoubleParam(int number) {
		ImageParam p = getImageParam(number);
		return p == null ? 0 : p.getDoubleValue();
	}

	public String getStringParam(int number) {
		ImageParam p = getImageParam(number);
		return p == null ? null : p.getStringValue();
	}

	/** The exposure (parameters 100 kV, 101 mA, 102 s) as one line; empty when not set. */
	public String getImageParamString() {
		String s = "";
		if (getDoubleParam(100) > 0) s += String.format("%.0f kV  ", getDoubleParam(100));
		if (getDoubleParam(101) > 0) s += String.format("%.1f mA  ", getDoubleParam(101));
		if (getDoubleParam(102) > 0) s += String.format("%.2f s", getDoubleParam(102));
		return s.trim();
	}

	//----------------------------------------------------------------------------------
	// views, annotations, operations, implants, surface parameters

	public LinkedList<CView3d> get3DViews() { return m_3DViews; }
	public void set3DViews(LinkedList<CView3d> views) { m_3DViews = views; m_bDirty = true; }

	public void add3DView(CView3d view) {
		if (m_3DViews == null) m_3DViews = new LinkedList<CView3d>();
		m_3DViews.add(view);
		m_bDirty = true;
	}

	/** The view with this id, or null. */
	public CView3d getView3d(int viewID) {
		if (m_3DViews != null) {
			for (CView3d v : m_3DViews) {
				if (v.getViewID() == viewID) return v;
			}
		}
		return null;
	}

	public LinkedList<CAnnotation> getCAnnotations() { return m_CAnnotations; }
	public void setCAnnotations(LinkedList<CAnnotation> cannos) { m_CAnnotations = cannos; m_bDirty = true; }

	/** Adds the annotation; one without a number takes the next free one (above the highest held). */
	public void addAnnotation(CAnnotation canno) {
		if (m_CAnnotations == null) m_CAnnotations = new LinkedList<CAnnotation>();
		if (canno.getAnnotationNumber() == 0) {
			int max = 0;
			for (CAnnotation c : m_CAnnotations) max = Math.max(max, c.getAnnotationNumber());
			canno.setAnnotationNumber(max + 1);
		}
		m_CAnnotations.add(canno);
		m_bDirty = true;
	}

	/**
	 * Puts the annotation in place of the active one with this number (taking over its id), or
	 * adds it.
	 */
	public void updateAnnotation(CAnnotation canno, int annoNum) {
		if (m_CAnnotations != null) {
			for (CAnnotation old : m_CAnnotations) {
				if (old.getAnnotationNumber() == annoNum && old.getStatus() != 3) {
					canno.getAnnotation().setAnnotationID(old.getAnnotation().getAnnotationID());
					m_CAnnotations.set(m_CAnnotations.indexOf(old), canno);
					m_bDirty = true;
					return;
				}
			}
		}
		addAnnotation(canno);
	}

	public LinkedList<CAnnotation> cloneCAnnotations() {
		if (m_CAnnotations == null) return null;
		LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();
		for (CAnnotation c : m_CAnnotations) list.add(c.clone());
		return list;
	}

	/** Drops the drawn shapes of the annotations. */
	public void resetShapes() {
		if (m_CAnnotations != null) {
			for (CAnnotation c : m_CAnnotations) c.setShapes(null);
		}
	}

	public LinkedList<CImageOp> getImageOps() { return m_ImageOps; }
	public void setImageOps(LinkedList<CImageOp> ops) { m_ImageOps = ops; m_bDirty = true; }

	public void addImageOp(CImageOp op) {
		if (m_ImageOps == null) m_ImageOps = new LinkedList<CImageOp>();
		m_ImageOps.add(op);
		m_bDirty = true;
	}

	public LinkedList<CImageOp> cloneImageOps() {
		if (m_ImageOps == null) return null;
		LinkedList<CImageOp> list = new LinkedList<CImageOp>();
		for (CImageOp op : m_ImageOps) list.add(new CImageOp(op));
		return list;
	}

	public LinkedList<Implant> getImplants() { return m_Implants; }
	public void setImplants(LinkedList<Implant> implants) { m_Implants = implants; m_bDirty = true; }

	/** Adds the implant as active. */
	public void addImplant(Implant implant) {
		if (m_Implants == null) m_Implants = new LinkedList<Implant>();
		implant.setStatus(1);
		m_Implants.add(implant);
		m_bDirty = true;
	}

	/** Puts the implant in place of the one with its id, or adds it. */
	public void updateImplant(Implant implant) {
		if (m_Implants != null) {
			for (Implant old : m_Implants) {
				if (old == implant || old.getImplantID() == implant.getImplantID() && implant.getImplantID() != 0) {
					m_Implants.set(m_Implants.indexOf(old), implant);
					m_bDirty = true;
					return;
				}
			}
		}
		addImplant(implant);
	}

	/** Marks the implant with this id deleted (status 3). */
	public void deleteImplant(int implantID) {
		if (m_Implants == null) return;
		for (Implant implant : m_Implants) {
			if (implant.getImplantID() == implantID) implant.setStatus(3);
		}
		m_bDirty = true;
	}

	public LinkedList<SurfaceParams> getSurfaceParamsList() { return m_SurfaceParams; }

	/** The surface parameters of this image id, or null. */
	public SurfaceParams getSurfaceParamsWithImageID(int imageID) {
		if (m_SurfaceParams != null) {
			for (SurfaceParams p : m_SurfaceParams) {
				if (p.getImageID() == imageID) return p;
			}
		}
		return null;
	}

	public void addSurfaceParams(SurfaceParams params) {
		if (m_SurfaceParams == null) m_SurfaceParams = new LinkedList<SurfaceParams>();
		m_SurfaceParams.add(params);
		m_bDirty = true;
	}

	/**
	 * Shifts the raw data right until its largest value fits in 12 bits, keeping the most
	 * significant bits. False when the image holds no raw data.
	 */
	public static boolean cropRawImageMSBTo12bit(CImage cimage) {
		RawImage raw = cimage.getRawImage();
		if (raw == null || raw.getData16() == null) return false;
		short[][] data = raw.getData16();
		int max = 0;
		for (short[] frame : data) {
			for (short v : frame) max = Math.max(max, v & 0xffff);
		}
		int shift = 0;
		while ((max >> shift) > 4095) shift++;
		for (short[] frame : data) {
			for (int i = 0; i < frame.length; i++) frame[i] = (short) ((frame[i] & 0xffff) >> shift);
		}
		raw.setMaxValue(max >> shift);
		return true;
	}
}
