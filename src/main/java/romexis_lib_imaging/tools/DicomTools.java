/*
 * Builds DICOM UIDs under the 2.25 root from random UUIDs, and saves and restores an image's
 * attributes, 3D views and annotations through an XML file next to a given path. storeCImageValues
 * packs the three values into a CloudContent3D bean and writes it with XMLEncoder. setCImageValues
 * reads the same file and first runs checkDecodable over its bytes, so XMLDecoder only sees an
 * allow-listed set of elements, attributes, classes and methods. It then copies the decoded values
 * onto the image with their stored IDs cleared. Both methods name the file through xmlFile, so
 * they always agree on it.
 */
package romexis_lib_imaging.tools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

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
		// The 16 UUID bytes are read with signum 1, so the number is never negative even when the
		// top bit is set.
		BigInteger b = new BigInteger(1, java.nio.ByteBuffer.allocate(16)
				.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
		// Integer.toUnsignedString keeps a negative n from putting a minus sign into the UID; n =
		// -1 gives "4294967295".
		return "2.25." + b + "." + Integer.toUnsignedString(n);
	}

	public static String generateImageInstanceUID(CImage cimage) {
		// The image ID becomes the last UID component.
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
		// The extension is replaced only if the last dot comes after the last separator, so a dot
		// in a folder name is kept: "/a.b/img" gives "/a.b/img.xml" and "/a/img.dcm" gives
		// "/a/img.xml".
		return new File((dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + ".xml");
	}

	/**
	 * Any element name not in this set makes the check fail.
	 */
	private static final Set<String> XML_ELEMENTS = new HashSet<String>(Arrays.asList("java", "object", "void", "array",
			"null", "string", "boolean", "char", "byte", "short", "int", "long", "float", "double"));
	/**
	 * These attributes are allowed by name, and their values are not looked at.
	 */
	private static final Set<String> XML_ATTRIBUTES = new HashSet<String>(Arrays.asList("version", "property", "index",
			"id", "idref", "length"));
	private static final Set<String> XML_METHODS = new HashSet<String>(Arrays.asList("put", "add", "get"));
	/**
	 * Allowed class values besides the romexis_lib_imaging.typesg prefix: the root CloudContent3D,
	 * the tables and lists that hold the values, and boxed and primitive types.
	 */
	private static final Set<String> XML_CLASSES = new HashSet<String>(Arrays.asList(CloudContent3D.class.getName(),
			"java.util.Hashtable", "java.util.LinkedList", "java.util.Date", "java.sql.Date", "java.sql.Timestamp",
			"java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
			"java.lang.Character", "java.lang.Boolean", "java.lang.Float", "java.lang.Double", "boolean", "char",
			"byte", "short", "int", "long", "float", "double"));

	/** Accepts only the elements, classes and methods used for the image values written by storeCImageValues. */
	private static void checkDecodable(byte[] xml) throws IOException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			// With this feature a DOCTYPE makes parsing throw, so no DTD or entity is processed
			// before the element checks run.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					// The check uses qName as written, so a prefixed name such as "x:object"
					// fails.
					if (!XML_ELEMENTS.contains(qName)) throw new SAXException("Element not allowed: " + qName);
					for (int i = 0; i < atts.getLength(); i++) {
						String n = atts.getQName(i), v = atts.getValue(i);
						boolean ok;
						// On the root java element any class value passes. Elsewhere only listed
						// classes or names under the typesg package do.
						if (n.equals("class")) ok = qName.equals("java") || XML_CLASSES.contains(v) || v.startsWith("romexis_lib_imaging.typesg.");
						else if (n.equals("method")) ok = XML_METHODS.contains(v);
						else ok = XML_ATTRIBUTES.contains(n);
						if (!ok) throw new SAXException("Attribute not allowed: " + n + "=" + v);
					}
				}
			});
		} catch (SAXException | ParserConfigurationException e) {
			// Parser errors and rejected content both reach the caller as IOException.
			throw new IOException(e);
		}
	}

	/** Writes the image's attributes, views and annotations to the XML file of path. */
	public static void storeCImageValues(CImage cimage, String path) throws IOException {
		CloudContent3D c = new CloudContent3D();
		c.setImageAttribs(cimage.getAttributes());
		Hashtable<View3d, LinkedList<ViewAttrib>> views = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		// A null list of views or annotations is written as an empty table, so the reader never
		// gets null there.
		if (cimage.get3DViews() != null) {
			// Hashtable rejects null keys and values, so each view needs a non-null View3d and
			// attribute list.
			for (CView3d v : cimage.get3DViews()) views.put(v.getView3d(), v.getViewAttributes());
		}
		c.setCViews(views);
		Hashtable<Annotation, LinkedList<AnnotationVertex>> annos = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
		if (cimage.getCAnnotations() != null) {
			for (CAnnotation a : cimage.getCAnnotations()) {
				// An annotation without a vertex list is stored with an empty list, because
				// Hashtable takes no null. On reading, an empty list becomes null, so a present
				// but empty list also comes back as null. Child annotations are not written.
				annos.put(a.getAnnotation(), a.canHaveVertices() ? a.getVertices() : new LinkedList<AnnotationVertex>());
			}
		}
		c.setAnnotations(annos);
		// Closing the encoder finishes and flushes the XML. An existing file is overwritten.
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
		byte[] xml;
		try {
			// The bytes are read once, so the bytes that were checked are the same bytes that get
			// decoded.
			xml = Files.readAllBytes(xmlFile(path).toPath());
			checkDecodable(xml);
		} catch (IOException e) {
			// The method declares no checked exception, so read and check failures are rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml))) {
			c = (CloudContent3D) decoder.readObject();
		}
		if (c.getImageAttribs() != null) {
			for (ImageAttrib a : c.getImageAttribs()) {
				// IDs from the file are reset to 0, and views and annotations get this image's ID,
				// so nothing keeps the IDs of the image the file was written for.
				a.setAttribID(0);
				cimage.replaceAttribute(a);
			}
		}
		// Views and annotations replace the image's lists as a whole. Their order follows
		// Hashtable key iteration, not the order in which they were stored.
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
