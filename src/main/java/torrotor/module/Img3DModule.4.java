package torrotor.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;

/**
 * Swing panel for the 3D imaging module. It owns the module's toolbar buttons and the lists that
 * group them for capture, input, output, measurement, view and per-image actions.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
	public IBaseProxy              m_BaseProxy;
	public IRxApplication          m_App;

	public CLocalSettings m_CLocalSettings;

	public AbstractUI m_CurrentUI;


	// Buttons
	protected AbstractButton                  m_ButtonExport;
	protected AbstractButton                  m_ButtonPrint;
	protected AbstractButton				  m_ButtonSelect3DView;
	protected AbstractButton				  m_ButtonDelete3DView;
	protected AbstractButton				  m_ButtonReset3DView;
	protected AbstractButton				  m_ButtonShowOLns;
	protected AbstractButton                  m_ButtonHistogram;
	public AbstractButton                  m_ButtonProperties;
	public AbstractButton                  m_ButtonMeasureLength;
	public AbstractButton                  m_ButtonMeasureLengthPopup;
	public AbstractButton                  m_ButtonMeasureLengthPoly;
	public AbstractButton                  m_ButtonMeasureAngle;
	public AbstractButton                  m_ButtonZoom;
	protected AbstractButton				  m_ButtonRadiology;
	private AbstractButton					  m_ButtonCaptureCBCT;
	private AbstractButton					  m_ButtonEliminateArtifacts;
	protected AbstractButton				  m_ButtonStitch;
	protected AbstractButton				  m_ButtonDicomPrint;
	private AbstractButton				  m_ButtonDicomStorage;
	protected AbstractButton				  m_ButtonLaunchApp;
	protected AbstractButton				  m_ButtonLaunchCodiagnostix;
	protected AbstractButton				  m_ButtonLaunchDolphin;
	protected AbstractButton				  m_ButtonLaunchNliten;
	protected AbstractButton				  m_ButtonLaunchNobel;
	protected AbstractButton				  m_ButtonLaunchSimplant;
	private AbstractButton				  m_ButtonSendiPhone;
	protected AbstractButton				  m_ButtonSave2D;
	protected AbstractButton				  m_ButtonSave3DView;
	protected AbstractButton				  m_ButtonSendProModel;
	protected AbstractButton				  m_ButtonExportToMaterialise;
	protected AbstractButton			      m_ButtonCeph;
	protected AbstractButton			      m_ButtonCloud;
	// Image buttons
	protected AbstractButton				  m_SelectImage;
	protected AbstractButton				  m_ButtonDeleteImage;

	// Button lists
	protected LinkedList<AbstractButton>      m_CaptureButtons = new LinkedList<AbstractButton>();
	/**
	 * Holds every visible toolbar button in display order, with nulls between groups. The other
	 * lists group the same buttons by role, and one button can be in several of them.
	 */
	protected LinkedList<AbstractButton>      m_Buttons        = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>      m_InputButtons   = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>      m_OutputButtons   = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>      m_MeasureButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	  m_ViewButtons    = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton>	  m_ImageButtons	= new LinkedList<AbstractButton>();

	/**
	 * Read by the select-image menu for its item names and current selection, and written by it
	 * when an item is chosen.
	 */
	public JComboBox					m_ComboImageList;

	/**
	 * Both limits start at 1000 and are set to 0 when the stitch button is pressed.
	 */
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;

	/**
	 * true when the length button was last switched to polyline through the corner menu. It
	 * decides which mirror button follows the length button.
	 */
	private boolean m_PolyMode = false;

	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;


	/**
	 * Builds every toolbar button and sorts them into the role lists. m_App, m_BaseProxy and
	 * m_CLocalSettings must already be set, since they are dereferenced here. Buttons gated by a
	 * license or a setting are still created and assigned to their fields, so those fields are
	 * non-null afterwards. Only their list membership depends on the gate.
	 */
	protected void createButtons()
	{
		Action action = null;
		AbstractButton button;

		// The capture and artefact buttons differ only in the second argument passed to
		// onCaptureCBCT, false here and true below.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ boolean artefactElim = false; onCaptureCBCT(false,false, null); }};
		m_ButtonCaptureCBCT = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xcbct.png"), ResImg3D.loadIcon("icon_xcbct_s.png"), ResImg3D.loadIcon("icon_xcbct_h.png"), ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE);
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);
		m_InputButtons.add(m_ButtonCaptureCBCT);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ boolean artefactElim = true; onCaptureCBCT(false,true, null); }};
		m_ButtonEliminateArtifacts = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), ResImg3D.loadIcon("icon_xartefact_h.png"), ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL);
		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);
		m_InputButtons.add(m_ButtonEliminateArtifacts);

		// Both stitch limits are reset to 0 before every stitch started from this button. They
		// hold 1000 only until the first click.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ m_MinStitchX = 0; m_MinStitchY = 0; onStitch(null,false); }};
		m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), ResImg3D.loadIcon("i_stitch_h.png"), ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING);
		m_Buttons.add(m_ButtonStitch);
		m_InputButtons.add(m_ButtonStitch);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportDicomImageMF(); }};
		button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), ResImg.loadIcon("icon_import_dicom_h.png"), ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF);
		m_Buttons.add(button);
		m_InputButtons.add(button);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportDicomImageSF(); }};
		button  = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), ResImg.loadIcon("icon_import_dicom_sf_h.png"), ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportProFaceImage(); }};
		button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_proface.png"), ResImg.loadIcon("icon_import_proface_s.png"), ResImg.loadIcon("icon_import_proface_h.png"), ResImg3D.L_IMPORT + " ProFace " + ResImg3D.L_IMAGE, false, false, "ProFace " + ResImg3D.L_IMPORT);
		// The ProFace button is always built. The license check only controls whether it is
		// listed.
		boolean surfaceScanEnabled = m_App.isModuleOrFeatureLicensed(27);
		if(surfaceScanEnabled)
		{
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}


        action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onImportIOS(e); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), ResImg3D.loadIcon("i_imp_planscan_h.png"),
				"Import IntraOral Scan in .STL Format", false, false, "IO-Scan Import");
        // implantEnabled is reused below to gate the Materialise export button.
        boolean implantEnabled = m_App.isModuleOrFeatureLicensed(4);
        if(implantEnabled)
		{
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}

        // A null entry separates toolbar groups. Anything iterating m_Buttons must expect nulls.
        m_Buttons.add(null);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onExportImage(); }};
		m_ButtonExport = XRayModule.createButton(action, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"), ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onPrint(e); }};
		m_ButtonPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"), ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_PRINT_EDITOR);
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDicomPrint(); }};
		m_ButtonDicomPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), ResImg.loadIcon("icon_dicom_print_h.png"), ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_DICOM_PRINT);
		// DICOM print is shown with either license. DICOM storage further down needs license 8
		// alone.
		boolean dicomprintEnabled = m_App.isModuleOrFeatureLicensed(7);
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		if(dicomprintEnabled || dicomfullEnabled)
		{
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDicomStorage(false); }};
		m_ButtonDicomStorage = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"), ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_3DH_DICOM_STORAGE);
		if(dicomfullEnabled)
		{
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onLaunchApp(null); }};
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// Look up a default launch target with 5 first, then with 6. If neither yields a target
		// with a name, the generic launch tip stays.
		LaunchTarget t = DbTools.getDefaultLaunchTarget(m_BaseProxy, 5, null, m_CLocalSettings, 8);
		if(t == null)
			t = DbTools.getDefaultLaunchTarget(m_BaseProxy, 6, null, m_CLocalSettings, 8);
		if(t != null && t.getName() != null)
			launchToolTip = t.getName();
		m_ButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH);
		// Overrides the tip passed to createButton with the target name when one was found.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSendToiPhone(); }};
		m_ButtonSendiPhone = XRayModule.createButton(action, ResImg.loadIcon("i_send_iphone.png"), ResImg.loadIcon("i_send_iphone_s.png"), ResImg.loadIcon("i_send_iphone_h.png"), ResImg.TIP_SEND_TO_IPHONE, false, false, ResImg.L_SEND_TO_IPHONE);
		// The send-to-phone button is listed only when local setting 403 is exactly 1.
		if(CLocalSettings.getIntVal(403) == 1)
		{
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSendProModel(); }};
		m_ButtonSendProModel = XRayModule.createButton(action, ResImg3D.loadIcon("icon_3D-print.png"), ResImg3D.loadIcon("icon_3D-print_s.png"), ResImg3D.loadIcon("icon_3D-print_h.png"), ResImg3D.TIP_PROMODEL, false, false, ResImg.L_TB_3DH_PROMODEL);
		m_Buttons.add(m_ButtonSendProModel);
		m_OutputButtons.add(m_ButtonSendProModel);


		m_Buttons.add(null);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onAdjustLevels(); }};
		m_ButtonHistogram = XRayModule.createButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.loadIcon("i_measure_histogram_h.png"), ResImg3D.TIP_ADJUST_LEVELS, false, false, ResImg.L_TB_3DH_ADJUST_LEVELS);
		button.setSelected(false);
		m_Buttons.add(m_ButtonHistogram);
		m_MeasureButtons.add(m_ButtonHistogram);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){onSave2D(e); }};
		m_ButtonSave2D = XRayModule.createButton(action, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), ResImg3D.loadIcon("i_2D_dlg_h.png"), ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW);
		m_Buttons.add(m_ButtonSave2D);
		m_OutputButtons.add(m_ButtonSave2D);

		// CEPH from 3D
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){onCreateCeph(e); }};
		m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_view_right.png"), ResImg3D.loadIcon("i_view_right_s.png"), ResImg3D.loadIcon("i_view_right_h.png"), ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH);
		m_Buttons.add(m_ButtonCeph);
		m_OutputButtons.add(m_ButtonCeph);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onCloudExport(); }};
		m_ButtonCloud = XRayModule.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT);
		if (m_App.isModuleOrFeatureLicensed(28))
		{
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}

		// materialise
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ exportImplantsToMaterialise(); }};
		m_ButtonExportToMaterialise = XRayModule.createButton(action, ResImg3D.loadIcon("i_materialise_order.png"), ResImg3D.loadIcon("i_materialise_order_s.png"), ResImg3D.loadIcon("i_materialise_order_h.png"), "Export Implant Plan to Materialise and order SurgiGuide", false, false, "Order Guide");
		if(implantEnabled)
		{
    		m_Buttons.add(m_ButtonExportToMaterialise);
    		m_OutputButtons.add(m_ButtonExportToMaterialise);
		}

		// measure mode buttons
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 2); } };
		// Plain length measurement uses mode code 2, the same code the corner menu's length item
		// passes.
		m_ButtonMeasureLength = XRayModule.createButton(action, ResImg.loadIcon("i_measure_length.png"), ResImg.loadIcon("i_measure_length_s.png"), ResImg.loadIcon("i_measure_length_h.png"),
				ResImg3D.TIP_MEASURE_LENGTH, true, false, ResImg.L_TB_3DH_MEASURE_LENGTH);

		m_ButtonMeasureLength.setSelected(false);
		m_Buttons.add(m_ButtonMeasureLength);
		m_MeasureButtons.add(m_ButtonMeasureLength);
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 2); } };
		// The popup and polyline length buttons are not added to any list. They exist only to
		// mirror the main length button's state through the change listeners.
		m_ButtonMeasureLengthPopup = XRayModule.createButton(action, ResImg.loadIcon("i_measure_length_nc.png"), ResImg.loadIcon("i_measure_length_s.png"), ResImg.loadIcon("i_measure_length_h.png"),
				ResImg3D.TIP_MEASURE_LENGTH, true, false, ResImg.L_TB_3DH_MEASURE_LENGTH);
		m_ButtonMeasureLengthPopup.setSelected(false);
		m_ButtonMeasureLengthPopup.setEnabled(true);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 3); } };
		m_ButtonMeasureLengthPoly = XRayModule.createButton( action, ResImg.loadIcon( "i_measure_length_polyline_nc.png" ), ResImg.loadIcon( "i_measure_length_polyline_s.png" ), ResImg.loadIcon( "i_measure_length_polyline_h.png" ),
		ResImg.TIP_MEASURE_LENGTH_POLYLINE, true, false, ResImg.L_TB_3DH_MEASURE_LENGTH );
		m_ButtonMeasureLengthPoly.setEnabled(true);

		// A long press or a release in the lower right corner opens the length/polyline choice menu
		MouseListener ml1 = new MouseAdapter() {
			long down;
			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}
			public void mouseReleased(MouseEvent me) {
				// && binds tighter than ||, so the menu opens when the button was held longer than
				// 500 ms, or when it is released with both x and y past 25 pixels.
				if (me.getWhen() - this.down > 500L || me.getX() > 25 && me.getY() > 25) {


					JPopupMenu pop= new JPopupMenu();
					JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon( ResImg.loadIcon( "i_measure_length.png" )));
					it1.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ){
						// Deferred with invokeLater so the mode switch runs after the popup has
						// finished handling the menu event. It uses the same mode code the length
						// button passes, 2.
						SwingUtilities.invokeLater( new Runnable() { public void run() {
							m_PolyMode = false;
							m_ButtonMeasureLength.setIcon( ResImg.loadIcon( "i_measure_length.png" ));
							m_ButtonMeasureLength.setSelected( true );
							onMeasureMode( m_ButtonMeasureLength, 2 );
						}} );
					}} );
					JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon( ResImg.loadIcon( "i_measure_length_polyline.png" )));
					it2.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ){
						// Same as the length item, but with polyline mode and code 3. m_PolyMode
						// must be set before the selection change so the length listener mirrors
						// onto the polyline button.
						SwingUtilities.invokeLater( new Runnable() { public void run() {
							m_PolyMode = true;
							m_ButtonMeasureLength.setIcon( ResImg.loadIcon( "i_measure_length_polyline.png" ));
							m_ButtonMeasureLength.setSelected( true );
							onMeasureMode( m_ButtonMeasureLength, 3 );
						}    } );
					}} );
					pop.add( it1 );
					pop.add( it2 );
					pop.show((Component) me.getSource(), 25, 25);
				}	}};
				// This listener is not attached with addMouseListener here. It is only kept under
				// the client property key "Romexis.cornerMenu".
				m_ButtonMeasureLength.putClientProperty( "Romexis.cornerMenu", ml1 );




		// Angle measurement uses mode code 1.
		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onMeasureMode((AbstractButton) e.getSource(), 1); } };
		m_ButtonMeasureAngle = XRayModule.createButton(action, ResImg.loadIcon("i_measure_angle.png"), ResImg.loadIcon("i_measure_angle_s.png"), ResImg.loadIcon("i_measure_angle_h.png"), ResImg3D.TIP_MEASURE_ANGLE, true, false, ResImg.L_TB_3DH_MEASURE_ANGLE);
		m_ButtonMeasureAngle.setSelected(false);
		m_ButtonMeasureAngle.setName("Angle");
		m_Buttons.add(m_ButtonMeasureAngle);
		m_MeasureButtons.add(m_ButtonMeasureAngle);


		// Each listener detaches all four measurement listeners before touching the other buttons
		// and reattaches them afterwards, so its own setSelected calls cannot fire these listeners
		// again and bounce selection back and forth. With length selected, m_PolyMode picks
		// whether the popup or the polyline button mirrors it; both are cleared when length is
		// deselected.
		m_ButtonMeasureLengthCL = new ChangeListener() { public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (!m_ButtonMeasureLength.isSelected()) {  m_ButtonMeasureLengthPopup.setSelected(false);m_ButtonMeasureLengthPoly.setSelected(false);} else 
		if (m_PolyMode) {m_ButtonMeasureLengthPopup.setSelected(false);m_ButtonMeasureLengthPoly.setSelected(true); } else {m_ButtonMeasureLengthPopup.setSelected(true);m_ButtonMeasureLengthPoly.setSelected(false);}addMeasurementChangeListeners(); }};
		// Selecting angle clears both length mirrors. Deselecting angle changes nothing else.
		m_ButtonMeasureAngleCL = new ChangeListener() { public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (m_ButtonMeasureAngle.isSelected()) {m_ButtonMeasureLengthPopup.setSelected(false); m_ButtonMeasureLengthPoly.setSelected(false); }addMeasurementChangeListeners(); }};
		// Selecting a mirror button forces length on and angle off. Deselecting it turns length
		// off.
		m_ButtonMeasureLengthPopupCL = new ChangeListener() {public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (m_ButtonMeasureLengthPopup.isSelected()) {m_ButtonMeasureLength.setSelected(true); m_ButtonMeasureAngle.setSelected(false);m_ButtonMeasureLengthPoly.setSelected(false);} else {m_ButtonMeasureLength.setSelected(false);}addMeasurementChangeListeners(); }};
		m_ButtonMeasureLengthPolyCL = new ChangeListener() {public void stateChanged(ChangeEvent ae){ removeMeasurementChangeListeners(); if (m_ButtonMeasureLengthPoly.isSelected()) {m_ButtonMeasureLength.setSelected(true); m_ButtonMeasureAngle.setSelected(false);m_ButtonMeasureLengthPopup.setSelected(false);} else {m_ButtonMeasureLength.setSelected(false);}addMeasurementChangeListeners(); }};



		// Must run after all four listeners above are assigned, or null listeners would be
		// registered.
		addMeasurementChangeListeners();

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSave3DView(); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_save2.png"), ResImg3D.loadIcon("i_xplor_save2_s.png"), ResImg3D.loadIcon("i_xplor_save2_h.png"), ResImg3D.TIP_SAVE_VIEW, false, false, ResImg.L_TB_3DH_SAVE_VIEW);
		m_Buttons.add(button);
		// The cast holds only if createButton returns a JButton for these arguments. Any other
		// button type throws ClassCastException.
		m_ButtonSave3DView = (JButton) button;
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onSelectView((Component) e.getSource()); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VIEW, false, false, ResImg.L_TB_3DH_SELECT_VIEW);
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonSelect3DView = (JButton) button;
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDeleteView((Component) e.getSource()); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_delete.png"), ResImg3D.loadIcon("i_xplor_delete_s.png"), ResImg3D.loadIcon("i_xplor_delete_h.png"), ResImg3D.TIP_DELETE_VIEW, false, false, ResImg.L_TB_3DH_DELETE_VIEW);
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonDelete3DView = (JButton) button;
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onResetView(); }};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), ResImg3D.loadIcon("i_xplor_reset_h.png"), ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW);
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonReset3DView = (JButton) button;
		m_ViewButtons.add(button);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onShowCursors(((AbstractButton) e.getSource()).isSelected()); }};
		m_ButtonShowOLns = XRayModule.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"), ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.loadIcon("i_show_orient_lines_h.png"), ResImg3D.TIP_SHOW_ANNOS, true, false, ResImg.L_TB_3DH_SHOW_ANNOS);
		m_Buttons.add(m_ButtonShowOLns);
		m_ViewButtons.add(m_ButtonShowOLns);

		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onZoomMode(((AbstractButton) e.getSource()).isSelected()); }};
		m_ButtonZoom = XRayModule.createButton(action, ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_ZOOM_MODE, true, false, ResImg.L_TB_3DH_ZOOM_MODE);
		m_Buttons.add(m_ButtonZoom);
		// setSelected fires no ActionEvent, so zoom starts selected without calling onZoomMode.
		m_ButtonZoom.setSelected(true);
		m_ViewButtons.add(m_ButtonZoom);


		action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onRadiologyButton(); }};
		m_ButtonRadiology = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"), ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS);
        m_ButtonRadiology.setSelected(false);
		boolean radiologyLicensed = m_App.isModuleOrFeatureLicensed(25);
		// The findings button is created regardless but listed only with license 25.
		if(radiologyLicensed)
		{
			m_Buttons.add(m_ButtonRadiology);
			m_ViewButtons.add(m_ButtonRadiology);
		}


		// The volume menu is rebuilt from the combo box on every click, so it always reflects the
		// current list. An empty combo gives a menu with only the disabled header.
		action = new AbstractAction(){ public void actionPerformed(ActionEvent e){ JPopupMenu viewmenu = new JPopupMenu(ResImg3D.L_VOLUMES);
					JMenuItem sel = new JMenuItem(ResImg3D.L_SELECT_VIEW);
					sel.setEnabled(false);
					viewmenu.add(sel);
					viewmenu.addSeparator();

					int i = m_ComboImageList.getItemCount();
					int selected = m_ComboImageList.getSelectedIndex();
					for(int j = 0; j < i; j++)
					{
						String item1 = m_ComboImageList.getItemAt(j).toString();
						// Copied into a final so each menu item selects its own combo index.
						final int index = j;
						AbstractAction action4 = new AbstractAction(item1) { public void actionPerformed(ActionEvent e){ m_ComboImageList.setSelectedIndex(index); }};
						JRadioButtonMenuItem mitem = new JRadioButtonMenuItem(action4);
						viewmenu.add(mitem);
						// The radio items share no ButtonGroup. Only the entry matching the
						// combo's current selection is marked.
						if(j == selected)
							mitem.setSelected(true);

					}


					// The menu opens 16 pixels right of and below the button's origin.
					viewmenu.show((Component) e.getSource(), 8*2, 8*2); } };
				// m_SelectImage is kept in no list, so list-based enabling and layout skip it.
				m_SelectImage = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), ResImg3D.loadIcon("i_xplor_select_h.png"), ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image");
				m_SelectImage.setSelected(false);
				m_SelectImage.setEnabled(true);


				action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onShowProperties(); }};
								button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES);
								m_ImageButtons.add(button);
								m_ButtonProperties = button;

				action = new AbstractAction() { public void actionPerformed(ActionEvent e){ onDelete(); }};
								button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE);
								m_ImageButtons.add(button);
								m_ButtonDeleteImage = button;

			

			final int[] launch_keys =          { 410, 411, 412, 413, 414 };
			final String[] launch_icons =      { "i_quick_launch_codiagnostix.png", "i_quick_launch_codiagnostix_s.png", "i_quick_launch_codiagnostix_h.png", "i_quick_launch_dolphin.png", "i_quick_launch_dolphin_s.png", "i_quick_launch_dolphin_h.png", "i_quick_launch_nliten.png", "i_quick_launch_nliten_s.png", "i_quick_launch_nliten_h.png", "i_quick_launch_nobel.png", "i_quick_launch_nobel_s.png", "i_quick_launch_nobel_h.png", "i_quick_launch_simplant.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png" };
			final String[] launch_button_texts = { "Launch coDiagnostiX", "Launch Dolphin", "Launch N-Liten", "Launch NobelClinician", "Launch SimPlant" };
			final String[] launch_target_names = { "PRESET_CODIAGNOSTIX", "PRESET_DOLPHIN", "PRESET_NLITEN", "PRESET_NOBEL", "PRESET_SIMPLANT" };

			int c = 0;
			for(int launch_key : launch_keys)
			{
				// Copied into a final because c keeps changing. The action reads count when
				// clicked, not at creation.
				final int count = c;
				AbstractAction action2 = new AbstractAction() { public void actionPerformed(ActionEvent e){ onLaunchApp(launch_target_names[count]); }};
				// launch_icons holds three names per target (normal, _s, _h). Target c uses
				// entries c*3 to c*3+2, so c = 2 uses entries 6, 7 and 8. All four arrays must
				// stay parallel with launch_keys.
				AbstractButton buttonLaunchPreset = XRayModule.createButton(action2, ResApp.loadIcon(launch_icons[(c * 3) + 0]), ResApp.loadIcon(launch_icons[(c * 3) + 1]), ResApp.loadIcon(launch_icons[(c * 3) + 2]), ResImg.TIP_LAUNCH_APP, false, false, launch_button_texts[c]);

				// The button is created and stored in its field either way. It only joins the
				// toolbar lists when the setting is 1, and an unset key counts as 0.
				if(CLocalSettings.getIntVal(launch_key, 0) == 1)
				{
					m_Buttons.add(buttonLaunchPreset);
					m_OutputButtons.add(buttonLaunchPreset);
				}

				switch(c)
				{
				case 0: m_ButtonLaunchCodiagnostix = buttonLaunchPreset; break;
				case 1: m_ButtonLaunchDolphin = buttonLaunchPreset; break;
				case 2: m_ButtonLaunchNliten = buttonLaunchPreset; break;
				case 3: m_ButtonLaunchNobel = buttonLaunchPreset; break;
				case 4: m_ButtonLaunchSimplant = buttonLaunchPreset; break;
				}

				c++;
			}

			// Closing separator after the launch preset group.
			m_Buttons.add(null);

	}
}
