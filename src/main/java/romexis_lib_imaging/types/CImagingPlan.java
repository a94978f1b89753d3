/*
 * Bundles an imaging plan row with its planned images and answers how many are taken and which are
 * still open. A planned image counts as taken once it carries an image id: the title counts ids
 * above 0, while the free-image searches accept only id 0. A copy duplicates the plan row and each
 * planned image, so it can be changed apart from the source.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.ImagingPlan;
import romexis_lib_imaging.typesg.PlanImage;

/**
 * An imaging plan together with its planned images.
 */
public class CImagingPlan implements Serializable {
	private ImagingPlan m_Plan;
	private LinkedList<PlanImage> m_PlanImages;

	public CImagingPlan(ImagingPlan plan, LinkedList<PlanImage> planImages) {
		m_Plan = plan;
		m_PlanImages = planImages;
	}

	public ImagingPlan getPlan() { return m_Plan; }
	public LinkedList<PlanImage> getPlanImages() { return m_PlanImages; }

	/** A copy of the plan row and of each planned image. */
	public static CImagingPlan cloneCPlan(CImagingPlan cplan) {
		LinkedList<PlanImage> images = new LinkedList<PlanImage>();
		// A null image list becomes an empty one in the copy.
		if (cplan.m_PlanImages != null)
			for (PlanImage pi : cplan.m_PlanImages) images.add(new PlanImage(pi));
		return new CImagingPlan(new ImagingPlan(cplan.m_Plan), images);
	}

	/** Marks the plan as updated now, after one of its images was taken. */
	public static void planChanged(CImagingPlan cplan) {
		// The update date and time come from RxTimeTools in the integer forms the plan row stores.
		cplan.m_Plan.setUpdatedDate(ralradex.tools.RxTimeTools.getDateInt());
		cplan.m_Plan.setUpdatedTime(ralradex.tools.RxTimeTools.getTimeInt());
	}

	/** "Plan N: a of b images taken". */
	public String getPlanTitle() {
		int count = m_PlanImages == null ? 0 : m_PlanImages.size(), taken = 0;
		if (m_PlanImages != null)
			for (PlanImage pi : m_PlanImages) if (pi.getImageID() > 0) taken++;
		return "Plan " + m_Plan.getPlanID() + ": " + taken + " of " + count + " images taken";
	}

	/** The number of planned images of this type not taken yet. */
	public int getFreeCount(int imageType) {
		int n = 0;
		if (m_PlanImages != null)
			for (PlanImage pi : m_PlanImages) if (pi.getImageType() == imageType && pi.getImageID() == 0) n++;
		return n;
	}

	/**
	 * The first planned image of this type not taken yet, of the tooth mask and template image
	 * when these are not 0; null when none.
	 */
	public PlanImage findFreeImage(int imageType, int toothMask, int templateImageID) {
		if (m_PlanImages == null) return null;
		for (PlanImage pi : m_PlanImages) {
			if (pi.getImageType() != imageType || pi.getImageID() != 0) continue;
			// Tooth masks are bit sets and any shared bit matches, so a request of 0b0110 accepts
			// a planned image with 0b0100.
			if (toothMask != 0 && (pi.getToothMask() & toothMask) == 0) continue;
			if (templateImageID != 0 && pi.getTemplateImageID() != templateImageID) continue;
			// List order decides which match is returned; the first open match wins.
			return pi;
		}
		return null;
	}
}
