/*
 * Wraps a License together with its CModule list and an optional LicUser, and keeps in-memory seat
 * counters for the license and its modules. The counters live in m_LicenseManagerTable, built on
 * first use: key 0 holds the license-wide user count and each module code holds that module's
 * count, with entries only for counts above zero. acquireLicense checks expiry and version before
 * taking a seat from key 0, acquireModule takes one from a module key, and the release methods
 * give seats back. Every method that touches the counters is synchronized on the instance.
 */
package obrera.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import obrera.tools.TimeTools;
import obrera.typesg.LicUser;
import obrera.typesg.License;

/**
  * Contains some additional functionality for the License.
  */
public class CLicense 
		implements ILicense, Serializable {
			
	public static final int LICENSE_ID		= 1;
	public static final int NAME		 	= 2;
	public static final int EMAIL 			= 3;
	public static final int DEALER 			= 4;
	public static final int EXPIRY_DATE	    = 5;
	public static final int NUMBER_USERS	= 6;
	public static final int	COMMENTS		= 7;
	public static final int	MODULE_ID		= 8;
	public static final int	MODULE_CODE	    = 9;
	public static final int MODULE_USERS	= 10;
	public static final int	FEATURE_ID	    = 11;
	public static final int FEATURE_CODE	= 12;
	public static final int EOF             = 13;
	public static final int COUNTRY         = 14;
	public static final int SOFTWARE_ID     = 15;
	public static final int VERSION         = 16;

	/** License object */
	private License m_License;
	private LicUser m_LicUser;
	/** Modules List <CModule> */
	private LinkedList<CModule> m_CModules;
	/**
	 * Null until createLicenseManager runs; afterwards holds remaining seats per key.
	 */
	private Hashtable<Integer, Integer> m_LicenseManagerTable;

    public CLicense() {
    	m_License = new License();
		m_CModules = new LinkedList<CModule>();
    }

    public CLicense(License license, LinkedList<CModule> modules) {
    	m_License = license;
		m_CModules = modules;
    }

	public CLicense(License license, LinkedList<CModule> modules,
		LicUser licuser) {
		m_License = license;
		m_CModules = modules;
		m_LicUser = licuser;
	}

	/**
	 * Shares the license, module list and user with the source, so changes through one wrapper
	 * affect the other.
	 */
	public CLicense(CLicense clicense) {
    	m_License = clicense.m_License;
		m_CModules = clicense.m_CModules;
		m_LicUser = clicense.m_LicUser;
	}

	public CLicense clone() {
		License license =
			new License(m_License);
		LinkedList<CModule> modules = new LinkedList<CModule>();
		for (CModule module : m_CModules) {
			CModule cm =
				new CModule(module);
			modules.add(cm);
		}

		LicUser licuser =
			new LicUser(m_LicUser);
		return new CLicense(license, modules, licuser);
	}

    /**
     * Only the license and modules are checked; m_LicUser does not affect the result.
     */
    public boolean isDirty()
    {
    	boolean bDirty = m_License.isDirty();
		if (m_CModules != null) {
			for (CModule cm : m_CModules) {
		    	if (cm.isDirty()) {
					bDirty = true;
					break;
				}
			}
		}
		return bDirty;
	}

	/** Get License object */
	public License getLicense() { return (m_License); }
	/** Get Modules List <CModule> */
	public LinkedList<CModule> getModules() { return (m_CModules); }
	public LicUser getLicUser() { return m_LicUser; }
	public void setLicUser(LicUser licUser) { m_LicUser = licUser; };
	public int getLicenseID() { return (m_License.getLicenseID()); }
	public int getVersion() { return (m_License.getVersion()); }
	public int getNumberUsers() { return (m_License.getNumberUsers()); }

	public CModule getCModule(int moduleCode) {
		if (m_CModules != null) {
			for (CModule cmodule : m_CModules) {
				if (cmodule.getModule().getModuleCode() == moduleCode)
					return cmodule;
			}
		}
		return null;
    }

	/**
	 * Each module contributes one entry per code from getFeatureCodes, module code first, all
	 * paired with that module's user count: a module with two features and 5 users yields three
	 * entries, each with 5.
	 */
	public LinkedList<LicensedFeature> getLicensedFeatures() {
		LinkedList<LicensedFeature> list = new LinkedList<LicensedFeature>();
		if (m_CModules != null) {
			for (CModule cmodule : m_CModules) {
				LinkedList<FeatureCode> codes =
					cmodule.getFeatureCodes();
				int numberUsers = cmodule.getModule().getNumberUsers();
				for (FeatureCode featureCode : codes) {
					list.add(new LicensedFeature(featureCode, numberUsers));
				}
			}
		}
		return list;
	}

	/**
	 * Test if license contains given feature code
	 * @param code module or feature code
	 * @return true if module contains feature code
	 */
	public boolean containsFeature(FeatureCode code) {
		// Because getFeatureCodes includes the module code itself, a module code also counts as
		// contained.
		if (m_CModules != null) {
			for (CModule cmodule : m_CModules) {
				LinkedList<FeatureCode> codes =
					cmodule.getFeatureCodes();
				if (codes.contains(code))
					return true;
			}
		}	
		return false;
	}   
	
	/**
	 * Example: a license with 10 users, module 7 with 3 users and module 8 with 0 gives the table
	 * 0→10, 7→3; module 8 gets no entry.
	 */
	private void createLicenseManager() {
		m_LicenseManagerTable =
			new Hashtable<Integer, Integer>();		
		if (getNumberUsers() > 0) {
			m_LicenseManagerTable.put(
				new Integer(0), new Integer(getNumberUsers()));
		}
		for (CModule cmodule : m_CModules) {
			if (cmodule.getNumberUsers() > 0) {
				m_LicenseManagerTable.put(
					new Integer(cmodule.getModuleCodeInt()),
					new Integer(cmodule.getNumberUsers()));
			}			
		}
	}

	/**
	 * Determine if license is valid based on version number.
	 * @return true if license is valid
	 */
	private boolean isLicenseValid() {
		// A license whose version is below 2 is treated as invalid.
		if (m_License.getVersion() < 2) {
			return false;			
		}
		return true;
	}
	
	/**
	 * Check if license has expired.
	 * @return false if license has expired
	 */
	private boolean isLicenseExpired() {
		// Returns true while the license is usable and false once expired. An expiry of 0 means no
		// expiry; because both values are YYYYMMDD ints, a negative difference means the expiry
		// day lies before today, so the expiry day itself still passes.
		int today = TimeTools.getDateInt();
		int exp = getLicense().getExpiryDate();
		if (exp != 0) {
			if (exp - today < 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Get software id of the license
	 * @return software id
	 */
	public int getLicensedSoftwareId() {
		return m_License.getSoftwareID();
	}

	/**
	 * Test if given module code or feature code is included license
	 * @param featureCode module or feature code
	 * @return true if licensed
	 */
	public boolean isModuleOrFeatureLicensed(int featureCode) {
		// True when the code equals some module's code or names a feature inside any module.
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}		
		for (CModule cmodule : m_CModules) {
			if (cmodule.getModuleCode().intValue() == featureCode) {
				return true;
			}
			else if (cmodule.getFeature(featureCode) != null) {
				return true;
			}			
		}
		return false;
	}			


	/**
	 * Expiry is checked first, then version, then the seat count. With no key 0, meaning the
	 * license user count is not positive, seats are unlimited and the call always succeeds; with 2
	 * users, two calls return true and the third false until releaseLicense runs.
	 */
	public synchronized boolean acquireLicense()
		throws LicenseExpiredException {
		if (!isLicenseExpired()) {
			throw new LicenseExpiredException(
				"Romexis license expired on " + 
				TimeTools.formatDate(m_License.getExpiryDate()));
		}
		if (!isLicenseValid()) {
			throw new LicenseExpiredException("Invalid Romexis License");
		}		
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}
		Integer key = new Integer(0);
		if (m_LicenseManagerTable.containsKey(key)) {
			Integer value = m_LicenseManagerTable.get(key);
		    if (value.intValue() > 0) {
				int newValue = value.intValue() - 1;
				m_LicenseManagerTable.put(key, new Integer(newValue));			
				return true;
			}
			return false;
		}
		else {
			return true;
		}		
	}
	
	/**
	 * Does nothing if the table was never built or has no key 0. The count is not capped at its
	 * starting value, so each release should follow a successful acquire.
	 */
	public synchronized void releaseLicense() {
		if (m_LicenseManagerTable == null) {
			return;
		}		
		Integer key = new Integer(0);
		if (m_LicenseManagerTable.containsKey(key)) {
			Integer value = m_LicenseManagerTable.get(key);
			int newValue = value.intValue() + 1;
			m_LicenseManagerTable.put(key, new Integer(newValue));
		}
	}

	/**
	 * A missing key returns false here, so a module whose user count is 0 can never be acquired.
	 */
	public synchronized boolean acquireModule(int moduleCode) {
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}
		if (m_LicenseManagerTable.containsKey(new Integer(moduleCode))) {
			Integer value = m_LicenseManagerTable.get(new Integer(moduleCode));
			if (value.intValue() > 0) {
				int newValue = value.intValue() - 1;
				m_LicenseManagerTable.put(
					new Integer(moduleCode), new Integer(newValue));	
				return true;
			}
		}			
		return false;
	}
	
	
	/**
	 * Requires the table to exist and hold moduleCode, as after a successful acquireModule;
	 * otherwise the lookup gives null and unboxing throws NullPointerException.
	 */
	public synchronized void releaseModule(int moduleCode) {
		Integer key = new Integer(moduleCode);
		Integer value = m_LicenseManagerTable.get(key);
		int newValue = value.intValue() + 1;
		m_LicenseManagerTable.put(key, new Integer(newValue));
	}
	
	public String getLicensedTo() {
		return m_License.getName();
	}
};
