/*
 * Checks CImage's attribute replacement by type, its dirty flag, and the copying of contents
 * between images, using only in-memory ImageInfo and ImageAttrib objects.
 */
package romexis_lib_imaging.types;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.Test;

import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;

public class CImageTest {

	@Test
	public void attributesAreReplacedByTypeAndMakeTheImageDirty() {
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setClean();
		CImage cimage = new CImage(info, null);
		assertFalse(cimage.isDirty());
		// A missing int attribute reads as -1.
		assertEquals(-1, cimage.getIntAttrib(11));
		ImageAttrib stored = new ImageAttrib();
		stored.setAttribID(40);
		stored.setAttribType(10);
		stored.setStatus(3);
		cimage.getAttributes().add(stored);

		ImageAttrib offset = new ImageAttrib();
		offset.setAttribType(10);
		offset.setIntValue(25);
		// Replacing by type 10 keeps the stored entry's ID 40, sets its status to 1 and its image
		// ID to the info's 7, so the list still holds a single attribute.
		cimage.replaceAttribute(offset);
		assertEquals(1, cimage.getAttributes().size());
		assertEquals(40, cimage.getAttrib(10).getAttribID());
		assertEquals(1, cimage.getAttrib(10).getStatus());
		assertEquals(7, cimage.getAttrib(10).getImageID());
		assertEquals(25, cimage.getIntAttrib(10));
		// Cleaned again, so the next assertion shows that the string overload alone makes the
		// image dirty.
		info.setClean();
		cimage.replaceAttribute(2, "note");
		assertTrue(cimage.isDirty());

		// contents come over, image data does not
		CImage saved = new CImage(new ImageInfo(), new byte[] { 1 });
		saved.updateContents(cimage);
		assertEquals(25, saved.getIntAttrib(10));
		assertArrayEquals(new byte[] { 1 }, saved.getArrImage());
	}

	/** A print copy, made read-only and clean as the 3D print makes it, is not dirty, nor after a change. */
	@Test
	public void readOnlyCopyIsNeverDirty() {
		CImage copy = new CImage(new ImageInfo(), null);
		// Starts from an explicit empty list before the int attribute is replaced in.
		copy.setAttributes(new LinkedList<ImageAttrib>());
		copy.replaceAttribute(8, 7);
		copy.setReadOnly(true);
		copy.getImageInfo().setClean();
		assertFalse(copy.isDirty());
		copy.setDiagnose("caries");
		assertFalse(copy.isDirty());
	}
}
