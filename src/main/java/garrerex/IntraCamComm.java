/*
 * Talks to a camera over a serial port at 2400 baud through the RXTX library and turns its
 * four-character messages into DentalUnitEvents for registered listeners. getInstance loads the
 * RXTX driver and opens the named port. The constructor sets up the line and installs a data
 * listener that collects characters and, once four have arrived after a '*', compares them with
 * the known messages. A listener receives connection-established when it is added while the port
 * is open, and connection-lost from close, which also drops all listeners.
 */
package garrerex;

import gnu.io.CommDriver;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.TooManyListenersException;

public class IntraCamComm {
   
   // first char is the event marker:
   // Events: when a new event begins (= a '*' is received) the receive counter is reset
   //         and complete messages are passed to the listeners as events
   
   // More than one message can be handled per read operation.
   
   // The message format:
   // 0	*
   // 1	A
   // 2	Event code (see below)
   // 3	Checksum
   
   // message codes:
   private static char[] SAVE_MESSAGE				= {'*','A','S','~' }; 
   private static char[] FREEZE_MESSAGE			= {'*','A','F','q' };
   private static char[] ACTIVATED_MESSAGE			= {'*','A','T','\177' };
   private static char[] DEACTIVATED_MESSAGE		= {'*','A','R','}' };
	
   private final int CAMCOMM_BAUDRATE = 2400;
   private SerialPort m_SerialPort;
   /**
    * Holds the current message; m_InCount counts characters since the last '*' and keeps rising
    * past four, so any extra characters are dropped until the next '*'.
    */
   private char[] m_InBuffer = new char[4];
   private int m_InCount = 0;
   private LinkedList<DentalUnitEventListener> m_Listeners = new LinkedList<DentalUnitEventListener>();
   
   private IntraCamComm(CommPortIdentifier port) throws PortInUseException, UnsupportedCommOperationException, TooManyListenersException {
	   // open waits up to 2000 ms for the port and registers IntraCamComm as its owner name.
	   m_SerialPort = (SerialPort)port.open("IntraCamComm",2000);
	   m_SerialPort.setSerialPortParams(CAMCOMM_BAUDRATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );
	   m_SerialPort.setDTR(false);
	   m_SerialPort.setRTS(true);
	   m_SerialPort.notifyOnDataAvailable(true);
	   // This event reaches no one, because no listener can be registered before the constructor
	   // returns; addListener sends its own copy instead.
	   sendEvent(17); // CONNECTION_ESTABLISHED
	   
	   m_SerialPort.addEventListener(new SerialPortEventListener() {
		  public void serialEvent(SerialPortEvent e) {
			if(e.getEventType()==SerialPortEvent.DATA_AVAILABLE) {
				try {
					InputStream ins = m_SerialPort.getInputStream();
					while(ins.available() > 0) {
						int chr = ins.read();
						// A '*' restarts the message wherever it appears, even in the middle of
						// one, so the reader realigns on every marker.
						if(chr == '*') {
							m_InCount = 0;
						}
						if(m_InCount < m_InBuffer.length) {
							m_InBuffer[m_InCount] = (char)chr;
						}
						m_InCount++;
						// Messages are compared only when the fourth character arrives, and one
						// that matches none is ignored. Example: *AF followed by q completes
						// FREEZE_MESSAGE and raises event 19.
						if(m_InCount == m_InBuffer.length) {
							checkMessage(SAVE_MESSAGE,18);         // IMAGE_SAVE_REQUEST
							checkMessage(FREEZE_MESSAGE,19);       // IMAGE_FREEZE_TOGGLE_REQUEST
							checkMessage(DEACTIVATED_MESSAGE,21);  // CAMERA_DEACTIVATED
							checkMessage(ACTIVATED_MESSAGE,20);    // CAMERA_ACTIVATED
						}
					}
					
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		  }	   		   
	   });
   }
   
   private void sendEvent(int type) {
	   DentalUnitEvent event = new DentalUnitEvent(null, type, 0, false);
	   for (DentalUnitEventListener lsrn:m_Listeners) {
		   lsrn.eventReceived(event);
	   }
   }
   
   public void close() {
	   if (m_SerialPort != null) {
		   m_SerialPort.close();
	   }
	   // The port is closed first, then listeners hear CONNECTION_LOST, then the references are
	   // cleared; after this, addListener no longer sends CONNECTION_ESTABLISHED.
	   sendEvent(13); // CONNECTION_LOST
	   m_SerialPort = null;
	   m_Listeners.clear();
   }
   
   private void checkMessage(char[] message, int eventType) {
	   // Rejects a message table of the wrong length, since the comparison loop indexes both
	   // arrays up to the buffer length.
	   if (message.length != m_InBuffer.length) {
		   throw new IllegalArgumentException("message.length"+message.length+" "+m_InBuffer.length);
	   }
	   for (int i=0;i<m_InBuffer.length;i++) {
		   if (message[i] != m_InBuffer[i]) {
			   return; // doesn't match
		   }
	   }
	   sendEvent(eventType);
   }
   
   public void addListener(DentalUnitEventListener lsnr) {
	   m_Listeners.add(lsnr);
	   if (m_SerialPort != null) {
		   lsnr.eventReceived(new DentalUnitEvent(null, 17, 0, false)); // CONNECTION_ESTABLISHED
	   }
   }
   
   public void removeListener(DentalUnitEventListener lsnr) {
	   m_Listeners.remove(lsnr);
   }
   
   public static IntraCamComm getInstance(String port) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException {
	   try {
		   // The driver is loaded by reflection and any Throwable is caught, so a missing RXTX jar
		   // or driver failure is printed and null is returned.
		   Class driverClass = Class.forName("gnu.io.RXTXCommDriver");
		   CommDriver driver = (CommDriver)driverClass.newInstance();
		   driver.initialize();
	   }catch(Throwable e) {
		   System.out.println("Failed to initialize comm driver\n"+e);
		   
		   return null;
	   }
	   
	   try {
		   // Listing the port identifiers fails early with a link error when the native library is
		   // absent; such errors also return null.
		   CommPortIdentifier.getPortIdentifiers();
		   System.out.println("RXTX driver found");
	   }catch (UnsatisfiedLinkError e) {
		   System.out.println("RXTX(/JavaComm) native library (rxtxSerial.dll) not found(?)\n"+e);
		   return null;
	   } catch (NoClassDefFoundError e) {
		   System.out.println("RXTX(/JavaComm) not installed(?)\n"+e);
		   return null;
	   }
	   return new IntraCamComm(CommPortIdentifier.getPortIdentifier(port));
   }
   
   public static void main(String args[]) {
	 System.out.println("IntraCamComm Test");
	 try {
		IntraCamComm icam = null;
		// The first argument names the port, otherwise COM1 is used, and each received event is
		// printed by name.
		if (args.length > 0) {
			String szCommPort = args[0];
			icam = IntraCamComm.getInstance(szCommPort);
		} else {
			icam = IntraCamComm.getInstance("COM1");
		}
		icam.addListener(new DentalUnitEventListener() {
			public void eventReceived(DentalUnitEvent event) {
				switch(event.getWhat()) {
				case 13: System.out.println("CONNECTION_LOST"); break;
				case 17: System.out.println("CONNECTION_ESTABLISHED"); break;
				case 18: System.out.println("IMAGE_SAVE_REQUEST"); break;
				case 19: System.out.println("IMAGE_FREEZE_TOGGLE_REQUEST"); break;
				case 20: System.out.println("CAMERA_ACTIVATED"); break;
				case 21: System.out.println("CAMERA_DEACTIVATED"); break;
				default: System.out.println("SHOULD NEVER HAPPEN " + event.getWhat());break;
				}					   
			}
		});
	 }catch(Exception e) {
		 e.printStackTrace();
	 }
   }
   
}
