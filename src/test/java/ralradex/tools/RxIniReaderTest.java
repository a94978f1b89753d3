/*
 * Checks a round trip through RxIniReader. Values are read per section, with the spaces around '='
 * trimmed, and an absent key yields the default given. A value set and saved is read back by a
 * fresh reader, while the same key in another section keeps its own value.
 */
package ralradex.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class RxIniReaderTest {

	@Test
	public void readsSectionsAndSavesAChange() throws Exception {
		File ini = File.createTempFile("Intracam", ".ini");
		Files.write(ini.toPath(), Arrays.asList("; camera", "[General]", "CurDevice = 2", "Format=1", "[Other]",
				"CurDevice=7"));
		RxIniReader reader = new RxIniReader(ini.getPath());
		assertEquals("2", reader.getParameter("General", "CurDevice", "0"));
		assertEquals("1", reader.getParameter("General", "Source Input", "1"));
		reader.setParameter("General", "CurDevice", "3");
		reader.saveIni();
		RxIniReader again = new RxIniReader(ini.getPath());
		assertEquals("3", again.getParameter("General", "CurDevice", "0"));
		assertEquals("7", again.getParameter("Other", "CurDevice", "0"));
		ini.delete();
	}
}
