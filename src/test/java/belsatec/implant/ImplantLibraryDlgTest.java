/*
 * Tests the implant library through ImplantLibraryDlg and ImplantActionController, each test with
 * a library file of its own. setUp points implantlib.file at a fresh temporary path that does not
 * exist yet. It then registers the dialog for model changes, so the dialog's tree follows the
 * library, and loads the empty library.
 */
package belsatec.implant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import belsatec.tools.DatabaseController;

import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.Implant;

public class ImplantLibraryDlgTest {

    private ImplantActionController m_Controller;
    private ImplantLibraryDlg m_Dlg;

    @Before
    public void setUp() throws Exception {
        File lib = File.createTempFile("implantlib", ".dat");
        // Deleted so the library starts without a file; only the name is used.
        lib.delete();
        lib.deleteOnExit();
        System.setProperty("implantlib.file", lib.getPath());
        m_Controller = new ImplantActionController(null, new DatabaseController(null, null, null), false);
        m_Dlg = new ImplantLibraryDlg(null, m_Controller, true, false);
        // Without this listener, the dialog's tree would not follow changes to the library.
        m_Controller.getImplantLibrary().addModelChangeListener(m_Dlg);
        m_Controller.getImplantLibrary().resetData();
    }

    private static CImplantLib implant(String manu, String line, String model, double length) {
        // Only the length varies between implants; the fourth value, 4.0, is what the match test
        // expects as the display diameter.
        CImplantLib implant = new CImplantLib(length, 4.1, 3.5, 4.0, Color.RED);
        implant.setManufacturer(manu);
        implant.setProductLine(line);
        implant.setModel(model);
        return implant;
    }

    @Test
    public void addsAManufacturersImplantAndFindsItAgain() {
        m_Dlg.createNewImplant(implant("Maker", "Line A", "MA-115", 11.5));

        assertNotNull(m_Dlg.m_DynamicTree.locateNode("Maker", "Line A"));
        // A second library reading the same file shows that the implant was written to it, not
        // only kept in memory.
        ImplantLibrary reread = new ImplantLibrary(new DatabaseController(null, null, null));
        reread.resetData();
        // Implants are grouped under the key manufacturer|line.
        CImplantLib found = reread.getImplants().get("Maker|Line A").get(0);
        assertEquals("MA-115", found.getModel());
        assertEquals(11.5, found.getLength(), 0);
    }

    @Test
    public void deletingAManufacturerKeepsTheOthers() throws Exception {
        m_Dlg.createNewImplant(implant("Maker", "Line A", "MA-10", 10));
        m_Dlg.createNewImplant(implant("Maker", "Line B", "MB-8", 8));
        m_Dlg.createNewImplant(implant("Other", "Line A", "OA-12", 12));

        // A null product line removes every line of the manufacturer.
        m_Controller.deleteLibraryImplants("Maker", null);

        assertNull(m_Dlg.m_DynamicTree.locateNode("Maker", "Line A"));
        assertNull(m_Dlg.m_DynamicTree.locateNode("Maker", "Line B"));
        assertNotNull(m_Dlg.m_DynamicTree.locateNode("Other", "Line A"));
    }

    @Test
    public void matchingAnImplantTakesTheEntrysSizesAlongItsAxis() {
        // With the occlusal Y left unset, the apex at Y 10 lies one length of 10 along the Y axis.
        Implant planned = new Implant();
        planned.setImplantLength(10);
        planned.setOcclusalX(5);
        planned.setApicalX(5);
        planned.setApicalY(10);
        m_Controller.setCurrentImplant(planned);

        m_Controller.matchCurrentImplant(implant("Maker", "Line A", "MA-12", 12));

        assertEquals(12, planned.getImplantLength(), 0);
        // The apex moves along the axis to Y 12, matching the library entry's length of 12.
        assertEquals(12, planned.getApicalY(), 1e-9);
        assertEquals(4.0, planned.getDisplayDiam(), 0);
        assertEquals("MA-12", planned.getModel());
    }

    @Test
    public void aLibraryFileThatCannotBeReadIsNotWrittenOver() throws Exception {
        // The same file the library reads, found through DatabaseController.
        File lib = new DatabaseController(null, null, null).getImplantLibraryFile();
        byte[] damaged = { 1, 2, 3, 4 };
        Files.write(lib.toPath(), damaged);
        // Loading the four unreadable bytes must leave the file as it is, also after the implant
        // is added below.
        m_Controller.getImplantLibrary().resetData();

        m_Dlg.createNewImplant(implant("Maker", "Line A", "MA-10", 10));

        assertArrayEquals(damaged, Files.readAllBytes(lib.toPath()));
    }
}
