/*
 * Opens an RMI registry on the given host and port through an SSL client socket factory, looks up
 * the "RomexisServer" binding, obtains a session for the client name and connects that session to
 * the database. Every ILicense method forwards to that session. Construction failures are logged
 * and rethrown as one plain Exception, while the license methods log remote failures and return a
 * fallback value instead. The exception is acquireLicense, which passes LicenseExpiredException on
 * to the caller.
 */
package belsatec.client;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import ralradex.tools.RxLogWriter;

import obrera.types.ILicense;
import obrera.types.LicenseExpiredException;

import romexis_lib_proxy.iserver.IRomexisServer;
import romexis_lib_proxy.iserver.IRomexisSession;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;

/**
 * RMI connection to the RomexisServer, giving access to a session and its license operations.
 */
public class RxConnection implements ILicense
{
  private IRomexisServer m_Server;
  private IRomexisSession m_Session;
 
  public RxConnection(String host, String port, String clientName) throws Exception
  {
    // errorMsg stays null only when the whole try block completes. Each catch fills it with a
    // category prefix plus the cause's message, so every failure reaches the caller as the single
    // Exception thrown below.
    String errorMsg = null;
    try {
      RxLogWriter.writeLogMsg("Server: " + host + "  Port: " + port);
      // A non-numeric port makes Integer.valueOf throw NumberFormatException, which lands in the
      // Throwable catch and is reported with its own message only.
      Registry registry = LocateRegistry.getRegistry(host, Integer.valueOf(port), new RMISSLClientSocketFactory());
      m_Server = (IRomexisServer)registry.lookup("RomexisServer");

      m_Session = m_Server.getSession(clientName);
      // A null session is not treated as an error, so construction still succeeds. Later license
      // calls then raise a NullPointerException, which their generic catch turns into the fallback
      // value.
      if (m_Session != null) {
        m_Session.connectDB();
      }
    }
    catch (RemoteException ex) {
      RxLogWriter.writeAllStackTraces();
      errorMsg = "Network error\n" + ex.getMessage();
    }
    catch (IOException ex) {
      // RemoteException is a subclass of IOException, so its catch must stay above this one or
      // network failures would get the I/O message.
      RxLogWriter.writeAllStackTraces();
      errorMsg = "I/O Error or invalid configuration parameters\n" + ex.getMessage();
    }
    catch (NotBoundException ex) {
      RxLogWriter.writeAllStackTraces();
      errorMsg = "Server isn't registered\n" +  ex.getMessage();
    }
    catch (Throwable ex) {
      RxLogWriter.writeAllStackTraces();
      // toString is used when there is no message, so the thrown text is never just "null".
      errorMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }
    if (errorMsg != null) {
      throw new Exception(errorMsg);
    } 
  }
  
  public void close()
  {
    if (m_Session != null) {
      try {
        m_Session.closeConnection();
        // The field is cleared only after closeConnection returns. If that call throws, the
        // session is kept and close can be tried again; once cleared, further calls do nothing.
        m_Session = null;
      }
      catch (Exception ex) {
        RxLogWriter.writeLogMsg("Failed to close connection\n" + ex);
      }
    }
  }
  
  public IRomexisSession getSession()
  {
    return m_Session;
  }
  

  public int getLicensedSoftwareId() {
    try { 
      return m_Session.getLicensedSoftwareId();
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // -1 is the failure value for any exception, remote or local.
    return -1;
  }
  
  public boolean isModuleOrFeatureLicensed(int code) {
    try { 
      return m_Session.isModuleOrFeatureLicensed(code);
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public boolean acquireLicense() throws LicenseExpiredException
  {
    try {
      return m_Session.acquireLicense();
    }
    catch (RemoteException ex) {
      ex.printStackTrace(System.out);
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Throwable ex) {
      // The Throwable catch would otherwise swallow the declared LicenseExpiredException.
      // Rethrowing it lets callers tell an expired license apart from other failures, which all
      // yield false.
      if (ex instanceof LicenseExpiredException)
        throw (LicenseExpiredException)ex;
      ex.printStackTrace();
    }
    return false;
  }
  

  public void releaseLicense()
  {
    try { 
      m_Session.releaseLicense();
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean acquireModule(int code)
  {
    try { 
      return m_Session.acquireModule(code);
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  
  public void releaseModule(int code) 
  {
    try {
       m_Session.releaseModule(code);
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public String getLicensedTo() {
    try {
      return m_Session.getLicensedTo();
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
      RxLogWriter.writeLogMsg("Network error\n" + ex.getMessage());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Failure yields an empty string rather than null.
    return "";
  }

}
