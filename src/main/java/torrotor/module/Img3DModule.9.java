package torrotor.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.capture.SmartPanRecoverer;
import torrotor.implant.ImplantUI;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CephDialog;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.ViewAttrib;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * 3D imaging module.
 *
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
	public IImagingProxy m_ImagingProxy;
	public IRxApplication m_App;
	public CLocalSettings m_CLocalSettings;
	public Device m_ClientWorkstation;

	private IImagingServices m_ImagingServices;

	public VoxelCubeUI m_VoxelCubeUI;
	public ImplantUI m_ImplantUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public ImageController m_ImageController;
	public VoxelCube m_VoxelCube;

	protected AbstractRenderingPanel m_RendererPanel;

	protected JTabbedPane m_TabbedPane;
	public AbstractUI m_CurrentUI;

	private NorreVia m_NORREVIA;

	public CPatient m_CPatient;
	protected CUser m_CUser;

	protected AbstractButton m_ButtonShowOLns;
	public AbstractButton m_ButtonMeasureLength;
	public AbstractButton m_ButtonMeasureAngle;
	
	protected AbstractButton m_ButtonRadiology;

  public JComboBox m_ComboImageList;

	protected boolean m_VerticalStitchingMode = false;
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;

	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	public ProgressMonitor m_ProgressMonitor;

	protected boolean m_PanoramicEnabled = false; // true = enabled, false = disabled
	protected boolean m_SectionalEnabled = false;
	protected boolean m_ImplantEnabled = false;
	protected boolean m_TMJEnabled = true;
	protected boolean m_SurfaceScanEnabled = true;
	
	protected int m_SurfaceScanIndex = 5;
	
	private String m_CurrentImage;	
	private RadiologyDlg m_RadiologyDlg;

	/**
	 * Stitching for 3d view
	 * @param capturedimages list of CImages to stitch
	 * @param stitchedimages [out] returns list of ID numbers of stitched images
	 * return false if given list doesn't need stitching
	 */
	protected boolean initStitching(LinkedList<CImage> capturedimages, LinkedList<Integer> stitchedimages) {
		try {
			int cbctcount = 0;
			for (CImage cimage : capturedimages) {
				if (cimage.getImageType() == 5 && cimage.getRawImage() != null)
					cbctcount++;
			}
			// At most one image of type 5 with raw data means there is nothing to stitch, and the
			// output list stays empty.
			if (cbctcount <= 1)
				return false; // does not need stitch
			// Reset on every call. A minimum stays 1000 when no image has parameter 601 or 602
			// below that.
			m_MinStitchX = 1000;
			m_MinStitchY = 1000;
			for (CImage cimage : capturedimages) {
				ImageParam ip = cimage.getImageParam(1000);
				if (ip != null) {
					if (((int) ip.getDoubleValue()) == 203 || ((int) ip.getDoubleValue()) == 216
							|| ((int) ip.getDoubleValue()) == 225 || ((int) ip.getDoubleValue()) == 320) {
						// Only ever set to true here, never cleared, so it carries over to later
						// calls.
						m_VerticalStitchingMode = true;
					}
				}

				// this is for checking what is xpos and ypos of stitch images in 3d view
				ImageParam ipxpos = cimage.getImageParam(601);
				ImageParam ipypos = cimage.getImageParam(602);
				if (ipxpos != null && ipxpos.getDoubleValue() < m_MinStitchX) {
					m_MinStitchX = ipxpos.getDoubleValue();
				}
				if (ipypos != null && ipypos.getDoubleValue() < m_MinStitchY) {
					m_MinStitchY = ipypos.getDoubleValue();
				}

				// Every image in the list is added, not only those counted above.
				stitchedimages.add(new Integer(cimage.getImageID()));
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("Init stitching failed!", ex);
		}
		return true;
	}

	/** Returns null. */
	public CImage stitchForViewer(LinkedList<CImage> cImages) {
		return null;
	}

	public void reconstructSmartPan(IImagingServices imagingServices) {
		// First check if reco has been configured

		String host = m_CLocalSettings.getStringVal(1);
		int port = m_CLocalSettings.getIntVal(1);

		// A port of 0 passes this check; only negative ports are refused.
		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		boolean available = false;
		if (imagingServices != null)
			available = imagingServices.isDidapiAvailable();
		if (!available) {
			JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Created lazily and shared with saveProFaceCalibration, so both use the same instance.
		if (m_NORREVIA == null)
			m_NORREVIA = new NorreVia(null);
		String id = getDataSetID(null, m_NORREVIA, host, port, true, false);

		if (id != null && id.length() > 0) {
			SmartPanRecoverer recoverer = new SmartPanRecoverer(m_NORREVIA, imagingServices, m_ImagingProxy, this,
					host, port, m_ClientWorkstation.getDeviceID());
			recoverer.startRecovery(id, m_CUser.getPersonID(), m_CPatient, isPatientPregnant());
		}
	}

	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		if (m_SurfaceScanUI != null) {
			return m_SurfaceScanUI.loadProFaceCalibrationModelsAndAutocalibrate();
		}
		return false;
	}

	public boolean loadProFaceCalibrationModels() {
		if (m_SurfaceScanUI != null) {
			return m_SurfaceScanUI.loadProFaceCalibrationModels();
		}
		return false;
	}

	/**
	 * Save ProFace calibration through the surface scan UI.
	 * @return false if the surface scan UI is not available
	 */
	public boolean saveProFaceCalibration() {
		if (m_SurfaceScanUI != null) {
			if (m_NORREVIA == null)
				m_NORREVIA = new NorreVia(null);
			return m_SurfaceScanUI.saveProFaceCalibration(m_NORREVIA);
		}
		
		return false;
	}
	
	/**
	 * Pregnant only when a patient is set and the dental record service exists.
	 */
	private boolean isPatientPregnant() {

		boolean isPregnant = false;
		IDentalRecordServices dentalRecord = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		if (m_CPatient != null && dentalRecord != null){
			isPregnant = dentalRecord.isPatientPregnant();
		}
		return isPregnant;
	}

	/**
	 * Lists the frame sets on the reconstruction PC and returns the one that exactly matches the
	 * image date and time. Otherwise the user picks one, starting from the closest match. Returns
	 * null on a server error, on cancel, or when nothing was offered.
	 */
	private String getDataSetID(final CImage cimage, final NorreVia m_NORREVIA, final String host, final int port,
			boolean smartpan, boolean fetchDataSet) {

		final JComboBox cb = new JComboBox();

		// With no image, nine spaces stand in for the time, so the match key is "-" followed by
		// spaces and no real frame set id can equal it exactly.
		String timestring = "" + (cimage == null ? "         " : cimage.getImageInfo().getImageTime());
		if (timestring.length() < 9)
			timestring = "0" + timestring; // pad single-digit hour
		// Only one leading zero is ever added, so the time string must have at least five
		// characters before substring(0, 6). For example, "12345678" becomes "012345678" and then
		// "012345".
		timestring = timestring.substring(0, 6);
		final String imagedatetime = "" + (cimage == null ? "-       " : cimage.getImageInfo().getImageDate())
				+ timestring;
		String[] framesets = null;
	  try {
			framesets = m_NORREVIA.getFrameSetList(host,port, smartpan);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		String recotime = m_NORREVIA.getRecPCTime(host, port);
		if (recotime == null) {
      recotime = "-";
    }
            
		final String recopctime = recotime;

		// closest matching frame set, preselected in the dialog
		String matched = null;

		class FrameIDDialog extends RxDialog {
			public FrameIDDialog(Frame frame, String title, boolean modal, boolean largeTitle) {
				super(frame, title, modal, largeTitle);

				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);

				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);

				ci.setAlignmentX(LEFT_ALIGNMENT);
				cb.setAlignmentX(LEFT_ALIGNMENT);

				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);

				addOkCancelPanel();
				pack();
			}

			public void onOK() {
				setVisible(false);
			}

			protected int getHelpCode() {
				return 0;
			}
		}


		System.out.println("Img3DModule:getDataSetID:Reco PC Time:" + recopctime);

		if (framesets != null && framesets.length >= 1) {
			LinkedList<String> itemList = new LinkedList<String>();
			int maxmatch = 0;
			// exact frame id match is returned without showing the dialog
			for (String frameset : framesets) {
				if (frameset.equals(imagedatetime))
					return frameset;
				int matchingchars = 0;
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				// Counts the common leading characters, e.g. "20240115" against "2024011599" gives
				// 8. Only a strictly longer prefix replaces the best match, so on a tie the first
				// frame set in server order wins.
				while (matchingchars < l1 && matchingchars < l2 && frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars)) {
					matchingchars++;
				}
				if (matchingchars > maxmatch) {
					matched = frameset;
					maxmatch = matchingchars;
				}
				itemList.add(frameset);
			}

			// Reverse lexicographic order, so the highest id is listed first; the preselection
			// below does not depend on this order.
			Collections.sort(itemList, new Comparator<String>() {
				public int compare(String str1, String str2) {
					return -str1.compareTo(str2);
				}
			});

			for (String item : itemList)
				cb.addItem(item);
			if (matched != null)
				cb.setSelectedItem(matched);
		}
		else {
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		}
    String dialogTitle = (cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE);
    if(fetchDataSet) {
      dialogTitle = "Fetch DataSet from RecoPC";
    }
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle , true, true) {
    };

		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);
		if (choose.getReturnValue() == 0) {
			// The placeholder item shown when the server returns no frame sets is never handed
			// back as an id. Only a dialog return value of 0 yields a selection.
			if (!((String) cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)){
        return (String) cb.getSelectedItem();
      }
		}

		return null;

	}

	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;

	public void onViewImage() {

		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		if ((m_CurrentImage != null) && (m_CurrentImage == (String) m_ComboImageList.getSelectedItem()))
			return;

		m_ReadingImage = true;

		m_ComboImageList.setEnabled(false);

		m_ImageController.resetCursor();
		setCursor(WAIT_CURSOR);
		setCImage(null, false);
	  m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0,
				100);
		// Both delays are zero so the monitor can appear on the first progress update. The
		// setProgress(1) call below is that update, because a ProgressMonitor only opens from
		// setProgress.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);

		m_ProgressMonitor.setProgress(1);

		try {

			// Set on the calling thread before the reader starts, so a second call is refused
			// until the reader clears it. If m_RetreavingImage is true once the read ends, this
			// thread leaves the monitor, the flag and the combo box as they are.
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {

				public void run() {
					readImageFromDB(null, true);
					if (m_RetreavingImage)
						return;
					if (m_ProgressMonitor != null) {
						try {
							m_ProgressMonitor.close();
						}
						catch (Exception ex) {
						}
					}
					m_ReadingImage = false;
					imageLoadFinished();
				}
			};
			// One step below the caller's priority, but never below Thread.MIN_PRIORITY.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		}
		catch (Throwable t) {
			t.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create ImageReaderThread ", t);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			m_ComboImageList.setEnabled(true);
			setCursor(DEFAULT_CURSOR);
		}

	}

	private void imageLoadFinished() {
		// Called from the reader thread, so the Swing changes are posted to the event dispatch
		// thread. Images of any type other than 8 open on tab 1. Otherwise the surface scan tab is
		// chosen, if enabled.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				repaint();
				m_ComboImageList.setEnabled(true);
				setCursor(DEFAULT_CURSOR);
				if (m_VoxelCube.getCImage() != null && m_VoxelCube.getCImage().getImageInfo() != null &&
						m_VoxelCube.getCImage().getImageInfo().getImageType() != 8) {
					m_TabbedPane.setSelectedIndex(1);
				} else if (m_SurfaceScanEnabled) {
					m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
				}
			}
		});
	}

	protected void onSave2D(ActionEvent evt) {
		m_CurrentUI.onSave2D(m_ImagingServices, false, true, false);
	}

	protected void onImportIOS(ActionEvent evt) {

    if (m_VoxelCube.getCImage()==null){
			return;
		}
		if (m_ImplantUI==null) {
			int c = 0;
			// Waits up to 1000 × 100 ms, about 100 seconds, for the implant UI before giving up.
			do { try { Thread.sleep(100); } catch (InterruptedException e) {}; c++; }
			while(m_ImplantUI==null && c<1000);
			if (m_ImplantUI==null) {
				JOptionPane.showMessageDialog(this, "Initialize Implant Module by navigating to it at least once.", "Implant Module Not Initialized", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		STLImportDialog cd = new STLImportDialog(this, m_RendererPanel, m_VoxelCubeUI.m_ImageController, m_VoxelCube.getCImage(), m_VoxelCube, m_App.getMainFrame(), "STL Import", true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);m_RendererPanel.update();	
		cd = null;
	}
	
	protected void onCreateCeph(ActionEvent evt) {

		if (m_VoxelCube.getCImage()==null){
			return;
		}
		CephDialog cd = new CephDialog(this, m_VoxelCubeUI.m_ImageController, m_VoxelCube.getCImage(), m_VoxelCube, m_App.getMainFrame(),
		/* title */ ResImg3D.L_CEPH_DIALOG, /* modal */true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}
	
	
	protected void onShowCursors(boolean show) {

		// Showing cursors turns off both measure buttons.
		if (show){
			 m_ButtonMeasureAngle.setSelected(false);
			 m_ButtonMeasureLength.setSelected(false);
		}
		fireModuleChangeEvent(2, show);
	}
	
	public void onZoomMode(boolean zoom) {
		fireModuleChangeEvent(1, zoom);
	}

	private void onRadiologyButton() {
		try {
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("Img3DModule: onRadiologyButton: ", ex);
		}
	}
	
	public void setRadiologyDlgVisible(boolean visible) {
		if (m_RadiologyDlg != null)
			m_RadiologyDlg.setVisible(visible);
		if (m_ButtonRadiology != null)
			m_ButtonRadiology.setSelected(visible);
	}

	protected void onAdjustLevels() {
		m_CurrentUI.onAdjustLevels();
	}
	
	public void onMeasureMode(AbstractButton button, int mode) {
		
		// Selecting any measure button also turns on the lines button.
		if (button.isSelected())
			m_ButtonShowOLns.setSelected(true);
			
		// mode 1 keeps the angle button, modes 2 and 3 keep the length button
		if (mode != 1)
			m_ButtonMeasureAngle.setSelected(false);
		if (mode != 2 && mode != 3)
			m_ButtonMeasureLength.setSelected(false);
		
		m_CurrentUI.onMeasureMode(button.isSelected(), mode);
	}

	public CView3d createRadiologyView(String radiologyFinding) {
		if (m_VoxelCube.getCImage() == null)
			return null;
		
		CView3d view =	m_CurrentUI.createRadiologyView(radiologyFinding);
		
		// The view returned by the controller replaces the local one.
		view = m_ImageController.addRadiologyView(view);
		
		return view;
	}

	public boolean setRadiologyView(int viewID) {
		
		boolean success = false;
		
		try {
			CView3d  view = null;

			CImage curImage = m_VoxelCube.getCImage();
			if (curImage != null)
				view = curImage.getView3d(viewID);
			if (view != null) {
				if (view.getViewType() == 7) {
					// The attribute's letter picks the tab: E goes to 1, P to 2, C to 3 (sectional
					// or implant) and T to 4. The letters other than E also need their feature
					// flag. The view is applied only when a tab was selected.
					ViewAttrib uiKeyAttr = view.getViewAttribute(28);
					String uiKey = (String)uiKeyAttr.getStringValue();
					if (uiKey.equals("E")) {
						m_TabbedPane.setSelectedIndex(1);
						success = true;
					}
					else if (uiKey.equals("P") && m_PanoramicEnabled) {
						m_TabbedPane.setSelectedIndex(2);
						success = true;
					} else if (uiKey.equals("C") && m_SectionalEnabled) {
						m_TabbedPane.setSelectedIndex(3);
						success = true;
					} else if (uiKey.equals("C") && m_ImplantEnabled) {
						m_TabbedPane.setSelectedIndex(3);
						success = true;
					} else if (uiKey.equals("T") && m_TMJEnabled) {							
						m_TabbedPane.setSelectedIndex(4);
						success = true;
					}
					
					if (success)
						m_CurrentUI.setView(view, true, true);
				}
			} else {
				System.out.println("Img3dModule: setRadiologyView: cannot find radiology view ID " + viewID + " for current cimage");
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("Img3dModule: setRadiologyView, Exception : ", ex);
			RxLogWriter.writeAllStackTraces();
			ex.printStackTrace();
		}
		return success;
	}

	public void storeCurrentCImage() {

		if (m_VoxelCube != null)
			if (m_VoxelCube.getCImage() != null) {
				// The current view is stored before the image is updated, so the update includes
				// it.
				m_ImageController.storeCurrentView();
				m_ImageController.updateImage(this, m_VoxelCube.getCImage());
		}
	}

	public void onSave3DView() {

		String[] vals = null;
		String inputs = new String();

		Object input = JOptionPane.showInputDialog(this, ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,
				ResImg3D.MSG_SAVE_3D_VIEW_TITLE, JOptionPane.QUESTION_MESSAGE, null, vals, inputs);
		if (input != null) {
			// The colon separates the view name from the UI key, so it is removed from user input.
			// For example, "a:b" saved from UI "E" is stored as "a b:E".
			input = ((String) input).replaceAll(":", " ");
			inputs = (String) input + ":" + m_CurrentUI.getUIKey();

			if (inputs != null && inputs.trim().length() > 0) {

				LinkedList<CView3d> views = m_ImageController.getViews(m_VoxelCube, true);

				boolean dup = false;

				// The full stored name, including the UI key, is compared, so the same name can be
				// saved once per UI.
				for (CView3d view : views) {

					if (view != null) {
						if (view.getViewName() != null) {
							if (view.getViewName().equals(inputs)) {
								dup = true;
								break;
							}
						}
					}
				}
				if (!dup) {

					CView3d view = new CView3d(m_CurrentUI.getOrientation().getView(m_CurrentUI));
					view.setViewName(inputs);
					view.setViewType(1);
					view.setViewAttributes(m_CurrentUI.getViewAttributes(view.getViewID(), true));

					m_ImageController.addVoxelCubeView(view, 1);
				}

				if (dup)
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME,
							JOptionPane.ERROR_MESSAGE);

			}

		}
	}
}
