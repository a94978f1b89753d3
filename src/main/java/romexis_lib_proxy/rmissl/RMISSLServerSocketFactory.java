/*
 * Creates RMI listening sockets from the JVM's default SSL server socket factory. It stays on the
 * server, so unlike the client factory it need not be Serializable.
 */
package romexis_lib_proxy.rmissl;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * RMI server sockets over SSL, with the key of the JVM's key store (javax.net.ssl.keyStore).
 */
public class RMISSLServerSocketFactory implements RMIServerSocketFactory {

	public ServerSocket createServerSocket(int port) throws IOException {
		return SSLServerSocketFactory.getDefault().createServerSocket(port);
	}

	public boolean equals(Object ob) {
		return ob != null && ob.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().hashCode();
	}
}
