/*
 * Holds the single current Implant and keeps it in step with a library model or another Implant,
 * telling registered ModelChangeListeners after each change. setCurrentImplant replaces the object
 * and fires type 2. matchCurrentImplant and updateCurrentImplant write into the existing object,
 * first moving its apical end if the length changes, then fire type 1. Both do nothing while no
 * implant is set. A new listener gets a type 2 event immediately, so it can read the current state
 * without waiting for a change.
 */
package belsatec.implant;

import javax.swing.event.EventListenerList;

import romexis_lib_imaging.tools.RxPoint2d;
import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.Implant;

/**
 * 
 * <p>Title: ImplantControl</p>
 *
 */
public class ImplantControl implements IImplantStateNotifier
{
    /** Create EventListenerList */
    protected EventListenerList m_ModelChangeListeners = new EventListenerList();
    /**
     * Null until setCurrentImplant is called; while null, the match and update methods do nothing.
     */
    private Implant m_CurrentImplant; 
 
    
    /**
     * getCurrentImplant
     * 
     * @return Implant
     */
    public Implant getCurrentImplant() 
    {
        return m_CurrentImplant;
    }
    
    /**
     * set the always selected implant
     * 
     * @param implant Implant
     */
    public void setCurrentImplant(Implant implant) 
    {
        m_CurrentImplant = implant;
        // Fires even for a null implant, so listeners must allow getCurrentImplant to return null.
        fireModelChangeEvent(2);
    }
    
    
    /**
     * matchCurrentImplant
     * 
     * @param libModel CImplantLib
     */ 
    public void matchCurrentImplant(CImplantLib libModel)
    {
        // With no current implant, libModel is not read and no event fires.
        if (m_CurrentImplant != null) {
            double currLen = m_CurrentImplant.getImplantLength();
            double libLen = libModel.getLength();
            // The old length must be read before setImplantLength below overwrites it. The ratio
            // new/old, e.g. 12 over 10 giving 1.2, is passed to interpolate between the occlusal
            // and apical points, and the result becomes the new apical end; the occlusal point is
            // not changed. With equal lengths this block is skipped and the position stays as it
            // was.
            if (currLen != libLen) {
                RxPoint2d occlu = new RxPoint2d(m_CurrentImplant.getOcclusalX(), m_CurrentImplant.getOcclusalY());
                RxPoint2d api = new RxPoint2d(m_CurrentImplant.getApicalX(), m_CurrentImplant.getApicalY());
                RxPoint2d newApi = new RxPoint2d();
                newApi.interpolate(occlu, api, libLen/currLen);
                m_CurrentImplant.setApicalX(newApi.m_X);
                m_CurrentImplant.setApicalY(newApi.m_Y);
            }
            // Unlike updateCurrentImplant, this path also sets the library ID, and it stores the
            // color as its packed RGB int.
            m_CurrentImplant.setManufacturer(libModel.getManufacturer());
            m_CurrentImplant.setProductLine(libModel.getProductLine());
            m_CurrentImplant.setModel(libModel.getModel());
            m_CurrentImplant.setImplantLength(libModel.getLength());
            m_CurrentImplant.setCollarLength(libModel.getCollarLength());
            m_CurrentImplant.setOcclusalDiam(libModel.getOcclusalDiameter());
            m_CurrentImplant.setApicalDiam(libModel.getApicalDiameter());
            m_CurrentImplant.setDisplayDiam(libModel.getDisplayDiameter());
            m_CurrentImplant.setColor(libModel.getColor().getRGB());
            m_CurrentImplant.setImplantLibID(libModel.getLibId());
            m_CurrentImplant.setSourceFile(libModel.getSourceFile());
            // One type 1 event follows all the field writes, so listeners are not notified while
            // the implant is only partly copied.
            fireModelChangeEvent(1);
        }
    }
    
    /**
     * 
     * updateCurrentImplant
     * 
     * @param implant Implant
     */
    public void updateCurrentImplant(Implant implant)
    {
        // Same null rule and apical rescaling as matchCurrentImplant, with the new length taken
        // from another Implant.
        if (m_CurrentImplant != null) {
            double currLen = m_CurrentImplant.getImplantLength();
            double newLen = implant.getImplantLength();
            if (currLen != newLen) {
                RxPoint2d occlu = new RxPoint2d(m_CurrentImplant.getOcclusalX(), m_CurrentImplant.getOcclusalY());
                RxPoint2d api = new RxPoint2d(m_CurrentImplant.getApicalX(), m_CurrentImplant.getApicalY());
                RxPoint2d newApi = new RxPoint2d();
                newApi.interpolate(occlu, api, newLen/currLen);
                m_CurrentImplant.setApicalX(newApi.m_X);
                m_CurrentImplant.setApicalY(newApi.m_Y);
            }
            m_CurrentImplant.setManufacturer(implant.getManufacturer());
            m_CurrentImplant.setProductLine(implant.getProductLine());
            m_CurrentImplant.setModel(implant.getModel());
            // The name is copied only on this path; the library ID is left as it was.
            m_CurrentImplant.setName(implant.getName());
            m_CurrentImplant.setImplantLength(implant.getImplantLength());
            m_CurrentImplant.setCollarLength(implant.getCollarLength());
            m_CurrentImplant.setOcclusalDiam(implant.getOcclusalDiam());
            m_CurrentImplant.setApicalDiam(implant.getApicalDiam());
            m_CurrentImplant.setDisplayDiam(implant.getDisplayDiam());
            m_CurrentImplant.setColor(implant.getColor());
            m_CurrentImplant.setSourceFile(implant.getSourceFile());
            fireModelChangeEvent(1);
        }
    }
    
    /**
     * addModelChangeListener
     * 
     * @param mcl ModelChangeListener
     */
    public void addModelChangeListener(ModelChangeListener mcl) 
    {
        // Each entry of the pair array, class keys included, is compared with equals; a listener
        // already present is reported and skipped.
        Object[] listeners = m_ModelChangeListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                System.out.println("ActionController:addModeChangeListener:already a listener:"+mcl.getClass().getName());
                return;
            }
        }
        m_ModelChangeListeners.add(ModelChangeListener.class, mcl);
        // now send the current model value
        ModelChangeEvent changeEvent = new ModelChangeEvent(this, 2);
        // Called directly, outside the try block that fireModelChangeEvent uses, so an exception
        // thrown here reaches the caller after the listener has already been registered.
        mcl.modelChangePerformed(changeEvent);
    }
    
    /**
     * removeModelChangeListener
     * 
     * @param mcl ActionStateChangeListener
     */
    public void removeModelChangeListener(ActionStateChangeListener mcl) 
    {
        // Removal looks under the ActionStateChangeListener key, so it affects only entries
        // registered under that class.
        m_ModelChangeListeners.remove(ActionStateChangeListener.class, mcl);
    }
    
    /**
     * removeModelChangeListener
     * 
     * @param mcl ModelChangeListener
     */
    public void removeModelChangeListener(ModelChangeListener mcl) 
    {
        // Removing an absent listener leaves the list unchanged.
        m_ModelChangeListeners.remove(ModelChangeListener.class, mcl);
    }
    
    /**
     * fireModelChangeEvent
     * 
     * @param type int
     */
    protected void fireModelChangeEvent(int type) 
    {
        try {
            ModelChangeEvent changeEvent = new ModelChangeEvent(this, type);
            Object[] listeners = m_ModelChangeListeners.getListenerList();
            // Listeners are notified in reverse order of registration, as in
            // ImplantActionController.fireModeChangeEvent.
            for (int i = listeners.length - 2; i >= 0; i-=2) {
		if (listeners[i] == ModelChangeListener.class) {
                    ((ModelChangeListener)listeners[i + 1]).modelChangePerformed(changeEvent);
		}
            }
        }
        catch (Throwable e) {
            // A throwing listener stops delivery to the remaining ones; the throwable is printed,
            // not rethrown.
            e.printStackTrace(System.out);
        }
    }
}
