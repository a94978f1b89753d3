/*
 * Common license operations for three license kinds; acquireLicense can throw
 * LicenseExpiredException, and modules are acquired and released by code.
 */
package obrera.types;

/**
 * License operations shared by a server session, a database license and a viewer license.
 */
public interface ILicense {
	int getLicensedSoftwareId();
	boolean isModuleOrFeatureLicensed(int code);
	boolean acquireLicense() throws LicenseExpiredException;
	void releaseLicense();
	boolean acquireModule(int moduleCode);
	void releaseModule(int moduleCode);
	String getLicensedTo();
}
