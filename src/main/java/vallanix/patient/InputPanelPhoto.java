/*
 * Shows a person's name in a single label, using getName(1). With a null patient the label stays
 * empty.
 */
package vallanix.patient;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxPanel;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * The photo of a person. The photos are images of the imaging part: until it lands, the panel
 * names the person only.
 */
public class InputPanelPhoto extends RxPanel
{
	private final JLabel m_Label = new JLabel();

	public InputPanelPhoto(IRxApplication app, CUser cuser, CPatient cpatient)
	{
		super(BoxLayout.Y_AXIS, null);
		add(m_Label);
		if (cpatient != null)
			setPatientPhoto(cuser, cpatient);
	}

	public void setPatientPhoto(CUser cuser, CPatient cpatient)
	{
		// cpatient must not be null here.
		m_Label.setText(cpatient.getName(1));
	}
}
