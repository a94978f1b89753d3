/*
 * Checks that RxText constants carry the bundle's English texts, that getResString returns the key
 * itself when the bundle lacks it, and that getResBundle returns null for an unknown bundle name.
 */
package ralradex.tools;

import static org.junit.Assert.*;

import java.util.ResourceBundle;

import org.junit.Test;

import ralradex.res.RxText;

public class RxResTest {

	@Test
	public void textsComeFromTheBundleAndAMissingKeyShowsItself() {
		assertEquals("OK", RxText.L_OK);
		assertEquals("Database Error", RxText.T_ERR_DB);
		ResourceBundle bundle = RxRes.getResBundle("ralradex.res.RxText");
		assertEquals("Cancel", RxRes.getResString(bundle, "L_CANCEL"));
		assertEquals("L_NO_SUCH_KEY", RxRes.getResString(bundle, "L_NO_SUCH_KEY"));
		assertNull(RxRes.getResBundle("no.such.Bundle"));
	}
}
