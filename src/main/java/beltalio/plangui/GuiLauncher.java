/*
 * Starts an external GUI executable, and optionally a second MEP executable, as child processes
 * next to the host Swing window, and keeps them in step with that window. A single shared instance
 * opens a loopback server socket once and hands each accepted connection to the message broker.
 * After a launch it polls for a client control socket to the child, and then forwards minimize,
 * restore and move commands built by the GUI launch data. m_GuiProcess is the shared "app open"
 * flag: the launch path sets it, while killemAll, the shutdown hook and the reader thread clear or
 * read it from other threads.
 */
package beltalio.plangui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JComponent;
import javax.swing.JFrame;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;

import garrerex_shared.DebugFlags;
import garrerex_shared.GarrerexLog;

import beltalio.UIConfiguration;

public class GuiLauncher {
	//local listen port of the plan gui server socket, accepted connections are handed to the message broker
	public final static int DEFAULT_LISTEN_PORT = 6879;
	
	/**
	 * Bound by openServerSocket and passed to both launch data objects so the children know where
	 * to connect back; nothing shown changes it.
	 */
	private int m_listenPort = DEFAULT_LISTEN_PORT; 
	
	public final static int DEFAULT_CONTROL_PORT = 7000;
	private int m_ctrlPort = DEFAULT_CONTROL_PORT;
	
	/**
	 * Added to the parent frame's screen location to place the child, e.g. a frame at (100, 50)
	 * gives (187, 181).
	 */
	private final static int GUI_OFFSET_X = 87;
	private final static int GUI_OFFSET_Y = 131;
	
	/**
	 * Command codes passed to LaunchData.getControlCmd, which turns them into the bytes written to
	 * the control socket.
	 */
	private final static short CMD_SHUTDOWN = 1;
	private final static short CMD_MINIMIZE = 2;
	private final static short CMD_RESTORE = 3;
	private final static short CMD_MOVE = 4;
	
	/**
	 * Set after openServerSocket succeeds and cleared by closeServerSocket, so the socket is bound
	 * once and reused across launches.
	 */
	private boolean m_socketOpen = false;
	
	private ServerSocket m_serverSocket = null;
	
	/**
	 * Stays false when there is no parent frame, so each launch tries again.
	 */
	private boolean m_windowListenerAdded = false;
	/**
	 * Created lazily by either registration method, so the same object serves the frame and the
	 * parent component; that identity is what the duplicate check and killemAll's removal rely on.
	 */
	private PlanGuiComponentListener m_compListener = null;
	
	/**
	 * Assigned by the polling thread once connected; until then sendControlCmd does nothing.
	 */
	private Socket m_controlSocket = null;
	
	/**
	 * Non-null means the GUI app counts as open; killemAll and the reader thread reset it.
	 */
	private Process m_GuiProcess;
	private Process m_mepProcess;
	private PlanGuiMsgBroker m_msgBroker;
	
	private LaunchData m_guiLaunchData = null;
	private LaunchData m_mepLaunchData = null;
	
	/**
	 * Ensures at most one JVM shutdown hook from this singleton.
	 */
	private boolean m_hookAdded = false;
	
	private static int m_refId = 0;
	
    private static GuiLauncher m_instance = null;
    
    /**
     * Source of the child's position; when null the position is (0, 0) and no window listener is
     * installed.
     */
    JFrame m_parentFrame  = null;
    JComponent m_parentComp = null;
    
    private GuiLauncher(JFrame parent) {
    	m_parentFrame = parent;
    }
    
    /**
     * Only the frame from the first call is kept; frames passed later are ignored.
     */
    public static GuiLauncher getInstance(JFrame parentFrame) {
        if (m_instance == null)  {
        	m_instance = new GuiLauncher(parentFrame);
        }
        return m_instance;
    }
    
    
    /**
     * Launch plan gui executable.
     */
    public boolean launch(File parentFolder, PlanGuiMsgBroker broker, DentalUnit unit, JComponent parentComp, UIConfiguration conf, 
    		LaunchData guiLaunchData) {
    	// Passing null MEP data means only the GUI app is started.
    	return launch(parentFolder, broker, unit, parentComp, conf, guiLaunchData, null);
    }
    
    /**
     * Launch plan gui executable and, if mep launch data is given, the mep executable.
     */
    public boolean launch(File parentFolder, PlanGuiMsgBroker broker, DentalUnit unit, JComponent parentComp, UIConfiguration conf, 
    		LaunchData guiLaunchData, LaunchData mepLaunchData) {
        // Stays false unless the GUI process actually starts.
        boolean success = false;
        if (parentFolder == null || !parentFolder.exists()) {
            GarrerexLog.writeLogMsg("GuiLauncher: could not find parent folder for executables. aborting launch..");
            return false;
        }
        
        // A second launch while the GUI process is tracked is refused instead of starting another
        // copy.
        if (isAppOpen()) {
            GarrerexLog.writeLogMsg("GuiLauncher: launch requested but app already open. ignoring..");
            return false;
        }
        
        //set broker and parentComponent into local vars
        m_msgBroker = broker;
        // Stored before any listener is attached so killemAll can later remove the listeners from
        // this component.
        m_parentComp = parentComp;
       	m_guiLaunchData = guiLaunchData;
       	m_mepLaunchData = mepLaunchData;
        
        try {
        	// The accept thread reads m_msgBroker only when a connection arrives, so the broker
        	// set above is used even though the socket was bound in an earlier launch. If binding
        	// fails, the exception skips the flag and the next launch tries again.
        	if (!m_socketOpen) {
        		openServerSocket();
    			m_socketOpen = true;
    		}
        	
        	if (!m_hookAdded) {
        		addRomexisShutdownHook();
                m_hookAdded = true;
        	}
        	
        	if (!m_windowListenerAdded) {
    			m_windowListenerAdded = addWindowListener();
    		}
        	
        	// Sends minimize or restore when the parent component is hidden or shown, for example
        	// when it leaves the screen.
        	addComponentListenerIfNecessery(m_parentComp);
        	
         	if (m_GuiProcess != null) return success; //app already open?
        	
            //initialize launch data with ports and gui position
         	m_guiLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
         	
        	if (m_mepLaunchData != null) {
             	m_mepLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
        	}
            
            //find to-be-launched executable 
            File guiExe = ResourceLocator.findExecutable(m_guiLaunchData);
            File mepExe = null;
        	if (m_mepLaunchData != null) 
        		mepExe = ResourceLocator.findExecutable(m_mepLaunchData); 
            
            // Returning here leaves the server socket, hook and listeners registered for later
            // launches.
            if (guiExe == null) {
                GarrerexLog.writeLogMsg("Cannot find executable, cannot launch gui app.");
                return false;
            }
            
            m_refId++;
            
            m_GuiProcess = launchGuiApp(guiExe, m_guiLaunchData, "GUI-APP");
            success = m_GuiProcess != null;
            
            if (success) {
            	
            	//if non-null mep-launch-data and mep-file then launch mep-app
            	if (m_mepLaunchData != null && mepExe != null) {
            		m_mepProcess = launchGuiApp(mepExe, m_mepLaunchData, "MEP-APP");
            		// A failed MEP start is only logged; the launch still reports success because
            		// the GUI app runs.
            		if (m_mepProcess == null) {
            			GarrerexLog.writeLogMsg("Failed to start MEP-application, unit communication problem.");
            		}
            	}
            	
            	// Each successful launch adds another listener to the unit; event code 13 tears
            	// down both processes.
            	unit.addEventListener(new DentalUnitEventListener() {
        			public void eventReceived(DentalUnitEvent event) {
        				//13: connection to the dental unit lost
        				if (event.getWhat() == 13) {
        					GarrerexLog.writeLogMsg("Dental Unit Connection lost, killing running gui-process");
        					killemAll();
        				}
        			}
        		});
            	//poll control socket in separate thread until connected to the gui app
                openControlSocket(m_ctrlPort);
            }
            
        } catch (Exception e) {
        	// An exception here only logs; the result stays whatever success held when it was
        	// thrown.
        	GarrerexLog.writeLogMsg("Failed to launch new gui process: " + e.getMessage());
        }
        return success;
    
    }
    
    
    /**
     * Destroys both processes and closes the control socket. Clearing m_GuiProcess ends the
     * control polling loop and lets a new launch through, and the parent component's listeners are
     * detached. Frame listeners and the server socket stay in place.
     */
    private void killemAll() {
    	killProcess(m_GuiProcess);
    	killProcess(m_mepProcess);
    	closeSocket(m_controlSocket);
		m_GuiProcess = null;
		
		if (m_parentComp != null) {
        	if (m_compListener != null) {
        		m_parentComp.removeComponentListener(m_compListener);
        		m_parentComp.removeHierarchyListener(m_compListener);
        	}
        }
    }
    
    private void openServerSocket() throws Exception {
    	GarrerexLog.writeLogMsg("Opening PlanGui Server Socket to port " + m_listenPort);
    	// Backlog 0 selects the implementation default; binding to loopback accepts only local
    	// connections.
    	m_serverSocket = new ServerSocket(m_listenPort, 0, InetAddress.getLoopbackAddress());
    	m_serverSocket.setSoTimeout(0); //timeout of zero means that this call will block forever, no timeout
    	// Loops on accept until it throws, for example when closeServerSocket closes the socket
    	// from another thread.
    	Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while(true) {
		    			Socket sock = m_serverSocket.accept();
		    			if (sock != null) {
		    				GarrerexLog.writeLogMsg("Received connection attempt to PlanGui Server Socket");
		    				if (m_msgBroker != null) {
		    					// The broker refuses while it already has a connected socket, so a
		    					// second client is closed right away.
		    					boolean started = m_msgBroker.communicate(sock);
		    					if (!started) {
		    						GarrerexLog.writeLogMsg("GuiLauncher: MsgBroker refused connection, closing socket");
		    						closeSocket(sock);
		    					}
		    				}
		    				else {
		    					GarrerexLog.writeLogMsg("GuiLauncher: Internal error: no message broker, cannot start communication!");
		    					closeSocket(sock);
		    				}
		    				//an accepted socket stays open, the broker closes it when the connection ends
		    			}
		    		}
				} catch (Exception e) {
					if (DebugFlags.traceAll()) {
						GarrerexLog.writeLogMsg("GuiLauncher: server socket closed? or some other exception.");
					}
					if (DebugFlags.showException()) {
						e.printStackTrace();
					}
					
					// Closes only if closeServerSocket has not already done so, leaving
					// m_socketOpen false so the next launch rebinds.
					if (m_socketOpen) closeServerSocket();
				}
	    	
			}
    	});
    	t.start();
    }
    
    private void closeServerSocket() {
    	try {
    		if (m_serverSocket != null) {
    			GarrerexLog.writeLogMsg("GuiLauncher: Closing Server Socket");
    			m_serverSocket.close();
    			m_serverSocket = null;
    			m_socketOpen = false;
    		}
    	}
    	catch (Exception e) {
    		if (DebugFlags.showException()) {
	    		GarrerexLog.writeLogMsg("GuiLauncher: failed to close server socket: " + e.getMessage());
	    		e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Close failures are swallowed and reported only when the exception debug flag is on.
     */
    private void closeSocket(Socket socket) {
    	try {
    		if (socket != null) {
    			socket.close();
    			socket = null;
    		}
    	}
    	catch (Exception e) {
    		if (DebugFlags.showException()) {
	    		GarrerexLog.writeLogMsg("GuiLauncher: failed to close socket: " + e.getMessage());
	    		e.printStackTrace();
    		}
    	}
    }


	public boolean isAppOpen() {
        return m_GuiProcess != null;
    }
    
    private void addRomexisShutdownHook() {
    	Runtime rt = Runtime.getRuntime();
        // Runs at JVM exit; cleanup happens only when a GUI process is still tracked, and this is
        // the one place the server socket is closed.
        rt.addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (m_GuiProcess != null) {
                	GarrerexLog.writeLogMsg("Exiting app, killing running gui-process");
                	killemAll();
                	closeServerSocket();
                	GarrerexLog.writeLogMsg("Process killed, exiting app..");
                }
                else {
                	GarrerexLog.writeLogMsg("Exiting app without any running processes..");
                }
            }
        });
    }
    
    /**
     * Returns false without a frame so launch retries on the next call; frame moves and resizes
     * then reach the shared listener's CMD_MOVE handling.
     */
    private boolean addWindowListener() {
    	boolean added = false;
    	
    	if (m_parentFrame != null) {
    		if (m_compListener == null) m_compListener = new PlanGuiComponentListener();
    		m_parentFrame.addComponentListener(m_compListener);
    		WindowAdapter windowListener = new WindowAdapter() {
    		  @Override
    		   public void windowIconified(WindowEvent e) {
    			  short[] xy = getGuiPosition();
    			  sendControlCmd(CMD_MINIMIZE, xy[0], xy[1]);
    		   }
    		  @Override
    		   public void windowDeiconified(WindowEvent e) {
    			  short[] xy = getGuiPosition();
    			  sendControlCmd(CMD_RESTORE, xy[0], xy[1]);  
    		   }
    		};
    	   m_parentFrame.addWindowListener(windowListener);
    	   added = true;
    	}
    	
    	return added;
    }
/**
 * Each move or resize recomputes the position and sends CMD_MOVE. A hierarchy change sends RESTORE
 * or MINIMIZE depending on whether the source component is now showing.
 */
class PlanGuiComponentListener implements ComponentListener, HierarchyListener {
    	
    	public void componentHidden(ComponentEvent e){}
        public void componentShown(ComponentEvent e){}
       
        public void componentMoved(ComponentEvent e) {
    	  short[] xy = getGuiPosition();
    	  sendControlCmd(CMD_MOVE, xy[0], xy[1]);
        }

        public void componentResized(ComponentEvent e) {
    	  short[] xy = getGuiPosition();
    	  sendControlCmd(CMD_MOVE, xy[0], xy[1]);
        }
        /**
         * Hierarchy events also fire for ancestor changes, so hiding a containing panel minimizes
         * the child.
         */
        public void hierarchyChanged(HierarchyEvent e) {
        	Object o = e.getSource();
        	if (o instanceof Component) {
        		short[] xy = getGuiPosition();
        		if (((Component)o).isShowing()) {
        			sendControlCmd(CMD_RESTORE, xy[0], xy[1]);
        		} else {
        			sendControlCmd(CMD_MINIMIZE, xy[0], xy[1]);
        		}
        	}
       }
    }

    /**
     * Only the hierarchy listener goes on the component; the check against existing listeners
     * keeps repeated launches from registering it twice.
     */
    private void addComponentListenerIfNecessery(JComponent component) {
    	if (m_compListener == null) m_compListener = new PlanGuiComponentListener();
    	if (component != null) {
    		boolean has = false;
    		HierarchyListener[] listeners = component.getHierarchyListeners();
    		if (listeners != null) {
    			for (HierarchyListener list : listeners) {
    				if (list.equals(m_compListener)) {
    					has = true;
    					break;
    				}
    			}
    		}
    		if (!has) {
    			GarrerexLog.writeLogMsg("GuiLauncher: adding hierarchyListener");
    			component.addHierarchyListener(m_compListener);
    		}
    	}
    }
    
    /**
     * Synchronized so commands from different event threads don't interleave bytes on the stream;
     * a write failure is logged and the socket is kept.
     */
    synchronized private void sendControlCmd(short cmd, short x, short y) { 
    	if (m_controlSocket != null && m_guiLaunchData != null) {
    		try {
    			byte[] arr = m_guiLaunchData.getControlCmd(cmd, x, y);
    			OutputStream out = m_controlSocket.getOutputStream();
    			out.write(arr);
    			out.flush();
    		} catch (IOException e) {
    			GarrerexLog.writeLogMsg("Failed to send control cmd ", e);
    		}
    	}
    }
    
    /**
     * Returns (0, 0) without a frame or when getLocationOnScreen throws, which it does for a frame
     * not on screen; the short cast wraps coordinates beyond 32767.
     */
    private short[] getGuiPosition() {
	  short[] xy = new short[2];
	  if (m_parentFrame != null)   {
		try {
			Point parentP = m_parentFrame.getLocationOnScreen();
	    			    
	    	xy[0] = (short)(parentP.x + GUI_OFFSET_X);
	    	xy[1] = (short)(parentP.y + GUI_OFFSET_Y);
		}
		catch (Exception e) {
			GarrerexLog.writeStackTrace(e);
		}
	  }
	  return xy;
  }
     
    /**
     * Retries every 500 ms while the GUI process is tracked, and stops on connection or once the
     * process is cleared; a refused connection logs a stack trace on each try.
     */
    private void openControlSocket(int port) {
    	Thread t = new Thread(new Runnable() {
        	public void run() {
            	while (isAppOpen()) {
            		GarrerexLog.writeLogMsg("Trying to open control socket to port " + port);
            		Socket socket = null;
            		try {
            			socket = new Socket("127.0.0.1", port);
            		} catch(SocketTimeoutException e) {
            		} catch(IOException e) {
            			GarrerexLog.writeStackTrace(e);
            		}
            		
            		// Only a connected socket is published to m_controlSocket, after which control
            		// commands start flowing.
            		if (socket != null && socket.isConnected()) {
            			m_controlSocket = socket;
            			GarrerexLog.writeLogMsg("Control socket connected to port " + port + ". exiting poll loop.");
                		break;
            		}
            		try {
            			Thread.currentThread().sleep(500);
            		} catch(Exception e) {
            			GarrerexLog.writeStackTrace(e);
            		}
            	}
            }
        });
        
        t.start();
    }
    
    /**
     * Launch gui app with given launch-data
     * 
     * @param exe
     * @param launchData
     * @param processName
     * @return
     */
    private Process launchGuiApp(File exe, LaunchData launchData, String processName) {
    	// Runs the executable from its own folder and merges stderr into stdout, so the single
    	// reader thread drains all output and the child is not blocked by a full pipe.
    	Process p = null;
        try {
        	String[] cmd = launchData.getLaunchCmd(exe.getAbsolutePath());
            // The joined string is built only for the log line; the process receives the array
            // itself.
            String strCmd = "";
            for (String str : cmd) {
            	strCmd +=str + " ";
            }

            GarrerexLog.writeLogMsg("Launching gui-process, cmd: " + strCmd);
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmd);
            String homeDir = exe.getParent();
            builder.directory(new File(homeDir));
            builder.redirectErrorStream(true);
            p = builder.start();
            ReaderThread t = new ReaderThread(p, processName);
            t.start();
        } catch (Exception e) {
        	GarrerexLog.writeLogMsg("Failed to launch gui process: ", e);
        	// p is non-null here only when the process started but a later step threw, so the
        	// half-started child is destroyed.
        	if (p != null) killProcess(p);
        }
        return p;
    }
    
    private void killProcess(Process p) {
    	try {
    		if (p != null) {
        		// destroy requests termination and does not wait for the process to exit.
        		p.destroy();
        		p = null;
        	}	
    	}
    	catch (Exception e) {
    		GarrerexLog.writeLogMsg("failed to kill process: " + e.getMessage());
    	}
    }
    
    /*
     * Reader thread listens plan gui output (if any) and just logs readed lines to log.
     */
    class ReaderThread extends Thread {
    	Process m_process;
    	String m_name = null;
    	public ReaderThread(Process p, String name) {
    		m_process = p;
    		m_name = name;
    	}
    	/**
    	 * Logs every output line until end of stream, then waits for exit. Only the current GUI
    	 * process clears m_GuiProcess, so a finished MEP process or an older GUI process leaves a
    	 * newer launch untouched.
    	 */
    	@Override
    	public void run() {
    		try {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
    			String line;
    			while ((line = reader.readLine()) != null) {
    				GarrerexLog.writeLogMsg(m_name + ">> " + line);
    			}
    			reader.close();
    			m_process.waitFor();
    		}
    		catch (Exception e) {
    			GarrerexLog.writeLogMsg("Exception at read thread for process : " + m_name + ". " + e.getMessage());
    		}
    		GarrerexLog.writeLogMsg("Read thread finished for process : " + m_name);
    		if (m_process == m_GuiProcess) m_GuiProcess = null;
    	}
    }
    
}
