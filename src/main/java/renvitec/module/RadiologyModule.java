/*
 * Holds one shared radiology panel: a split pane with the controller's image list on the left and
 * its findings area on the right. createModule must run before getInstance, which otherwise
 * returns null. Callers then reach the controller and the panel through the instance.
 */
package renvitec.module;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;

import renvitec.ui.MainImageFrame;

import romexis_client_dr.radiology.RadiologyController;

/**
 * The radiological findings of the 2D module (licence feature 25): the images and the findings
 * text of the chosen one, shown as a tab of the overview.
 */
public class RadiologyModule {
	private static RadiologyModule s_Instance;

	private final RadiologyController m_Controller = new RadiologyController();
	private final JPanel m_Panel = new JPanel(new BorderLayout());

	private RadiologyModule() {
		m_Panel.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_Controller.getImageList()),
				new JScrollPane(m_Controller.getFindingsArea())), BorderLayout.CENTER);
	}

	/** Makes the shared instance. */
	public static void createModule(IRxApplication app, XRayModule module, MainImageFrame imageFrame,
			IImgOverviewListener listener) {
		// Each call replaces the shared instance with a new panel and controller.
		s_Instance = new RadiologyModule();
	}

	public static RadiologyModule getInstance() {
		return s_Instance;
	}

	public RadiologyController getRadiologyController() {
		return m_Controller;
	}

	public JComponent getPanel() {
		return m_Panel;
	}
}
