package renvitec.module;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxPanel;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;
import romexis_lib_imaging.iclient.IImagingServices;

import romexisdidapiw.DidapiWrapper;

/**
 * Panel of the 2D imaging module. The code here builds its horizontal toolbar, which has up to
 * four sections: capture, input, view and output. Each section is filled from its own button list.
 */
public class XRayModule extends RxPanel implements
				 IRxImagingModule,
				 IImagingServices,
				 IImgOverviewListener {

	private IBaseProxy					m_BaseProxy;
	protected IRxApplication			m_App;
	public CLocalSettings				m_CLocalSettings;
	
	/**
	 * Static, so the value is shared by every instance. When it is null, no capture buttons are
	 * created and the capture section is left off the toolbar.
	 */
	public static DidapiWrapper 		m_DidapiWrapper = null;
	
	// toolbar buttons, all of them and grouped by toolbar section
	private final LinkedList<AbstractButton> m_CaptureButtons 	= new LinkedList<AbstractButton>();
	/**
	 * Holds every button that is shown, in creation order. Each button added here is also added to
	 * exactly one section list, so the two must be kept in step.
	 */
	protected final LinkedList<AbstractButton> m_Buttons 		= new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_InputButtons	= new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ViewButtons	= new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_OutputButtons	= new LinkedList<AbstractButton>();
	private AbstractButton				m_ButtonPrintEditor;
	private AbstractButton				m_ButtonDicomPrintEditor;
	private AbstractButton				m_ButtonDicomStorage;
	private AbstractButton				m_ButtonExport;
	private AbstractButton				m_ButtonLaunchApp;
	private AbstractButton				m_ButtonSendiPhone;
	protected AbstractButton			m_ButtonShowOverview;

	protected JPanel					m_ToolBarPanel;


	protected void createToolBar() {
		// This fills the button lists that are handed to createToolBarPanel below, so it has to
		// run before any section is added.
		createButtons(); // create buttons if module and license allow it.

		// init toolbar and register to toolbar manager
		final ImageIcon rc = ResBase.loadIcon("i_rounded_corner.png");
		// The rounded-corner icon is painted after super.paint so that it sits on top of the
		// gradient and the child buttons. It is anchored bottom-left: with a panel 40 high and an
		// icon 8 high it is drawn at y = 32.
		m_ToolBarPanel = new GradientJPanel(new Color(222,228,241), false, false) {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				rc.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - rc.getIconHeight());
			}
		};
		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
		m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// register toolbar
		RomexisToolBar.registerMainToolBar(
				m_ToolBarPanel,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL
			);

		// add all panels to toolbar
		if ( m_DidapiWrapper != null ) {
			// This matches createButtons, which only fills m_CaptureButtons when the wrapper is
			// non-null. Without the guard an empty capture section would be added.
			m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel (
					ResImg.L_TB_H_G0,
					m_CaptureButtons,
					0,
					RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
					RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1
				) );
		}
		// Two-pixel gaps separate the sections.
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );
		m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel (
				ResImg.L_TB_H_G1,
				m_InputButtons,
				0,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2
			) );
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );
		m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel (
				ResImg.L_TB_H_G2,
				m_ViewButtons,
				0,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S3
			) );
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );
		m_ToolBarPanel.add( RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_H_G3,
				m_OutputButtons,
				0,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S4
			) );
		m_ToolBarPanel.add( Box.createHorizontalStrut(2) );

		// The glue takes up any spare width, so the sections stay packed to the left as the panel
		// grows.
		m_ToolBarPanel.add(Box.createHorizontalGlue());

		m_ToolBarPanel.setAlignmentX( Component.LEFT_ALIGNMENT);
		// A one-pixel empty border at the top only.
		m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1,0,0,0));
	}


	/**
	 * Create buttons
	 */
	protected void createButtons() {
		Action action = null;
		AbstractButton button = null;
		
		// Capture buttons exist only when the wrapper is set. Their order here is the order they
		// appear on the toolbar.
		if ( m_DidapiWrapper != null ) {
			// create pan, ceph and intra  buttons
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCapturePan();
				}
			};
			boolean isFirst = true;
			button = createButton(action,
					ResImg.loadIcon("icon_xpan.png"),
					ResImg.loadIcon("icon_xpan_s.png"),
					ResImg.loadIcon("icon_xpan_h.png"),
					ResImg.L_PANORAMIC_EXP,
					false,
					true,
				ResImg.L_TB_H_PAN_EXP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
			// create ceph button
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCeph();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_xceph.png"),
					ResImg.loadIcon("icon_xceph_s.png"),
					ResImg.loadIcon("icon_xceph_h.png"),
					ResImg.L_CEPHALOMETRIC_EXP,
					false,
					false,
				ResImg.L_TB_H_CEPH_EXP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
			// create intra study capture
			if ( m_App.isModuleOrFeatureLicensed(20) ) {
				action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onCaptureIntra(true, false);
					}
				};
				button = createButton(action,
						ResImg.loadIcon("icon_xintra_study.png"),
						ResImg.loadIcon("icon_xintra_study_s.png"),
						ResImg.loadIcon("icon_xintra_study_h.png"),
						ResImg.L_INTRA_STUDY_EXP,
						false,
						false,
					ResImg.L_TB_H_INTRA_STUDY);
				m_Buttons.add(button);
				m_CaptureButtons.add(button);
			}
			// create intra capture
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureIntra(false, false);
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_xintra.png"),
					ResImg.loadIcon("icon_xintra_s.png"),
					ResImg.loadIcon("icon_xintra_h.png"),
					ResImg.L_INTRA_EXP,
					false,
					false,
				ResImg.L_TB_H_INTRA_EXP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
			// create intra PSP exposure only
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The pressed button itself is passed on as the source component. The cast
					// holds because this action is only attached to the button created just below.
					onExposePsp((Component)e.getSource());
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_xintra_psp.png"),
					ResImg.loadIcon("icon_xintra_psp_s.png"),
					ResImg.loadIcon("icon_xintra_psp_h.png"),
					ResImg.L_INTRA_PSP_EXP,
					false,
					false,
				ResImg.L_TB_H_INTRA_PSP);
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
		} 
		
		
		// create input buttons
		boolean isFirst = (m_DidapiWrapper == null) ;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCaptureCam();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_cam.png"),
				ResImg.loadIcon("icon_cam_s.png"),
				ResImg.loadIcon("icon_cam_h.png"),
				ResImg.L_CAPTURE_CAM,
				false,
				isFirst,
			ResImg.L_TB_H_INTRA_CAM);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onTwainSelectSource();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_twain_source.png"),
				ResImg.loadIcon("icon_twain_source_s.png"),
				ResImg.loadIcon("icon_twain_source_h.png"),
				ResImg.TIP_TWAIN_SOURCE,
				false,
				false,
			ResImg.L_TB_H_TWAIN_SETUP);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The toolbar path always passes false.
				boolean bCalledByPmBR = false;
				onTwainAcquire( bCalledByPmBR );
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_twain.png"),
				ResImg.loadIcon("icon_twain_s.png"),
				ResImg.loadIcon("icon_twain_h.png"),
				ResImg.TIP_TWAIN,
				false,
				false,
			ResImg.L_TB_H_TWAIN_CAPTURE);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_import.png"),
				ResImg.loadIcon("icon_import_s.png"),
				ResImg.loadIcon("icon_import_h.png"),
				ResImg.TIP_IMPORT,
				false,
				false,
			ResImg.L_TB_H_IMPORT_IMAGE);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomImage();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_import_dicom.png"),
				ResImg.loadIcon("icon_import_dicom_s.png"),
				ResImg.loadIcon("icon_import_dicom_h.png"),
				ResImg.TIP_IMPORT_DICOM,
				false,
				false,
			ResImg.L_TB_H_DICOM_IMPORT);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomDirImages();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_import_dicomdir.png"),
				ResImg.loadIcon("icon_import_dicomdir_s.png"),
				ResImg.loadIcon("icon_import_dicomdir_h.png"),
				ResImg.TIP_IMPORT_DICOMDIR,
				false,
				false,
			ResImg.L_TB_H_DICOMDIR_IMPORT);
		m_Buttons.add(button);
		m_InputButtons.add(button);

		// When license 20 is missing, the view section starts with the overview button.
		if ( m_App.isModuleOrFeatureLicensed(20) ) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onNewStudy();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("icon_new_study.png"),
					ResImg.loadIcon("icon_new_study_s.png"),
					ResImg.loadIcon("icon_new_study_h.png"),
					ResImg.TIP_NEW_STUDY,
					false,
					true,
				ResImg.L_TB_H_NEW_STUDY);
			m_Buttons.add(button);
			m_ViewButtons.add(button);
		}

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};
		// This is a toggle button, kept in a field so its selected state can be read and changed
		// later. It starts selected.
		m_ButtonShowOverview = createButton(action,
				ResImg.loadIcon("icon_navigator.png"),
				ResImg.loadIcon("icon_navigator_s.png"),
				ResImg.loadIcon("icon_navigator_h.png"),
				ResImg.TIP_IMAGE_BROWSER,
				true,
				false,
			ResImg.L_TB_H_IMAGE_BROWSER);
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_layout.png"),
				ResImg.loadIcon("icon_layout_s.png"),
				ResImg.loadIcon("icon_layout_h.png"),
				ResImg.TIP_SET_LAYOUT,
				false,
				false,
			ResImg.L_TB_H_SET_LAYOUT);
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_close_all.png"),
				ResImg.loadIcon("icon_close_all_s.png"),
				ResImg.loadIcon("icon_close_all_h.png"),
				ResImg.TIP_CLOSE_ALL,
				false,
				false,
			ResImg.L_TB_H_CLOSE_ALL);
		m_Buttons.add(button);
		m_ViewButtons.add(button);


		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("icon_export.png"),
				ResImg.loadIcon("icon_export_s.png"),
				ResImg.loadIcon("icon_export_h.png"),
				ResImg.TIP_EXPORT,
				false,
				true,
			ResImg.L_TB_H_EXPORT_IMAGE);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomImage();
			}
		};
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("icon_export_dicom.png"),
				ResImg.loadIcon("icon_export_dicom_s.png"),
				ResImg.loadIcon("icon_export_dicom_h.png"),
				ResImg.TIP_EXPORT_DICOM,
				false,
				true,
			ResImg.L_TB_H_DICOM_EXPORT);
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomDir();
			}
		};
		button = createButton(action,
				ResImg.loadIcon("icon_export_dicomdir.png"),
				ResImg.loadIcon("icon_export_dicomdir_s.png"),
				ResImg.loadIcon("icon_export_dicomdir_h.png"),
				ResImg.TIP_EXPORT_DICOMDIR,
				false,
				false,
			ResImg.L_TB_H_DICOMDIR_EXPORT);
		m_Buttons.add(button);
		m_OutputButtons.add(button);


		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(false);
			}
		};
		m_ButtonPrintEditor = createButton(action,
				ResImg.loadIcon("icon_print_editor.png"),
				ResImg.loadIcon("icon_print_editor_s.png"),
				ResImg.loadIcon("icon_print_editor_h.png"),
				ResImg.TIP_PRINT_EDITOR,
				false,
				false,
			ResImg.L_TB_H_PRINT_EDITOR);
		m_Buttons.add(m_ButtonPrintEditor);
		m_OutputButtons.add(m_ButtonPrintEditor);

		// create dicom editor (will be added if license available)
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(true);
			}
		};
		// The button is always created, so the field is never null. It is only put on the toolbar
		// when the check below passes.
		m_ButtonDicomPrintEditor = createButton(action,
				ResImg.loadIcon("icon_dicom_print_editor.png"),
				ResImg.loadIcon("icon_dicom_print_editor_s.png"),
				ResImg.loadIcon("icon_dicom_print_editor_h.png"),
				ResImg.TIP_DICOM_PRINT_EDITOR,
				false,
				false,
			ResImg.L_TB_H_DICOM_PRINT);

		// The DICOM print editor is shown with either license 7 or license 8. DICOM storage needs
		// license 8.
		boolean dicomprintEnabled = m_App.isModuleOrFeatureLicensed(7);
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		if (dicomprintEnabled || dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomPrintEditor);
			m_OutputButtons.add(m_ButtonDicomPrintEditor);
		}

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDicomStorage(false);
			}
		};
		// Like the print editor, this button is created even when it is not added. Code using the
		// field cannot assume the button is visible.
		m_ButtonDicomStorage = createButton(action,
				ResImg.loadIcon("icon_dicom_storage.png"),
				ResImg.loadIcon("icon_dicom_storage_s.png"),
				ResImg.loadIcon("icon_dicom_storage_h.png"),
				ResImg.TIP_DICOM_STORAGE,
				false,
				false,
			ResImg.L_TB_H_DICOM_STORAGE);
		if (dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLaunchApp();
			}
		};
		m_ButtonLaunchApp = createButton(action,
				ResImg.loadIcon("icon_launch_app.png"),
				ResImg.loadIcon("icon_launch_app_s.png"),
				ResImg.loadIcon("icon_launch_app_h.png"),
				ResImg.TIP_LAUNCH_APP,
				false,
				false,
			ResImg.L_TB_H_LAUNCH);
		// The tooltip falls back to the generic text. It is replaced only when a default launch
		// target exists and has a non-null name.
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 
				4, 
				null, 
				m_CLocalSettings, 
				33);
		if( target != null && target.getName() != null) {
			launchToolTip = target.getName();
		}
		// This is set after createButton, so it overrides the tooltip taken from the action's
		// SHORT_DESCRIPTION. A later change to that action value would overwrite it again.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSendToiPhone();
			}
		};
		
		m_ButtonSendiPhone = createButton(action,
				ResImg.loadIcon("i_send_iphone.png"),
				ResImg.loadIcon("i_send_iphone_s.png"),
				ResImg.loadIcon("i_send_iphone_h.png"),
				ResImg.TIP_SEND_TO_IPHONE,
				false,
				false,
			ResImg.L_SEND_TO_IPHONE);
		
		// The send button is shown only when local setting 403 is exactly 1. Any other value
		// leaves it off, though the field is still set.
		if ( CLocalSettings.getIntVal( 403 ) == 1 ) {			
			m_Buttons.add(m_ButtonSendiPhone);
			m_OutputButtons.add(m_ButtonSendiPhone);
		}
		
		// The cloud export button is created only when license 28 is present. Unlike the DICOM
		// buttons, it has no field.
		if (m_App.isModuleOrFeatureLicensed(28)) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCloudExport();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("i_cloud_export.png"),
					ResImg.loadIcon("i_cloud_export_s.png"),
					ResImg.loadIcon("i_cloud_export_h.png"),
					ResImg.TIP_EXPORT_CLOUD,
					false,
					false,
				ResImg.L_TB_H_CLOUD_EXPORT);
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}
	}
	
	/**
	 * Builds a toolbar button from an action. A JToggleButton is made when toggleButton is true,
	 * otherwise a JButton. The button starts disabled, and enabling it is left to other code. Its
	 * size is fixed to the icon's image size.
	 */
	public static AbstractButton createButton(
			Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String toolTip, boolean toggleButton, boolean isFirst, String textTitle)
	{
		// Swing takes a button's tooltip from the action's SHORT_DESCRIPTION. Setting it before
		// the button is built means the button has it from the start.
		action.putValue(AbstractAction.SHORT_DESCRIPTION, toolTip);
		AbstractButton button;
		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);
		if (icon != null)
			button.setIcon(icon);
		if (selectedIcon != null) {
			// The selected icon also serves as the pressed icon, so a click looks the same as the
			// selected state.
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);
		// A look-and-feel flag. The key string has to match exactly what the reader of the
		// property looks up.
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setEnabled(false);
		// set button size from the icon
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Minimum, preferred and maximum are all set to the icon size, so BoxLayout never
		// stretches or shrinks the button. A 32x32 icon gives a 32x32 button.
		button.setMinimumSize( new Dimension(w, h) );
		button.setPreferredSize( new Dimension(w, h) );
		button.setMaximumSize( new Dimension(w, h) );

		// The title is stored only when one is given. A null title leaves the property unset
		// rather than storing null.
		if (textTitle != null)
			button.putClientProperty("Romexis.ButtonTitle", textTitle);
		
		return button;
	}

}
