/*
 * Exercises the 2D X-ray module end to end on the server through Fixture. It covers loading and
 * viewing, importing PNG, DICOM and TWAIN images, painting, deleting and moving images, studies
 * and imaging plans, licence gating, and edits kept over a logout. Modal dialogs are answered from
 * helper threads started before each blocking call. Results are checked both in the module's image
 * context and by querying the imaging proxy.
 */
package renvitec.module;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import renvitec.Fixture;

import ralradex.res.RxText;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImagingPlan;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.typesg.Study;
import romexis_lib_imaging.typesg.StudyImage;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import renvitec.ui.StudyPreviewDlg;
import vallanix.patient.DicomQRPanel;
import vallanix.patient.PatientSelectionDlg;

public class XRayModuleTest {

	/** A patient's images load as thumbnails (made and stored once, a photo's in colour) and open full-sized. */
	@Test(timeout = 60000)
	public void loadsAndViewsImages() throws Exception {
		Fixture f = new Fixture("X-1");
		// Image types 1 and 3 land in groups 1 and 7 of the image context below; the photo is type
		// 4.
		CImage pan = f.insertImage(1, 400, 200);
		f.insertImage(3, 100, 80);
		BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// getArray24 yields the image's pixel ints, so filling it makes every pixel pure red.
		java.util.Arrays.fill(ImageTools.getArray24(red), 0xFF0000);
		byte[] data = ImageTools.getImageAsByteArr(red, "png");
		ImageInfo photoInfo = new ImageInfo();
		photoInfo.setImageType(4);
		photoInfo.setImageFormat("png");
		CImage photo = f.app.getImagingProxy().insertImage(f.patient, null, new CImage(photoInfo, data), data, 0, false);
		f.open();
		// The third getCImage flag asks for the thumbnail, as the isThumbnail check below with the
		// same flags shows; its pixel at (5, 5) is still red, so the photo's thumbnail keeps its
		// colour.
		CDecodedImage thumb = new CDecodedImage(f.app.getImagingProxy().getCImage(photo.getImageInfo(), false, true));
		assertTrue(thumb.decode());
		assertEquals(0xFF0000, thumb.getOrigImage().getRGB(5, 5) & 0xFFFFFF);
		XRayModule module = f.module();
		assertEquals(1, module.getImageContext().getImages(1).size());
		assertEquals(1, module.getImageContext().getImages(7).size()); // intraoral without teeth
		// the loader made the thumbnail and stored it
		ImageInfo info = pan.getImageInfo();
		assertTrue(f.app.getImagingProxy().getCImage(info, false, true).isThumbnail());
		CDecodedImage cdimage = module.getImageContext().findImage(pan.getImageID());
		// Adding the image to a view loads the full image in place of the thumbnail: its width is
		// the original 400, and its CImage is no longer a thumbnail.
		module.addImageToView(pan.getImageID(), true);
		assertTrue(module.isImageOpen(cdimage));
		assertEquals(400, cdimage.getOrigImage().getWidth());
		assertFalse(cdimage.getCImage().isThumbnail());
	}

	/** A PNG and a DICOM file are imported (no dialog), stored and shown; a file that is no image is not. */
	@Test(timeout = 60000)
	public void importsPngAndDicom() throws Exception {
		Fixture f = new Fixture("X-2");
		f.open();
		XRayModule module = f.module();
		File png = File.createTempFile("imp", ".png");
		Files.write(png.toPath(), Fixture.png(300, 200));
		// The 4 argument sets the imported PNG's type, so the image is found in group 4 below.
		assertTrue(module.importImage("Import", png, false, new ImageInfo(), false, 4, null, -1, false, false, false, null));
		// a 16-bit DICOM file made here
		java.awt.image.BufferedImage gray = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_USHORT_GRAY);
		// One sample at 4000 gives the 16-bit image a value beyond the 8-bit range.
		gray.getRaster().setSample(10, 10, 0, 4000);
		assertTrue(Fixture.importAsDicom(f.patient, gray, 2));
		// a file that is no image: the decode error, nothing stored
		File bad = new File(png.getParent(), "bad.png");
		Files.writeString(bad.toPath(), "not an image\n");
		// The helper starts before the import so it can dismiss the decode error dialog that the
		// import shows and waits on.
		Fixture.answer("OK");
		assertFalse(module.importImage("Import", bad, false, new ImageInfo(), false, 4, null, -1, false, false, false, null));

		// Only the good PNG is in group 4; the bad file left no entry.
		assertEquals(1, module.getImageContext().getImages(4).size());
		CDecodedImage dicom = module.getImageContext().getImages(2).get(0);
		assertTrue(module.isImageOpen(dicom));
		// the server keeps the DICOM file and hands out its pixels
		byte[] orig = f.app.getImagingProxy().getOrigImageData(dicom.getCImage());
		// A DICOM Part 10 file has a 128-byte preamble followed by the letters DICM, so finding
		// them there shows the server kept the file as written.
		assertEquals("DICM", new String(orig, 128, 4, "US-ASCII"));
		CDecodedImage fetched = new CDecodedImage(f.app.getImagingProxy().getCImage(dicom.getImageInfo(), true, false));
		assertTrue(fetched.decode(true));
		assertEquals(64, fetched.getWidth());
		ImageInfo query = new ImageInfo();
		query.setPatientID(dicom.getImageInfo().getPatientID());
		// Two images for the patient, the PNG and the DICOM; the bad file added none.
		assertEquals(2, f.app.getImagingProxy().getImageInfos(query).size());
	}

	/** An 8-bit DICOM image is drawn at its pixel values, as a PNG of the same pixels. */
	@Test(timeout = 60000)
	public void dicomDrawnAtItsPixelValuesAsPng() throws Exception {
		Fixture f = new Fixture("X-2g");
		f.open();
		XRayModule module = f.module();
		BufferedImage gray = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				gray.getRaster().setSample(x, y, 0, x < 32 ? 26 : 129);
		File png = File.createTempFile("grey", ".png");
		Files.write(png.toPath(), ImageTools.getImageAsByteArr(gray, "png"));
		// The PNG comes in through the file import and the DICOM through importAsDicom, both with
		// type 3, and they fill the frame's first two cells.
		assertTrue(module.importImage("Import", png, false, new ImageInfo(), false, 3, null, -1, false, false, false, null));
		assertTrue(Fixture.importAsDicom(f.patient, gray, 3));

		java.awt.Container frame = (java.awt.Container) module.m_ImageFrame.getMainPanel();
		int[] drawn = new int[4];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++) {
				java.awt.Component cell = frame.getComponent(i);
				// Each cell is sized to twice the 64 x 48 image; at y 48, x 32 and x 96 fall in
				// the middle of the left and right halves when the image fills the cell.
				cell.setSize(128, 96);
				BufferedImage painted = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
				cell.paint(painted.getGraphics());
				// Only the low byte is read, which for a grey pixel equals the grey level.
				drawn[2 * i] = painted.getRGB(32, 48) & 0xff;
				drawn[2 * i + 1] = painted.getRGB(96, 48) & 0xff;
			}
		});
		// the PNG's cell, then the DICOM's
		assertArrayEquals(new int[] { 26, 129, 26, 129 }, drawn);
	}

	/** Delete needs permission 75 or an approval; inactivating and deleting a study take the images out. */
	@Test(timeout = 60000)
	public void deletesAndInactivatesWithPermission() throws Exception {
		Fixture f = new Fixture("X-4");
		f.insertImage(1, 100, 50);
		f.insertImage(4, 100, 50);
		f.open();
		XRayModule module = f.module();
		CDecodedImage pan = module.getImageContext().getImages(1).get(0);
		CDecodedImage photo = module.getImageContext().getImages(4).get(0);
		ImageInfo query = new ImageInfo();
		// Querying by patient ID alone counts the patient's images on the server before and after
		// each step.
		query.setPatientID(pan.getImageInfo().getPatientID());
		// no permission: the approval is cancelled, then the refusal shown
		f.app.getCurrentUser().setPermissions(new int[] { 1 });
		Fixture.answer(RxText.L_CANCEL, "OK");
		assertFalse(module.deleteImage(module, pan));
		assertEquals(2, f.app.getImagingProxy().getImageInfos(query).size());

		// With 75 and 78 granted, delete and inactivate each ask for one Yes confirmation.
		f.app.getCurrentUser().setPermissions(new int[] { 1, 75, 78 });
		Fixture.answer("Yes");
		assertTrue(module.deleteImage(module, pan));
		Fixture.answer("Yes");
		assertTrue(module.inactivateImage(module, photo));
		// Both the deleted and the inactivated image are gone from the server's list, and the
		// inactivated one is also gone from the image context.
		assertEquals(0, f.app.getImagingProxy().getImageInfos(query).size());
		assertNull(module.getImageContext().findImage(photo.getImageID()));
	}

	/** A new study from a template, and an imaging plan from a template, stored and read back. */
	@Test(timeout = 60000)
	public void newStudyAndImagingPlan() throws Exception {
		Fixture f = new Fixture("X-5");
		f.open();
		XRayModule module = f.module();
		Fixture.answer("OK");
		// OK accepts the template dialog as it opens, and requestTemplate returns that template
		// turned into a plan that is not yet stored.
		CImagingPlan cplan = module.requestTemplate(f.app.getMainFrame(), null);
		assertNotNull(cplan);
		int slots = f.app.getImagingProxy().selectCTemplate(cplan.getPlan().getTemplateID()).getCTemplateImages().size();
		// A plan from a template has one plan image per template slot.
		assertEquals(slots, cplan.getPlanImages().size());
		cplan.getPlan().setPatientID(f.patient.getPersonID());
		assertNotNull(module.insertImagingPlan(f.app.getMainFrame(), cplan));
		ImagingPlan filter = new ImagingPlan();
		filter.setPatientID(f.patient.getPersonID());
		// The plan read back by patient has every one of its slots free.
		CImagingPlan stored = module.selectImagingPlans(f.app.getMainFrame(), filter).getFirst();
		assertEquals(slots, stored.getFreeCount(3)); // the first template: bitewings

		// a study from the same first template through the new-study dialog
		Fixture.answer("OK");
		// onNewStudy is private and takes no arguments, so it is called through reflection; the
		// helper started just before closes its dialog with OK.
		java.lang.reflect.Method newStudy = XRayModule.class.getDeclaredMethod("onNewStudy");
		newStudy.setAccessible(true);
		newStudy.invoke(module);
		CStudy cstudy = module.getStudies().get(0);
		// A positive study ID shows the study was stored, and selecting by its own Study finds
		// exactly one.
		assertTrue(cstudy.getStudy().getStudyID() > 0);
		assertEquals(1, f.app.getImagingProxy().selectCStudies(cstudy.getStudy()).size());
		assertEquals(module.getTemplateName(cstudy.getStudy().getTemplateID()), cstudy.getCTemplate().getDescription());
	}

	/**
	 * Licence features 20 (studies), 7/8 (DICOM print, storage), 25 (radiology) and 28 (cloud)
	 * stay off with the refusing licence server; the radiology findings, made directly, are
	 * written into the image.
	 */
	@Test(timeout = 60000)
	public void licensedFeaturesStayGated() throws Exception {
		Fixture f = new Fixture("X-8");
		f.insertImage(1, 50, 50);
		f.open();
		XRayModule module = f.module();
		java.util.HashSet<Object> titles = new java.util.HashSet<Object>();
		// Collects the title each toolbar button carries as its Romexis.ButtonTitle client
		// property, so present features can be told from gated ones.
		for (javax.swing.AbstractButton b : module.m_Buttons)
			titles.add(b.getClientProperty("Romexis.ButtonTitle"));
		for (String gated : new String[] { belsatec.res.img.ResImg.L_TB_H_NEW_STUDY, belsatec.res.img.ResImg.L_TB_H_DICOM_PRINT,
				belsatec.res.img.ResImg.L_TB_H_DICOM_STORAGE, belsatec.res.img.ResImg.L_TB_H_CLOUD_EXPORT })
			assertFalse(gated, titles.contains(gated));
		assertTrue(titles.contains(belsatec.res.img.ResImg.L_TB_H_IMPORT_IMAGE));
		assertFalse(module.m_OverviewPanel.isRadiologyTabSelected());
		// No RadiologyModule instance exists yet; the test creates one directly below to reach the
		// findings.
		assertNull(RadiologyModule.getInstance());

		RadiologyModule.createModule(f.app, module, null, module);
		romexis_client_dr.radiology.RadiologyController ctrl = RadiologyModule.getInstance().getRadiologyController();
		ctrl.updateThumbnails(module.getImageContext());
		CDecodedImage pan = module.getImageContext().getImages(1).get(0);
		ctrl.getImageList().setSelectedValue(pan, false);
		ctrl.getFindingsArea().setText("caries 36");
		// Writes the findings area's text into the selected image's CImage, which marks the image
		// modified so it has changes to save.
		ctrl.updateFindingsToCImage(pan.getCImage(), true);
		assertEquals("caries 36", pan.getCImage().getRadiologicalFindings());
		assertTrue(pan.isModified());
	}

	/**
	 * Jobs 5 and 4: a study's preview shows its slots (the filled one with its image); its image
	 * moved to another patient leaves the study; the study is deleted.
	 */
	@Test(timeout = 60000)
	public void previewMoveAndDeleteStudy() throws Exception {
		Fixture f = new Fixture("X-4m");
		Person person = new Person();
		person.setExternalID("X-4n");
		person.setLastName("Other");
		CPatient other = f.app.getResourceProxy().insertCPatient(new CPatient(person, null));
		CImage pan = f.insertImage(1, 100, 50);
		Study study = new Study();
		study.setPatientID(f.patient.getPersonID());
		study.setTemplateID(4); // panoramic and ceph
		study = f.app.getImagingProxy().insertStudy(study);
		StudyImage si = new StudyImage();
		si.setStudyID(study.getStudyID());
		// Links the stored panoramic image to template image 401 of that study, so one slot of the
		// preview is filled.
		si.setTemplateImageID(401);
		si.setImageID(pan.getImageID());
		f.app.getImagingProxy().insertStudyImage(si);
		f.open();
		XRayModule module = f.module();
		ImagingPlan plan = new ImagingPlan();
		plan.setStudyID(study.getStudyID());
		int[] painted = new int[2];
		// This helper waits for the modal preview, paints its cells into 120 x 120 images and
		// answers OK. It must start before viewStudyForImagingPlan, which returns only when the
		// preview closes.
		new Thread(() -> {
			try {
				StudyPreviewDlg dlg = Fixture.showing(StudyPreviewDlg.class);
				javax.swing.SwingUtilities.invokeAndWait(() -> {
					java.util.ArrayList<javax.swing.JPanel> cells = rxserver.StandIn.find(dlg.getContentPane(), javax.swing.JPanel.class);
					// Keeps only panels of an inner class named Cell, the preview's slot cells, in
					// their order.
					cells.removeIf(c -> !c.getClass().getName().endsWith("$Cell"));
					for (int i = 0; i < cells.size(); i++) {
						java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
						cells.get(i).paint(b.getGraphics());
						// The filled slot shows the stored PNG's white square, and the empty slot
						// reads 0; if anything throws, painted keeps its zeros and the assertion
						// fails.
						painted[i] = b.getRGB(60, 60) & 0xffffff; // the white square of the image
					}
				});
			}
			catch (Exception e) {
			}
			Fixture.answer(RxText.L_OK);
		}).start();
		module.viewStudyForImagingPlan(module, new CImagingPlan(plan, null));
		assertArrayEquals(new int[] { 0xffffff, 0 }, painted);

		// moved to the other patient (picked in the patient selection)
		new Thread(() -> {
			try {
				PatientSelectionDlg dlg = Fixture.showing(PatientSelectionDlg.class);
				javax.swing.SwingUtilities.invokeAndWait(() -> {
					belsatec.uikit.RxTextField field = rxserver.StandIn.find(dlg.getContentPane(), belsatec.uikit.RxTextField.class).get(0);
					field.setText("X-4n");
					field.postActionEvent();
					rxserver.StandIn.find(dlg.getContentPane(), belsatec.uikit.RxTable.class).get(0).setRowSelectionInterval(0, 0);
				});
			}
			catch (Exception e) {
			}
			Fixture.answer(RxText.L_OK, "OK");
		}).start();
		// moveImage returns true once the helper has picked the other patient and confirmed.
		assertTrue(module.moveImage(module, module.getImageContext().findImage(pan.getImageID())));
		ImageInfo query = new ImageInfo();
		query.setPatientID(other.getPersonID());
		assertEquals(1, f.app.getImagingProxy().getImageInfos(query).size());
		// The moved image is no longer found under its old info.
		assertEquals(0, f.app.getImagingProxy().getImageInfos(pan.getImageInfo()).size());
		CStudy cstudy = module.getStudies().get(0);
		// The study's first slot keeps no study image once its image has moved.
		assertTrue(cstudy.getCTemplateImages().getFirst().getCStudyImages() == null
				|| cstudy.getCTemplateImages().getFirst().getCStudyImages().isEmpty());

		Fixture.answer("Yes");
		// After a Yes, deleting the study removes it from the server and from the module's list.
		assertTrue(module.deleteStudy(cstudy));
		assertEquals(0, f.app.getImagingProxy().selectCStudies(study).size());
		assertTrue(module.getStudies().isEmpty());
	}


	/**
	 * Jobs 5 and 7: at a panoramic capture a plan is made from a template (panoramic and ceph) in
	 * the plan chooser; the capture takes its panoramic slot, and the plan is stored with the image
	 * and the study made for it. A ceph capture then takes the stored plan's other slot, in the same
	 * study.
	 */
	@Test(timeout = 60000)
	public void planFromTemplateUsedByCaptureAndStored() throws Exception {
		Fixture f = new Fixture("X-5c");
		f.open();
		f.app.selectModule(f.module(), true); // reads the patient's accepted plans
		// The shared wrapper may already be set, so one is created only if it is missing.
		if (XRayModule.m_DidapiWrapper == null)
			XRayModule.m_DidapiWrapper = new romexisdidapiw.DidapiWrapper();
		capture(true);
		// onCapturePan blocks while the plan chooser and the capture dialog show; capture(true),
		// started just before, works through them.
		f.module().onCapturePan();

		ImagingPlan filter = new ImagingPlan();
		filter.setPatientID(f.patient.getPersonID());
		CImagingPlan stored = f.app.getImagingProxy().selectCImagingPlans(filter, false).getFirst();
		// The stored plan uses template 4, the panoramic and ceph template picked in the chooser.
		assertEquals(4, stored.getPlan().getTemplateID());
		CDecodedImage pan = f.module().getImageContext().getImages(1).get(0);
		// The plan's first image is the panoramic capture just stored.
		assertEquals(pan.getImageID(), stored.getPlanImages().getFirst().getImageID());
		// One slot is left free after the panoramic capture, the one the ceph capture below fills.
		assertEquals(1, stored.getFreeCount(2));
		assertTrue(stored.getPlan().getStudyID() > 0);

		capture(false);
		f.module().onCaptureCeph();
		stored = f.app.getImagingProxy().selectCImagingPlans(filter, false).getFirst();
		// The ceph capture, answered with the listed plan, fills the plan's last slot, and no
		// second study is made.
		assertEquals(f.module().getImageContext().getImages(2).get(0).getImageID(), stored.getPlanImages().getLast().getImageID());
		assertEquals(1, f.module().getStudies().size());
	}

	/**
	 * Answers a capture: in the plan chooser a new plan from the panoramic and ceph template, or the
	 * plan listed; the capture dialog is closed when its image is taken.
	 */
	private static void capture(boolean newPlan) {
		// Runs on its own thread because the capture call it answers blocks; exceptions are
		// swallowed, so a dialog that never shows surfaces as the test's timeout.
		new Thread(() -> {
			try {
				javax.swing.JDialog chooser = Fixture.showing(renvitec.ui.PlanChooserDlg.class);
				if (newPlan) {
					click(chooser, "New plan from template...");
					javax.swing.JDialog templates = Fixture.showing(renvitec.ui.StudySelectionDlg.class);
					javax.swing.SwingUtilities.invokeAndWait(() -> rxserver.StandIn.find(templates.getContentPane(), javax.swing.JList.class)
							.get(0).setSelectedIndex(3)); // Panoramic and Cephalometric
					click(templates, RxText.L_OK);
					// The chooser's OK is clicked only once the template dialog has closed, so the
					// new plan is in the chooser first.
					while (templates.isShowing())
						Thread.sleep(50);
				}
				click(chooser, RxText.L_OK);
				javax.swing.JDialog capture = Fixture.showing(renvitec.capture.DidapiCapturePanDlg.class);
				javax.swing.JButton done = null;
				// The Done button is looked up again each round and clicked only once it is
				// enabled, which happens after the dialog has taken its image.
				while (done == null || !done.isEnabled()) {
					Thread.sleep(50);
					for (javax.swing.JButton b : rxserver.StandIn.find(capture.getContentPane(), javax.swing.JButton.class))
						if (b.getText().equals(RxText.L_DONE))
							done = b;
				}
				javax.swing.SwingUtilities.invokeLater(done::doClick);
			}
			catch (Exception e) {
			}
		}).start();
	}

	/**
	 * Clicks every button of the dialog with that text through invokeLater, so the caller returns
	 * at once and must wait for any effect itself.
	 */
	private static void click(javax.swing.JDialog dialog, String text) {
		for (javax.swing.JButton b : rxserver.StandIn.find(dialog.getContentPane(), javax.swing.JButton.class))
			if (b.getText().equals(text))
				javax.swing.SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * Jobs 3 and 6: a ceph filter and an alignment (top) accepted on an open image are saved when the
	 * cells are cleared (log out, patient change) and show again when the image is opened after logging in.
	 */
	@Test(timeout = 60000)
	public void editsSavedWhenClosedAndFilterShownOnReopening() throws Exception {
		Fixture f = new Fixture("X-3k");
		CImage stored = f.insertCeph();
		f.open();
		XRayModule module = f.module();
		module.addImageToView(stored.getImageID(), true);
		CDecodedImage cdimage = module.getImageContext().findImage(stored.getImageID());
		// Applying the ceph filter with OK brightens the soft tissue: at x 380 the shown value
		// rises above its stored 40.
		new belsatec.ui.CephFilterDlg(f.app.getMainFrame(), null, module.m_ImageFrame,
				new romexis_lib_imaging.tools.ImageView(cdimage)).onOK();
		assertTrue(cdimage.getDisplayImage(true).getRaster().getSample(380, 50, 0) > 40);
		// Selecting the module and showing the validated frame gives the cells a real size on
		// screen, so the right click below can open the popup menu.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			f.app.selectModule(module, true);
			f.app.getMainFrame().setVisible(true);
			f.app.getMainFrame().validate();
		});
		java.awt.Component cell = module.m_ImageFrame.getMainPanel().getComponent(0);
		// A BUTTON3 press at (5, 5) flagged as a popup trigger opens the cell's context menu,
		// whose Alignments item is then clicked in whichever window shows it.
		javax.swing.SwingUtilities.invokeAndWait(() -> cell.dispatchEvent(new java.awt.event.MouseEvent(cell,
				java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, java.awt.event.MouseEvent.BUTTON3)));
		for (java.awt.Window w : java.awt.Window.getWindows())
			for (javax.swing.JMenuItem item : rxserver.StandIn.find(w, javax.swing.JMenuItem.class))
				if (item.isShowing() && item.getText().equals(belsatec.res.img.ResImg.L_ALIGNMENTS))
					javax.swing.SwingUtilities.invokeLater(item::doClick);
		belsatec.ui.AlignmentDlg dlg = Fixture.showing(belsatec.ui.AlignmentDlg.class);
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			for (javax.swing.JRadioButton b : rxserver.StandIn.find(dlg.getContentPane(), javax.swing.JRadioButton.class))
				if (b.getText().equals(belsatec.res.AdmText.L_ALIGN_TOP))
					b.doClick();
		});
		click(dlg, RxText.L_OK);
		while (dlg.isShowing())
			Thread.sleep(50);

		romexis_lib_resource.types.CUser user = f.app.getCurrentUser();
		// Logging out clears the cells, which saves the edits: the stored image's first operation
		// now has code 12.
		f.app.logout();
		assertEquals(12, f.app.getImagingProxy().getCImage(stored.getImageInfo(), false, false).getImageOps().getFirst().getOperationCode());
		f.app.loginDone(user);
		f.open();
		module.addImageToView(stored.getImageID(), true);
		CDecodedImage reopened = module.getImageContext().findImage(stored.getImageID());
		// The reopened image is a new CDecodedImage, so the filter seen on it comes from the
		// server, not from the object in memory.
		assertNotSame(cdimage, reopened);
		assertTrue(reopened.getDisplayImage(true).getRaster().getSample(380, 50, 0) > 40);
		// 400 x 100 in a 400 x 400 cell: at the top, not centred
		java.awt.Component shown = module.m_ImageFrame.getMainPanel().getComponent(0);
		java.awt.image.BufferedImage painted = new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			shown.setSize(400, 400);
			shown.paint(painted.getGraphics());
		});
		// Centred, the 100-pixel-high image would span y 150 to 249, and (20, 20) would be
		// background; drawn at the top, that point falls on bone.
		assertTrue((painted.getRGB(20, 20) & 0xff) > 100);
		f.app.getMainFrame().dispose();
	}

	/**
	 * A TWAIN scan (by the loader process) of the image twain.image names is imported as the
	 * patient's intraoral image; the process lists it under the client's temp folder (one of its own here).
	 */
	@Test(timeout = 60000)
	public void twainScanImported() throws Exception {
		Fixture f = new Fixture("X-7t");
		// setProperty returns the previous temp folder, which the test puts back at the end.
		String tmpdir = System.setProperty("java.io.tmpdir", Files.createTempDirectory("twain").toString() + File.separator);
		f.open();
		f.app.getCurrentUser().setPermissions(new int[] { 80 });
		File scan = File.createTempFile("scan", ".png");
		Files.write(scan.toPath(), Fixture.png(300, 200));
		System.setProperty("twain.image", scan.getPath());
		new Thread(() -> {
			try {
				Fixture.showing(belsatec.ui.ImageParamDlg.class); // the import's parameters
			}
			catch (InterruptedException e) {
			}
			Fixture.answer("OK");
		}).start();
		// onTwainAcquire starts the scan; the image arrives in group 7 later and is polled for up
		// to 10 s.
		f.module().onTwainAcquire(false);
		for (int i = 0; i < 200 && f.module().getImageContext().getImages(7).isEmpty(); i++)
			Thread.sleep(50);
		CDecodedImage stored = new CDecodedImage(f.app.getImagingProxy().getCImage(
				f.module().getImageContext().getImages(7).get(0).getImageInfo(), true, false));
		assertTrue(stored.decode(true));
		java.awt.image.BufferedImage named = javax.imageio.ImageIO.read(scan);
		assertEquals(named.getWidth(), stored.getWidth());
		// Comparing every pixel of the 300 x 200 scan shows the import stored it unchanged.
		assertArrayEquals(named.getRaster().getPixels(0, 0, 300, 200, (int[]) null),
				stored.getOrigImage().getRaster().getPixels(0, 0, 300, 200, (int[]) null));
		// Both properties are reset only when the test gets this far.
		System.clearProperty("twain.image");
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/**
	 * Behind licence 8 (the tab PatientPanel adds when it answers yes): Q/R finds a patient of the
	 * archive (the server's folder of DICOM files) by a wildcard and retrieves its images into the 2D module.
	 */
	@Test(timeout = 60000)
	public void queryRetrievesArchivePatient() throws Exception {
		Fixture f = new Fixture("X-qr");
		Person person = new Person();
		person.setExternalID("AR-1");
		person.setLastName("Archived");
		person.setFirstName("Anna");
		// The archived 72 x 40 16-bit image belongs to a person never inserted through the
		// resource proxy, so the width found later identifies it.
		java.awt.image.BufferedImage gray = new java.awt.image.BufferedImage(72, 40, java.awt.image.BufferedImage.TYPE_USHORT_GRAY);
		gray.getRaster().setSample(10, 10, 0, 4000);
		ImageInfo info = new ImageInfo();
		info.setImageType(1);
		CDecodedImage src = new CDecodedImage(info, null);
		src.setImage(gray);
		File archive = new File(rxserver.StandIn.s_Dir, "archive");
		archive.mkdirs();
		DcmImage.saveImage("TEST", new CPatient(person, null), src, false, false, null, new File(archive, "pan.dcm").getPath(), null, false, false, null, null);

		DicomQRPanel qr = new DicomQRPanel(f.app, f.app.getResourceProxy(), f.app.getImagingProxy(), f.app.getDicomProxy(), null);
		qr.setUser(f.app.getCurrentUser());
		// The wildcard Arch* in the first text field must find exactly one patient, the archived
		// one.
		rxserver.StandIn.find(qr, belsatec.uikit.RxTextField.class).get(0).setText("Arch*");
		javax.swing.JList<?> list = rxserver.StandIn.find(qr, javax.swing.JList.class).get(0);
		for (javax.swing.JButton b : rxserver.StandIn.find(qr, javax.swing.JButton.class))
			if (b.getText().equals(RxText.L_FIND))
				javax.swing.SwingUtilities.invokeAndWait(b::doClick);
		assertEquals(1, list.getModel().getSize());
		list.setSelectedIndex(0);
		for (javax.swing.JButton b : rxserver.StandIn.find(qr, javax.swing.JButton.class))
			if (b.getText().equals("Retrieve"))
				javax.swing.SwingUtilities.invokeAndWait(b::doClick);
		XRayModule module = f.module();
		// Retrieve fills the module later; polling for up to 10 s waits for a group 1 image.
		for (int i = 0; i < 200 && (module.getImageContext() == null || module.getImageContext().getImages(1).isEmpty()); i++)
			Thread.sleep(50);
		assertEquals(72, module.getImageContext().getImages(1).get(0).getWidth());
		// After the retrieve, the patient also exists in the resource database under its external
		// ID.
		assertEquals("AR-1", f.app.getResourceProxy().selectCPatient(person, true, null).get(0).getExternalID());
	}

}
