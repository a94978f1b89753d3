/*
 * RMI remote interface, so any method can throw RemoteException when the call to the server fails.
 * Arguments and results travel by serialization, so callers get copies. Changing a returned
 * settings table does not reach the server; updateLocalSetting has to be called for each change.
 */
package ralradex.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

/**
 * The server's own files (system files by folder, the viewer files an export burns with the
 * images), the workstations' settings and the programs modules can launch.
 */
public interface IBaseProxy extends Remote {
	/** Contents of the file, or null if there is none. */
	public byte[] getSysFile(String folder, String fileName) throws RemoteException;
	public LinkedList<String> getViewerFileNames() throws RemoteException;
	/** The stored settings of the workstation, by setting ID. */
	public Hashtable<Integer, LocalSetting> getLocalSettings(int clientWsID) throws RemoteException;
	/**
	 * Stores one setting of the workstation under settingID, the same key the table from
	 * getLocalSettings uses.
	 */
	public void updateLocalSetting(int clientWsID, int settingID, LocalSetting setting) throws RemoteException;
	public LinkedList<LaunchTarget> getLaunchTargets() throws RemoteException;
	/** The global settings, each as its string value. */
	public LinkedList<GlobalSetting> getGlobalSettings() throws RemoteException;
}
