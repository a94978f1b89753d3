package renvitec.module;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.archive.ArchiveTools;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import romexis_client_dr.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import romexis_lib_dr.iclient.IDentalRecordServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.PlanImage;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

import romexisdidapiw.DidapiWrapper;

/**
 * The X-ray imaging module. It keeps the patient's image context, opens images in the main image
 * frame, shows the overview popup, looks up DICOM AEs, handles imaging plans and notifies image
 * load listeners.
 */
public class XRayModule extends RxPanel implements
			IRxImagingModule, 
			IImagingServices,
			IImgOverviewListener
{
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	public CLocalSettings m_CLocalSettings;
	
	/**
	 * Duplicates are allowed: a listener registered twice is notified twice, and each remove takes
	 * out one entry.
	 */
	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();

	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;

	protected CUser m_CUser;
	
	/**
	 * Static, so one wrapper is shared by every module instance.
	 */
	public static DidapiWrapper m_DidapiWrapper = null;
	
	private CDicomAe m_PrinterAE, m_StorageAE;
	
	private JDialog m_OverviewDialog;
	private ImgOverviewPanel m_OverviewPopup;
	protected ImgOverviewPanel2 m_OverviewPanel;
	
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	
	protected MainImageFrame m_ImageFrame;
	
	public IDentalRecordServices m_DentalRecordServices;
	
		
	public void overviewPopup()
	{
		Rectangle mainr = m_MainFrame.getBounds();		
		// A non-null popup means the dialog from an earlier call is still in use and is only
		// re-positioned and shown.
		if(m_OverviewPopup != null)
		{
			int h = m_OverviewPopup.getMinimumSize().height;
			// The dialog keeps the frame's width and sits at its bottom. For a frame 1000 high and
			// a panel minimum height of 200, it gets y 800 and height 200. The y comes from the
			// frame's height alone, not from its own y.
			int o = mainr.height - h;
			mainr.height = h;
			mainr.y = o;
				
			m_OverviewDialog.setBounds(mainr);
			m_OverviewDialog.setVisible(true);
		}
		else
		{
			m_OverviewDialog = new JDialog(m_MainFrame, "Planmeca Romexis",
								false); 
			// This static hint applies to JDialogs created after the call, not to the one created
			// above.
			JDialog.setDefaultLookAndFeelDecorated(false);
			Container c = m_OverviewDialog.getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.X_AXIS));
			c.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			
			m_OverviewPopup = new ImgOverviewPanel(
								m_App,
								m_IntraNavigatorState,
								this,
								true,
								false);
			
			m_OverviewDialog.add(m_OverviewPopup);
			
			int h = m_OverviewPopup.getMinimumSize().height;
			int o = mainr.height - h;
			mainr.height = h;
			mainr.y = o;
			
				new AbstractAction("Close") {
					public void actionPerformed(ActionEvent e)
					{
						m_OverviewDialog.setVisible(false);
						m_OverviewPopup = null;
					}
				};
				m_OverviewDialog.addWindowListener(new java.awt.event.WindowListener()
				{
					public void windowDeactivated(java.awt.event.WindowEvent e)
					{
					}
					public void windowActivated(java.awt.event.WindowEvent e)
					{
					}
					public void windowDeiconified(java.awt.event.WindowEvent e)
					{
					}
					public void windowIconified(java.awt.event.WindowEvent e)
					{
					}
					public void windowClosing(java.awt.event.WindowEvent e)
					{
					}
					public void windowOpened(java.awt.event.WindowEvent e)
					{
					}
					public void windowClosed(java.awt.event.WindowEvent e)
					{
						// Clearing the popup makes the next overviewPopup() build a new dialog
						// instead of showing this one again.
						m_OverviewPopup = null;
					}
				});
				
			m_OverviewDialog.pack();
			// Bounds set after pack() override the packed size.
			m_OverviewDialog.setBounds(mainr);			
			// The popup is filled only when images are already loaded.
			if(m_ImgContext != null && m_ImgContext.imagesLoaded())
						m_OverviewPopup.setImages(m_ImgContext, true); 			
			m_OverviewDialog.setAlwaysOnTop(true);
			m_OverviewDialog.setVisible(true);
		}
	}
	
	
	private void notifyImageLoadListeners()
	{
		notifyImageLoadListeners(m_ImgContext);
	}


	private void notifyImageLoadListeners(final ImgContext context)
	{
		// Notify from a copy of the list because a listener
		// may unregister itself during the notification.
		LinkedList<IImageLoadListener> notifyList = new LinkedList<IImageLoadListener>(
					m_ImgLoadListeners);
		for(IImageLoadListener listener : notifyList)
		{
			listener.imagesLoaded(context);
		}
	}
	
	
	/**
	 * Tells whether capture through DIDAPI is available: it is enabled in
	 * the local settings, this is not a viewer module and a wrapper exists.
	 * 
	 * @return true when available, false otherwise.
	 */
	public boolean isDidapiAvailable()
	{
		boolean b = (CLocalSettings.getIntVal(34) == 1);
		// Viewer modules never capture, even when the shared wrapper exists.
		return (this instanceof XRayViewerModule) == false && m_DidapiWrapper != null && b;
	}
	
	
	/**
	 * Reprocesses the given raw image file into the processed file
	 * with the given format. A failure is logged.
	 */
	public int applyImageReprocessing(String rawfilename, String processedfilename, short format)
	{
		// There is no null check, so m_DidapiWrapper must be set, as isDidapiAvailable requires.
		// Only 1 counts as success; any other code is logged and returned as is.
		int ret = m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format);
		if(ret != 1)
			RxLogWriter.writeLogMsg("Image reprocessing " +
					"for file " + rawfilename + " failed with errorcode: " + ret);

		return ret;
	}
	
	
	/**
	 * Use the tools method to get the params from didapi.
	 */
	public LinkedList<ImageParam> getParamsFromDidapi()
	{
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}


	@Override
	public void registerImageLoadListener(IImageLoadListener listener)
	{
		m_ImgLoadListeners.add(listener);
	}


	@Override
	public void removeImageLoadListener(IImageLoadListener listener)
	{
		m_ImgLoadListeners.remove(listener);
	}


	public void refreshImageList(boolean changeModule)
	{
		refreshImageList();
		if(changeModule)
		{
			boolean force = true;
			m_App.selectModule(this, force);
		}
	}


	public void refreshImageList()	
	{
        boolean refresh = true;
        m_ImageFrame.resetLayout(2);
		startImageLoader(refresh);
	}


	public boolean getFullSizedImage(CDecodedImage cdimage)
	{
		{	
			CImage cimage = cdimage.getCImage();
			// Only non-archived thumbnails are fetched; a full-sized or archived image returns
			// true with nothing changed.
			if(cimage.isThumbnail() && ! cimage.isArchived())
			{
				// keep the old thumbnail here,
				//	it may be re-used.
				cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
				boolean getPixels = true;
				boolean getThumbnail = false;
				CImage fullSizedImage = null;
				try {
					fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
				}
				catch(Throwable e) {
					String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(m_MainFrame, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
				// A decode failure returns before cimage is touched, so the image stays a
				// thumbnail and can be fetched again.
				try {
					boolean resetImageArr = true;
					cdimageFS.decode(resetImageArr);
				}catch (Throwable e) {
					String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(m_MainFrame, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
	
				cimage.updateContents(fullSizedImage);
				
				BufferedImage image = cdimageFS.getOrigImage();
				cdimage.setImage(image);
				// From here the CImage holds the full-sized contents and is marked as not a
				// thumbnail. A failure in regenerateImage below still returns false, but a later
				// call will not fetch this image again.
				cimage.setIsThumbnail(false);
				// re-generate the image from the full-sized pixels
				try {
					System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
					cdimage.regenerateImage();
				}catch (Throwable e) {
					String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(m_MainFrame, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				m_OverviewPanel.m_Resize = true;
				m_OverviewPanel.repaint();

				// Refresh the overview of the dental record module also.
				//  NOTE: IT'S ANOTHER OVERVIEW PANEL INSTANCE - NOT SAME AS IN ABOVE.
				if(m_DentalRecordServices != null)
				{
					DentalRecord dr = (DentalRecord)m_DentalRecordServices.getDentalRecord();
					if(dr != null)
					{
						Object ov = dr.getDRImaginServices().getOverview();

						// The overview may be either panel type; any other object is left alone.
						if(ov instanceof ImgOverviewPanel)
						{
							ImgOverviewPanel droverview = (ImgOverviewPanel)ov;
							if(droverview != null)
							{
								droverview.m_Resize = true;
								droverview.repaint();							
							}
						}

						if(ov instanceof ImgOverviewPanel2)
						{
							ImgOverviewPanel2 droverview = (ImgOverviewPanel2)ov;
							if(droverview != null)
							{
								droverview.m_Resize = true;
								droverview.repaint();								
							}
						}
					}
				}
			}
		}
		
		return true;
	}


	@Override
	public void addImageToView(int imageId, boolean closeOthers)
	{
		// there is the possibility that the
		// images haven't been loaded yet. In this
		// case just create the context.
		if(m_ImgContext == null && m_CPatient != null)
			m_ImgContext = new ImgLoader(m_CPatient);	
		
		if(m_ImgContext != null)
		{
			CDecodedImage existingImage = m_ImgContext
				.findImage(imageId);
			if (existingImage != null)
			{
				// Others are closed before the archived check, so an archived image clears the
				// view even when retrieval is not started.
				if (closeOthers)
					m_ImageFrame.closeAll();
				
				if(existingImage.isArchived())
				{
					boolean selectAfterRetrieval = true;
					askForImageRetrieval(existingImage, selectAfterRetrieval);
				}
				else
				{
					addImageToFrame(existingImage);
					selectionChanged();
				}
			}
		}
	}


	@Override
	public void addImageToView(String smartpanUID, boolean closeOthers)
	{
		// there is the possibility that the
		// images haven't been loaded yet. In this
		// case just create the context.
		if(m_ImgContext == null && m_CPatient != null)
			m_ImgContext = new ImgLoader(m_CPatient);
		
		if(m_ImgContext != null)
		{
			ArrayList<CDecodedImage> stack = m_ImgContext
				.findSmartpanStack(smartpanUID);
			// closeOthers takes effect only when the stack is found; otherwise the open images
			// stay.
			if (stack != null)
			{
				if (closeOthers)
					m_ImageFrame.closeAll();

				addImageToFrame(stack);
				selectionChanged();
			}
			else
			{
				System.out.println("Could not find stack for uid : " + smartpanUID);
			}
		}
	}


	@Override
	public boolean isImageOpen(CDecodedImage cdimage)
	{
		return m_ImageFrame.isImageOpen(cdimage, null);
	}


	public void setSelectedWithImage(CDecodedImage cdimage)
	{
		setSelectedWithImage(cdimage, true);
	}


	public void setSelectedWithImage(CDecodedImage cdimage, boolean changemodule)
	{
		// there is the possibility that the
		// images haven't been loaded yet. In this
		// case just create the context.
		if(m_ImgContext == null && m_CPatient != null)
			m_ImgContext = new ImgLoader(m_CPatient);
		
		CImage cimage = cdimage.getCImage();
		if(cimage.isArchived())
		{
			boolean selectIn2dModule = true;
			boolean startedRetrieving = askForImageRetrieval(cdimage, selectIn2dModule);
			// If retrieval was not started, the module is not switched, but selectionChanged still
			// runs.
			if(startedRetrieving == false)
				changemodule = false;
		}
		else
		{
			if(m_ImgContext != null)
			{
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage
					.getImageInfo()
					.getImageID());
				if(existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				
				// The passed cdimage is opened, even when an image with the same ID was already in
				// the context.
				m_ImageFrame.closeAll();
				addImageToFrame(cdimage);
			}
		}
		
		if(changemodule)
		{
			boolean force = true;
			m_App.selectModule(this, force);
		}
		
		selectionChanged();
	}

	
	public void setBrowserMode(int mode)
	{
		m_OverviewPanel.setBrowserMode(mode);
	}


	public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages)
	{
		// A null list only switches to this module and leaves the open images as they are.
		if(cdimages == null)
		{
			boolean force = true;
			m_App.selectModule(this, force);
			return;
		}
		
		// Archived images are dropped before anything is closed, so an all-archived list closes
		// everything and opens nothing.
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		
		m_ImageFrame.closeAll();
		
		for(CDecodedImage cdimage : validImages)
		{
			// there is the possibility that the
			// images haven't been loaded yet. In this
			// case just create the context.
			if(m_ImgContext == null && m_CPatient != null)
				m_ImgContext = new ImgLoader(m_CPatient);
			
			if(m_ImgContext != null)
			{
				CDecodedImage existingImage = m_ImgContext
					.findImage(cdimage
						.getImageInfo()
						.getImageID());
				if(existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					// The context is re-sorted after every added image, not once at the end.
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				addImageToFrame(cdimage);
			}
		}
		
		boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();
	}


	public void insertCDImages(LinkedList<CDecodedImage> cdimages,
				boolean closePrevious)
	{
		// Unlike setSelectedWithCDImages, this neither switches module nor calls selectionChanged.
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		
		if(closePrevious)
			m_ImageFrame.closeAll();
		
		for(CDecodedImage cdimage : validImages)
		{
			// there is the possibility that the
			// images haven't been loaded yet. In this
			// case just create the context.
			if(m_ImgContext == null && m_CPatient != null)
				m_ImgContext = new ImgLoader(m_CPatient);
			
			if(m_ImgContext != null)
			{
				CDecodedImage existingImage = m_ImgContext
					.findImage(cdimage
						.getImageInfo()
						.getImageID());
				if(existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				addImageToFrame(cdimage);
			}
		}
	}


	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// This runs later on the event thread, so the fields passed here are read when the
				// dialog is built, not when printCDImages was called.
				ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, 
						m_ImageFrame.getMainPanel(),
						m_ClientWorkstation,
						m_BaseProxy,
						m_ImagingProxy,
						m_DentalRecordServices,
						m_CLocalSettings,
						dicom,
						m_App,
						m_IntraNavigatorState, 
						m_ImgContext,
						m_ImageFrame,
						XRayModule.this,
						m_CPatient,
						m_CUser,
						cdimages,
						m_ImageFrame.getSTLSplitter());							
				setupDlg.setVisible(true);
			}
		});
	}
	

	@Override
	public void setSelectedWithImages(final LinkedList<ImageInfo> images)
	{			
		// When no context exists yet, the images are opened by a listener once loading reports.
		// The listener is not stored anywhere, so it cannot be removed, and it runs again on every
		// later load notification, each time closing all open images first.
		if(m_ImgContext == null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
			registerImageLoadListener(new IImageLoadListener()
			{
				@Override
				public void imagesLoaded(ImgContext ctx)
				{
					m_ImageFrame.closeAll();
					for(ImageInfo ii : images)
					{
						CDecodedImage existingImage = ctx.findImage(ii.getImageID());
						if(existingImage != null)
						{
							if(existingImage.getCImage().isArchived()) continue;
							
							addImageToFrame(existingImage);
						}
						else 
						{
							System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
						}
					}
				}
			});
		}
		else
		{		
			for(ImageInfo ii : images)
			{
				CDecodedImage existingImage = m_ImgContext.findImage(ii.getImageID());
				if(existingImage != null)
				{
					if(existingImage.getCImage().isArchived()) continue;
					
					addImageToFrame(existingImage);
				}
				else 
				{
					System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
				}
			}
		}
		
		// The module switch and selectionChanged happen right away, before a deferred listener has
		// opened anything.
		boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();
	}
	
	
	@Override
	public void closeAllImages()
	{
		m_ImageFrame.closeAll();
	}
	
	
	public CDicomAe getPrinterAE(Component source)
	{
		// Only a non-null result is cached, as a clone. A null result is not kept, so the next
		// call asks again.
		if(m_PrinterAE == null)
		{
			m_PrinterAE = DbTools.getDicomAE(
				m_ImagingProxy,
				source,
				171,
				ResImg.L_DICOM_PRINT);
			
			if(m_PrinterAE != null)
			{
				// keep a clone of the fetched AE
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);	
			}
		}
		
		return m_PrinterAE;
	}
	
	
	public CDicomAe getStorageAE(Component source)
	{
		// Unlike the printer AE, this is fetched on every call and overwrites the stored value.
		m_StorageAE = DbTools.getDicomAE(
			m_ImagingProxy,
			source,
			170,
			ResImg.L_DICOM_STORAGE);
		
		return m_StorageAE;
	}
	
	
	/**
	 * Asks the imaging plan creation template from user and returns
	 * the created CImagingPlan when OK was pressed, null when otherwise.
	 * 
	 * @return The created CImagingPlan or null.
	 */
	public CImagingPlan requestTemplate(Frame parent, Component source)
	{
		boolean siteSelectionEnabled = true;
		
		StudySelectionDlg studySelectionDlg = new StudySelectionDlg(
				parent,
				"Select Template for Imaging Plan",
				true,
				false);
		if (source != null) studySelectionDlg.setLocationRelativeTo(source);
		
		boolean getStudies = false;
		boolean getTemplates = true;
		if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true))
		{
			studySelectionDlg.setVisible(true);
			
			if(studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION)
			{
				CStudy cstudy = studySelectionDlg.getSelectedStudy();
				if(cstudy != null)
				{					
					CTemplate ctemplate = cstudy.getCTemplate();
					
					ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());
					LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					
					boolean selection = ctemplate.isSelection();
					LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					// A template without an image list yields null, the same as cancel; an empty
					// list yields a plan with no images.
					if(ctemplateImages != null)
					{
						for(CTemplateImage ctimage : ctemplateImages)
						{
							// For a selection template, only the images marked selected become
							// plan images.
							if(selection && ! ctimage.isSelected()) continue;
							
							PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							
							planImages.add(planImage);
						}
						
						return new CImagingPlan(plan, planImages);
					}
				}
			}
		}
		
		return null;
	}


	/**
	 * Inserts the given CImagingPlan to server.
	 * 
	 * @param cplan The plan to insert
	 */
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cplan)
	{
		// Returns null on any failure, after printing the trace and showing the error; callers
		// must treat null as failure.
		try
		{
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		return null;
	}


	/**
	 * Updates the imaging plan info with the given values at server.
	 * 
	 * @param old_cplan The plan before the update
	 * @param new_cplan The updated plan
	 */
	public CImagingPlan updateImagingPlan(Frame parent,
				CImagingPlan old_cplan,
				CImagingPlan new_cplan)
	{
		try
		{
			ImagingPlan plan = new_cplan.getPlan();
			// A zero expiry date is replaced with the current date before sending. The change
			// stays in new_cplan's plan even if the update fails.
			if(plan.getExpiryDate() == 0)
				plan.setExpiryDate(RxTimeTools.getDateInt());
			
			new_cplan = m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		return null;
	}


	/**
	 * Selects imaging plans based on the given filter values.
	 * 
	 * @param plan The filter values, see ImagingPlan-struct
	 * @return List of imaging plans or null on error.
	 */
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent,
				ImagingPlan plan)
	{
		LinkedList<CImagingPlan> cplan = null;
		try
		{
			// Plans are selected whether accepted or not.
			final boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS + "\n" +
								e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		return null;
	}


	@Override
	public ArrayList<CStudy> getStudies()
	{
		// Null until a context exists.
		if(m_ImgContext == null)
			return null;
		
		return m_ImgContext.getCStudies();
	}
	
	
	@Override
	public String getTemplateName(int templateID)
	{
		// A non-positive template ID skips the server lookup and gives an empty name.
		if(m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateName(templateID, m_ImagingProxy);
		
		return "";
	}
	
	
	@Override
	public int getTemplateImageCount(int templateID)
	{
		// A non-positive template ID skips the server lookup and gives 0.
		if(m_ImgContext != null && templateID > 0)
			return m_ImgContext.getTemplateImageCount(templateID, m_ImagingProxy);
		
		return 0;
	}

}
