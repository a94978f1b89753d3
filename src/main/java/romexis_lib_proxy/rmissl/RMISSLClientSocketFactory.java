/*
 * Creates RMI client sockets from the JVM's default SSL socket factory. It must be Serializable
 * because RMI ships it to clients inside the remote stub.
 */
package romexis_lib_proxy.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * RMI client sockets over SSL; the server's certificate is checked against the JVM's trust store
 * (javax.net.ssl.trustStore).
 */
public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable {

	public Socket createSocket(String host, int port) throws IOException {
		return SSLSocketFactory.getDefault().createSocket(host, port);
	}

	// RMI shares connections between stubs whose factories are equal
	public boolean equals(Object ob) {
		// Using getClass() rather than instanceof makes an instance of a subclass unequal.
		return ob != null && ob.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().hashCode();
	}
}
