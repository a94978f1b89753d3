/*
 * Exercises PlanActionController without any window. Before each test, setUp builds a 64 x 64 x 40
 * zero volume, its VoxelCube and orientation, an ImageController with no frame and a pan slice
 * controller, then calls resetData. One test places a library implant and edits it through the
 * plan controller; the other draws a nerve and deletes it.
 */
package torrotor.implant;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

import torrotor.module.ImageController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Implant;

public class PlanActionControllerTest {

	private CImage m_Volume;
	private PlanActionController m_Controller;

	@Before
	public void setUp() throws Exception {
		// The implant library path is pointed at a file that does not exist yet, before any
		// controller is built.
		File lib = File.createTempFile("implantlib", ".dat");
		lib.delete();
		lib.deleteOnExit();
		System.setProperty("implantlib.file", lib.getPath());
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(200);
		m_Volume = new CImage(info, null, null, null, null, null, null, new LinkedList<Implant>());
		m_Volume.setRawImage(new RawImage(64, 64, 40, new short[40][64 * 64], "test"));
		VoxelCube cube = new VoxelCube();
		cube.setCImage(m_Volume);
		CubeOrientation orient = new CubeOrientation(cube);
		ImageController ic = new ImageController(null, cube, null, null, null, false, null);
		m_Controller = new PlanActionController(new SliceControllerPan(ic, orient, null, true), ic, cube, orient, "C");
		m_Controller.resetData();
	}

	@Test
	public void placesALibraryImplantAndChangesIt() {
		// Length 11.5 is the first argument and display diameter 4.0 the fourth, as the asserts
		// below read them back.
		CImplantLib entry = new CImplantLib(11.5, 4.1, 3.5, 4.0, Color.RED);
		entry.setManufacturer("Maker");
		entry.setProductLine("Line A");
		entry.setModel("MA-115");
		m_Controller.setImplantAdding(entry);
		m_Controller.addImplant(new RxPoint3d(30, 30, 20));

		// Placing an implant adds it to the volume's own implant list.
		Implant placed = m_Volume.getImplants().getFirst();
		assertEquals(11.5, placed.getImplantLength(), 1e-9);
		assertEquals(4.0, placed.getDisplayDiam(), 1e-9);
		assertEquals("MA-115", placed.getModel());

		int id = m_Controller.getPlanController().getImplants().keySet().iterator().next();
		// Activation makes this implant the current one, which updateCurrentImplant then replaces.
		m_Controller.getPlanController().activateObject(id);
		// A copy, so the change reaches the plan only through updateCurrentImplant.
		Implant changed = new Implant(placed);
		changed.setName("36");
		changed.setImplantLength(13);
		m_Controller.updateCurrentImplant(changed);
		assertEquals(13, m_Controller.getPlanController().getCurrentImplantModel().getlength_mm(), 1e-9);
	}

	@Test
	public void drawsANerveOfThreePointsAndDeletesIt() {
		m_Controller.setNerveDrawing(true);
		// Points are taken only while nerve drawing is on; turning it off leaves one nerve with
		// three control points.
		m_Controller.addNervePoint(new RxPoint3d(10, 10, 10));
		m_Controller.addNervePoint(new RxPoint3d(20, 15, 10));
		m_Controller.addNervePoint(new RxPoint3d(30, 25, 12));
		m_Controller.setNerveDrawing(false);
		assertEquals(3, m_Controller.getPlanController().getNerves().values().iterator().next().getCtrlPointCnt());

		// The first nerve key is activated so that deleteCurrentNerve removes that nerve, leaving
		// none.
		m_Controller.getPlanController().activateObject(m_Controller.getPlanController().getNerves().keys().nextElement());
		m_Controller.deleteCurrentNerve();
		assertEquals(0, m_Controller.getPlanController().getNerves().size());
	}
}
