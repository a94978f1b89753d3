/*
 * Counts phosphor plate exposures in a modal dialog. A 300 ms Swing timer polls the intraoral
 * unit; each reported exposure is finished and counted, and the unit is armed again. The label
 * shows the count and the plan's free intraoral images. OK and Cancel both stop the timer, finish
 * the exposure and release the device, and the caller reads getExposureCount afterwards.
 */
package renvitec.capture;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImagingPlan;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import romexisdidapiw.DidapiWrapper;

/**
 * Exposures on phosphor plates (PSP): the intraoral unit is armed for one exposure after another
 * and counts them; the plates are read later by their scanner. Shows how many of the plan's
 * intraoral images are still open.
 */
public class DidapiPspExposureDlg extends RxDialog {
	private final DidapiWrapper m_DidapiWrapper;
	private final CImagingPlan m_CImagingPlan;
	private final JLabel m_Status = new JLabel();
	private final Timer m_Timer;
	/**
	 * Only poll changes it, and poll runs on the event thread, so the count needs no locking.
	 */
	private int m_Exposures;

	public DidapiPspExposureDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy,
			CImagingPlan cimagingPlan, CPatient cpatient, CUser cuser, DidapiWrapper didapiWrapper) {
		super(owner, title, true);
		m_DidapiWrapper = didapiWrapper;
		m_CImagingPlan = cimagingPlan;
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(m_Status);
		addOkCancelPanel();
		m_ButtonOK.setText(RxText.L_DONE);
		m_Timer = new Timer(300, e -> poll());
		// Polling starts only when the device was found and armed, both reported as 1. Otherwise
		// the dialog still shows, but the count stays 0.
		if (m_DidapiWrapper.findAndSelectDevice((short) 3) == 1 && m_DidapiWrapper.initExposure() == 1)
			m_Timer.start();
		showStatus(ResImg.L_WAITING_FOR_EXPOSURE);
		pack();
		setLocationRelativeTo(source);
	}

	public int getExposureCount() {
		return m_Exposures;
	}

	/** An exposure is done when the unit reports it; the unit is then armed again. */
	void poll() {
		// One-element array used as an out parameter for the driver; its value is not read here.
		short[] scan = { 0 };
		if (m_DidapiWrapper.GetDeviceStatus(scan) == 1) {
			m_DidapiWrapper.finishExposure();
			m_Exposures++;
			m_DidapiWrapper.initExposure();
		}
		showStatus(ResImg.L_WAITING_FOR_EXPOSURE);
	}

	private void showStatus(String text) {
		String plan = m_CImagingPlan == null ? "" : "  (" + m_CImagingPlan.getFreeCount(3) + ")";
		// Two exposures with three free plan images give the text followed by "  2  (3)". With no
		// plan, the bracketed part is left off.
		m_Status.setText(text + "  " + m_Exposures + plan);
	}

	protected void onOK() {
		close();
	}

	protected void onCancel() {
		close();
	}

	private void close() {
		// The timer is stopped first, so no poll re-arms the unit after it has been finished and
		// released.
		m_Timer.stop();
		m_DidapiWrapper.finishExposure();
		m_DidapiWrapper.unselectDevice();
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
