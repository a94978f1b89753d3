/*
 * Stand-in for the imaging server: the real server and its database can't be had here.
 * An RMI registry over SSL on a port of this machine binds the name that the client looks up.
 * A session's proxies keep the client's own data in files under a data folder (see ResourceStore);
 * the licence calls always refuse. The key store is made at the first start with keytool.
 * Start: java -cp CLASSES rxserver.RxServer port=1099 data=FOLDER
 */
package rxserver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.HexFormat;

import ralradex.iserver.IBaseProxy;

import romexis_lib_dicom.iserver.IDicomProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_proxy.iserver.IRomexisServer;
import romexis_lib_proxy.iserver.IRomexisSession;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.typesg.Device;

public class RxServer implements IRomexisServer {
	/** The name the client looks up */
	public static final String BIND_NAME = "RomexisServer";

	private final ResourceStore m_Resources;
	// the 3D part adds its store beside the imaging one
	private final Object m_Imaging;
	private final Object m_Base;
	private final Object m_Dicom;
	private final Registry m_Registry;
	/** Exported objects are only weakly held by RMI */
	private static final HashSet<RxServer> s_Running = new HashSet<RxServer>();

	/**
	 * Starts the server on the port with its data under the folder; made at the first start are
	 * the folder, its key store (server.p12, and truststore.jks for the clients) and the
	 * administrator.
	 */
	public RxServer(int port, File dataDir) throws Exception {
		dataDir.mkdirs();
		String pwd = makeKeyStore(dataDir);
		System.setProperty("javax.net.ssl.keyStore", new File(dataDir, "server.p12").getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", pwd);
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");
		m_Resources = new ResourceStore(dataDir);
		m_Base = new BaseStore(dataDir);
		m_Imaging = new ImagingStore(dataDir);
		m_Dicom = new DicomStore(dataDir, m_Resources, (ImagingStore) m_Imaging);
		m_Registry = LocateRegistry.createRegistry(port, new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory());
		m_Registry.rebind(BIND_NAME, export(this));
		s_Running.add(this);
	}

	/** Unbinds the server and closes its registry. */
	public void stop() throws Exception {
		m_Registry.unbind(BIND_NAME);
		UnicastRemoteObject.unexportObject(m_Registry, true);
		s_Running.remove(this);
	}

	public IRomexisSession getSession(String clientName) throws RemoteException {
		Session session = new Session(m_Resources.getWorkstation(clientName));
		System.out.println("Session for " + clientName + ", workstation " + session.m_ClientPC.getDeviceID());
		export(session);
		return session;
	}

	private class Session implements IRomexisSession {
		private final Device m_ClientPC;
		private final IResourceProxy m_ResourceProxy = proxy(IResourceProxy.class, this, m_Resources);
		private final IImagingProxy m_ImagingProxy = proxy(IImagingProxy.class, m_Imaging);
		private final IBaseProxy m_BaseProxy = proxy(IBaseProxy.class, m_Base);
		private final IDicomProxy m_DicomProxy = proxy(IDicomProxy.class, m_Dicom);

		Session(Device clientPC) throws RemoteException {
			m_ClientPC = clientPC;
		}

		/** the IResourceProxy call: this session's workstation */
		public Device getClientPC() {
			return m_ClientPC;
		}

		public void connectDB() {
		}

		public void closeConnection() throws RemoteException {
			for (Object ob : new Object[] { m_ResourceProxy, m_ImagingProxy, m_BaseProxy, m_DicomProxy, this })
				UnicastRemoteObject.unexportObject((Remote) ob, true);
		}

		// the licence calls always refuse
		public int getLicensedSoftwareId() { return -1; }
		public boolean isModuleOrFeatureLicensed(int code) { return false; }
		public boolean acquireLicense() { return false; }
		public void releaseLicense() { }
		public boolean acquireModule(int code) { return false; }
		public void releaseModule(int code) { }
		public String getLicensedTo() { return ""; }

		public IResourceProxy getResourceProxy() { return m_ResourceProxy; }
		public IImagingProxy getImagingProxy() { return m_ImagingProxy; }
		public IBaseProxy getBaseProxy() { return m_BaseProxy; }
		public IDicomProxy getDicomProxy() { return m_DicomProxy; }
	}

	private static Remote export(Remote ob) throws RemoteException {
		return UnicastRemoteObject.exportObject(ob, 0, new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory());
	}

	/**
	 * A remote proxy of the interface whose calls run the first store's public method of the same
	 * name and parameters; a call no store has a method for fails.
	 */
	static <T> T proxy(Class<T> itf, Object... stores) throws RemoteException {
		Object ob = Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] { itf }, (p, m, args) -> {
			for (Object store : stores) {
				Method sm;
				try {
					sm = store.getClass().getMethod(m.getName(), m.getParameterTypes());
				}
				catch (NoSuchMethodException ex) {
					continue;
				}
				try {
					return sm.invoke(store, args);
				}
				catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			}
			throw new RemoteException("The server stand-in has no " + itf.getSimpleName() + "." + m.getName());
		});
		export((Remote) ob);
		return itf.cast(ob);
	}

	/** Makes the key store at the first start; returns its password. */
	private static String makeKeyStore(File dir) throws Exception {
		File pwdFile = new File(dir, "keystore.pwd");
		if (pwdFile.exists())
			return Files.readString(pwdFile.toPath()).trim();
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		String pwd = HexFormat.of().formatHex(bytes);
		String p12 = new File(dir, "server.p12").getPath(), cer = new File(dir, "server.cer").getPath();
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12, "-storepass", pwd);
		keytool("-exportcert", "-alias", "server", "-keystore", p12, "-storepass", pwd, "-file", cer);
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer, "-storetype", "JKS",
				"-keystore", new File(dir, "truststore.jks").getPath(), "-storepass", pwd);
		Files.writeString(pwdFile.toPath(), pwd);
		return pwd;
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0)
			throw new Exception("keytool failed: " + args[0]);
	}

	public static void main(String[] args) throws Exception {
		int port = 1099;
		String data = "rxdata";
		for (String arg : args) {
			if (arg.startsWith("port=")) port = Integer.parseInt(arg.substring(5));
			if (arg.startsWith("data=")) data = arg.substring(5);
		}
		File dir = new File(data).getAbsoluteFile();
		new RxServer(port, dir);
		System.out.println("Server stand-in on port " + port + ", data in " + dir
				+ "; clients trust " + new File(dir, "truststore.jks"));
	}
}
