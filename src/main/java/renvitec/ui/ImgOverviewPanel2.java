/*
 * The overview panel variant that, when a radiology module is given, moves the inherited image
 * panel into the first of two tabs and puts the module's panel in the second.
 */
package renvitec.ui;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;

import renvitec.module.RadiologyModule;

/**
 * The overview of the module's main window: with the radiology module (licence feature 25), the
 * images and the radiological findings are two tabs.
 */
public class ImgOverviewPanel2 extends ImgOverviewPanel {
	private JTabbedPane m_Tabs;

	/** radiologyModule may be null. */
	public ImgOverviewPanel2(IRxApplication app, IntraNavigatorState navigatorState, IImgOverviewListener listener,
			RadiologyModule radiologyModule, boolean showStudies, boolean readOnly) {
		super(app, navigatorState, listener, showStudies, readOnly);
		if (radiologyModule != null) {
			// The image panel is moved out of the centre and into tab 0; the radiology panel is
			// tab 1.
			remove(m_ImagePanel);
			m_Tabs = new JTabbedPane();
			m_Tabs.addTab("Images", m_ImagePanel);
			m_Tabs.addTab("Radiology", radiologyModule.getPanel());
			add(m_Tabs, BorderLayout.CENTER);
		}
	}

	public boolean isRadiologyTabSelected() {
		// This is always false without the radiology module.
		return m_Tabs != null && m_Tabs.getSelectedIndex() == 1;
	}
}
