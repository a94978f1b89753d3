/*
 * Defines the contract between a unit and its UI: a subclass builds its views in createUI and
 * hands them out through the getters.
 */
package beltalio;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * The UI of a unit: createUI builds its views, which the getters then return (null for a view the
 * unit does not have).
 */
public abstract class UIFactory {
	private UIConfiguration m_Configuration;

	protected UIFactory(UIConfiguration configuration) {
		// A missing configuration is replaced by a default one, so getConfiguration never returns
		// null.
		m_Configuration = configuration != null ? configuration : new UIConfiguration();
	}

	public UIConfiguration getConfiguration() {
		return m_Configuration;
	}

	public abstract void createUI(UIConfiguration configuration, JFrame parent);
	public abstract JComponent getChairUI();
	public abstract JComponent getInstrConsoleUI();
	public abstract JComponent getInstrParamsUI();
	public abstract JComponent getControlPanelUI();
	public abstract JComponent getControlPanelExtensionUI();
	/** 1: service mode rights, 0: none */
	public abstract void setControlPanelUserRights(int rights);
}
