/*
 * Routes implant work through two models. The first is an ImplantLibrary that shares the given
 * database controller and takes the library add, update and delete calls. The second is an
 * ImplantControl that holds the placed Implant and takes the match, update and set calls. The
 * library and properties dialogs are built lazily, whichever method first needs them, and the
 * library dialog is always built before the properties dialog. Mode changes such as implant adding
 * go out as ActionStateChangeEvents to this controller's own listener list, separate from the
 * model listeners kept by ImplantControl.
 */
package belsatec.implant;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.Implant;

/**
 * 
 * <p>Title: ImplantActionController</p>
 *
 */
public class ImplantActionController implements IImplantActionController 
{
    /** Create EventListenerList */
    protected EventListenerList m_ModeChangeListeners = new EventListenerList();
    // Connection
    private ImplantLibrary m_ImplantLibrary;
    /**
     * Passed to the library at construction and returned unchanged by getDatabaseController.
     */
    private DatabaseController m_DatabaseController;
    // UIs
    private ImplantLibraryDlg m_ImplantLibraryDlg;
    /**
     * Built on first use by initImplantPropDlg, which needs the library dialog to exist first.
     */
    private ImplantPropertiesDlg m_ImplantPropDlg;
    /**
     * Holds the placed Implant; the listeners taken by addModelChangeListener are registered here,
     * not on the library.
     */
    private ImplantControl m_ImplantControl;
    /**
     * Read only when the library dialog is first built.
     */
    private boolean m_RenderingEnabled;
    /**
     * Owner frame for both dialogs.
     */
    private Frame m_ParentFrame;
    
    /**
     * ImplantActionController
     * 
     * @param parentFrame Frame
     * @param dbCtrl DatabaseController
     * @param renderingEnabled boolean
     */
    public ImplantActionController(Frame parentFrame, DatabaseController dbCtrl, boolean renderingEnabled)
    {
        m_DatabaseController = dbCtrl;
        m_RenderingEnabled = renderingEnabled;
        m_ParentFrame = parentFrame;
        m_ImplantLibrary = new ImplantLibrary(m_DatabaseController);
        // From here on there are two separate current states: the library's current CImplantLib
        // (getCurrentImplantLib, setImplantAdding) and this control's current Implant
        // (setCurrentImplant, matchCurrentImplant, updateCurrentImplant).
        m_ImplantControl = new ImplantControl();
    }
    
    /**
     * getDatabaseController
     * 
     * @return the assigned DatabaseController instance
     */
    public DatabaseController getDatabaseController() 
    {
        return m_DatabaseController;
    }
    
    /**
     * getImplantLibrary
     * 
     * @return the library this controller keeps
     */
    public ImplantLibrary getImplantLibrary()
    {
        return m_ImplantLibrary;
    }
    
    /**
     * getCurrentImplantLib
     * 
     * @return CImplantLib
     */
    public CImplantLib getCurrentImplantLib()
    {
        // Reads the library's selection, not the placed Implant held by ImplantControl.
        return m_ImplantLibrary.getCurrentImplant();
    }
    
    /**
     * setImplantAdding
     * 
     * @param implantLib CImplantLib
     */
    public void setImplantAdding(CImplantLib implantLib)
    {
        // The selection is stored before the event fires, so mode listeners reacting to
        // ADD_IMPLANT can already read it through getCurrentImplantLib.
        m_ImplantLibrary.setCurrentImplant(implantLib);
        setImplantAdding(true);
    }
    
    
    /**
     * addAllImplants
     * 
     * @param libItems Vector
     */
    public void addAllImplants(Vector<CImplantLib> libItems)
    {
        
    }
    
    /**
     * matchCurrentImplant
     * 
     * @param implantLib CImplantLib
     */
    public void matchCurrentImplant(CImplantLib implantLib)
    {
        // ImplantControl ignores this while it has no current implant.
        m_ImplantControl.matchCurrentImplant(implantLib);
    }
    
    /**
     * setDefaultImplant
     * 
     * @param libItem CImplantLib
     */
    public void setDefaultImplant(CImplantLib libItem)
    {
    }
    
    
    /**
     * addLibraryImplant
     * 
     * @param libItem CImplantLib
     * @throws java.lang.Exception
     */
    public void addLibraryImplant(CImplantLib libItem) throws Exception
    {
        // Library failures are not caught here; they reach the caller, as do those of the update
        // and delete methods below.
        m_ImplantLibrary.addImplant(libItem);
    }
    
    /**
     * updateLibraryImplant
     * 
     * @param libItem CImplantLib
     * @throws java.lang.Exception
     */
    public void updateLibraryImplant(CImplantLib libItem) throws Exception
    {
        m_ImplantLibrary.updateImplant(libItem);
    }
    
    /**
     * deleteLibraryImplant
     * 
     * @param libItem CImplantLib
     * @throws java.lang.Exception
     */
    public void deleteLibraryImplant(CImplantLib libItem) throws Exception
    {
        m_ImplantLibrary.deleteImplant(libItem);
    }
    
    /**
     * deleteLibraryImplants
     * 
     * @param manufacName String
     * @param prlnName String
     * @throws java.lang.Exception
     */
    public void deleteLibraryImplants(String manufacName, String prlnName) throws Exception
    {
        m_ImplantLibrary.deleteImplants(manufacName, prlnName);
    }
    
    /**
     * updateCurrentImplant
     * 
     * @param item Implant
     */
    public void updateCurrentImplant(Implant item)
    {
        m_ImplantControl.updateCurrentImplant(item);
    }
    
    
    /**
     * setImplantLibSource
     * 
     * @param btn JToggleButton source button for model change propagation
     */
    public void setImplantLibSource(JToggleButton btn)
    {
        // Each method that needs a dialog builds it on demand, so these methods may be called in
        // any order.
        if (m_ImplantLibraryDlg == null) {
            initImplantLibraryDlg();
        }
        m_ImplantLibraryDlg.setSource(btn);
    }
    
    /**
     * initImplantLibraryDlg
     */
    private void initImplantLibraryDlg()
    {
        m_ImplantLibraryDlg = new ImplantLibraryDlg(m_ParentFrame, this, false, m_RenderingEnabled);
        // The same usage parameter is applied again each time setImplantLibDlgVisible shows the
        // dialog.
        m_ImplantLibraryDlg.setUsageParams(2);
        // The dialog is registered with the library before resetData, so changes the library
        // announces during the reset reach it. Its later registration with ImplantControl calls it
        // at once with a type 2 model event, so it learns the current implant straight away.
        m_ImplantLibrary.addModelChangeListener(m_ImplantLibraryDlg);
        // init selection list
        m_ImplantLibrary.resetData();
        // register the lib dlg as a implant model change listener
        m_ImplantControl.addModelChangeListener(m_ImplantLibraryDlg);
    }
    
    /**
     * setImplantLibDlgVisible
     * 
     * @param on boolean
     */
    public void setImplantLibDlgVisible(boolean on)
    {
        if (m_ImplantLibraryDlg == null) {
            initImplantLibraryDlg();
        }
        // Only showing reapplies the usage parameter; hiding leaves it as it is.
        if (on) {
            m_ImplantLibraryDlg.setUsageParams(2);
        }
        m_ImplantLibraryDlg.setVisible(on);
    }

    /**
     * setImplantPropSource
     * 
     * @param btn JToggleButton
     */
    public void setImplantPropSource(JToggleButton btn)
    {
        if (m_ImplantPropDlg == null) {
            initImplantPropDlg();
        }
        m_ImplantPropDlg.setSource(btn);
    }
    
    /**
     * initImplantPropDlg
     */
    private void initImplantPropDlg()
    {
        // The properties dialog is constructed with the library dialog, so that one must exist
        // first.
        if (m_ImplantLibraryDlg == null) {
            initImplantLibraryDlg();
        }
        m_ImplantPropDlg = new ImplantPropertiesDlg(m_ParentFrame, this, m_ImplantLibraryDlg);
    }
    
    /**
     * setImplantPropDlgVisible
     * 
     * @param on boolean
     * @return boolean
     */
    public boolean setImplantPropDlgVisible(boolean on)
    {
        if (m_ImplantPropDlg == null) {
            initImplantPropDlg();
        }
        // setValues runs even when hiding; if it returns false, the dialog's visibility is left
        // untouched and false is returned.
        if (m_ImplantPropDlg.setValues()) {
            m_ImplantPropDlg.setVisible(on);
            return true;
        }
        else 
            return false;
    }

    /**
     * setCurrentImplant
     * 
     * @param implant Implant
     */
    public void setCurrentImplant(Implant implant) 
    {
        m_ImplantControl.setCurrentImplant(implant);
    }
    
    /**
     * setImplantAdding
     * 
     * @param on boolean
     */
    public void setImplantAdding(boolean on)
    {
        // Delivered synchronously to every registered mode listener. Example:
        // setImplantAdding(lib) sends id ADD_IMPLANT (1) with on set to true.
        fireModeChangeEvent(ActionStateChangeEvent.ADD_IMPLANT, on);
    }
    
    /**
     * addModelChangeListener
     * 
     * @param ml ModelChangeListener
     */
    public void addModelChangeListener(ModelChangeListener ml)
    {
        // ImplantControl calls the new listener once, with a type 2 event, before this returns.
        m_ImplantControl.addModelChangeListener(ml);
    }
    
    /**
     * removeModelChangeListener
     * 
     * @param ml ModelChangeListener
     */
    public void removeModelChangeListener(ModelChangeListener ml)
    {
        m_ImplantControl.removeModelChangeListener(ml);
    }
    
    /**
     * addModeChangeListener
     * 
     * @param mcl ActionStateChangeListener
     */
    public void addModeChangeListener(ActionStateChangeListener mcl) 
    {
        // The pair array alternates class keys and listeners, and each entry is compared with
        // equals, so a listener already present is reported on the console and not added twice.
        Object[] listeners = m_ModeChangeListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                System.out.println("ActionController:addModeChangeListener:already a listener:"+mcl.getClass().getName());
                return;
            }
        }
        m_ModeChangeListeners.add(ActionStateChangeListener.class, mcl);
    }
    
    /**
     * removeModeChangeListener
     * 
     * @param mcl ActionStateChangeListener
     */
    public void removeModeChangeListener(ActionStateChangeListener mcl) 
    {
        // Removing a listener that was never added leaves the list unchanged.
        m_ModeChangeListeners.remove(ActionStateChangeListener.class, mcl);
    }
    
    /**
     * fireModeChangeEvent
     * 
     * @param id int
     * @param on boolean
     */
    protected void fireModeChangeEvent(int id, boolean on) 
    {
        try {
            ActionStateChangeEvent changeEvent = new ActionStateChangeEvent(this, id, on);
            Object[] listeners = m_ModeChangeListeners.getListenerList();
            // Walking the pairs from the end notifies listeners in reverse order of registration:
            // with A added before B, B hears first.
            for (int i = listeners.length - 2; i >= 0; i-=2) {
		if (listeners[i] == ActionStateChangeListener.class) {
                    ((ActionStateChangeListener)listeners[i + 1]).actionModeChangePerformed(changeEvent);
		}
            }
        }
        catch (Throwable e) {
            // A throwable from one listener ends the loop, so later listeners miss this event; it
            // is printed rather than passed to the caller.
            e.printStackTrace(System.out);
        }
    }
    
    
}
