/*
 * Drives the private CodeGenerator nested in SovereignDiagnosticCodes through reflection. It calls
 * readXml and then parseXmlToGui on the same instance with a two-message XML file, then checks its
 * m_output text.
 */
package fenririo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/** The tool that turns a codes XML file into defineError lines (its window under Xvfb). */
public class SovereignDiagnosticCodesTest {

	@Test
	public void turnsXmlIntoCodeLines() throws Exception {
		File xml = File.createTempFile("codes", ".xml");
		xml.deleteOnExit();
		Files.writeString(xml.toPath(), "<codes>\n"
				+ "<msg><idx>1</idx><romexis_id>4010</romexis_id><title>Container missing.</title>"
				+ "<problem>Container is not in place.</problem></msg>\n"
				+ "<msg><idx>2</idx><romexis_id>4011</romexis_id></msg>\n</codes>\n");
		Class<?> c = Class.forName("fenririo.SovereignDiagnosticCodes$CodeGenerator");
		Constructor<?> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		Object generator = ctor.newInstance();
		// Both methods take the file path and run in this order, reading before parsing.
		for (String name : new String[] { "readXml", "parseXmlToGui" }) {
			Method m = c.getDeclaredMethod(name, String.class);
			m.setAccessible(true);
			m.invoke(generator, xml.getPath());
		}
		String out = c.getDeclaredField("m_output").get(generator).toString();
		// Four lines go in; the second message has no title or problem, so only one message
		// parses. The title and problem are joined with two spaces in the defineError line.
		assertTrue(out, out.contains("Lines in input file: 4\nSuccesfully parsed error messages: 1\nFailed: 1\n"));
		assertTrue(out, out.contains("\t\tdefineError( 4010, \"Container missing.  Container is not in place.\" );"));
		assertTrue(out, out.contains("\t\tretList.add(4010);"));
	}
}
