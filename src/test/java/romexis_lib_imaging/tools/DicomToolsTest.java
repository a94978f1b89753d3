/*
 * Checks that storeCImageValues writes the values of a CImage into an XML file beside an exported
 * DICOM path, and that setCImageValues reads them into a different CImage: an integer attribute, a
 * 3D view with its attributes, and an annotation with its vertices.
 */
package romexis_lib_imaging.tools;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

public class DicomToolsTest {

	@Test
	public void imageValuesSurviveTheXmlBesideAnExportedVolume() throws Exception {
		CImage exported = new CImage(new ImageInfo(), null);
		exported.replaceAttribute(181, 400);
		View3d view = new View3d();
		view.setViewName("front");
		CView3d cview = new CView3d(view);
		ViewAttrib va = new ViewAttrib();
		va.setAttribType(28);
		va.setStringValue("E");
		cview.getViewAttributes().add(va);
		exported.add3DView(cview);
		CAnnotation nerve = new CAnnotation(0, 13);
		nerve.addVertex(1000, 2000, 3000);
		exported.addAnnotation(nerve);

		File dcm = File.createTempFile("volume", ".dcm");
		dcm.deleteOnExit();
		DicomTools.storeCImageValues(exported, dcm.getPath());
		// The XML sits at the DICOM path with .dcm replaced by .xml and is removed on exit like
		// the DICOM file.
		File xml = new File(dcm.getPath().replace(".dcm", ".xml"));
		xml.deleteOnExit();

		ImageInfo info = new ImageInfo();
		// The importing image's ID 12, not the exporter's, is the one the read annotation carries.
		info.setImageID(12);
		CImage imported = new CImage(info, null);
		DicomTools.setCImageValues(imported, dcm.getPath());
		assertEquals(400, imported.getIntAttrib(181));
		CView3d v = imported.get3DViews().getFirst();
		assertEquals("front", v.getViewName());
		// The slice position was never set on the exported view, and it reads back as -1.
		assertEquals(-1, v.getView3d().getSliceX());
		assertEquals("E", v.getViewAttribute(28).getStringValue());
		CAnnotation a = imported.getCAnnotations().getFirst();
		assertEquals(12, a.getAnnotation().getImageID());
		assertEquals(3000, a.getVertices().getFirst().getZ());
	}
}
