package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import javax.media.j3d.Canvas3D;

import org.junit.Test;

import rxserver.StandIn;

import torrotor.implant.ImplantUI;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.STLModelRenderer;

/** A plain ASCII STL loaded in the import dialog as the module opens it (behind the implant licence). */
public class STLImportDialogTest {

	@Test(timeout = 120000)
	public void plainStlIsLoadedIntoTheModelView() throws Exception {
		STLImportDialog d = open("facet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\nvertex 0 10 0\nendloop\nendfacet\n",
				new short[64][64 * 64]);
		assertEquals(3, StandIn.find(d, STLModelRenderer.class).get(0).m_STLObject.getVertices().length);
	}

	/** a point picked on the model, then one on the volume's surface, each moves the dialog to its next step */
	@Test(timeout = 120000)
	public void pointsPickedOnTheModelAndTheVolumeMoveTheStepsOn() throws Exception {
		short[][] data = new short[64][64 * 64];
		for (int z = 16; z < 48; z++)
			for (int i = 0; i < 64 * 64; i++)
				if (i / 64 >= 16 && i / 64 < 48 && i % 64 >= 16 && i % 64 < 48)
					data[z][i] = 2000;
		STLImportDialog d = open("facet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\nvertex 0 10 0\nendloop\nendfacet\n"
				+ "facet normal 0 0 1\nouter loop\nvertex 10 0 0\nvertex 10 10 0\nvertex 0 10 0\nendloop\nendfacet\n", data);
		SwingUtilities.invokeLater(() -> d.setVisible(true));
		Component model = StandIn.find(StandIn.find(d, STLModelRenderer.class).get(0), Canvas3D.class).get(0);
		click(d, model, MouseEvent.MOUSE_CLICKED, 1);
		click(d, StandIn.find(d, RayTracingPanel.class).get(0), MouseEvent.MOUSE_PRESSED, 2);
		assertEquals(2, d.getStep());
	}

	/** clicks the middle of the view until the dialog reaches the step (the views draw on their own threads) */
	private static void click(STLImportDialog d, Component c, int id, int step) throws Exception {
		for (int i = 0; i < 200 && d.getStep() < step; i++) {
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
					new MouseEvent(c, id, System.currentTimeMillis(), 0, c.getWidth() / 2, c.getHeight() / 2, 1, false)));
			Thread.sleep(100);
		}
	}

	/** the import dialog of a module showing the volume, with the STL facets loaded */
	private static STLImportDialog open(String facets, short[][] data) throws Exception {
		File stl = File.createTempFile("model", ".stl");
		Files.write(stl.toPath(), ("solid t\n" + facets + "endsolid t\n").getBytes());
		Img3DModule m = PanoramicUITest.module(data, 200, new JFrame());
		CubeOrientation o = new CubeOrientation(m.m_VoxelCube);
		m.m_ImplantUI = new ImplantUI(m.getAppFrame(), m.m_VoxelCube, o, false, null, m, m.m_ImageController,
				new SliceControllerPan(m.m_ImageController, o, m.getAppFrame(), false));
		STLImportDialog[] d = new STLImportDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			d[0] = new STLImportDialog(m, null, m.m_VoxelCubeUI.m_ImageController, m.m_VoxelCube.getCImage(),
					m.m_VoxelCube, m.m_App.getMainFrame(), "STL Import", true);
			JTextField name = StandIn.find(d[0], JTextField.class).stream()
					.filter(f -> "STL Filename".equals(f.getText())).findFirst().get();
			name.setText(stl.getPath());
			name.postActionEvent();
		});
		STLModelRenderer model = StandIn.find(d[0], STLModelRenderer.class).get(0);
		while (model.m_STLObject == null)
			Thread.sleep(50);
		return d[0];
	}
}
