package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import obrera.typesg.Feature;
import obrera.typesg.Module;

/**
  * Contains some additional functionality for Module.
  */
public class CModule implements Serializable {

	/** Module object */
	private Module m_Module;
	/** Feature List <Feature> */
	private LinkedList<Feature> m_Features;

    public CModule()
    {
    	m_Module = new Module();
		m_Features = new LinkedList<Feature>();
    }

    public CModule(Module module, LinkedList<Feature> features)
    {
    	m_Module = module;
		m_Features = features;
    }

    /**
     * Shares the Module and feature list with the source object.
     */
    public CModule(CModule cmodule) {
		m_Module = cmodule.m_Module;
		m_Features = cmodule.m_Features;
	}

	/**
	 * Builds a new Module and a new list of copied Features, so the clone's list is independent.
	 */
	public CModule clone() {
		Module module = new Module(m_Module);
		LinkedList<Feature> features = new LinkedList<Feature>();
		for (Feature feature : m_Features) {
			Feature lf = new Feature(feature);
			features.add(lf);
		}
		return new CModule(module, features);
	}

	public boolean isDirty()
    {
    	// The module counts as dirty if the module or any one of its features is dirty. A null
    	// feature list is accepted.
    	boolean bDirty = m_Module.isDirty();
		if (m_Features != null) {
			for (Feature lf : m_Features) {
		    	if (lf.isDirty()) {
					bDirty = true;
					break;
				}
    		}
		}
		return bDirty;
	}

	/** Get Module object */
	public Module getModule() { return (m_Module); }
	public int  getModuleID() { return (m_Module.getModuleID()); }	
	public FeatureCode getModuleCode() {
		return (FeatureCode.fromInt(m_Module.getModuleCode()));
	}

	public int	getModuleCodeInt() { return (m_Module.getModuleCode()); }
	public int  getNumberUsers() { return (m_Module.getNumberUsers()); }

	public void setModuleID(int id) { m_Module.setModuleID(id); }
	public void setModuleCode(FeatureCode code) {
		m_Module.setModuleCode(code.intValue());
	}


	/** Get Feature List <Feature> */
	public LinkedList<Feature> getFeatures() { return (m_Features); }
	public void setFeatures(LinkedList<Feature> features) {
		m_Features = features;
    }

	/**
	  * Get feature
	  * @param code feature code
	  * @return feature or null
	  */
	public Feature getFeature(int code) {
		// Returns the first feature with a matching code.
		if (m_Features != null)	{
			for (Feature f : m_Features) {
				if (f.getFeatureCode() == code) {
					return f;
				}
        	}
		}
		return null;
    }    
	
    /**
     * Add Feature to the list
     * @param feature feature
     */
    public void addFeature(Feature feature) {
		// The list is created on first add.
		if (m_Features == null)			
			m_Features = new LinkedList<Feature>();
		m_Features.add(feature);
    }

	/**
	  * Get all feature codes as a list "mModuleCode, 
	  * feature code 1, feature code 2,...
	  * @return List of feature codes
	  */
	public LinkedList<FeatureCode> getFeatureCodes() {
		// The module's own code comes first, followed by the feature codes in list order. A
		// non-null feature list is required here.
		LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();
		codes.add(FeatureCode.valueOf(m_Module.getModuleCode()));
		for (Feature feature : m_Features) {
			codes.add(FeatureCode.valueOf(feature.getFeatureCode()));
        }
		return codes;
	}
};
