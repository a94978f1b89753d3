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
}
