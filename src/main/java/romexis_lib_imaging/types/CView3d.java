/*
 * Wraps a 3D view row together with a list of attribute rows. Attributes are looked up by
 * attribute type, and optionally by the key of the module that owns them. The view's properties
 * read and write straight through to the row.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;
import java.util.LinkedList;

import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * A 3D view together with the attributes that modules keep with it.
 */
public class CView3d implements Serializable {
	private View3d m_View3d;
	/**
	 * Starts empty rather than null, so lookups work before setViewAttributes; passing null there
	 * makes the lookups throw.
	 */
	private LinkedList<ViewAttrib> m_ViewAttributes = new LinkedList<ViewAttrib>();

	public CView3d(View3d view) {
		m_View3d = view;
	}

	public View3d getView3d() { return m_View3d; }
	public LinkedList<ViewAttrib> getViewAttributes() { return m_ViewAttributes; }
	public void setViewAttributes(LinkedList<ViewAttrib> attribs) { m_ViewAttributes = attribs; }

	/** The first attribute of this type, or null. */
	public ViewAttrib getViewAttribute(int type) {
		// Passes a null key, which the two-argument form treats as matching any module.
		return getViewAttribute(type, null);
	}

	/** The first attribute of this type kept by this module (any module when null), or null. */
	public ViewAttrib getViewAttribute(int type, String moduleKey) {
		for (ViewAttrib a : m_ViewAttributes) {
			// equals is called on the argument, so an attribute whose module key is null is
			// matched only when moduleKey is null, meaning any module.
			if (a.getAttribType() == type && (moduleKey == null || moduleKey.equals(a.getModuleKey())))
				return a;
		}
		return null;
	}

	public int getViewID() { return m_View3d.getViewID(); }
	public String getViewName() { return m_View3d.getViewName(); }
	public void setViewName(String name) { m_View3d.setViewName(name); }
	public int getViewType() { return m_View3d.getViewType(); }
	public void setViewType(int type) { m_View3d.setViewType(type); }
	public double getViewGamma() { return m_View3d.getViewGamma(); }
	public void setViewGamma(double gamma) { m_View3d.setViewGamma(gamma); }
	public void setSliceX(int slice) { m_View3d.setSliceX(slice); }
	public void setSliceY(int slice) { m_View3d.setSliceY(slice); }
	public void setSliceZ(int slice) { m_View3d.setSliceZ(slice); }
	public int getStatus() { return m_View3d.getStatus(); }
	public void setStatus(int status) { m_View3d.setStatus(status); }
}
