/*
 * Implemented by each module that offers administration pages; the client shows them one tab per
 * module.
 */
package belsatec.iadmin;

import javax.swing.JComponent;

import romexis_lib_resource.types.CUser;

/**
 * The administration part of a module: the settings pages that a module offers.
 */
public interface IAdminModule {
	public void setUser(CUser cuser);
	/** The settings pages, shown by the application's admin button. */
	public JComponent getAdminPanel();
}
