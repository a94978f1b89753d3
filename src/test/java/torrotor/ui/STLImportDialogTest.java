/*
 * Writes a one-facet ASCII STL to a temporary file and builds a module on an empty 64-slice volume
 * with an ImplantUI attached. It then opens STLImportDialog on the event thread and types the path
 * into the text field that reads "STL Filename", firing its action. The test thread polls the
 * dialog's STLModelRenderer until its model is set and checks the triangle's three vertices.
 */
package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rxserver.StandIn;

import torrotor.implant.ImplantUI;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.STLModelRenderer;

/** A plain ASCII STL loaded in the import dialog as the module opens it (behind the implant licence). */
public class STLImportDialogTest {

	@Test(timeout = 120000)
	public void plainStlIsLoadedIntoTheModelView() throws Exception {
		File stl = File.createTempFile("model", ".stl");
		Files.write(stl.toPath(), ("solid t\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\n"
				+ "vertex 0 10 0\nendloop\nendfacet\nendsolid t\n").getBytes());
		Img3DModule m = PanoramicUITest.module(new short[64][64 * 64], 200, new JFrame());
		CubeOrientation o = new CubeOrientation(m.m_VoxelCube);
		// The ImplantUI is set on the module before the dialog is built, and its slice controller
		// shares the same CubeOrientation o.
		m.m_ImplantUI = new ImplantUI(m.getAppFrame(), m.m_VoxelCube, o, false, null, m, m.m_ImageController,
				new SliceControllerPan(m.m_ImageController, o, m.getAppFrame(), false));
		// A one-slot array lets the lambda on the event thread hand the dialog back to the test
		// thread.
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
		// m_STLObject may still be null when invokeAndWait returns, so the test sleeps in 50 ms
		// steps, bounded only by the 120 s timeout.
		while (model.m_STLObject == null)
			Thread.sleep(50);
		assertEquals(3, model.m_STLObject.getVertices().length);
	}
}
