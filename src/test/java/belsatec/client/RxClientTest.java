package belsatec.client;

import static org.junit.Assert.*;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.res.app.ResApp;

import ralradex.typesg.LocalSetting;

import renvitec.module.XRayModule;

import romexis_lib_resource.typesg.Device;

import rxserver.StandIn;
import sovereignunit.SovereignUnitStandIn;
import vallanix.diagnostics.DiagnosticsPanel;
import vallanix.tools.DeviceFinder;

public class RxClientTest {
	private static SovereignUnitStandIn s_Unit;

	@BeforeClass
	public static void startUnit() throws Exception {
		s_Unit = new SovereignUnitStandIn(0, "Room 1");
		StandIn.s_Units = "Unit 1;localhost:" + s_Unit.getPort() + ";3;Room 1;10;10\n";
	}

	/** The workstation's stored local settings hold from the next start: capture on (34) opens the 2D capture. */
	@Test(timeout = 60000)
	public void loadsLocalSettings() throws Exception {
		RxClient app = StandIn.startClient();
		assertFalse(XRayModule.m_Instance.isDidapiAvailable());
		LocalSetting on = new LocalSetting();
		on.setIntValue(1);
		app.getBaseProxy().updateLocalSetting(app.getClientWorkstation().getDeviceID(), 34, on);
		StandIn.startClient();
		assertTrue(XRayModule.m_Instance.isDidapiAvailable());
	}

	/** The room's unit is connected for the status strip; the clinic-care buttons show their views. */
	@Test(timeout = 60000)
	public void connectsRoomUnitAndSelectsClinicCareViews() throws Exception {
		RxClient app = StandIn.loggedIn();
		Device ws = app.getClientWorkstation();
		ws.setRoomID(DeviceFinder.getDentalUnits(app.getResourceProxy()).getFirst().getRoomID());
		app.getResourceProxy().updateDevice(ws, ws);
		RxClient client = StandIn.loggedIn();
		for (int i = 0; i < 100 && client.getGarreRexUnit() == null; i++)
			Thread.sleep(50);
		assertNotNull(client.getGarreRexUnit());
		s_Unit.send("event.fault.on: code=4-10");
		String shown = "";
		for (int i = 0; i < 50 && !shown.contains("Container missing"); i++, Thread.sleep(100))
			for (JLabel label : StandIn.find(client.getMainFrame().getContentPane(), JLabel.class))
				shown += label.getText();
		assertTrue(shown.contains("Container missing"));

		AbstractButton clinic = button(client, ResApp.TIP_CLINIC), log = button(client, ResApp.TIP_LOG);
		assertFalse(log.isVisible());
		SwingUtilities.invokeAndWait(clinic::doClick);
		SwingUtilities.invokeAndWait(log::doClick);
		assertTrue(log.isSelected() && button(client, ResApp.TIP_FLOORPLAN).isVisible());
		assertTrue(StandIn.find(client.getMainFrame().getContentPane(), DiagnosticsPanel.class).get(0).isVisible());
	}

	private static AbstractButton button(RxClient app, String tip) {
		for (AbstractButton b : StandIn.find(app.getMainFrame().getContentPane(), AbstractButton.class))
			if (tip.equals(b.getToolTipText()))
				return b;
		return null;
	}
}
