package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.cam.IRMIEventListener;
import renvitec.types.IImgLoaderListener;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PlanChooserDlg;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_dr.iclient.IDentalRecordServices;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CStudyImage;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.PlanImage;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_resource.types.CPatient;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {
	// ===================== data  ============================
	// required parent components
	protected IImagingProxy m_ImagingProxy;
	protected Frame m_MainFrame;
	private DentalUnit m_GarreRexUnit;
	// module data changing state
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	private LinkedList<CImagingPlan> m_AcceptedPlans;
	// sub-panels
	protected JPanel m_ToolBarPanel;
	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected MainImageFrame m_ImageFrame;
	// services offered by other modules
	public IDentalRecordServices m_DentalRecordServices;

	// DEBUG: if set, all GARREREXEvents are sent to remote machine running cam server via RMI
	IRMIEventListener m_RMIEventListener = null;
	// debug camera issues
	volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;

	/**
	 * Returns null when there are no accepted plans, no plan has a free image of the type, or the
	 * chooser is cancelled. The chooser is shown even for a single match.
	 */
	private CImagingPlan getPlanForImageType(int imageType, int studyUsage) {
		if (m_AcceptedPlans == null)
			return null;
		int toothMask = 0;
		int templateImageID = 0;

		CImagingPlan cimagingPlan = null;
		ArrayList<CImagingPlan> cplans = new ArrayList<CImagingPlan>(m_AcceptedPlans.size());
		for (CImagingPlan cplan : m_AcceptedPlans) {
			// skip plans whose template usage does not match the requested study usage
			if ((studyUsage == 1 && cplan.getPlan().getTemplateID() == 0) ||
				(studyUsage == 2 && cplan.getPlan().getTemplateID() > 0))
				continue;
			PlanImage planImage = cplan.findFreeImage(imageType, 0, 0);
			if (planImage != null) {
				cimagingPlan = cplan;
				cplans.add(cplan);
			}
		}
		if (cplans.size() > 0)
			cimagingPlan = getSelectedPlan(cplans);
		return cimagingPlan;
	}

	private CImagingPlan getSelectedPlan(ArrayList<CImagingPlan> cplans) {
		PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame,null,cplans);
		planChooserDlg.setVisible(true);
		// Any return value other than 0 yields null.
		if (planChooserDlg.getReturnValue() == 0)
			return planChooserDlg.getSelectedPlan();
		else
			return null;
	}

	/**
	 * update imaging plan in database and in the list of accepted plans
	 * @param capturedImages list of captured images
	 * @param cplan imaging plan to be updated
	 * @return the updated imaging plan
	 */
	private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages, CImagingPlan cplan, CStudy cstudy) {
		// update plan in database
		int planID = cplan.getPlan().getPlanID();
		// A plan ID of 0 means the plan is not stored yet, so it is inserted. Otherwise a clone is
		// passed along with the original.
		if (planID == 0)
			cplan = insertImagingPlan(m_MainFrame, cplan);
		else {
			CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
			cplan = updateImagingPlan(m_MainFrame, cplan, newCPlan);
		}
		CImagingPlan oldPlan = null;
		// The search uses the ID from before the insert or update and stops at the first match. If
		// nothing matches, the list is left unchanged.
		search:
		{
			if (m_AcceptedPlans != null) {
				CImagingPlan cp;
				for (Iterator iterator = m_AcceptedPlans.iterator(); iterator.hasNext();) {
					cp = (CImagingPlan) iterator.next();
					if (cp.getPlan().getPlanID() == planID) {
						oldPlan = cp;
						break search;
					}
				}
			}
		}
		if (oldPlan != null) // remove old plan from accepted (e.g., previous images) and add new
		{
			m_AcceptedPlans.remove(oldPlan);
			// The updated plan goes to the front of the accepted list.
			m_AcceptedPlans.addFirst(cplan);
		}
		return cplan;
	}

	private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
		CStudy cstudy = null;
		ImagingPlan plan = cimagingPlan.getPlan();
		int studyID = plan.getStudyID();
		int templateID = plan.getTemplateID();
		// A stored study is looked up in the loaded image context first.
		if (studyID > 0)
			cstudy = m_ImgContext.getCStudy(studyID);
		// Otherwise a new, unsaved study is built from the template for the current patient, which
		// must not be null here. On a database error a dialog is shown and null is returned.
		if (cstudy == null && templateID > 0) {
			try {
				CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
				if (ctemplate != null) {
					Study study = new Study();
					study.setPatientID(m_CPatient.getPersonID());
					study.setTemplateID(templateID);
					cstudy = new CStudy(study, ctemplate);
				}
			}
			catch (Throwable e) {
				JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		return cstudy;
	}

	private boolean isPatientPregnant() {
		boolean isPregnant = false;

		// Defaults to not pregnant when there is no patient or no dental record service.
		if (m_CPatient != null && m_DentalRecordServices != null)
			isPregnant = m_DentalRecordServices.isPatientPregnant();
		return isPregnant;
	}

	private int getPrimaryToothMask() {
		int mask = 0;

		// Defaults to 0 when there is no patient or no dental record service.
		if (m_CPatient != null && m_DentalRecordServices != null)
			mask = m_DentalRecordServices.getPrimaryTeethMask();
		return mask;
	}

	/**
	 * set study layout for image frame
	 * @param cstudy selected study
	 */
	public void setStudyLayout(CStudy cstudy) {
		// The study must have a template.
		CTemplate ctemplate = cstudy.getCTemplate();
		LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();

		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);
		// first load full sized images of all study images
		for (CTemplateImage ctimage : ctimages) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();

			if (cstudyImages != null) {
				for (CStudyImage csimage : cstudyImages) {
					CDecodedImage cdimage = csimage.getCDecodedImage();

					if (cdimage != null)
						getFullSizedImage(cdimage);
				}
			}
		}
		m_ImageFrame.setStudyLayout(cstudy);
		setCursor(UITools.DEFAULT_CURSOR);
	}

	/**
	 * add single image to current study in master frame
	 * @param cdimage the image to be added
	 */
	private void addImageToFrame(CDecodedImage cdimage) {
		// A single image is added only if its full-sized image loaded. The stack version adds
		// every image regardless.
		if (getFullSizedImage(cdimage))
			m_ImageFrame.addImageToFrame(cdimage);
	}

	/**
	 * add several images to current study in master frame
	 * @param cdimageStack the stack of image to be added
	 */
	private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
		boolean ok = true;

		for (CDecodedImage cdimage : cdimageStack) {
			if (!getFullSizedImage(cdimage))
				ok = false;
		}
		m_ImageFrame.addImageToFrame(cdimageStack);
	}

	/**
	 * get image evaluation abbr. (akze) from dental record service for image set
	 * @param images array of imagaes
	 * @see #setImageEvaluations()
	 */
	private void setImageEvaluations(ArrayList<CDecodedImage> images) {
		if (images != null && m_DentalRecordServices != null) {
			for (CDecodedImage cdimage : images) {
				String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(), m_ImgContext.getCStudies());
				cdimage.setEvaluationText(text);
			}
		}
	}

	/**
	 * get image evaluation abbr. (akze) from dental record service for all images in all set
	 * @see #setImageEvaluations(ArrayList)
	 */
	private void setImageEvaluations() {
		setImageEvaluations(m_ImgContext.getImages(1));
		setImageEvaluations(m_ImgContext.getImages(3));
		setImageEvaluations(m_ImgContext.getImages(7));
		setImageEvaluations(m_ImgContext.getImages(2));
		setImageEvaluations(m_ImgContext.getImages(4));
	}
	// ==================== inner classes ===========================

	/**
	 * inner class listening to GARREREX events
	 * this listener runs when there is a running GARREREX connection only!
	 * it will filter all interesting events and map it into interest of this imaging module
	 */
	class GarreRexListener implements DentalUnitEventListener {

		public void eventReceived(DentalUnitEvent de) {
			// extra debug mode for RMI: send all events
			if (XRayModule.this.m_RMIEventListener != null) {
				try {
					System.out.println("XRayModule:GarreRexListener:Sending DentalUnitEvent through RMI:" + de.getWhat());
					XRayModule.this.m_RMIEventListener.eventReceived(de.getSource(), de.getWhat(), de.getValue(), de.isUpdateEvent());
				}
				catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				// In RMI debug mode events are only forwarded, never handled here, including a
				// lost connection.
				return;
			}
			// determine if this is an event we are running for
			int type = de.getWhat();

			switch (type) {
				// After a lost connection this listener is detached and the unit dropped, so no
				// more events arrive from it.
				case 13:
					// connection to the dental unit lost
					if (XRayModule.this.m_GarreRexUnit != null)
						XRayModule.this.m_GarreRexUnit.removeEventListener(this);
					XRayModule.this.m_GarreRexUnit = null;
					RxLogWriter.writeLogMsg("Connection to dental unit lost", true);
					break;
				case 20:
					// launch the intra oral cam client
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (XRayModule.this.m_CPatient != null) {
								if (XRayModule.this.m_IntraCamActive || XRayModule.this.m_IntraCamLaunching) {
									System.out.println("XRayModule:GarreRexListener: intra cam already launching or currently active");
									return; // launch is already in processing procedure
								}
								XRayModule.this.onCaptureCam();
							}
						}
					});
					break;
				default:
					break;
			}
		}
	}

	/** inner class handling resize of module frame */
	protected class ModuleAdapter extends ComponentAdapter {

		/**
		 * called if the main frame is resized; recalculates sizes of overview and image panels
		 * @param e
		 */
		public void componentResized(ComponentEvent e) {
			if (XRayModule.this.m_ImageFrame != null) {
			}

			// The overview keeps its minimum height and the upper panel takes the rest. For
			// example, a module 800 high with an overview of 150 puts the upper panel at 0..650
			// and the overview at y 650.
			int ho = XRayModule.this.m_OverviewPanel.getMinimumSize().height; // lower panel fixed height
			Dimension size = XRayModule.this.getSize();
			Dimension lower = new Dimension(size.width, ho);
			Dimension upper = new Dimension(size.width, size.height - ho);

			XRayModule.this.m_UpperPanel.setBounds(0,0,upper.width,upper.height);
			XRayModule.this.m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
		}

		public void componentMoved(ComponentEvent e) {
			System.out.println("XRayModule / Component Moved");
		}
	}

	/**
	 * helper method: start new thread to load the images for the current patient.
	 * if the new thread gets the data, the panel observing image changes in XRayModule will be updated.
	 * @param refresh if set, load images from database, not cache
	 */
	private void startImageLoader(boolean refresh) {
		// The toolbar stays hidden until the loader thread shows it again. With no patient it is
		// never shown.
		m_ToolBarPanel.setVisible(false);
		final boolean bRefresh = refresh;
		CPatient patientToLoad = m_CPatient;
		if (patientToLoad == null)
			return;
		// The thread is created on the event thread, so ImgLoader construction and initLoading run
		// there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					ImageLoaderThread loaderThread = new ImageLoaderThread(patientToLoad, bRefresh);
					loaderThread.start();
				}
				catch (Throwable e) {
					RxLogWriter.writeLogMsg("Failed to create image loader thread", e);
					RxLogWriter.writeAllStackTraces();
				}
			}
		});
	}

	/**
	 * inner class for loading images in an extra thread
	 */
	private class ImageLoaderThread extends Thread implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private ProgressMonitor m_ProgressMonitor;
		private boolean m_Refresh; // load images from database, not cache

		ImageLoaderThread(CPatient cpatient, boolean refresh) {
			super("ImageLoaderThread " + RxTimeTools.getDateTimeString());
			m_ImgLoader = new ImgLoader(cpatient);
			m_ImgLoader.initLoading();
			m_Refresh = refresh;
			setPriority(Thread.NORM_PRIORITY);
		}

		/**
		 * A progress monitor exists only when there is at least one image. With none,
		 * setNumImagesLoaded only refreshes the previews.
		 */
		public void setNumImages(int nImg) {
			if (nImg > 0) {
                m_ProgressMonitor = new ProgressMonitor(XRayModule.this.getMainPanel()
                        , ResImg.L_LOADING_IMAGES
                        , ResImg.L_PLEASE_WAIT
                        , 0
                        , nImg);
			}
		}

		public void setNumImagesLoaded(int nLoaded) {
			if (m_ProgressMonitor != null)
				m_ProgressMonitor.setProgress(nLoaded);
			// Previews are redrawn after every loaded image, not just at the end.
			XRayModule.this.m_OverviewPanel.previewImages(m_ImgLoader); // preview in all instances
		}

		@Override
		public void run() {
			// The patient ID is taken before loading so the results can be dropped if the module
			// switched to another patient while this thread ran.
			int nPatientID = m_ImgLoader.getPatientID(); // this is used to check if someone changed patients in between
			try {
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			}
			catch (Throwable ex) {
				// On failure the partially loaded loader still replaces the context, but only for
				// the same patient. The toolbar is shown again and the error is reported.
				if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
					m_ImgContext = m_ImgLoader; // partial objects
				Frame frame = m_MainFrame;
				ex.printStackTrace(System.out);
				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The loader becomes the module's image context only while the same patient is still
			// selected. Otherwise the toolbar is just shown again.
			if (m_CPatient != null && nPatientID == m_CPatient.getPersonID()) // still on the same patient
			{
				XRayModule.this.m_ImgContext = m_ImgLoader;
				// Evaluation texts are set on this thread before the overview is refreshed, so the
				// overview already shows them.
				setImageEvaluations(); // set images eval flag
				// The overview, toolbar and listener updates are posted to the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						boolean resetImageFrame = true;
						setOverviewImages(resetImageFrame);
						XRayModule.this.m_ToolBarPanel.setVisible(true);
						notifyImageLoadListeners(m_ImgLoader);
					}
				});
			}
			else
				XRayModule.this.m_ToolBarPanel.setVisible(true);
		}
	}
}
