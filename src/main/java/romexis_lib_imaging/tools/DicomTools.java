package romexis_lib_imaging.tools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.Annotation;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * DICOM UIDs, and the values of an image (attributes, 3D views, annotations) kept in an XML file
 * beside its exported DICOM file.
 */
public class DicomTools {

	/** A new unique UID "2.25.(UUID as a number).(n)". */
	public static String generateUID(int n) {
		UUID u = UUID.randomUUID();
		BigInteger b = new BigInteger(1, java.nio.ByteBuffer.allocate(16)
				.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
		return "2.25." + b + "." + Integer.toUnsignedString(n);
	}

	public static String generateImageInstanceUID(CImage cimage) {
		return generateUID(cimage.getImageID());
	}

	/** The UID with c added to its last number. */
	public static String addConstantToUID(String uid, int c) {
		int dot = uid.lastIndexOf('.');
		return uid.substring(0, dot + 1) + new BigInteger(uid.substring(dot + 1)).add(BigInteger.valueOf(c));
	}

	/** The XML file for a path: the path itself if it ends in .xml, else its extension replaced. */
	private static File xmlFile(String path) {
		if (path.toLowerCase().endsWith(".xml")) return new File(path);
		int dot = path.lastIndexOf('.');
		return new File((dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + ".xml");
	}

	/** Writes the image's attributes, views and annotations to the XML file of path. */
	public static void storeCImageValues(CImage cimage, String path) throws IOException {
		CloudContent3D c = new CloudContent3D();
		c.setImageAttribs(cimage.getAttributes());
		Hashtable<View3d, LinkedList<ViewAttrib>> views = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		if (cimage.get3DViews() != null) {
			for (CView3d v : cimage.get3DViews()) views.put(v.getView3d(), v.getViewAttributes());
		}
		c.setCViews(views);
		Hashtable<Annotation, LinkedList<AnnotationVertex>> annos = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
		if (cimage.getCAnnotations() != null) {
			for (CAnnotation a : cimage.getCAnnotations()) {
				annos.put(a.getAnnotation(), a.canHaveVertices() ? a.getVertices() : new LinkedList<AnnotationVertex>());
			}
		}
		c.setAnnotations(annos);
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(xmlFile(path))))) {
			encoder.writeObject(c);
		}
	}

	/**
	 * Puts the values stored by storeCImageValues back on the image; nothing when path is null
	 * or has no XML file.
	 */
	public static void setCImageValues(CImage cimage, String path) {
		if (path == null || !xmlFile(path).exists()) return;
		CloudContent3D c;
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(xmlFile(path))))) {
			c = (CloudContent3D) decoder.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (c.getImageAttribs() != null) {
			for (ImageAttrib a : c.getImageAttribs()) {
				a.setAttribID(0);
				cimage.replaceAttribute(a);
			}
		}
		LinkedList<CView3d> views = new LinkedList<CView3d>();
		for (View3d v : c.getCViews().keySet()) {
			v.setViewID(0);
			v.setImageID(cimage.getImageID());
			CView3d cview = new CView3d(v);
			cview.setViewAttributes(c.getCViews().get(v));
			views.add(cview);
		}
		cimage.set3DViews(views);
		LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		for (Annotation a : c.getAnnotations().keySet()) {
			a.setAnnotationID(0);
			a.setImageID(cimage.getImageID());
			LinkedList<AnnotationVertex> vertices = c.getAnnotations().get(a);
			annos.add(new CAnnotation(a, vertices.isEmpty() ? null : vertices));
		}
		cimage.setCAnnotations(annos);
	}
}
