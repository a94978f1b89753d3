/*
 * Supplies the imaging page of the administration: a scrolling list of the server's templates,
 * filled from the imaging proxy each time the user changes. The constructor builds the panel once;
 * setUser refills the list model that the JList shows.
 */
package renvitec.admin;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CTemplate;

import romexis_lib_resource.types.CUser;

/**
 * The imaging part of the administration: the study templates the server holds, with the number
 * of image slots of each.
 */
public class AdminModuleImg implements IAdminModule {
	private final IImagingProxy m_ImagingProxy;
	private final DefaultListModel<String> m_Templates = new DefaultListModel<String>();
	private final JPanel m_Panel = new JPanel(new BorderLayout());

	public AdminModuleImg(Frame owner, IRxApplication app, IBaseProxy baseProxy, IImagingProxy imagingProxy) {
		m_ImagingProxy = imagingProxy;
		m_Panel.add(new JScrollPane(new JList<String>(m_Templates)), BorderLayout.CENTER);
	}

	/** Reads the templates anew for the user. */
	public void setUser(CUser cuser) {
		// Cleared first, so a null user or a failed read leaves no entries from an earlier user.
		m_Templates.clear();
		if (cuser == null)
			return;
		try {
			// Each entry is the description followed by the image count, so a template with 4
			// images shows as "Bitewings (4)".
			for (CTemplate ctemplate : m_ImagingProxy.selectCTemplates())
				m_Templates.addElement(ctemplate.getDescription() + " (" + ctemplate.getCTemplateImages().size() + ")");
		}
		catch (Exception e) {
			// Entries added before the failure stay in the list; the error is only logged.
			RxLogWriter.writeLogMsg("AdminModuleImg: templates could not be read", e);
		}
	}

	public JComponent getAdminPanel() {
		return m_Panel;
	}
}
