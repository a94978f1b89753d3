/*
 * Stand-in for the imaging server's image database (see RxServer): images (their rows, parameters,
 * attributes, operations and annotations; the image and thumbnail files under DATA/images),
 * studies and their images, study templates, imaging plans and DICOM nodes (DATA/dicomae.properties,
 * lines ID=AETITLE@HOST:PORT). Its public methods answer the IImagingProxy calls of the same name.
 * The templates of a new database are made at the first start. Image files that the client cannot
 * decode (DICOM) are sent to it as PNG, the server decoding them.
 */
package rxserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import javax.imageio.ImageIO;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.display.SourceImage;

import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImagingPlan;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CStudyImage;
import romexis_lib_imaging.types.CTemplate;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.types.TransferImage;
import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.PlanImage;
import romexis_lib_imaging.typesg.Study;
import romexis_lib_imaging.typesg.StudyImage;
import romexis_lib_imaging.typesg.Template;
import romexis_lib_imaging.typesg.TemplateImage;

import romexis_lib_resource.types.CPatient;

/**
 * Keeps every table as an in-memory list. Each list is serialized whole to DATA/imaging-TABLE.ser,
 * written to a .tmp file first and then renamed. Image files sit under DATA/images. Each changing
 * method alters the lists before calling save, so a failed write throws RemoteException but the
 * in-memory change stays.
 */
public class ImagingStore {
	/** Image status: deleted, inactivated */
	static final int DELETED = 3, INACTIVE = 5;

	private final File m_Dir;
	private final File m_ImageDir;
	/** The images without their data */
	private final ArrayList<CImage> m_Images;
	private final ArrayList<Study> m_Studies;
	private final ArrayList<StudyImage> m_StudyImages;
	/** The templates, their slots without study images */
	private final ArrayList<CTemplate> m_Templates;
	private final ArrayList<ImagingPlan> m_Plans;
	private final ArrayList<PlanImage> m_PlanImages;
	private final ArrayList<Overlay> m_Overlays;
	/** percent read of the volume being read, by image id */
	private final java.util.concurrent.ConcurrentHashMap<Integer, Integer> m_Progress = new java.util.concurrent.ConcurrentHashMap<Integer, Integer>();

	public ImagingStore(File dir) throws Exception {
		m_Dir = dir;
		m_ImageDir = new File(dir, "images");
		m_ImageDir.mkdirs();
		m_Images = load("images");
		m_Studies = load("studies");
		m_StudyImages = load("studyimages");
		m_Templates = load("templates");
		m_Plans = load("plans");
		m_PlanImages = load("planimages");
		m_Overlays = load("overlays");
		if (m_Templates.isEmpty())
			createTemplates();
	}

	// the templates of a new database: {image type, tooth mask} of each slot
	private void createTemplates() throws RemoteException {
		addTemplate("Bitewings", 0, new int[][] { { 3, 0x000000f0 }, { 3, 0x0000f000 }, { 3, 0x00f00000 }, { 3, 0xf0000000 } });
		int[][] fmx = new int[8][];
		for (int q = 0; q < 4; q++) {
			fmx[2 * q] = new int[] { 3, 0x0f << (8 * q) };
			fmx[2 * q + 1] = new int[] { 3, 0xf0 << (8 * q) };
		}
		addTemplate("Full Mouth Series", 1, fmx);
		addTemplate("SmartPan + TMJ", 0, new int[][] { { 1, 0 }, { 1, 0 }, { 1, 0 } });
		addTemplate("Panoramic and Cephalometric", 0, new int[][] { { 1, 0 }, { 2, 0 } });
		save();
	}

	private void addTemplate(String name, int selection, int[][] slots) {
		Template template = new Template();
		template.setTemplateID(m_Templates.size() + 1);
		template.setDescription(name);
		template.setIsSelection(selection);
		LinkedList<CTemplateImage> images = new LinkedList<CTemplateImage>();
		for (int[] slot : slots) {
			TemplateImage ti = new TemplateImage();
			ti.setTemplateImageID(template.getTemplateID() * 100 + images.size() + 1);
			ti.setImageType(slot[0]);
			ti.setToothMask(slot[1]);
			images.add(new CTemplateImage(ti, null));
		}
		m_Templates.add(new CTemplate(template, images));
	}

	// ---- files

	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> load(String table) throws Exception {
		File file = new File(m_Dir, "imaging-" + table + ".ser");
		if (!file.exists())
			return new ArrayList<T>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (ArrayList<T>) in.readObject();
		}
	}

	private void save() throws RemoteException {
		Object[][] tables = { { "images", m_Images }, { "studies", m_Studies }, { "studyimages", m_StudyImages },
				{ "templates", m_Templates }, { "plans", m_Plans }, { "planimages", m_PlanImages },
				{ "overlays", m_Overlays } };
		try {
			for (Object[] table : tables) {
				File tmp = new File(m_Dir, "imaging-" + table[0] + ".tmp");
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
					out.writeObject(table[1]);
				}
				if (!tmp.renameTo(new File(m_Dir, "imaging-" + table[0] + ".ser")))
					throw new Exception("cannot write " + table[0]);
			}
		}
		catch (Exception ex) {
			throw new RemoteException("Saving the data failed", ex);
		}
	}

	private File dataFile(int imageID) {
		return new File(m_ImageDir, imageID + ".data");
	}

	private File thumbFile(int imageID) {
		return new File(m_ImageDir, imageID + ".thumb.png");
	}

	/** a volume (RawImage) of an image */
	private File volumeFile(int imageID) {
		return new File(m_ImageDir, imageID + ".volume");
	}

	private File binaryFile(int imageID, int attribType) {
		return new File(m_ImageDir, imageID + ".attr" + attribType + ".bin");
	}

	private static byte[] read(File file) throws RemoteException {
		try {
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		catch (Exception ex) {
			throw new RemoteException("Reading " + file.getName() + " failed", ex);
		}
	}

	private static void write(File file, byte[] data) throws RemoteException {
		try {
			Files.write(file.toPath(), data);
		}
		catch (Exception ex) {
			throw new RemoteException("Writing " + file.getName() + " failed", ex);
		}
	}

	private static void stamp(ImageInfo info) {
		info.setUpdatedDate(RxTimeTools.getDateInt());
		info.setUpdatedTime(RxTimeTools.getTimeInt());
	}

	private CImage find(int imageID) throws RemoteException {
		for (CImage c : m_Images)
			if (c.getImageID() == imageID)
				return c;
		throw new RemoteException("No image " + imageID);
	}

	/**
	 * Ids are the largest one in use plus one. Studies are removed outright, so deleting the study
	 * with the highest id lets the next insertStudy give that id again.
	 */
	private static int nextID(int max) {
		return max + 1;
	}

	// ---- images

	/**
	 * The active images (not deleted or inactivated) of the filter's patient, of its image type and
	 * subtype where these are not 0.
	 */
	public synchronized LinkedList<ImageInfo> getImageInfos(ImageInfo filter) {
		LinkedList<ImageInfo> list = new LinkedList<ImageInfo>();
		for (CImage c : m_Images) {
			ImageInfo info = c.getImageInfo();
			if (info.getPatientID() == filter.getPatientID() && info.getStatus() != DELETED && info.getStatus() != INACTIVE
					&& (filter.getImageType() == 0 || info.getImageType() == filter.getImageType())
					&& (filter.getImageSubType() == 0 || info.getImageSubType() == filter.getImageSubType()))
				list.add(info);
		}
		return list;
	}

	/** The image rows of the filter's patient, whatever their status. */
	public synchronized LinkedList<ImageInfo> selectImageInfo(ImageInfo filter) {
		LinkedList<ImageInfo> list = new LinkedList<ImageInfo>();
		for (CImage c : m_Images)
			if (c.getImageInfo().getPatientID() == filter.getPatientID())
				list.add(c.getImageInfo());
		return list;
	}

	/**
	 * With getThumbnail the stored thumbnail (marked so) when there is one, else with getPixels the
	 * image data, as PNG when ImageIO cannot read it.
	 */
	public synchronized CImage getCImage(ImageInfo info, boolean getPixels, boolean getThumbnail) throws RemoteException {
		CImage c = new CImage(find(info.getImageID()));
		c.setImageArr(null);
		c.setIsThumbnail(false);
		byte[] thumb = read(thumbFile(c.getImageID()));
		if (getThumbnail && thumb != null) {
			c.setImageArr(thumb);
			c.setIsThumbnail(true);
		}
		else if (getPixels)
			c.setImageArr(readable(read(dataFile(c.getImageID())), c.getImageInfo().getImageFormat()));
		if (getPixels && volumeFile(c.getImageID()).isFile())
			c.setRawImage(readVolume(c.getImageID()));
		return c;
	}

	private byte[] readable(byte[] data, String format) throws RemoteException {
		if (data == null)
			return null;
		try {
			if (ImageIO.read(new ByteArrayInputStream(data)) != null)
				return data;
			return romexis_lib_imaging.tools.ImageTools.getImageAsByteArr(
					readAsTransferImage(data, format).getAsBufferedImage(), "png");
		}
		catch (RemoteException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new RemoteException("Decoding image failed", ex);
		}
	}

	public synchronized byte[] getOrigImageData(CImage cimage) throws RemoteException {
		return read(dataFile(cimage.getImageID()));
	}

	/** Stores the image of the patient, active, with a new id; cstudy is not used. */
	public synchronized CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage, int deviceID,
			boolean returnData) throws RemoteException {
		// cstudy and deviceID are not used here, and the stored image always gets status 1
		// whatever status it arrives with.
		int id = 0;
		for (CImage c : m_Images)
			id = Math.max(id, c.getImageID());
		id = nextID(id);
		CImage stored = new CImage(cimage);
		stored.setImageArr(null);
		stored.setIsThumbnail(false);
		ImageInfo info = new ImageInfo(cimage.getImageInfo());
		info.setImageID(id);
		info.setPatientID(cpatient.getPersonID());
		info.setStatus(1);
		if (info.getImageDate() == 0) {
			info.setImageDate(RxTimeTools.getDateInt());
			info.setImageTime(RxTimeTools.getTimeInt());
		}
		if (arrImage != null)
			info.setImageSize(arrImage.length);
		stamp(info);
		stored.setImageInfo(info);
		LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
		for (ImageAttrib a : cimage.getAttributes()) {
			ImageAttrib copy = new ImageAttrib(a);
			copy.setImageID(id);
			// nextAttribID reads m_Images before the new image is added, so with 7 as the largest
			// stored attribute id, three incoming attributes get 8, 9 and 10.
			copy.setAttribID(nextAttribID() + attribs.size());
			attribs.add(copy);
		}
		stored.setAttributes(attribs);
		if (arrImage != null)
			write(dataFile(id), arrImage);
		RawImage raw = cimage.getRawImage();
		if (raw != null && raw.getData16() != null) {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(volumeFile(id)))) {
				out.writeObject(raw);
			}
			catch (Exception ex) {
				throw new RemoteException("Writing the volume failed", ex);
			}
		}
		stored.setRawImage(null);
		m_Images.add(stored);
		save();
		CImage result = new CImage(stored);
		result.setImageArr(returnData ? arrImage : null);
		result.setRawImage(returnData ? raw : null);
		return result;
	}

	private int nextAttribID() {
		int max = 0;
		for (CImage c : m_Images)
			for (ImageAttrib a : c.getAttributes())
				max = Math.max(max, a.getAttribID());
		return max + 1;
	}

	/**
	 * Stores the image's row and each of its lists that it holds (null lists are kept as they
	 * were): views, annotations and implants marked deleted are dropped, new views and
	 * annotations get their ids.
	 */
	public synchronized CImage updateImage(CImage cimage) throws RemoteException {
		CImage stored = find(cimage.getImageID());
		ImageInfo info = new ImageInfo(cimage.getImageInfo());
		stamp(info);
		stored.setImageInfo(info);
		if (cimage.getImageParams() != null)
			stored.setImageParams(cimage.getImageParams());
		if (!cimage.getAttributes().isEmpty())
			stored.setAttributes(cimage.getAttributes());
		for (ImageAttrib a : stored.getAttributes())
			a.setImageID(stored.getImageID());
		if (cimage.getImageOps() != null)
			stored.setImageOps(cimage.getImageOps());
		if (cimage.getCAnnotations() != null) {
			LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
			int id = nextAnnotationID();
			for (CAnnotation a : cimage.getCAnnotations())
				if (a.getStatus() != DELETED) {
					if (a.getAnnotation().getAnnotationID() == 0)
						a.getAnnotation().setAnnotationID(id++);
					annos.add(a);
				}
			stored.setCAnnotations(annos);
		}
		if (cimage.getDiagnose() != null)
			stored.setDiagnose(cimage.getDiagnose());
		if (cimage.getRadiologicalFindings() != null)
			stored.setRadiologicalFindings(cimage.getRadiologicalFindings());
		if (cimage.get3DViews() != null) {
			LinkedList<CView3d> views = new LinkedList<CView3d>();
			int id = nextViewID();
			for (CView3d v : cimage.get3DViews())
				if (v.getStatus() != DELETED) {
					if (v.getViewID() == 0)
						v.getView3d().setViewID(id++);
					views.add(v);
				}
			stored.set3DViews(views);
		}
		if (cimage.getImplants() != null) {
			LinkedList<Implant> implants = new LinkedList<Implant>(cimage.getImplants());
			implants.removeIf(i -> i.getStatus() == DELETED);
			stored.setImplants(implants);
		}
		save();
		return new CImage(stored);
	}

	/** Keeps the image's data (PNG), else its transfer image, as its thumbnail. */
	public synchronized CImage replaceThumbnail(CImage cimage) throws RemoteException {
		find(cimage.getImageID());
		byte[] png = cimage.getArrImage();
		if (png == null && cimage.getTransferImage() != null) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			try {
				ImageIO.write(cimage.getTransferImage().getAsBufferedImage(), "png", out);
			} catch (java.io.IOException ex) {
				throw new RemoteException("Thumbnail", ex);
			}
			png = out.toByteArray();
		}
		write(thumbFile(cimage.getImageID()), png);
		return cimage;
	}

	/** Marks the image deleted. */
	public synchronized void deleteImage(CImage cimage) throws RemoteException {
		find(cimage.getImageID()).getImageInfo().setStatus(DELETED);
		save();
	}

	public synchronized ImageInfo updateImageInfo(ImageInfo oldInfo, ImageInfo newInfo) throws RemoteException {
		ImageInfo info = new ImageInfo(newInfo);
		stamp(info);
		find(oldInfo.getImageID()).setImageInfo(info);
		save();
		return info;
	}

	/** Decodes a DICOM file with the DICOM library, anything else with ImageIO. */
	public TransferImage readAsTransferImage(byte[] arrImage, String format) throws RemoteException {
		try {
			java.awt.image.BufferedImage image;
			if ("dcm".equalsIgnoreCase(format)) {
				AttributeList list = new AttributeList();
				list.read(new DicomInputStream(new ByteArrayInputStream(arrImage)));
				image = new SourceImage(list).getBufferedImage(0);
			}
			else
				image = ImageIO.read(new ByteArrayInputStream(arrImage));
			if (image == null)
				throw new RemoteException("Unreadable image (" + format + ")");
			return new TransferImage(image);
		}
		catch (RemoteException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new RemoteException("Decoding image failed", ex);
		}
	}

	// ---- attributes

	/** The attributes of the filter's image (of all images when its id is 0), of its type when that is not 0. */
	public synchronized LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib filter) throws RemoteException {
		LinkedList<ImageAttrib> list = new LinkedList<ImageAttrib>();
		for (CImage c : filter.getImageID() == 0 ? m_Images : java.util.List.of(find(filter.getImageID())))
			for (ImageAttrib a : c.getAttributes())
				if (filter.getAttribType() == 0 || a.getAttribType() == filter.getAttribType())
					list.add(a);
		return list;
	}

	/** oldAttrib null inserts the new one, else it replaces the attribute of the old one's id. */
	public synchronized ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib) throws RemoteException {
		CImage c = find(newAttrib.getImageID());
		ImageAttrib a = new ImageAttrib(newAttrib);
		LinkedList<ImageAttrib> attribs = c.getAttributes();
		if (oldAttrib == null) {
			a.setAttribID(nextAttribID());
			attribs.add(a);
		}
		else {
			for (int i = 0; i < attribs.size(); i++)
				if (attribs.get(i).getAttribID() == oldAttrib.getAttribID())
					attribs.set(i, a);
		}
		save();
		return a;
	}

	// ---- studies and templates

	/** The studies of the filter's patient, each with its template's slots holding the study images. */
	public synchronized ArrayList<CStudy> selectCStudies(Study filter) throws RemoteException {
		ArrayList<CStudy> list = new ArrayList<CStudy>();
		for (Study study : m_Studies) {
			if (study.getPatientID() != filter.getPatientID())
				continue;
			CTemplate ctemplate = selectCTemplate(study.getTemplateID());
			if (ctemplate != null)
				for (CTemplateImage slot : ctemplate.getCTemplateImages())
					for (StudyImage si : m_StudyImages)
						if (si.getStudyID() == study.getStudyID() && si.getTemplateImageID() == slot.getTemplateImageID())
							slot.addCStudyImage(new CStudyImage(si));
			list.add(new CStudy(study, ctemplate));
		}
		return list;
	}

	public synchronized Study insertStudy(Study study) throws RemoteException {
		int id = 0;
		for (Study s : m_Studies)
			id = Math.max(id, s.getStudyID());
		study.setStudyID(nextID(id));
		m_Studies.add(study);
		save();
		return study;
	}

	/** Removes the study and its study images. */
	public synchronized void deleteStudy(Study study) throws RemoteException {
		m_Studies.removeIf(s -> s.getStudyID() == study.getStudyID());
		m_StudyImages.removeIf(si -> si.getStudyID() == study.getStudyID());
		save();
	}

	public synchronized StudyImage insertStudyImage(StudyImage studyImage) throws RemoteException {
		StudyImage si = new StudyImage(studyImage);
		si.setUpdatedDate(RxTimeTools.getDateInt());
		si.setUpdatedTime(RxTimeTools.getTimeInt());
		m_StudyImages.add(si);
		save();
		return si;
	}

	public synchronized void detachImageFromStudies(ImageInfo info) throws RemoteException {
		m_StudyImages.removeIf(si -> si.getImageID() == info.getImageID());
		save();
	}

	public synchronized Template selectTemplate(int templateID) {
		CTemplate ctemplate = selectCTemplate(templateID);
		return ctemplate == null ? null : ctemplate.getTemplate();
	}

	/** A copy with slots of their own (null when there is no such template). */
	public synchronized CTemplate selectCTemplate(int templateID) {
		for (CTemplate ct : m_Templates)
			if (ct.getTemplateID() == templateID) {
				LinkedList<CTemplateImage> slots = new LinkedList<CTemplateImage>();
				for (CTemplateImage slot : ct.getCTemplateImages())
					slots.add(new CTemplateImage(slot.getTemplateImage(), null));
				return new CTemplate(ct.getTemplate(), slots);
			}
		return null;
	}

	public synchronized ArrayList<CTemplate> selectCTemplates() {
		ArrayList<CTemplate> list = new ArrayList<CTemplate>();
		for (CTemplate ct : m_Templates)
			list.add(selectCTemplate(ct.getTemplateID()));
		return list;
	}

	// ---- imaging plans

	/**
	 * The plans of the filter's patient; acceptedOnly: those not expired (expiry date 0 or not
	 * past) with an image not taken yet.
	 */
	public synchronized LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan filter, boolean acceptedOnly) {
		LinkedList<CImagingPlan> list = new LinkedList<CImagingPlan>();
		int today = RxTimeTools.getDateInt();
		for (ImagingPlan plan : m_Plans) {
			if (plan.getPatientID() != filter.getPatientID())
				continue;
			LinkedList<PlanImage> images = new LinkedList<PlanImage>();
			boolean open = false;
			for (PlanImage pi : m_PlanImages)
				if (pi.getPlanID() == plan.getPlanID()) {
					images.add(pi);
					open |= pi.getImageID() == 0;
				}
			boolean expired = plan.getExpiryDate() != 0 && plan.getExpiryDate() < today;
			if (!acceptedOnly || (open && !expired))
				list.add(new CImagingPlan(plan, images));
		}
		return list;
	}

	public synchronized CImagingPlan insertCImagingPlan(CImagingPlan cplan) throws RemoteException {
		int id = 0;
		for (ImagingPlan p : m_Plans)
			id = Math.max(id, p.getPlanID());
		ImagingPlan plan = cplan.getPlan();
		plan.setPlanID(nextID(id));
		plan.setUpdatedDate(RxTimeTools.getDateInt());
		plan.setUpdatedTime(RxTimeTools.getTimeInt());
		m_Plans.add(plan);
		for (PlanImage pi : cplan.getPlanImages()) {
			pi.setPlanID(plan.getPlanID());
			m_PlanImages.add(pi);
		}
		save();
		return cplan;
	}

	/** Replaces the plan's row and images. */
	public synchronized CImagingPlan updateCImagingPlan(CImagingPlan oldPlan, CImagingPlan newPlan) throws RemoteException {
		int id = oldPlan.getPlan().getPlanID();
		updateImagingPlan(oldPlan.getPlan(), newPlan.getPlan());
		m_PlanImages.removeIf(pi -> pi.getPlanID() == id);
		for (PlanImage pi : newPlan.getPlanImages()) {
			pi.setPlanID(id);
			m_PlanImages.add(pi);
		}
		save();
		return newPlan;
	}

	/** Replaces the row; each update is a new history entry. */
	public synchronized ImagingPlan updateImagingPlan(ImagingPlan oldPlan, ImagingPlan newPlan) throws RemoteException {
		ImagingPlan plan = new ImagingPlan(newPlan);
		plan.setHistoryID(oldPlan.getHistoryID() + 1);
		plan.setUpdatedDate(RxTimeTools.getDateInt());
		plan.setUpdatedTime(RxTimeTools.getTimeInt());
		m_Plans.replaceAll(p -> p.getPlanID() == oldPlan.getPlanID() ? plan : p);
		save();
		return plan;
	}

	/**
	 * Replaces the plan image of the same plan, slot, type and image id, or the slot's free one (a
	 * capture marks its plan image taken before it is stored).
	 */
	public synchronized PlanImage updatePlanImage(PlanImage oldImage, PlanImage newImage) throws RemoteException {
		for (int i = 0; i < m_PlanImages.size(); i++) {
			PlanImage pi = m_PlanImages.get(i);
			if (pi.getPlanID() == oldImage.getPlanID() && pi.getTemplateImageID() == oldImage.getTemplateImageID()
					&& pi.getImageType() == oldImage.getImageType() && (pi.getImageID() == oldImage.getImageID() || pi.getImageID() == 0)) {
				// A free slot is a plan image with image id 0. Only the first match in list order
				// is replaced, so of two free slots with the same plan, template image and type,
				// only the first one is filled.
				m_PlanImages.set(i, new PlanImage(newImage));
				save();
				return newImage;
			}
		}
		throw new RemoteException("No such plan image");
	}

	// ---- 3D

	private RawImage readVolume(int imageID) throws RemoteException {
		// Progress is 0 during the blocking read and 100 after it, with no steps in between.
		m_Progress.put(imageID, 0);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(volumeFile(imageID)))) {
			return (RawImage) in.readObject();
		}
		catch (Exception ex) {
			throw new RemoteException("Reading the volume failed", ex);
		}
		finally {
			m_Progress.put(imageID, 100);
		}
	}

	/** Percent read of the image's volume: 0 before and while reading, 100 after. */
	public int getCImageProgress(int imageID) {
		Integer p = m_Progress.get(imageID);
		return p == null ? 0 : p;
	}

	/** Null: this server keeps the image data itself. */
	public String getImagePath(ImageInfo info) {
		return null;
	}

	/** The image with one frame of its volume (the middle one for frame -1). */
	public synchronized CImage getPreviewCImage(CImage cimage, int frame) throws RemoteException {
		CImage c = new CImage(find(cimage.getImageID()));
		RawImage raw = volumeFile(c.getImageID()).isFile() ? readVolume(c.getImageID()) : null;
		if (raw != null) {
			// With 9 frames, a frame of -1 or 12 falls back to frame 4, the middle one.
			int f = (frame < 0 || frame >= raw.getNumFrames()) ? raw.getNumFrames() / 2 : frame;
			c.setRawImage(new RawImage(raw.getWidth(), raw.getHeight(), 1, new short[][] { raw.getData16()[f] }, null));
		}
		return c;
	}

	public synchronized byte[] getImageSpecificBinaryFile(CImage cimage, int attribType) throws RemoteException {
		return read(binaryFile(cimage.getImageID(), attribType));
	}

	/** Keeps the data as the image's file of the type; the attribute names the file. */
	public synchronized ImageAttrib saveImageSpecificBinaryFile(int userID, CImage cimage, int attribType, byte[] data)
			throws RemoteException {
		// userID is not used, and the returned attribute is not added to the image's attribute
		// list here.
		File f = binaryFile(cimage.getImageID(), attribType);
		write(f, data);
		ImageAttrib a = new ImageAttrib();
		a.setImageID(cimage.getImageID());
		a.setAttribType(attribType);
		a.setStringValue(f.getName());
		return a;
	}

	public synchronized void deleteImageSpecificBinaryFile(CImage cimage, int attribType) {
		binaryFile(cimage.getImageID(), attribType).delete();
	}

	/** Adds the view to its image with a new id. */
	public synchronized CView3d insertCView3d(CView3d cview) throws RemoteException {
		CImage stored = find(cview.getView3d().getImageID());
		cview.getView3d().setViewID(nextViewID());
		stored.add3DView(cview);
		save();
		return cview;
	}

	private int nextAnnotationID() {
		int id = 0;
		for (CImage c : m_Images)
			if (c.getCAnnotations() != null)
				for (CAnnotation a : c.getCAnnotations())
					id = Math.max(id, a.getAnnotation().getAnnotationID());
		return id + 1;
	}

	private int nextViewID() {
		int id = 0;
		for (CImage c : m_Images)
			if (c.get3DViews() != null)
				for (CView3d v : c.get3DViews())
					id = Math.max(id, v.getViewID());
		return id + 1;
	}

	public synchronized LinkedList<Overlay> getOverlays(int imageID) {
		LinkedList<Overlay> list = new LinkedList<Overlay>();
		for (Overlay o : m_Overlays)
			if (o.getImageID() == imageID && o.getStatus() != DELETED)
				list.add(new Overlay(o));
		return list;
	}

	public synchronized Overlay insertOverlay(Overlay overlay) throws RemoteException {
		int id = 0;
		for (Overlay o : m_Overlays)
			id = Math.max(id, o.getOverlayID());
		Overlay stored = new Overlay(overlay);
		stored.setOverlayID(id + 1);
		m_Overlays.add(stored);
		save();
		return new Overlay(stored);
	}

	/** Replaces the stored overlay of oldOverlay's id (a deleted status deletes it). */
	public synchronized Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException {
		for (int i = 0; i < m_Overlays.size(); i++) {
			if (m_Overlays.get(i).getOverlayID() == oldOverlay.getOverlayID()) {
				Overlay stored = new Overlay(newOverlay);
				stored.setOverlayID(oldOverlay.getOverlayID());
				m_Overlays.set(i, stored);
				save();
				return new Overlay(stored);
			}
		}
		throw new RemoteException("No overlay " + oldOverlay.getOverlayID());
	}

	public synchronized LinkedList<Implant> getImplants(int imageID) throws RemoteException {
		LinkedList<Implant> list = find(imageID).getImplants();
		return list == null ? new LinkedList<Implant>() : list;
	}

	// ---- DICOM nodes

	public CDicomAe getCDicomAe(int aeID) throws RemoteException {
		// The node file is read again on every call, and a returned node never has attributes.
		File file = new File(m_Dir, "dicomae.properties");
		Properties props = new Properties();
		try (FileReader in = new FileReader(file)) {
			props.load(in);
		}
		catch (Exception ex) {
			throw new RemoteException("No DICOM nodes", ex);
		}
		String value = props.getProperty(Integer.toString(aeID));
		if (value == null)
			return null;
		String[] parts = value.trim().split("[@:]");
		DicomAe ae = new DicomAe();
		ae.setAeTitle(parts[0]);
		ae.setHostName(parts[1]);
		ae.setPortNumber(Integer.parseInt(parts[2]));
		return new CDicomAe(ae, new LinkedList<DicomAeAttrib>());
	}
}
