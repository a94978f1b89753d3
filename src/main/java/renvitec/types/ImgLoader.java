/*
 * Loads one patient's studies and images from an imaging server proxy into the per-type image
 * lists and study list that ImgLoader inherits from ImgContext. loadImages is the main path: it
 * clears and reloads the studies, takes the image-info list from the patient or the server, then
 * fetches and decodes each entry into the list for its type. It reports progress to an
 * IImgLoaderListener and finally links the images to studies. m_bIsLoading is set by initLoading
 * or at the start of loadImages and is cleared only when loadImages runs to its end. The template
 * and retake helpers search the studies that the last load left in m_CStudies.
 */
package renvitec.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import belsatec.res.img.ResImg;

import renvitec.ui.MainImageFrame;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CStudyImage;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.ImgContext;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_imaging.typesg.StudyImage;
import romexis_lib_imaging.typesg.Template;

import romexis_lib_resource.types.CPatient;

public class ImgLoader extends ImgContext {
	
	/**
	 * Set by initLoading and at the start of loadImages, cleared only at the end of loadImages, so
	 * it stays true if loadImages throws.
	 */
	private boolean 				m_bIsLoading = false;
	public LinkedList<ImageInfo>	listImageInfo = new LinkedList<ImageInfo>();

	public ImgLoader(CPatient cpatient) {
		super(cpatient);
	}
	
	public boolean isLoading() {
		return m_bIsLoading;
	}
	
	/**
	 * Only raises the flag and loads nothing; a later successful loadImages is what clears it.
	 */
	public void initLoading() {
		m_bIsLoading = true;
	}
	
	/**
	 * Returns false only when the proxy call throws. A null or empty result still returns true but
	 * skips setCStudies, so the previous studies stay in place.
	 */
	public boolean loadStudies(IImagingProxy imagingProxy) {
		Study study = new Study();
		study.setPatientID(getPatientID());
		ArrayList<CStudy> cstudies = null;
		try {
			cstudies = imagingProxy.selectCStudies(study);
		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("Failed to load studies for patient " + getName() + "\n" + e.getMessage(), true);
			return false;
		}
		if (cstudies == null || cstudies.isEmpty()) return true;
		setCStudies(cstudies);
		return true;
	}

	public void loadImages(	
		IImagingProxy imagingProxy, 
		IImgLoaderListener listener,
		boolean refresh
	) throws Exception {
		m_bIsLoading = true;
		// Clearing first means that when loadStudies fails or finds nothing, m_CStudies stays
		// null, and getCTemplate and addRetakeToStudy then return null. The result of loadStudies
		// is not checked.
		m_CStudies = null;
		loadStudies(imagingProxy);

		ArrayList<CDecodedImage>	listImages = null;
		ImageInfo					imageInfo = new ImageInfo();
		imageInfo.setPatientID(getPatientID());
		
		// The patient's cached list is used instead of asking the server; the cast throws
		// ClassCastException if that list is not a LinkedList.
		if (m_CPatient.getImageList() != null){
			listImageInfo = (LinkedList<ImageInfo>) m_CPatient.getImageList();
		}else{
			listImageInfo = getImageInfos(imagingProxy);							// preload imageinfo list
		}
	
		CImage						cimage = null;	
		CDecodedImage				cdimage = null;
		int							type = 0;
		int							id = 0;
		int							numImages = 0;
		boolean						bResetImageArr = true;
		boolean						getPixels = true;
		boolean						getThumbnail = true;
		
		Iterator<ImageInfo> 		it = listImageInfo.iterator();
		// The total includes entries that the loop later skips, so progress is a position in the
		// list rather than a count of loaded images.
		listener.setNumImages(listImageInfo.size());
		long	startTime = System.currentTimeMillis();
		while (it.hasNext()) {
			imageInfo = it.next();
			// Counted before any skip, so every entry advances the position later passed to
			// setNumImagesLoaded.
			numImages++;
			type = imageInfo.getImageType();
			// Types 5 and 8 are only loaded when their subtype is 2; all other entries of those
			// types are skipped.
			if ((type == 5 || type == 8) && imageInfo.getImageSubType() != 2) continue;
			
			id = imageInfo.getImageID();
			
			// On refresh, images that findImage already knows are kept as they are and not fetched
			// again.
			if (refresh) {
				cdimage = findImage(id);
				if (cdimage != null) continue;
			}
			// A type 3 entry with tooth mask 0 goes into the list for type 7; all other entries go
			// into the list for their own type.
			if (type == 3 && imageInfo.getToothMask() == 0)
				listImages = getImages(7);
			else
				listImages = getImages(type);
			
			// Skips IDs already present in the target list, so repeated loads do not add
			// duplicates.
			if (isLoaded(id, listImages)) continue;
			
			try {
				// Type 9 is fetched with both flags false and stored without decoding; every other
				// type is fetched with both flags true.
				if (type == 9) { 
					System.out.println("BINARY:" + imageInfo.getImageID());
					cimage = imagingProxy.getCImage(imageInfo, false, false);
				} else
					cimage = imagingProxy.getCImage(imageInfo, true, true);
				
			} catch (Throwable e) {
				// A failed fetch is logged and only that entry is skipped; the loop goes on with
				// the next one.
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + imageInfo.getImageID() + "\n\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				continue;
			}
			
			if (type == 9) {
				cdimage = new CDecodedImage(cimage);
				cdimage.resetModifiedFlag();
				listImages.add(cdimage);
				continue;												// no further processing required
			}
			
			try {
				cdimage = new CDecodedImage(cimage);
				cdimage.decode(true);
				
				// When the image is not flagged as a thumbnail and the application is not in
				// viewer mode, the image is regenerated and sent through updateThumbnail. It is
				// then replaced by its thumbnail and flagged, so the next block leaves it alone.
				// In viewer mode the flag stays false, and the next block does the regeneration
				// locally.
				if (!cdimage.getCImage().isThumbnail()) {
					Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
					if (!isViewer) {
						System.out.println("IMAGE HAS NO THUMBNAIL:" + cdimage.getCImage().getImageID()
								+ ":" + cdimage.getCImage().getImageDateTime());
						cdimage.regenerateImage();
	
						cdimage.setModifiedFlag();
	
						MainImageFrame.updateThumbnail(cdimage, imagingProxy, null);
	
						if (cdimage.getImageThumbnail() != null)
							cdimage.setImage(cdimage.getImageThumbnail());
	
						cdimage.getCImage().setIsThumbnail(true);
						cdimage.resetModifiedFlag();
					}
				}
			} catch (Throwable e) {
				String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				continue;
			}
			
			try {
				
				// Reached for images still not flagged as thumbnails. Their display image is
				// stored as the thumbnail without calling updateThumbnail.
				if (!cdimage.getCImage().isThumbnail()) {
					cdimage.regenerateImage();
					cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
				}
			} catch (Throwable e) {
				String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				continue;
			}
			// Only images that passed fetch, decode and regeneration are added, and only those
			// mark the context dirty.
			listImages.add(cdimage);
			m_bIsDirty = true;
			
			listener.setNumImagesLoaded(numImages);
			
		}
		long	elapsed = System.currentTimeMillis() - startTime;
		
		addImagesToStudies();
		// Passes one more than the total given at the start, for example 11 for 10 entries, once
		// the studies are linked.
		listener.setNumImagesLoaded(listImageInfo.size() + 1);
		
		// Sorting happens only on refresh.
		if (refresh) sortData();
	
		m_bImagesLoaded = true;
		m_bIsLoading = false;
	}
	
	/**
	 * Linear search for the first study whose template has the given ID. Returns null when no
	 * studies are loaded or none matches.
	 */
	private CTemplate getCTemplate(int templateID) {
		CTemplate		ctemplate = null;
		if (m_CStudies == null) return ctemplate;
		
		CStudy			cstudy = null;
		
		int				size = m_CStudies.size();
		
		for(int n = 0; n < size; n++) {
			cstudy = m_CStudies.get(n);
			if (cstudy.getCTemplate().getTemplateID() == templateID) {
				ctemplate = cstudy.getCTemplate();
				break;
			}
		}
		return ctemplate;
	}
	
	/**
	 * Uses the description from the loaded studies first and asks the server only when that is
	 * missing. Returns null if the server call also fails.
	 */
	public String getTemplateName(int templateID, IImagingProxy imagingProxy) {
		String				name = null;
		CTemplate			ctemplate = getCTemplate(templateID);
		
		if (ctemplate != null) name = ctemplate.getDescription();
		
		if (name == null) {
			try {
				Template	template = imagingProxy.selectTemplate(templateID);
				name = template.getDescription();
			} catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to get Template for ID " + templateID + "\n" + e, false);
			}
		}
		
		return name;
	}
	
	/**
	 * The count starts at -1 and rises once per non-void template image, so three non-void images
	 * give 2. It stays -1 when the template is not found or has no images.
	 */
	public int getTemplateImageCount(int templateID, IImagingProxy imagingProxy) {
		
		int					count = -1;
		CTemplate			ctemplate = getCTemplate(templateID);
		
		if (ctemplate == null)
			try {
				ctemplate = imagingProxy.selectCTemplate(templateID);
			} catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to get CTemplate for ID " + templateID + "\n" + e, false);
			}
		
		if (ctemplate != null) {
			LinkedList<CTemplateImage>		ctemplateImages = ctemplate.getCTemplateImages();
			if (ctemplateImages != null && !ctemplateImages.isEmpty()) {
				
				for (CTemplateImage ctimage : ctemplateImages) {
					if (ctimage.isVoid()) continue;
					count++;
				}
			}
		}
		
		return count;
	}

	/**
	 * Finds the first study image whose decoded image has ID retakeFromID and copies its
	 * StudyImage record. The copy points to the new image, has its update date and time set to 0
	 * and the provider set, and is inserted through the proxy. The returned record is attached to
	 * the same template image with cdimage. Returns that study, or null when no studies are loaded
	 * or nothing matches; insert errors propagate.
	 */
	public CStudy addRetakeToStudy(	IImagingProxy imagingProxy, 
									int retakeFromID,
									CDecodedImage	cdimage,
									int				providerID) throws Exception {
		if (m_CStudies == null) return null;
		
		int 	imageID = cdimage.getImageID();
		CStudy cstudy = null;
		int		size = m_CStudies.size();
		
		for(int n = 0; n < size; n++) {
			cstudy = m_CStudies.get(n);
			LinkedList<CTemplateImage> ctemplateImages = cstudy.getCTemplateImages();
			if (ctemplateImages == null || ctemplateImages.isEmpty()) continue;
			for (CTemplateImage ctimage : ctemplateImages) {
				LinkedList<CStudyImage>	cstudyImages = ctimage.getCStudyImages();
				if (cstudyImages == null || cstudyImages.isEmpty()) continue;
				for (CStudyImage cstudyImage : cstudyImages) {
					CDecodedImage ci = cstudyImage.getCDecodedImage();
					if (ci.getImageID() == retakeFromID) {
						StudyImage	studyImage = new StudyImage(cstudyImage.getStudyImage());
						studyImage.setImageID(imageID);
						studyImage.setUpdatedDate(0);
						studyImage.setUpdatedTime(0);
						studyImage.setUpdatedBy(providerID);
						studyImage = imagingProxy.insertStudyImage(studyImage);
						CStudyImage	csImage = new CStudyImage(studyImage);
						csImage.setCDecodedImage(cdimage);
						ctimage.addCStudyImage(csImage);
						
						return cstudy;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Asks the server for every image info that belongs to this patient.
	 */
	private LinkedList<ImageInfo> getImageInfos(IImagingProxy imagingProxy) throws Exception {
		ImageInfo	imageInfo = new ImageInfo();
		imageInfo.setPatientID(getPatientID());
		return imagingProxy.getImageInfos(imageInfo);
	}

	/**
	 * Linear search by image ID that stops at the first match.
	 */
	private boolean isLoaded(int nImageID, ArrayList<CDecodedImage> listImages) {
		Iterator<CDecodedImage>		it = listImages.iterator();
		CDecodedImage 				cdimage = null;
		boolean						bIsLoaded = false;
		
		while (it.hasNext() && !bIsLoaded) {
			cdimage = it.next();
			bIsLoaded = (cdimage.getImageID() == nImageID);
		}
		
		return bIsLoaded;
	}
}
