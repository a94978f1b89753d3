/*
 * Keeps a fixed registry of licensable modules and features, each an int value with a parent value
 * and a display text, built once by the static block. init registers an instance under its value,
 * initFE maps external code strings to values, and the m_*_ModsAndFeats vectors list which values
 * belong to each software, indexed by software id in m_SW_ModsAndFeats. Lookups go through valueOf
 * or fromInt, values(softwareID) turns a software's value list into instances, and
 * getModuleFeatures finds children by matching their parent value. All tables are private and are
 * filled only during class initialization.
 */
package obrera.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * Instances order by their int value; the raw Comparable lets Collections.sort work on lists of
 * them.
 */
public class FeatureCode implements Comparable, Serializable {
	// Romexis Core
	public static final int RX_ROMEXIS = 0;

	public static final int RX_3D_EXPLORER = 1;

	public static final int RX_3D_PANORAMIC_MODULE = 2;

	public static final int RX_3D_CROSS_SECTIONS_MODULE = 3;

	public static final int RX_3D_IMPLANT_MODULE = 4;

	public static final int RX_SIMPLANT_LAUNCH = 5;

	public static final int RX_PROCETA_LAUNCH = 6;

	public static final int RX_DICOM_PRINT = 7;

	public static final int RX_DICOM_FULL = 8;

	public static final int RX_DENTAL_RECORD_MODULE = 9;

	public static final int RX_CLINIC_MODULE = 10;

	public static final int RX_EDUCATION_MODULE = 11;

	public static final int RX_SCHEDULER_MODULE = 12;

	public static final int RX_MEDICAL_HISTORY = 13;

	public static final int RX_TREATMENT_PLANNING = 14;

	public static final int RX_MUCOSAL_CHARTING = 15;

	public static final int RX_EXTRAORAL_CHARTING = 16;

	public static final int RX_CUSTOM_REPORTS = 17;

	public static final int PM_PLANLINK_FOR_COMPACT_I = 18;

	public static final int PM_CLINIC_CARE_SOFTWARE = 19;

	public static final int RX_STUDIES = 20;
	
	public static final int RX_VIEWER_FULL = 21;
	
	public static final int RX_3D_TMJ_MODULE = 22;

	public static final int RX_JAPANESE			= 23;
	public static final int RX_3D_TMJ_PLUS_IMPLANT_MODULE = 24;
	
	public static final int RX_RADIOLOGY_INTERPRETATION_MODULE = 25;
	public static final int RX_2D_IMPLANTS		= 26;
	
	public static final int RX_3D_SURFACE_SCAN_MODULE = 27;
	
	public static final int RX_CLOUD_ACCESS		= 28;

	/**
	 * Maps a code string to a value; several strings may share one value (two point to
	 * RX_3D_EXPLORER), so finding the strings for a value needs a full scan, as getFECodes does.
	 */
	private static Hashtable<String, Integer> m_FECodeMap = new Hashtable<String, Integer>();

	/**
	 * Holds only values passed to init; values never registered, such as 0 and 24, have no entry,
	 * so fromInt returns null and valueOf throws for them.
	 */
	private static Hashtable<Integer, FeatureCode> m_Instances = new Hashtable<Integer, FeatureCode>();

	/**
	 * Indexed by software id: 0 and 3 hold the same m_RX_ModsAndFeats vector object, 1 holds
	 * m_CC_ModsAndFeats and 2 holds m_Viewer_ModsAndFeats.
	 */
	private static Vector<Vector<Integer>> m_SW_ModsAndFeats = new Vector<Vector<Integer>>();

	private static Vector<Integer> m_RX_ModsAndFeats = new Vector<Integer>();

	private static Vector<Integer> m_CC_ModsAndFeats = new Vector<Integer>();
	private static Vector<Integer> m_Viewer_ModsAndFeats = new Vector<Integer>(); 

	/**
	 * NUMBER_MODULE and SITE_MODULE are the parent values that mark a top-level module; any other
	 * parent is the value of the owning module. NUMBER_MODULE equals RX_ROMEXIS (0), so
	 * getModuleFeatures on a value-0 instance lists the NUMBER_MODULE modules.
	 */
	public static final int NUMBER_MODULE =  
		0;
	public static final int SITE_MODULE  =  
		-1;

	static {
		// Static initializers run in textual order, so this block must stay after the map and
		// vector declarations; moved above them, init would put into null tables.
		init(RX_3D_EXPLORER, NUMBER_MODULE, "3D Explorer"); // id, module, name
		init(RX_3D_PANORAMIC_MODULE, RX_3D_EXPLORER, "3D Panoramic Module");
		init(RX_3D_CROSS_SECTIONS_MODULE, RX_3D_EXPLORER,
				"3D Cross Sections Module");
		init(RX_3D_IMPLANT_MODULE, RX_3D_EXPLORER, "3D Implant Planning Module");
		init(RX_3D_TMJ_MODULE, RX_3D_EXPLORER, "3D TMJ Module");
		init(RX_3D_SURFACE_SCAN_MODULE, RX_3D_EXPLORER, "3D ProFace Module");
		
		init(RX_SIMPLANT_LAUNCH, RX_3D_EXPLORER,
				"Quick Launch for Simplant");
		init(RX_PROCETA_LAUNCH, RX_3D_EXPLORER,
				"Quick Launch for Procera");
		
		// SITE_MODULE entries count as modules exactly like NUMBER_MODULE ones in isModule; only
		// getModuleType tells them apart.
		init(RX_DICOM_PRINT, SITE_MODULE, "DICOM Print");
		init(RX_DICOM_FULL, SITE_MODULE, "DICOM Full");
		init(RX_STUDIES, SITE_MODULE, "Studies");
		init(RX_2D_IMPLANTS, SITE_MODULE, "2D Implants");
		init(RX_RADIOLOGY_INTERPRETATION_MODULE, SITE_MODULE, "Radiology Interpretation Module");
		init(RX_JAPANESE, SITE_MODULE, "Japanese Language Support");
		
		init(RX_DENTAL_RECORD_MODULE, NUMBER_MODULE, "Digital Dental Record Module");
		init(RX_MEDICAL_HISTORY, RX_DENTAL_RECORD_MODULE,
				"Medical/Dental History");
		init(RX_TREATMENT_PLANNING, RX_DENTAL_RECORD_MODULE,
				"Treatment Planning");
		init(RX_MUCOSAL_CHARTING, RX_DENTAL_RECORD_MODULE, "Mucosal Charting");
		init(RX_EXTRAORAL_CHARTING, RX_DENTAL_RECORD_MODULE,
				"Extraoral Charting");
		init(RX_CLINIC_MODULE, NUMBER_MODULE, "Clinic Management Module");
		init(RX_EDUCATION_MODULE, NUMBER_MODULE, "Report Module");
		init(RX_CUSTOM_REPORTS, RX_EDUCATION_MODULE, "Custom Reports");
		init(RX_SCHEDULER_MODULE, NUMBER_MODULE, "Scheduler Module");

		init(RX_CLOUD_ACCESS, SITE_MODULE, "Planmeca Online");
		
		init(PM_PLANLINK_FOR_COMPACT_I, NUMBER_MODULE,
				"PlanLink interface for Compact i unit");
		init(PM_CLINIC_CARE_SOFTWARE, NUMBER_MODULE,
				"Planmeca Romexis Clinic Edition software");
		init(RX_VIEWER_FULL, SITE_MODULE, "Romexis Viewer Full");
		
		// FE-codes
		initFE("FE001383", RX_ROMEXIS);
		// A second string for the same value; getFECodes(RX_3D_EXPLORER) returns both strings.
		initFE("FE001386", RX_3D_EXPLORER);
		initFE("FE001390", RX_3D_EXPLORER);
		initFE("FE001388", RX_3D_PANORAMIC_MODULE);
		initFE("FE001387", RX_3D_CROSS_SECTIONS_MODULE);
		initFE("FE001389", RX_3D_IMPLANT_MODULE);
		initFE("FE002190", RX_3D_TMJ_MODULE);
		initFE("FE003028", RX_3D_SURFACE_SCAN_MODULE);
		initFE("FE002215", RX_3D_TMJ_PLUS_IMPLANT_MODULE);
		initFE("FE001393", RX_DICOM_FULL);
		initFE("FE002018", RX_DICOM_FULL);
		initFE("FE001392", RX_SIMPLANT_LAUNCH);
		initFE("FE001394", RX_PROCETA_LAUNCH);
		initFE("FE001450", RX_DICOM_PRINT);
		initFE("FE002017", RX_DICOM_PRINT);
		
		initFE("FE001803", PM_CLINIC_CARE_SOFTWARE);
		initFE("FE001804", PM_PLANLINK_FOR_COMPACT_I);
		initFE("FE001833", RX_CLINIC_MODULE);
		
		initFE("FE002727", RX_2D_IMPLANTS);
		initFE("FE002728", RX_RADIOLOGY_INTERPRETATION_MODULE);

		// The order of adds here is the order values(0) returns.
		m_RX_ModsAndFeats.add(new Integer(RX_3D_EXPLORER));
		m_RX_ModsAndFeats.add(new Integer(RX_3D_PANORAMIC_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_3D_CROSS_SECTIONS_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_3D_IMPLANT_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_3D_TMJ_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_SIMPLANT_LAUNCH));
		m_RX_ModsAndFeats.add(new Integer(RX_PROCETA_LAUNCH));
		m_RX_ModsAndFeats.add(new Integer(RX_DICOM_PRINT));
		m_RX_ModsAndFeats.add(new Integer(RX_DICOM_FULL));
		m_RX_ModsAndFeats.add(new Integer(RX_DENTAL_RECORD_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_CLINIC_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_EDUCATION_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_SCHEDULER_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_MEDICAL_HISTORY));
		m_RX_ModsAndFeats.add(new Integer(RX_TREATMENT_PLANNING));
		m_RX_ModsAndFeats.add(new Integer(RX_MUCOSAL_CHARTING));
		m_RX_ModsAndFeats.add(new Integer(RX_EXTRAORAL_CHARTING));
		m_RX_ModsAndFeats.add(new Integer(RX_CUSTOM_REPORTS));
		m_RX_ModsAndFeats.add(new Integer(RX_STUDIES));
		m_RX_ModsAndFeats.add(new Integer(RX_JAPANESE));
		m_RX_ModsAndFeats.add(new Integer(RX_RADIOLOGY_INTERPRETATION_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_2D_IMPLANTS));  
		m_RX_ModsAndFeats.add(new Integer(RX_3D_SURFACE_SCAN_MODULE));
		m_RX_ModsAndFeats.add(new Integer(RX_CLOUD_ACCESS));

		m_CC_ModsAndFeats.add(new Integer(PM_CLINIC_CARE_SOFTWARE));
		
		//Romexis viewer
		m_Viewer_ModsAndFeats.add(new Integer(RX_VIEWER_FULL));
		
		
		// line up softwares
		m_SW_ModsAndFeats.add(m_RX_ModsAndFeats);
		m_SW_ModsAndFeats.add(m_CC_ModsAndFeats);
		m_SW_ModsAndFeats.add(m_Viewer_ModsAndFeats);
		// Same vector object as index 0, so values(3) returns the same list as values(0).
		m_SW_ModsAndFeats.add(m_RX_ModsAndFeats);

	}

	/**
	 * A repeated value would replace the earlier instance, since Hashtable.put overwrites.
	 */
	private static void init(int value, int module, String text) {
		FeatureCode code = new FeatureCode(value, module, text);
		m_Instances.put(new Integer(value), code);
	}

	private static void initFE(String fecode, int module) {
		m_FECodeMap.put(fecode, new Integer(module));
	}

	/**
	 * Goes through fromInt, so an unregistered value such as 0 yields null and this throws
	 * NullPointerException.
	 */
	public static String getText(int module) {
		return fromInt(module).m_Text;
	}

	/**
	 * Returns the code strings mapped to a value, or an empty list when none are; the order
	 * follows Hashtable iteration and is not fixed.
	 */
	public static LinkedList<String> getFECodes(int module) {
		LinkedList<String> list = new LinkedList<String>();
		if (m_FECodeMap.containsValue(new Integer(module))) {
			for (Map.Entry<String, Integer> entry : m_FECodeMap.entrySet()) {
				if (entry.getValue().intValue() == module)
					list.add(entry.getKey());
			}
		}

		return list;
	}

	/**
	 * Fails with IllegalArgumentException on unregistered values, unlike fromInt, which returns
	 * null.
	 */
	public static FeatureCode valueOf(int i) {
		if (!m_Instances.containsKey(new Integer(i))) {
			throw new IllegalArgumentException(
					"FeatureCode: no instance for int value, " + i);
		}
		return (FeatureCode) m_Instances.get(new Integer(i));
	}

	public static FeatureCode fromInt(int n) {
		return m_Instances.get(new Integer(n));
	}
	/**
	 * Turns software softwareID's value list into instances in list order, silently skipping
	 * values that have no registered instance; an id outside 0..3 makes Vector.get throw.
	 */
	public static LinkedList<FeatureCode> values(int softwareID) {

		Vector<Integer> modsAndFeats = (Vector<Integer>) m_SW_ModsAndFeats.get(softwareID);
		
		if (modsAndFeats==null) {
			System.out.println("FeatureCode:values - softwareID is not valid.");
		}
			
        LinkedList<FeatureCode> list = new LinkedList<FeatureCode>();
        
        for ( int i = 0; i < modsAndFeats.size(); i++) {
			
        	// Vector elements are Integer keys, so this looks up the instance registered for that
        	// value.
        	FeatureCode fc = (FeatureCode ) m_Instances.get( modsAndFeats.get(i) );			
        	if (fc!=null) {
        		list.add(fc);
        	}
		}
		return list;
	}

	private final int m_Value;

	/**
	 * Parent value: NUMBER_MODULE or SITE_MODULE for a module, otherwise the value of the module
	 * this feature belongs to.
	 */
	private final int m_Module;

	private final String m_Text;

	public FeatureCode(int value, int module, String text) {
		m_Value = value;
		m_Module = module;
		m_Text = text;
	}

	public int intValue() {
		return m_Value;
	}

	/**
	 * For example RX_MEDICAL_HISTORY has parent 9 and is a feature, while RX_DENTAL_RECORD_MODULE
	 * has parent 0 and is a module.
	 */
	public boolean isModule() {
		// return false if this is a feature rather than a module
		return (m_Module == NUMBER_MODULE || m_Module == SITE_MODULE);
	}

	public int getModuleType() {
		return m_Module;
	}

	/**
	 * Returns the same parent value as getModuleType.
	 */
	public int getModuleInt() {
		return m_Module;
	}

	public String toString() {
		return m_Text;
	}

	/**
	 * Returns the list of features that belong to this module, or the list of
	 * available modules if this object is the special ROMEXIS instance.
	 * 
	 * @return List of FeatureCode objects
	 */
	public LinkedList<FeatureCode> getModuleFeatures() {
		// Scans every registered instance for those whose parent is this value and sorts them; for
		// RX_3D_EXPLORER (1) this gives values 2, 3, 4, 5, 6, 22, 27.
		LinkedList<FeatureCode> list = new LinkedList<FeatureCode>();
		for (Map.Entry entry : m_Instances.entrySet()) {
			FeatureCode code = (FeatureCode) entry.getValue();
			if (code.m_Module == m_Value)
				list.add(code);
		}
		Collections.sort(list);
		return list;

	}

	/**
	 * Sign follows the value difference, e.g. comparing 2 with 22 gives -20.
	 */
	public int compareTo(Object o) {
		FeatureCode fc = (FeatureCode) o;
		return this.m_Value - fc.m_Value;
	}
}
