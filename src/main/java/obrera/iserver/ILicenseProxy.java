/*
 * Remote interface of the license database. A client compares getServerVersion with its own
 * LicenseManagerVersion, logs in, then reads and writes users and licenses; every call can fail
 * with RemoteException.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.LinkedList;

import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.FeatureCode;
import obrera.typesg.LicUser;
import obrera.typesg.License;

/**
 * License database access of the license server.
 */
public interface ILicenseProxy extends Remote {
	LicenseManagerVersion getServerVersion() throws RemoteException;
	/** @return the user, or null when the login is refused */
	LicUser login(String username, String password) throws RemoteException;
	/**
	 * Gets the CLicUser record for a user that login returned.
	 */
	CLicUser getCLicUser(LicUser user) throws RemoteException;
	LinkedList<CLicUser> selectCLicUser() throws RemoteException;
	/** @return the new license ID */
	int insertCLicense(CLicense clicense) throws RemoteException;
	void updateCLicense(CLicense oldLicense, CLicense newLicense) throws RemoteException;
	/** Licenses matching the set fields of the example */
	LinkedList<License> selectLicense(License example) throws RemoteException;
	/**
	 * Takes the same example type as selectLicense but returns CLicense objects.
	 */
	LinkedList<CLicense> selectCLicense(License example) throws RemoteException;
	/** Licenses holding all the given modules */
	LinkedList<CLicense> selectCLicense(LinkedList<FeatureCode> modules, boolean includeUpdated) throws RemoteException;
	/** Earlier versions of the license, with the users that updated them */
	LinkedList<CLicense> selectLicenseHistory(int licenseID) throws RemoteException;
}
