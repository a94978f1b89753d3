/*
 * Checks how ImgContext files images into per-type lists, sorts them by date, places them into the
 * template slots of studies by image ID, and drops a study together with its images. The helpers
 * build minimal images that carry only an ID, type, tooth mask and date, and studies with one slot
 * that lists image IDs.
 */
package romexis_lib_imaging.types;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Test;

import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_imaging.typesg.StudyImage;
import romexis_lib_imaging.typesg.Template;
import romexis_lib_imaging.typesg.TemplateImage;

public class ImgContextTest {

	private static CDecodedImage image(int id, int type, int toothMask, int date) {
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		info.setImageType(type);
		info.setToothMask(toothMask);
		info.setImageDate(date);
		// The bytes are null; only the info matters for these tests.
		return new CDecodedImage(info, null);
	}

	private static CStudy study(int studyID, int... imageIDs) {
		LinkedList<CStudyImage> csimages = new LinkedList<CStudyImage>();
		for (int id : imageIDs) {
			StudyImage si = new StudyImage();
			si.setImageID(id);
			csimages.add(new CStudyImage(si));
		}
		LinkedList<CTemplateImage> slots = new LinkedList<CTemplateImage>();
		// One slot holds the study images in the given order, so get(1) below is the second ID.
		slots.add(new CTemplateImage(new TemplateImage(), csimages));
		Study s = new Study();
		s.setStudyID(studyID);
		return new CStudy(s, new CTemplate(new Template(), slots));
	}

	@Test
	public void keepsImagesPerTypeAndLinksThemToStudies() {
		ImgContext ctx = new ImgContext(null);
		CDecodedImage pan = image(1, 1, 0, 20200102);
		CDecodedImage intra = image(2, 3, 4, 20200101);
		CDecodedImage intraNoTeeth = image(3, 3, 0, 20200101);
		CDecodedImage older = image(4, 1, 0, 20190101);
		LinkedList<CDecodedImage> all = new LinkedList<CDecodedImage>();
		all.add(pan);
		all.add(intra);
		all.add(intraNoTeeth);
		all.add(older);
		ctx.addImages(all);

		// type 3 without teeth goes to the type 7 list
		assertEquals(1, ctx.getImages(3).size());
		assertSame(intraNoTeeth, ctx.getImages(7).get(0));
		ctx.sortData();
		// After sortData, the earliest image date comes first in the type 1 list.
		assertSame(older, ctx.getImages(1).get(0));

		ArrayList<CStudy> studies = new ArrayList<CStudy>();
		studies.add(study(10, 1, 3));
		// Study 11 lists ID 99, which no image has, so that place gets no decoded image.
		studies.add(study(11, 2, 99));
		ctx.setCStudies(studies);
		ctx.addImagesToStudies();
		CTemplateImage slot = ctx.getCStudy(10).getCTemplateImages().getFirst();
		assertSame(pan, slot.getCStudyImages().get(0).getCDecodedImage());
		assertNull(ctx.getCStudy(11).getCTemplateImages().getFirst().getCStudyImages().get(1).getCDecodedImage());

		// removing a study drops it and the images placed in it, the others stay
		ctx.removeStudy(10);
		assertNull(ctx.getCStudy(10));
		assertNull(ctx.findImage(1));
		assertNull(ctx.findImage(3));
		assertSame(intra, ctx.findImage(2));
		// Image 1 already left with study 10, so removing it again returns false.
		assertFalse(ctx.removeImage(1));
	}
}
