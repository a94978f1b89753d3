/*
 * Defines the event that reports zoom mode changes, cursor visibility changes and switches of the
 * active module. It carries a code plus either an on/off flag or a module key, depending on which
 * constructor was used.
 */
package torrotor.event;

import java.util.EventObject;

public class ModuleChangeEvent extends EventObject{
    public static final int ZOOM_MODE = 1;
    public static final int SHOW_CURSORS = 2;
    public static final int MODULE_CHANGED = 3;

    protected int m_Id;
    protected boolean m_On;
    protected String m_ModuleKey;

    /**
     * This constructor leaves the module key null, so it suits the ZOOM_MODE and SHOW_CURSORS
     * toggles.
     */
    public ModuleChangeEvent(Object source, int id, boolean on){
      super( source);

      m_Id = id;
      m_On = on;
    }

    /**
     * This constructor leaves on() false, so it suits MODULE_CHANGED, where the key names the
     * module.
     */
    public ModuleChangeEvent(Object source, int id, String moduleKey){
      super(source);

      m_Id = id;
      m_ModuleKey = moduleKey;
    }

    public int getID(){
      return m_Id;
    }

    public boolean on(){
      return m_On;
    }

    public String getModuleKey(){
        return m_ModuleKey;
    }


}
