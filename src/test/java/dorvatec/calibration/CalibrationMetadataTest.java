/*
 * Checks that CalibrationMetadata writes its changes into the XML file it read, by reading the
 * same file into a second instance. Each test starts from a temp file holding only an empty
 * allsensors root, deleted when the JVM exits.
 */
package dorvatec.calibration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class CalibrationMetadataTest {

    private static File emptyCalibrationXml() throws Exception {
        File xml = File.createTempFile("calibration", ".xml");
        xml.deleteOnExit();
        Files.writeString(xml.toPath(), "<allsensors xml-version=\"1.0\"></allsensors>\n");
        return xml;
    }

    @Test
    public void calibrationXmlWrittenAndReadBack() throws Exception {
        File xml = emptyCalibrationXml();

        CalibrationMetadata meta = new CalibrationMetadata();
        // read comes first: the add and set calls below are found in the file afterwards without
        // any explicit save.
        meta.read(xml.getPath());
        // The arguments, as the checks read them back, are sensor, binning, file name, width,
        // height and mode; S2 is added before S1.
        meta.addBadMap("S2", 1, "bad_s2.raw", 640, 1024, 0);
        meta.addFlatField("S1", 2, "flat_s1.raw", 320, 512, 3);
        meta.setSensorType("S1", 7);

        CalibrationMetadata back = new CalibrationMetadata();
        back.read(xml.getPath());
        // The sensors come back as S1, S2 although S2 was added first.
        assertEquals(java.util.List.of("S1", "S2"), back.getAllSensors());
        SensorMetadata s2 = back.getMetadataForSensor("S2");
        assertEquals("bad_s2.raw", s2.getBadMapFileName(1, 0));
        assertEquals(640, s2.getBadMapWidth(1, 0));
        assertEquals(1024, s2.getBadMapHeight(1, 0));
        SensorMetadata s1 = back.getMetadataForSensor("S1");
        assertEquals(7, s1.getSensorType());
        // Binning 2 and mode 3 differ, so reading them back shows the two are not swapped.
        SensorMetadata.CalibFileInfo flat = s1.getFlatInfos().getFirst();
        assertEquals("flat_s1.raw", flat.m_filename);
        assertEquals(3, flat.m_mode);
        assertEquals(2, flat.m_binning);
    }

    @Test
    public void unknownSerialChangesNothing() throws Exception {
        File xml = emptyCalibrationXml();
        CalibrationMetadata meta = new CalibrationMetadata();
        meta.read(xml.getPath());
        // Setting the type of a sensor not in the file creates no entry.
        meta.setSensorType("nope", 3);
        assertNull(meta.getMetadataForSensor("nope"));
        assertTrue(meta.getAllSensors().isEmpty());
    }

    @Test
    public void fileNameWithAmpersandReadsBack() throws Exception {
        File xml = emptyCalibrationXml();
        CalibrationMetadata meta = new CalibrationMetadata();
        meta.read(xml.getPath());
        meta.addBadMap("S1", 1, "bad_s1.raw", 640, 1024, 0);
        // Angle brackets, an ampersand and quotes in a file name must survive writing and reading
        // the XML.
        meta.addFlatField("S1", 1, "flat <1> & \"2\".raw", 640, 1024, 0);

        CalibrationMetadata back = new CalibrationMetadata();
        back.read(xml.getPath());
        SensorMetadata s1 = back.getMetadataForSensor("S1");
        assertEquals("bad_s1.raw", s1.getBadMapFileName(1, 0));
        assertEquals("flat <1> & \"2\".raw", s1.getFlatInfos().getFirst().m_filename);
    }
}
