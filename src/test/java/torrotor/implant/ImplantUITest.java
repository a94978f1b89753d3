/*
 * Builds one 3D module, shared by every test, around an empty 64 x 64 x 40 volume with a SectionUI
 * and an ImplantUI listening to its image controller, then drives their controllers and dialogs
 * directly. Dialogs are found among the app frame's owned windows by type and position, and fields
 * such as m_ImplantTable or m_FullCrossec are read directly. Because the module is static, the
 * implant tests delete all implants at the end so the next test starts with an empty list.
 * Settings changed by the cross-section test are written to the local settings and stay there.
 */
package torrotor.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.ui.GridSelectionDlg;
import ralradex.res.RxText;
import rxserver.StandIn;

import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.ViewAttrib;

import torrotor.module.Img3DModule;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.renderer.ControlledImplant3D;
import torrotor.renderer.CubeRenderer;
import torrotor.ui.CubeOrientation;

/** Implant planning and cross-sections as the 3D module builds them, from behind the licence check. */
public class ImplantUITest {

	private static Img3DModule s_Module;
	private static SectionUI s_Section;
	private static ImplantUI s_Implant;

	@BeforeClass
	public static void setUp() throws Exception {
		File lib = File.createTempFile("implantlib", ".dat");
		// Deleted at once, so only a unique, not yet existing path is handed to the implant
		// library through the property.
		lib.delete();
		lib.deleteOnExit();
		System.setProperty("implantlib.file", lib.getPath());
		s_Module = new Img3DModule();
		s_Module.initModule(StandIn.loggedIn());
		s_Module.createUI();
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(200);
		// An empty implant list, so the volume starts with no implants.
		CImage volume = new CImage(info, null, null, null, null, null, null, new LinkedList<Implant>());
		// 40 frames of 64 * 64 voxels, all zero.
		volume.setRawImage(new RawImage(64, 64, 40, new short[40][64 * 64], "test"));
		s_Module.m_VoxelCube.setCImage(volume);
		CubeOrientation orient = new CubeOrientation(s_Module.m_VoxelCube);
		SliceControllerPan sliceCtrl = new SliceControllerPan(s_Module.m_ImageController, orient, s_Module.getAppFrame(), false);
		s_Section = new SectionUI(s_Module.getAppFrame(), s_Module.m_VoxelCube, orient, false, null, s_Module,
				s_Module.m_ImageController, sliceCtrl);
		s_Implant = new ImplantUI(s_Module.getAppFrame(), s_Module.m_VoxelCube, orient, false, null, s_Module,
				s_Module.m_ImageController, sliceCtrl);
		// Both UIs are registered before openImage, so each receives the opened image.
		s_Module.m_ImageController.addImageChangeListener(s_Section);
		s_Module.m_ImageController.addImageChangeListener(s_Implant);
		s_Module.m_ImageController.openImage();
		s_Module.m_ImageController.setInitDone();
	}

	/**
	 * Collects the owned windows of the type in getOwnedWindows order; get(index) throws once the
	 * index passes the last match, which ends the searching loops in the tests below.
	 */
	private static <T> T dialog(Class<T> type, int index) {
		ArrayList<T> found = new ArrayList<T>();
		for (Window w : s_Module.getAppFrame().getOwnedWindows()) {
			if (type.isInstance(w)) {
				found.add(type.cast(w));
			}
		}
		return found.get(index);
	}

	@Test
	public void aListedImplantIsRenamedAndResizedInItsPropertiesDialog() {
		// One implant, so the list has exactly one row once setValues refreshes it.
		s_Implant.getController().addImplant(new RxPoint3d(30, 30, 20), 20, 50);
		ImplantListDlg list = dialog(ImplantListDlg.class, 0);
		list.setValues();
		assertEquals(1, list.m_ImplantTable.getRowCount());

		list.m_ImplantTable.setRowSelectionInterval(0, 0);
		// The properties button acts on the selected row and shows the properties dialog as the
		// first owned one of its type.
		list.m_PropButton.doClick();
		ImplantPropertiesDlg props = dialog(ImplantPropertiesDlg.class, 0);
		assertTrue(props.isVisible());
		ArrayList<JTextField> fields = StandIn.find(props.getContentPane(), JTextField.class);
		// Field 1 shows up in the table's column 0 and field 2 in column 2, as the assertions
		// below read them.
		fields.get(1).setText("36");
		fields.get(2).setText("12");
		// OK is matched by its localized text, not by its position.
		for (JButton b : StandIn.find(props.getContentPane(), JButton.class)) {
			if (RxText.L_OK.equals(b.getText())) {
				b.doClick();
			}
		}

		assertEquals("36", list.m_ImplantTable.getValueAt(0, 0));
		assertEquals(12.0, (Double) list.m_ImplantTable.getValueAt(0, 2), 1e-9);
		s_Implant.getController().deleteAllImplants();
	}

	@Test
	public void okOnALibraryImplantKeepsItsDiameters() {
		PlanActionController ctrl = s_Implant.getController();
		// The assertions below show that the second and third arguments are kept as the occlusal
		// (4.5) and apical (3.5) diameters.
		CImplantLib entry = new CImplantLib(10, 4.5, 3.5, 4, Color.RED);
		entry.setManufacturer("Maker");
		// With a library entry set for adding, addImplant given only a point places that entry.
		ctrl.setImplantAdding(entry);
		ctrl.addImplant(new RxPoint3d(30, 30, 20));
		ImplantListDlg list = dialog(ImplantListDlg.class, 0);
		list.setValues();
		list.m_ImplantTable.setRowSelectionInterval(0, 0);
		list.m_PropButton.doClick();
		ImplantPropertiesDlg props = dialog(ImplantPropertiesDlg.class, 0);
		// OK without editing any field must leave the library's diameters in place.
		for (JButton b : StandIn.find(props.getContentPane(), JButton.class)) {
			if (RxText.L_OK.equals(b.getText())) {
				b.doClick();
			}
		}

		Implant placed = ctrl.getPlanController().getImplants().values().iterator().next().getImplant();
		assertEquals(4.5, placed.getOcclusalDiam(), 1e-9);
		assertEquals(3.5, placed.getApicalDiam(), 1e-9);
		ctrl.deleteAllImplants();
	}

	@Test
	public void crossSectionOptionsReachThePanelsAndAreKept() throws Exception {
		AxialPlanPanel axial = StandIn.find(s_Section, AxialPlanPanel.class).get(0);
		ShowHideSettingsSecDlg showHide = null;
		// Runs until a dialog with 9 boxes is found; if none has 9, dialog throws and the test
		// fails.
		for (int i = 0; showHide == null; i++) {
			ShowHideSettingsSecDlg d = dialog(ShowHideSettingsSecDlg.class, i);
			if (StandIn.find(d.getContentPane(), JCheckBox.class).size() == 9) {
				showHide = d; // the section view's: no implants box
			}
		}
		ArrayList<JCheckBox> boxes = StandIn.find(showHide.getContentPane(), JCheckBox.class);
		// Each box is clicked twice to return to its start, and the flags read true afterwards, so
		// the toggles reach the axial panel.
		boxes.get(6).doClick(); // labels off and on
		boxes.get(6).doClick();
		boxes.get(8).doClick(); // every 5th off and on
		boxes.get(8).doClick();
		assertTrue(axial.m_OrdinalSectionLabels);
		assertTrue(axial.m_ShowEveryFifth);

		s_Section.getController().setFullCrossSectionMode(true);
		assertTrue(axial.m_FullCrossec);
		StandIn.find(s_Section, SectionalScrollPanelPlan.class).get(0).setMirrorValue(SectionalScrollPanelPlan.MIRROR_BIT);
		// The distance and arc checked below come from the view attributes after this adjustment.
		s_Section.getController().adjustSection(2.0, 1.5, false);
		boxes.get(0).doClick(); // rulers off
		for (JButton b : StandIn.find(showHide.getContentPane(), JButton.class)) {
			if (b.isVisible()) {
				b.doClick(); // Close keeps the settings with the mirror
			}
		}
		// Closing stores the box and mirror state as one integer in local setting 19; the expected
		// value is the state left by the clicks and the mirror above.
		assertEquals(0x7FE, ralradex.types.CLocalSettings.getIntVal(19, 0));

		double distance = 0, arc = 0;
		// Attributes with module key CC: type 5 holds the distance as a double, type 25 holds the
		// arc as an int.
		for (ViewAttrib a : s_Section.getViewAttributes(1, false)) {
			if ("CC".equals(a.getModuleKey()) && a.getAttribType() == 5) {
				distance = a.getDoubleValue();
			}
			if ("CC".equals(a.getModuleKey()) && a.getAttribType() == 25) {
				arc = a.getIntValue();
			}
		}
		assertEquals(2.0, distance, 1e-9);
		assertEquals(1, arc, 0);
	}

	@Test
	public void theCrossSectionWidthSliderSetsTheWidth() {
		// No exit condition: the loop ends at the return or at the exception thrown by dialog.
		for (int i = 0; ; i++) {
			GridSelectionDlg d = dialog(GridSelectionDlg.class, i);
			ArrayList<JLabel> labels = StandIn.find(d.getContentPane(), JLabel.class);
			// The width dialog is told apart from the others by its first label.
			if (!labels.isEmpty() && "Width mm".equals(labels.get(0).getText())) {
				JSlider width = StandIn.find(d.getContentPane(), JSlider.class).get(0);
				double thickness = s_Section.getController().getSectionThickness();
				// The width follows the slider in tenths; for example, a slider value of 150 gives
				// a width of 15.0, while the thickness stays as it was.
				width.setValue(width.getValue() + 50);
				assertEquals(width.getValue() / 10.0, s_Section.getController().getSectionWidth(), 1e-9);
				assertEquals(thickness, s_Section.getController().getSectionThickness(), 1e-9);
				return;
			}
		}
	}

	@Test
	public void libraryModelsShowAsPlainStlOrFallBackWhenCrypted() throws Exception {
		File stl = File.createTempFile("m10", ".stl");
		stl.deleteOnExit();
		// An ASCII STL with one triangle spanning x 0 to 1, y 0 to 1 and z 0 to 10.
		Files.writeString(stl.toPath(), "solid m\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\n"
				+ "vertex 0 1 10\nendloop\nendfacet\nendsolid m\n");
		PlanActionController ctrl = s_Implant.getController();
		// The second entry's path has o appended, a file this test never writes; the loop below
		// tells the two implants apart by that suffix.
		for (String file : new String[] {stl.getPath(), stl.getPath() + "o"}) {
			CImplantLib entry = new CImplantLib(10, 4, 4, 4, Color.RED);
			entry.setManufacturer("Maker");
			entry.setSourceFile(file);
			ctrl.setImplantAdding(entry);
			ctrl.addImplant(new RxPoint3d(30, 30, 20));
		}

		double[] width = new double[2];
		for (ImplantModel placed : ctrl.getPlanController().getImplants().values()) {
			assertTrue(placed.isRealistic());
			// the .vox beside either is crypted or missing: no voxel model, the axial view keeps the outline
			assertTrue(placed.getH2DProjection(22).hasPoints());
		}
		CubeRenderer renderer = new CubeRenderer(s_Module.m_ImageController, 1);
		renderer.updateImplants(ctrl.getPlanController(), ctrl.getPlanController().getImplants(), 64, 0.2);
		Switch implants = renderer.getImplantSwitch();
		for (int i = 0; i < implants.numChildren(); i++) {
			ControlledImplant3D shown = (ControlledImplant3D) ((Group) implants.getChild(i)).getChild(0);
			// Shape is nested as switch child Group, then ControlledImplant3D, then Group, then
			// Shape3D.
			GeometryArray box = (GeometryArray) ((Shape3D) ((Group) shown.getChild(0)).getChild(0)).getGeometry();
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
			// The x extent is the spread between the smallest and largest vertex x; for the
			// triangle that is 1 - 0 = 1, against 4 for the fallback.
			for (int v = 0; v < box.getVertexCount(); v++) {
				double[] c = new double[3];
				box.getCoordinate(v, c);
				lo = Math.min(lo, c[0]);
				hi = Math.max(hi, c[0]);
			}
			width[shown.getImplantModel().getSourceFile().endsWith("o") ? 1 : 0] = hi - lo;
		}
		// the plain model (1 mm wide) is drawn, the crypted one falls back to the 4 mm cylinder
		assertEquals(0.25, width[0] / width[1], 1e-6);
		ctrl.deleteAllImplants();
	}
}
