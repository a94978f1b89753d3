/*
 * Checks how a module's default launch target is chosen from the list a server proxy returns,
 * steered by a local setting. A reflective proxy answers getLaunchTargets with three fixed
 * targets, two of them under module 5, and null for any other call. Local setting 8 carries the
 * preferred target's name and is replaced between calls.
 */
package belsatec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

public class DbToolsTest {

	@Test
	public void defaultLaunchTargetIsTheNamedOneOfTheModule() {
		final LinkedList<LaunchTarget> all = new LinkedList<LaunchTarget>(Arrays.asList(
				new LaunchTarget(4, "Viewer", "v", ""), new LaunchTarget(5, "Planner", "p", ""),
				new LaunchTarget(5, "Cast", "c", "")));
		IBaseProxy proxy = (IBaseProxy) Proxy.newProxyInstance(IBaseProxy.class.getClassLoader(),
				new Class<?>[] { IBaseProxy.class }, (p, m, args) -> m.getName().equals("getLaunchTargets") ? all : null);
		CLocalSettings settings = new CLocalSettings();

		CLocalSettings.setSetting(8, new LocalSetting());
		// An empty setting falls to the first module-5 target in list order.
		assertEquals("Planner", DbTools.getDefaultLaunchTarget(proxy, 5, null, settings, 8).getName());

		LocalSetting named = new LocalSetting();
		named.setStringValue("Cast");
		CLocalSettings.setSetting(8, named);
		assertEquals("Cast", DbTools.getDefaultLaunchTarget(proxy, 5, null, settings, 8).getName());
		// The named target exists only under module 5, so module 4 gets null.
		assertNull(DbTools.getDefaultLaunchTarget(proxy, 4, null, settings, 8));
		// Module 0 yields all three targets.
		assertEquals(3, DbTools.getLaunchTargets(proxy, 0).size());
	}
}
