/*
 * Remote session methods: database connect and close, licence and module acquire and release, and
 * getters for four remote proxies. Every call may throw RemoteException on a network failure.
 */
package romexis_lib_proxy.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import obrera.types.LicenseExpiredException;

import ralradex.iserver.IBaseProxy;

import romexis_lib_dicom.iserver.IDicomProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iserver.IResourceProxy;

/**
 * A client's session on the server: its database connection, its licence and the proxies to the
 * server's data.
 */
public interface IRomexisSession extends Remote {
	public void connectDB() throws RemoteException;
	public void closeConnection() throws RemoteException;

	public int getLicensedSoftwareId() throws RemoteException;
	public boolean isModuleOrFeatureLicensed(int code) throws RemoteException;
	/**
	 * May report failure either by returning false or by throwing LicenseExpiredException, so
	 * callers must handle both.
	 */
	public boolean acquireLicense() throws RemoteException, LicenseExpiredException;
	public void releaseLicense() throws RemoteException;
	public boolean acquireModule(int code) throws RemoteException;
	public void releaseModule(int code) throws RemoteException;
	public String getLicensedTo() throws RemoteException;

	public IResourceProxy getResourceProxy() throws RemoteException;
	public IImagingProxy getImagingProxy() throws RemoteException;
	public IBaseProxy getBaseProxy() throws RemoteException;
	public IDicomProxy getDicomProxy() throws RemoteException;
}
