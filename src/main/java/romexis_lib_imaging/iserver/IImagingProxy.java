/*
 * Declares the remote calls the imaging client makes, each of which can throw RemoteException when
 * the call fails. They fall into groups: image rows and data, attribute rows and binary files kept
 * per image, studies and templates, imaging plans, DICOM nodes, and 3D views with their overlays
 * and implants. Image data travels as byte arrays, and inserts and updates return the row as
 * stored.
 */
package romexis_lib_imaging.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.TransferImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.PlanImage;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_imaging.typesg.StudyImage;
import romexis_lib_imaging.typesg.Template;

import romexis_lib_resource.types.CPatient;

/**
 * The imaging server as the client sees it over RMI: images, their attributes, studies,
 * templates, imaging plans, 3D views, overlays and implants. An update takes the old and the new
 * row and returns the stored one.
 */
public interface IImagingProxy extends Remote {
	// images
	public LinkedList<ImageInfo> getImageInfos(ImageInfo filter) throws RemoteException;
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo filter) throws RemoteException;
	/** With getPixels false no image data is sent; with getThumbnail the thumbnail when stored. */
	public CImage getCImage(ImageInfo info, boolean getPixels, boolean getThumbnail) throws RemoteException;
	public CImage getPreviewCImage(CImage cimage, int frame) throws RemoteException;
	/** Percent of the image read so far on the server. */
	public int getCImageProgress(int imageID) throws RemoteException;
	/**
	 * Returns the whole file as one array, so it is held in memory at both ends of the call.
	 */
	public byte[] getOrigImageData(CImage cimage) throws RemoteException;
	public String getImagePath(ImageInfo info) throws RemoteException;
	/** cstudy may be null. With returnData false the stored image comes back without data. */
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int deviceID, boolean returnData) throws RemoteException;
	/** The server writes no data: the client writes the file it names (attribute 1) under path. */
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int deviceID, boolean returnData, String path) throws RemoteException;
	/** Puts the data of an archived image back on the server. */
	public CImage restoreArchivedImage(CPatient cpatient, CImage cimage, byte[] data, boolean returnData)
			throws RemoteException;
	/**
	 * These take the whole CImage; updateImage and replaceThumbnail return the server's result,
	 * which the caller should keep in place of what it sent.
	 */
	public CImage updateImage(CImage cimage) throws RemoteException;
	public CImage replaceThumbnail(CImage cimage) throws RemoteException;
	public void deleteImage(CImage cimage) throws RemoteException;
	public ImageInfo updateImageInfo(ImageInfo oldInfo, ImageInfo newInfo) throws RemoteException;
	/** Decodes image bytes the client cannot read. */
	public TransferImage readAsTransferImage(byte[] arrImage, String format) throws RemoteException;

	// attributes and files kept with an image
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib filter) throws RemoteException;
	/** oldAttrib null inserts. */
	public ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib) throws RemoteException;
	/**
	 * Binary files kept with an image are addressed by the image and an attribute type: save
	 * stores the data for userID and returns an ImageAttrib row, get returns the bytes, and delete
	 * removes them.
	 */
	public byte[] getImageSpecificBinaryFile(CImage cimage, int attribType) throws RemoteException;
	public ImageAttrib saveImageSpecificBinaryFile(int userID, CImage cimage, int attribType, byte[] data)
			throws RemoteException;
	public void deleteImageSpecificBinaryFile(CImage cimage, int attribType) throws RemoteException;

	// studies and templates
	public ArrayList<CStudy> selectCStudies(Study filter) throws RemoteException;
	/**
	 * Studies are inserted and deleted as bare Study rows, while selectCStudies returns the CStudy
	 * form; insertStudyImage adds one StudyImage row.
	 */
	public Study insertStudy(Study study) throws RemoteException;
	public void deleteStudy(Study study) throws RemoteException;
	public StudyImage insertStudyImage(StudyImage studyImage) throws RemoteException;
	public void detachImageFromStudies(ImageInfo info) throws RemoteException;
	/**
	 * A template comes as a bare row or as a CTemplate, either singly by ID or all at once.
	 */
	public Template selectTemplate(int templateID) throws RemoteException;
	public CTemplate selectCTemplate(int templateID) throws RemoteException;
	public ArrayList<CTemplate> selectCTemplates() throws RemoteException;

	// imaging plans
	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan filter, boolean acceptedOnly)
			throws RemoteException;
	/**
	 * The insert and the first update work on CImagingPlan, the second update on the ImagingPlan
	 * row alone, and updatePlanImage on one PlanImage row; each returns the stored result.
	 */
	public CImagingPlan insertCImagingPlan(CImagingPlan cplan) throws RemoteException;
	public CImagingPlan updateCImagingPlan(CImagingPlan oldPlan, CImagingPlan newPlan) throws RemoteException;
	public ImagingPlan updateImagingPlan(ImagingPlan oldPlan, ImagingPlan newPlan) throws RemoteException;
	public PlanImage updatePlanImage(PlanImage oldImage, PlanImage newImage) throws RemoteException;

	/**
	 * Gets a DICOM node by ID; IImagingServices instead gets storage and printer nodes by asking
	 * the user.
	 */
	public CDicomAe getCDicomAe(int aeID) throws RemoteException;

	// 3D
	public CView3d insertCView3d(CView3d cview) throws RemoteException;
	/**
	 * Overlays and implants are listed per image ID; overlays can be inserted and updated here,
	 * while implants can only be read.
	 */
	public LinkedList<Overlay> getOverlays(int imageID) throws RemoteException;
	public Overlay insertOverlay(Overlay overlay) throws RemoteException;
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException;
	public LinkedList<Implant> getImplants(int imageID) throws RemoteException;
}
