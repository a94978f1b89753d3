/*
 * Contract each pluggable module implements. It holds string command constants for the host's
 * modules and actions, lifecycle hooks from initModule to exitModule, accessors for name, version,
 * help code, main panel and admin panel, and hooks through which the host passes the current
 * patient and user.
 */
package belsatec.imodule;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public interface IRxModule {
	public static final String CMD_PATIENTS = "patients";

	public static final String  CMD_FILES = "files";
	public static final String  CMD_APP_BOOK = "app_book";
	public static final String  CMD_CLINIC = "clinic";
	public static final String  CMD_RECORD = "record";	
	public static final String  CMD_XRAY = "xray";
	public static final String  CMD_IMG3D = "img3d";
	public static final String  CMD_IMPLANT = "implant";
	
	public static final String  CMD_EDU = "edu";
	public static final String  CMD_ADMIN = "admin";
	public static final String  CMD_LOGIN = "login";
	public static final String  CMD_LOGOUT = "logout";

	/**
	 * Receives the host application, the module's route to proxies and services; any Exception may
	 * escape.
	 */
	public void initModule(IRxApplication app) throws Exception;
	public void loadServices();
	public void createUI();
	public void exitModule();

	public String getName();
	public int[] getVersion();
	public int getHelpCode();
	public void setSelected();
	public void frameMoved();
	public JComponent getMainPanel();
	public IAdminModule getAdminModule();

	public boolean needsPatient();
	public boolean canClose();
	
	public void setPatient(CPatient cpatient);
	public void setUser(CUser cuser);
}
