/*
 * Backs an application with a ResourceStore kept in a new temporary directory, whose units.txt
 * holds the lines given. The store is exposed as an IResourceProxy through a dynamic proxy, which
 * forwards every call by reflection to the ResourceStore method with the same name and parameter
 * types.
 */
package vallanix.monitoring;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import belsatec.imodule.RxApplicationAdapter;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Device;

import rxserver.ResourceStore;

/** For the tests: an application on the server stand-in's store (in this JVM) with the units given. */
public class TestClinic extends RxApplicationAdapter {
	public final ResourceStore m_Store;
	private final IResourceProxy m_Proxy;

	/** units: lines of units.txt */
	public TestClinic(String units) throws Exception {
		File dir = Files.createTempDirectory("clinic").toFile();
		Files.writeString(new File(dir, "units.txt").toPath(), units);
		m_Store = new ResourceStore(dir);
		m_Proxy = (IResourceProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IResourceProxy.class }, (p, m, a) -> {
			try {
				return ResourceStore.class.getMethod(m.getName(), m.getParameterTypes()).invoke(m_Store, a);
			} catch (InvocationTargetException e) {
				// Unwrapping InvocationTargetException lets callers catch the store's own
				// exception; a proxied method with no public ResourceStore match already fails in
				// getMethod.
				throw e.getCause();
			}
		});
	}

	public IResourceProxy getResourceProxy() { return m_Proxy; }
	/**
	 * Each call returns a new, empty Device.
	 */
	public Device getClientWorkstation() { return new Device(); }
}
