package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.archive.ArchiveTools;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import romexis_client_dr.radiology.RadiologyController;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Imaging module that owns the image context, the main image frame and the overview panels. It
 * keeps them in step after view, move, delete and inactivate actions.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {

    protected IImagingProxy m_ImagingProxy;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    protected CPatient m_CPatient = null;
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    
    // adds the retrieved images to the image frame once the image list has been reloaded
    private class LTARetrieveListener implements IImageLoadListener {

        private LinkedList<ImageInfo> m_imageList;
        
        public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve) {
            m_imageList = imagesToRetrieve;
        }
        @Override
        public void imagesLoaded(ImgContext ctx) {
            // Images missing from the reloaded context are logged and skipped. Those still
            // archived after retrieval are skipped silently.
            for (ImageInfo ii : m_imageList) {
                CDecodedImage existingImage = ctx.findImage(ii.getImageID());
                if (existingImage == null) {
                    // could not be found from the context, skip it
                    System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());                
                } else {
                    // only images that are no longer archived are added
                    if (!existingImage.getCImage().isArchived()) {                    
                        addImageToFrame(existingImage);                    
                    }
                }
            }
            // the listener is used only once
            removeImageLoadListener(this);
        }        
    }

    public void viewSelected(boolean studyView) {
        // With no context, or with images not yet loaded, the method does nothing.
        if (m_ImgContext != null && m_ImgContext.imagesLoaded()) {
            try {
                // create a new array for all images
                LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
                // Groups are appended in this order, then the study or navigator images, and the
                // list keeps that order.
                allImages.addAll(m_ImgContext.getImages(1));
                allImages.addAll(m_ImgContext.getImages(2));
                allImages.addAll(m_ImgContext.getImages(4));
                allImages.addAll(m_ImgContext.getImages(7));
                allImages.addAll(m_ImgContext.getImages(5));

                if (studyView) {
                    allImages.addAll(m_ImgContext.getImages(3));
                } else { 
                    // Outside study view the intra navigator selection takes the place of the
                    // getImages(3) images.
                    allImages.addAll(m_IntraNavigatorState.getImageSelection());
                }
                // keep only the selected images
                allImages = keepOnlySelected(allImages);
                // check for archived images
                LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
                // ask if the user wants to retrieve them
                boolean retrieve = false;
                // An empty archived list skips the question and falls through to the view branch
                // with all selected images.
                if (archivedImages.size() > 0) {
                    String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
                    if (JOptionPane.showConfirmDialog(this, msg, ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        retrieve = true;
                    }
                } 
                // attempt retrieval and build the selection list
                if (retrieve){
                    // In this branch the selected non-archived images are not viewed directly.
                    // Only the archived images and those already open are added once the reload
                    // finishes. If nothing was retrieved, the view stays as it was.
                    int successCount = retrieveImages(archivedImages);                    
                    if (successCount > 0){
                        LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
                        // first the archived images
                        for (CDecodedImage cdi: archivedImages) {
                            imagesToSelect.add(cdi.getImageInfo()); 
                        }	
                        // then the images already open in the frame
                        LinkedList<CDecodedImage> openImages = m_ImageFrame.getImageList();
                        if (openImages != null) {
                            for (CDecodedImage openIm : openImages) {
                                imagesToSelect.add(openIm.getImageInfo());
                            }
                        }
                        // register the listener to add the images after loading is complete
                        LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
                        // The listener is registered before refreshImageList so the reload it
                        // starts reaches it. It then adds each listed image that is no longer
                        // archived and removes itself.
                        registerImageLoadListener(listener);
                        refreshImageList(); 
                    } 
                } else {
                    allImages = ArchiveTools.removeArchivedImages(allImages);
                    m_ImageFrame.resetCursor();
                    setCursor(UITools.WAIT_CURSOR);
                    viewSelected(allImages);                            
                    // clear overview selection
                    m_OverviewPanel.clearSelection();
                    if (m_OverviewPopup != null) {
                        m_OverviewPopup.clearSelection();
                    }
                }
            } catch (Exception e) {
                // Exceptions are only printed. The repaint and default cursor below still run, so
                // the wait cursor is always undone.
                e.printStackTrace();
            }  
            repaint();
            setCursor(UITools.DEFAULT_CURSOR);        
        }
    }    


    public void viewStudy(CStudy cstudy) {
        if (cstudy != null) {
            setStudyLayout(cstudy);
            // make sure we bring the main frame into view
            if (m_OverviewPopup != null) {
                m_OverviewDialog.setVisible(false);
                // Restoring and raising the main frame is queued on the event thread, so it runs
                // after the events already pending, including the dialog hide.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_MainFrame.setExtendedState(Frame.NORMAL);
                        m_MainFrame.toFront();
                    }
                });
            }               
        }
    }

    public boolean deleteStudy(CStudy cstudy) {
        // check general permission
        if (!m_CUser.hasPermission(78)) {
            // Without permission 78, approval by a user who has it stands in for the confirmation;
            // no separate yes/no is asked then.
            LoginDialog approveDlg = new LoginDialog(m_MainFrame,
                    m_App.getResourceProxy(), true, true,
                    ResImg.L_APPROVAL_FOR_DELETE_STUDY,
                    RxText.T_ERR_APPROVAL, true, false);
            CUser cuser = approveDlg.getApproval(this);
            if ((cuser == null) || (!cuser.hasPermission(78))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY,
                        RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } else {
            int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        // delete study with images
        try {
            Study study = cstudy.getStudy();
            // The server delete comes first. If it throws, the local context and views are left
            // untouched.
            m_ImagingProxy.deleteStudy(study);
            m_ImgContext.removeStudy(study.getStudyID());
            // remove images from thumbnailpanel and mainimageframe
            m_ImageFrame.resetLayout(2);
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } catch (Throwable e) {
            String msg = ResImg.E_DELETE_STUDY + " " + cstudy.getStudy().getStudyID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public boolean moveImage(Component source, CDecodedImage cdimage) {
        // Wraps the single image in a one-element stack, so both paths share the same permission,
        // selection and update steps.
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = moveImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }
    
    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
        // check general permission
        if (!m_CUser.hasPermission(76)) {
            // Approval is asked only when the current user lacks permission 76. With it, no
            // confirmation comes before the patient selection.
            LoginDialog approveDlg = new LoginDialog(m_MainFrame,
                    m_App.getResourceProxy(), true, true,
                    ResImg.L_APPROVAL_FOR_MOVE_IMAGE,
                    RxText.T_ERR_APPROVAL, true, false);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if ((cuser == null) || (!cuser.hasPermission(76))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_MOVE,
                        ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }                
        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy());
        patientSelectionDlg.setVisible(true);
        // Any return value other than 0 cancels the move.
        if (patientSelectionDlg.getReturnValue() != 0) {
            return false;
        }
        // move image to the selected patient
        CPatient cpatient = patientSelectionDlg.getSelectedPatient();
        // Moving to the same patient is refused before any image is touched. This needs m_CPatient
        // to be set.
        if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
            JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        for(int i = 0; i < cdimageStack.size(); i++) {
        	CDecodedImage cdimage = cdimageStack.get(i);
			// clear also study attributes
			try {
				ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib(4);
				if (aStudyInstanceUID != null) {
				    ImageAttrib aNewStudyInstanceUID = new ImageAttrib(aStudyInstanceUID);
				    aNewStudyInstanceUID.setStatus(3);
				    aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
				    aNewStudyInstanceUID.setUpdatedDate(0);
				    aNewStudyInstanceUID.setUpdatedTime(0);
				    m_ImagingProxy.updateImageAttrib(aStudyInstanceUID, aNewStudyInstanceUID);
				}
			    ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib(16);
			    if (aSeriesInstanceUID != null) {
		            ImageAttrib aNewSeriesInstanceUID = new ImageAttrib(aSeriesInstanceUID);
		            aNewSeriesInstanceUID.setStatus(3);
		            aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
		            aNewSeriesInstanceUID.setUpdatedDate(0);
		            aNewSeriesInstanceUID.setUpdatedTime(0);
		            m_ImagingProxy.updateImageAttrib(aSeriesInstanceUID, aNewSeriesInstanceUID);
			    }
			    // set attribute 102 to 1
			    ImageAttrib attr =  cdimage.getCImage().getAttrib(102);
			    if (attr != null) {
			    	// Skipped when the value is already 1, so no update is sent for it.
			    	if (attr.getIntValue() != 1) {
					    ImageAttrib aNewattr = new ImageAttrib(attr);
					    aNewattr.setIntValue(1);
					    aNewattr.setUpdatedBy(m_CUser.getPersonID());
					    aNewattr.setUpdatedDate(0);
					    aNewattr.setUpdatedTime(0);
					    m_ImagingProxy.updateImageAttrib(attr, aNewattr);
			    	}	
			    }
			} catch (Throwable e) {
			    String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs";
			    RxLogWriter.writeLogMsg(msg, true);
			}
			    

			// change patient id
			ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			CImage cimage = new CImage(imageInfo, null);
			try {
				m_ImagingProxy.updateImage(cimage);
				m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo());
				// The confirmation is shown once, after the last image of the stack has been
				// updated.
				if ( i == cdimageStack.size() - 1 ) {
					String msg = ResImg.L_IMAGE_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
					JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
				}
				
			} catch (Throwable e) {
				String msg = ResImg.E_UPDATE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				// A failure returns at once. Images earlier in the stack stay moved and removed
				// from the context, and the study reload below is skipped.
				return false;
			}
			// remove the old one
			if (m_ImgContext.removeImage(cdimage.getImageID())) {
			}
	
			
		}
        // refresh if files were moved
        m_ImgContext.loadStudies(m_ImagingProxy);
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        return true;
    }

    
    public ImgContext getImageContext() {
    	return m_ImgContext;
    }
    
    public IRxApplication getApp() {
    	return m_App;
    }
    
    public boolean deleteImage(Component source, CDecodedImage cdimage) {
    	if (!this.authorizedForDelete(this)) {
    		return false;
    	}
        int ret = JOptionPane.showConfirmDialog(source, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
        if (ret != JOptionPane.YES_OPTION) {
            return false;
        }
        // update image status
        try {
            CImage cimage = cdimage.getCImage();
            cimage.resetShapes();
            m_ImagingProxy.deleteImage(cdimage.getCImage());
            // The status is set locally only after the server call succeeded.
            cdimage.getCImage().getImageInfo().setStatus(3);
            // Studies are reloaded only when the image was actually removed from the context; the
            // overview is refreshed either way.
            if (m_ImgContext.removeImage(cdimage.getImageID())) {
                // refresh if the file was deleted
                m_ImgContext.loadStudies(m_ImagingProxy);
                m_ImgContext.addImagesToStudies();
            }
            setOverviewImages(false);
            notifyImageLoadListeners();
            return true;
        } catch (Throwable e) {
            String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public boolean inactivateImage(Component source, CDecodedImage cdimage) {
        // Delegates with a one-element stack; the attachment flag ends up false.
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = inactivateImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }

    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage) {
        return inactivateImage(source, cdimage, false);
    }

    public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment) {
        // check general permission
        if ((!m_CUser.hasPermission(75))
                && (!m_CUser.hasPermission(77))) {
            // Either permission 75 or 77 is enough. Without both, approval by another user
            // replaces the yes/no question, so an approved action is not confirmed again.
            LoginDialog approveDlg = new LoginDialog(m_MainFrame,
                    m_App.getResourceProxy(), true, true,
                    ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE,
                    RxText.T_ERR_APPROVAL, true, false);
            approveDlg.setLocationRelativeTo(source);
            CUser cuser = approveDlg.getApproval(this);
            if ((cuser == null) || ((!cuser.hasPermission(75)) && (!cuser.hasPermission(77)))) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_INACTIVATE,
                        RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } else {
            int ret = 0;
            if (cdimageStack.size() > 1) {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGES1 , RxText.L_INACTIVATE + " " + cdimageStack.size() + " " + ResImg.Q_INACTIVATE_IMAGES2, JOptionPane.YES_NO_OPTION);
            } else {
                ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
            }
            if (ret != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        boolean retValue = true;
        for(CDecodedImage cdimage : cdimageStack) {
            // update image status
            try {
                ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
                // The copy keeps the values from before the change, because updateImageInfo
                // receives both old and new info. The returned info then replaces the image's own.
                ImageInfo oldImageInfo = new ImageInfo(imageInfo);
                imageInfo.setStatus(5);
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, imageInfo);
                cdimage.getCImage().setImageInfo(imageInfo);
                m_ImgContext.removeImage(cdimage.getImageID());
            } catch (Throwable e) {
                String msg = ResImg.E_DELETE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
                // A failed image is reported but does not stop the loop. The remaining images are
                // still inactivated, and the context is reloaded for all of them.
                retValue = false;
            }
        }

        // refresh if files were inactivated
        m_ImgContext.loadStudies(m_ImagingProxy);
        m_ImgContext.addImagesToStudies();
        setOverviewImages(false);
        notifyImageLoadListeners();
        return retValue;
    }

	@Override
	public boolean getSelectedAsFullSized() {
		// Always false for this module.
		return false;
	}
	
	private ImgOverviewPanel m_OverviewPopup;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
    public void setOverviewImages(boolean resetImageFrame) {
        // A reset reinitialises the navigator state and the frame layout, and the panels then get
        // their default state.
        if (resetImageFrame) {
            m_IntraNavigatorState.initState();
        }
        if (resetImageFrame) {
            m_ImageFrame.resetLayout(2);
        }
        // When the context is missing or its images are not loaded, both overview panels are
        // cleared instead.
        if (m_ImgContext != null && m_OverviewPanel != null && m_ImgContext.imagesLoaded()) {
            m_ImgContext.resetThumbnails(false);
            boolean setDefaultState = resetImageFrame;
            if (!setDefaultState) {
                // When the frame is kept, each panel's navigator state is saved before setImages
                // replaces its images.
                m_OverviewPanel.saveNavigatorState();
                if (m_OverviewPopup != null) {
                    m_OverviewPopup.saveNavigatorState();
                }
            }
            m_OverviewPanel.setImages(m_ImgContext, setDefaultState);
            if (m_OverviewPopup != null) {
                m_OverviewPopup.setImages(m_ImgContext, setDefaultState);
            }  
            // Set only by createRadiologyModule, when licence check 25 passes.
            if (m_RadiologyController != null) {
                m_RadiologyController.updateThumbnails(m_ImgContext);
            }
        } else {
            m_OverviewPanel.clearImages();
            if (m_OverviewPopup != null) {
                m_OverviewPopup.clearImages();
            }
        }
        repaint();
    }

    private JDialog m_OverviewDialog;
    protected ImgOverviewPanel2 m_OverviewPanel;
    
    protected MainImageFrame m_ImageFrame;
    private RadiologyController m_RadiologyController;
    
    
    protected RadiologyModule createRadiologyModule() {
        RadiologyModule module = null;
        IRxApplication app = m_App;
        // Without this licence the method returns null and m_RadiologyController stays null, which
        // setOverviewImages checks for.
        if (app.isModuleOrFeatureLicensed(25)) {
            RadiologyModule.createModule(app, this, m_ImageFrame, this);
            // The module is created through the static factory and then fetched back as the shared
            // instance.
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();            
        }
        return module;
    }
    
}
