/*
 * Lets the user pick a printer from the print services the Java runtime finds and a portrait or
 * landscape page, and keeps both as settings of the workstation passed in. The constructor loads
 * the stored values from the CLocalSettings into the controls. onOK writes them back through
 * DbTools.updateSetting under the workstation's device ID, printer first and orientation second.
 * It closes the dialog only when both were written.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.print.PageFormat;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import romexis_lib_resource.typesg.Device;

/**
 * Chooses the printer and the page orientation of this workstation; they are kept as its local
 * settings SETTING_PRINTER and SETTING_ORIENTATION (a PageFormat orientation).
 */
public class ImgPrintSetupDlg extends RxDialog {
	public static final int SETTING_PRINTER = 60;
	public static final int SETTING_ORIENTATION = 61;

	private final Device m_ClientWS;
	private final IBaseProxy m_BaseProxy;
	private final CLocalSettings m_CLocalSettings;
	private final JComboBox m_PrinterCombo;
	private final JRadioButton m_Landscape;

	public ImgPrintSetupDlg(Frame owner, Component parent, Device clientWS, IBaseProxy baseProxy,
			CLocalSettings localSettings, boolean modal) {
		super(owner, ResImg.L_PRINT_SETUP, modal, true);
		m_ClientWS = clientWS;
		m_BaseProxy = baseProxy;
		m_CLocalSettings = localSettings;

		// With both arguments null the lookup returns every print service, whatever it supports;
		// with no printers the combo is empty.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		String[] names = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			names[i] = services[i].getName();
		}
		m_PrinterCombo = PanelFactory.createComboBox(names);
		// Selects the saved printer by its name; for a combo that is not editable, a name no
		// longer among the services leaves the selection as it was.
		m_PrinterCombo.setSelectedItem(localSettings.getStringVal(SETTING_PRINTER));
		getContentPane().add(PanelFactory.createComboBoxPanel(ResImg.L_PRINTER, m_PrinterCombo));

		JRadioButton portrait = new JRadioButton(ResImg.L_PORTRAIT);
		m_Landscape = new JRadioButton(ResImg.L_LANDSCAPE);
		ButtonGroup group = new ButtonGroup();
		group.add(portrait);
		group.add(m_Landscape);
		// Only PageFormat.LANDSCAPE selects the landscape button. A missing setting defaults to
		// PORTRAIT, and any other stored value, such as REVERSE_LANDSCAPE, shows as portrait.
		boolean landscape = localSettings.getIntVal(SETTING_ORIENTATION, PageFormat.PORTRAIT) == PageFormat.LANDSCAPE;
		m_Landscape.setSelected(landscape);
		portrait.setSelected(!landscape);
		getContentPane().add(PanelFactory.createRadioButtonPanel(ResBase.L_ORIENTATION,
				new JRadioButton[] { portrait, m_Landscape }));
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(parent);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/** Saves the choices as settings of this workstation. */
	@Override
	protected void onOK() {
		// The two settings are written one after the other, so if the orientation fails the
		// printer is already saved. On any failure the error is logged and shown, and the dialog
		// stays open for another try or Cancel.
		try {
			LocalSetting printer = new LocalSetting();
			printer.setStringValue((String) m_PrinterCombo.getSelectedItem());
			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, SETTING_PRINTER, m_ClientWS.getDeviceID(), printer);
			LocalSetting orientation = new LocalSetting();
			// Stores exactly the PageFormat constants that the constructor compares with.
			orientation.setIntValue(m_Landscape.isSelected() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, SETTING_ORIENTATION, m_ClientWS.getDeviceID(),
					orientation);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImgPrintSetupDlg: saving the settings failed", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
	}
}
