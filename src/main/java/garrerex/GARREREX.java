/*
 * Connects to dental units, builds their settings, and turns their codes into text. A caller gets
 * a UnitConnection in one of two ways. getConnection reaches out, by an RMI proxy lookup for unit
 * types 1 and 2 or a plain TCP socket for type 3. acceptConnection waits for a unit to announce
 * itself in a one-line request and then connects back to it. The connection is then passed to
 * createDentalUnit. The unit type also picks the factory or code table in the settings and text
 * methods. Shared state is the log opened at class load and a per-port map of listening sockets;
 * main chains these calls to send a firmware file to a unit on localhost.
 */
package garrerex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.Naming;
import java.security.Permission;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import garrerex_client.CompactSettingsFactory;

import garrerex_shared.DebugFlags;
import garrerex_shared.DentalUnitProxy;
import garrerex_shared.GarrerexLog;

import fenririo.SovereignConnectionImpl;
import fenririo.SovereignDiagnosticCodes;
import fenririo.SovereignSettingsFactory;

public final class GARREREX {
/**
 * Listening sockets keyed by port, kept open across acceptConnection calls so later waits on the
 * same port reuse the bound socket instead of binding it again.
 */
private static HashMap<Integer, ServerSocket> m_ServerSockets = new HashMap<Integer, ServerSocket>();
   public static final int DEFAULT_IP_PORT = 6811;
   public static final int DEFAULT_AUTOCONNECT_IP_PORT = 6812;
   /**
    * The first space-separated token of an incoming request line must start with this prefix, or
    * acceptConnection logs the line and ignores it.
    */
   public static final String CONNECTION_STRING = "conn.establish";

static {
   // Runs once when the class is loaded, so the log is open before any method here writes to it.
   GarrerexLog.openLog(DebugFlags.getLogFileName());
}

public static String getVersion() { return "4.3.0.0.R"; }

public static void installSecurityManager() {
      // An already installed security manager is left in place; only a missing one is replaced.
      if(System.getSecurityManager() == null) {
         System.setSecurityManager(createSecurityManager());
      }

}

public static SecurityManager createSecurityManager() {
   // Security manager that permits everything.
   final SecurityManager specialSecurityManager = new SecurityManager() {
      // The empty body never throws SecurityException, so no permission check made through this
      // manager denies anything.
      public void checkPermission( Permission perm ) {
      }

      public void checkDelete(String file) { }
   };

   return specialSecurityManager;
}

/**
 * Creates the dental unit of the given connection and initializes it with that connection.
 **/
public static DentalUnit createDentalUnit(UnitConnection connection) throws IOException {
try {
      // The connection supplies its own unit object, which must be initialized with that same
      // connection before it is returned.
      DentalUnit unit = connection.getDentalUnit();
      unit.initialize(connection);
      return unit;
   }
   catch (IOException e) {
      if(DebugFlags.showException()) {
         e.printStackTrace();
      }
      throw e;
   }
}

/**
 * Creates user settings for unit types 1 and 2 (compact unit) and 3 (Sovereign).
 * Returns null for other unit types.
 **/
public static DentalUnitSettings createUserSettings(byte[] settings,int unitType,String firmwareVer) throws Exception {
DentalUnitSettings sett = null;
try {
    // Types 1 and 2 share the compact factory, and the unit type is passed on so the factory can
    // tell them apart; any other type skips both branches and null is returned.
    if(unitType == 1 || unitType == 2) {
       CompactSettingsFactory factory = new CompactSettingsFactory();
       sett = factory.createUserSettings(settings,unitType,firmwareVer);
    }
    else if(unitType == 3) {
       SovereignSettingsFactory factory = new SovereignSettingsFactory();
       sett = factory.createUserSettings(settings,unitType,firmwareVer);
    }
}
catch(Exception e) {
   if(DebugFlags.showException()) {
      e.printStackTrace();
   }
   throw e;
}

   return sett;
}


/**
 * Creates configuration settings from a byte array for unit types 1 and 2 (compact unit)
 * and 3 (Sovereign). Returns null for other unit types.
 **/
public static DentalUnitSettings createConfigurationSettings(byte[] settings,int unitType,String firmwareVer) throws Exception {
DentalUnitSettings sett = null;

try {
    if(unitType == 1 || unitType == 2) {
       CompactSettingsFactory factory = new CompactSettingsFactory();
       sett = factory.createConfigurationSettings(settings,unitType,firmwareVer);
    }
    else if(unitType == 3) {
       SovereignSettingsFactory factory = new SovereignSettingsFactory();
       sett = factory.createConfigurationSettings(settings,unitType,firmwareVer);
    }
}
catch(Exception e) {
   if(DebugFlags.showException()) {
      e.printStackTrace();
   }
   throw e;
}

   return sett;
}

public static String getDiagnosticText(int utype, int errCode) {
   return getDiagnosticText(utype,errCode,false);
}

public static String getDiagnosticText(int utype, int errCode,boolean html) {
String t = null;
   // Every type except 3, unknown ones included, is looked up in the compact code table.
   if(utype == 3) {
      t = SovereignDiagnosticCodes.getDiagnosticText(errCode);
   }
   else {
      t = PlanmecaCompactUnitDiagnosticCodes.getDiagnosticText(errCode,html);
   }

   if(t == null) {
      t = "Missing diagnostic text for code " + errCode;
   }

   return t;
}

public static String getFlushStatusText(int utype,int code) {
String t = null;
   if(utype == 3) {
      // Type 3 gets this fixed text without any lookup.
      t = "Missing diagnostic text for Sovereign";
   }
   else {
      t = PlanmecaCompactUnitDiagnosticCodes.getFlushStatusText(code);
   }

   if(t == null) {
      t = "Missing diagnostic text for code " + code;
   }

   return t;
}

public static String getDiagnosticCode(int utype, int errCode) {
String t = null;
   if(utype == 3) {
      // Sovereign codes split into a group and a three-digit code, e.g. 12045 gives group 12 and
      // code 45, formatted as "12-045".
      int group = errCode / 1000;
      int code = errCode % 1000;

      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumIntegerDigits(3);
      nf.setMaximumIntegerDigits(3);

      t = Integer.toString(group) + "-" + nf.format(code);
   }
   else if(errCode > 4096){
      t = String.format(Locale.US,"%1.2f", (errCode-4096)/100.0);		// two decimals with locale US
   } else {
      t = String.format(Locale.US,"%1.1f", errCode/10.0);				// one decimal with locale US
   }

   return t;
}

public static String getHelpText(int utype, int helpCode) {
   return getHelpText(utype,helpCode,false);
}

public static String getHelpText(int utype,int helpCode,boolean html) {
String t = null;
   if(utype == 3) {
      t = "Missing help text for Sovereign";
   }
   else {
      t = PlanmecaCompactUnitDiagnosticCodes.getHelpText(helpCode,html);
   }

   if(t == null) {
      t = "Missing help text for code " + helpCode;
   }

   return t;
}

public static String getServiceModeText(int utype, int servMode) {
   return getServiceModeText(utype,servMode,false);
}

public static String getServiceModeText(int utype, int servMode,boolean html) {
String t = null;
   // For type 3, t stays null, so the fallback message below is returned.
   if(utype != 3) {
      t = PlanmecaCompactUnitDiagnosticCodes.getServiceModeText(servMode,html);
   }

   if(t == null) {
      t = "Missing description for service mode  " + servMode;
   }

   return t;
}

/**
 * Connection creation method used in the client side. A compact unit connection is tried
 * first with the given host and port; if that fails, a Sovereign connection is created.
 **/
public static UnitConnection getConnection(String host, int port) throws Exception {
UnitConnection conn = null;

   try {
      int refId = 0;
      // A failed compact attempt is only traced, not rethrown, so the Sovereign attempt below
      // always gets its chance.
      conn = getCompactConnection(host,port,refId);
   }
catch(Exception e) {
      if(DebugFlags.showException()) {
         e.printStackTrace();
      }
   }

   // Also reached when the proxy call returns null without throwing; the same host and port are
   // then tried as a Sovereign unit.
   if(conn == null) {
      conn = getSovereignConnection(host,port,false);
   }

   return conn;
}

public static UnitConnection getConnection(int unitType, String host, int port) throws Exception {
UnitConnection conn = null;

   // Unlike the two-argument overload, there is no fallback here: the type alone picks one
   // connection kind, and errors from it propagate.
   if(unitType == 3) {
      conn = getSovereignConnection(host,port,false);
   }
   else {
      if(unitType == 1 || unitType == 2) {
         int refId = 0;
         conn = getCompactConnection(host,port,refId);
      }
      else {
         throw new Exception("Unit Type not supported");
      }
   }

   return conn;
}

/**
 * Looks up the dental unit proxy over RMI at the given host and port and gets the
 * compact unit connection with the given reference id from it.
 **/
private static UnitConnection getCompactConnection(String host, int port, int refId)
throws Exception {
   try {
      // Builds an RMI URL such as //host:6811/garrerex-proxy; the proxy must be bound under that
      // name in the registry at that port.
      String rminame = "//" + host + ":" + port + "/" + "garrerex-proxy";
      DentalUnitProxy proxy = (DentalUnitProxy)Naming.lookup(rminame);
      return proxy.getConnection(refId);
   } catch (Exception e) {
      if(DebugFlags.showException()) {
         e.printStackTrace();
      }
      throw e;
   }
}

private static UnitConnection getSovereignConnection(String host, int port,boolean isAutoConnectReply) throws Exception
{
final int TIMEOUT = 2000;
UnitConnection conn = null;

   try {
      Socket socket = new Socket();
      // Waits at most 2000 ms for the TCP connect; a refusal or timeout throws and is rethrown to
      // the caller.
      socket.connect(new InetSocketAddress(host,port),TIMEOUT);

      if(socket != null) {
         // The flag tells the Sovereign connection whether it answers a unit-initiated request
         // (true from acceptConnection) or is a client-initiated connection (false).
         conn = new SovereignConnectionImpl(socket,isAutoConnectReply);
      }
   }
   catch(Exception e) {
      if(DebugFlags.showException()) {
         e.printStackTrace();
      }
      throw e;
   }

   return conn;
}

/**
 * Waits on the given port for an incoming connection request, reads its connection string
 * and creates the connection it announces, at the address the request came from. Returns null
 * on timeout or when no connection could be created from the request.
 **/
public static UnitConnection acceptConnection(int port,int timeout) throws Exception {
UnitConnection conn = null;
Socket socket = null;

   try {
      // The first call for a port binds and caches a ServerSocket; later calls only change its
      // timeout.
      ServerSocket serverSock = m_ServerSockets.get(port);

      if (serverSock == null) {
         serverSock = new ServerSocket(port);
         m_ServerSockets.put(port, serverSock);
      }

      // A timeout of 0 makes accept wait indefinitely; otherwise expiry lands in the
      // SocketTimeoutException branch and returns null.
      serverSock.setSoTimeout(timeout);
      socket = serverSock.accept();
   } catch (SocketTimeoutException te){
      return null;
   } catch (Exception e) {
      if(DebugFlags.showException()) {
         e.printStackTrace();
      }
      throw e;
   }

   if (socket == null) {
      return null;
   }
   else {
      try {
         // read connection parameters and create connection

         socket.setSoTimeout(2000);

         BufferedReader in = new BufferedReader(
                                 new InputStreamReader(
                                    socket.getInputStream()));

         // Reads one line, for example "conn.establish source=sovereign host=x port=6811", within
         // the 2000 ms read timeout set just before. A peer that closes without sending a line
         // gives null here.
         String msg = in.readLine();

         if (msg == null) {
            GarrerexLog.writeLogMsg("GARREREX:acceptConnection: Connection attempt without connection string. Cannot create connection.");
         }
         else {
            String[] params = msg.split(" "); // CONNECTION_STRING + " [source=dentalunitproxy] [host=localhost] [port=6811] [refid=0]";
            // An empty line splits to a single empty token, so it also fails this check and is
            // logged as invalid.
            if (!params[0].startsWith(CONNECTION_STRING)) {
               GarrerexLog.writeLogMsg("GARREREX:acceptConnection: Connection attempt with invalid connection string: "+msg);
            }
            else {
               // extract params
               String unithost = null;
               String unitport = null;
               String source = null;
               String refId = null;

               for (String param:params) {
                  if (param.startsWith("source=")) {
                     source = param.substring(7);
                  }
                  else if (param.startsWith("host=")) {
                     // the unit is reached at the connecting peer's own address, not at a host the line names
                     unithost = socket.getInetAddress().getHostAddress();
                  }
                  else if (param.startsWith("port=")) {
                     unitport = param.substring(5);
                  }
                  else if (param.startsWith("refid=")) {
                     refId = param.substring(6);
                  }
               }

               if (source != null) {
                  if (source.equals("dentalunitproxy")) {
                     // The announcing socket is only a request channel; it is closed before the
                     // real connection is opened back to the peer.
                     socket.close();
                     socket = null;
                     // Without a port= token, both sources fall back to 6811.
                     int proxyPort = DEFAULT_IP_PORT;

                     if (unitport != null) {
                        proxyPort = Integer.parseInt(unitport);
                     }
                     // The refid token is parsed as the reference id the proxy hands out; the
                     // connection goes to the peer address taken from the host= token.
                     conn = getCompactConnection(unithost,proxyPort,Integer.parseInt(refId)); // address of DentalUnitProxy
                  }
                  else if (source.equals("sovereign")) {
                     socket.close();
                     socket = null;
                     int sovPort = DEFAULT_IP_PORT; // address of Sovereign

                     if (unitport != null) {
                        sovPort = Integer.parseInt(unitport);
                     }
                     // Any source value other than the two handled leaves conn null, so the method
                     // returns null.
                     conn = getSovereignConnection(unithost,sovPort,true);
                  }
               }
            }
         }
      }
      catch (SocketTimeoutException te) {
         GarrerexLog.writeLogMsg("GARREREX:acceptConnection: reading connection parameters timed out, cannot establish connection. ");

         // The socket is still open here only if the timeout came before one of the close calls
         // above; it is closed so the peer is not left waiting.
         if (socket != null) {
            try {
               socket.close();
            }
            catch (IOException ex) {
               if(DebugFlags.showException()) {
                  ex.printStackTrace();
               }
            }
            socket = null;
         }
         return null;
      }
      catch (Exception e) {
         GarrerexLog.writeLogMsg("GARREREX:acceptConnection: exception while establishing connection. ",e);

         if (socket != null) {
            try {
               socket.close();
            }
            catch (IOException ex) {
               if(DebugFlags.showException()) {
                  ex.printStackTrace();
               }
            }
            socket = null;
         }
         // Other failures, such as an unparsable port or a failed connect back, are logged and
         // then propagated after the socket is closed.
         throw e;
      }
   }
   return conn;
}


public static void main(String[] args) {
boolean readSettings = false;
boolean updateFirmware = false;
String swFileName = "CompactUnit.mot";

   for(int i = 0; i < args.length; i++) {
      String arg = args[i];

      // Flags are matched case-insensitively.
      if(arg.toLowerCase().equals("-updatefirmware")) {
         updateFirmware = true;

         // The next argument is taken as the file name but not skipped, so the loop still examines
         // it as a possible flag; without one, CompactUnit.mot is used.
         if(i + 1 < args.length) {
            swFileName = args[i + 1];
         }
      }
      else if(arg.toLowerCase().equals("-getsettings")) {
         readSettings = true;
      }
   }

   if (updateFirmware) {
      System.out.println("Update begins");
      try {
         // Uses the fallback overload, so a proxy on localhost:6811 is tried first and a Sovereign
         // socket on the same port second.
         UnitConnection connection = GARREREX.getConnection("localhost",6811);
         DentalUnit unit = GARREREX.createDentalUnit(connection);

         if (unit != null) {
            System.out.println("Starting sw update from file: " + swFileName);

            InputStream is = new FileInputStream(new File(swFileName));
            // The listener returns true on every callback.
            unit.updateUnitFirmware(is,new FirmwareUpdateListener() {
                  int oldAt = 0;
                  String oldMessage = "";
                  public boolean updateProgressed(int at,int max,String message,boolean busy,boolean ok) {
                     if (!message.equals(oldMessage) || at != oldAt) {
                        if(DebugFlags.traceAll()) {
			                  // Prints a percentage rounded down to one decimal, e.g. at 1 of 3
			                  // gives 333.33 truncated to 333, shown as 33.3 %. Output appears
			                  // only when the message or position has changed since the last
			                  // callback and full tracing is enabled.
			                  System.out.println(message+" : "+ (int)( (double)at*100.0/(double)max *10.0) /10.0+" %");
                        }
                     }
                     oldMessage = message;
                     oldAt = at;
                     return true;
                  }
               }
                                   );
         }
      }
      catch(Exception ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
   }
}

/**
 * Uses the same type numbering as the factory and connection methods: 1 and 2 compact, 3
 * Sovereign.
 */
public static String getUnitTypeName(int type) {
   if(type == 2 || type == 1) {
      return "Planmeca Compact Unit";
   }
   else if(type == 3) {
      return "Sovereign";
   }

   return "Unknown Unit Type";
}

}
