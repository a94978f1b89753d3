package belsatec.implant;

import java.util.EventObject;

/**
 * 
 * <p>Title: ActionStateChangeEvent</p>
 *
 */
public class ActionStateChangeEvent extends EventObject
{
    /**
     * Values for the id argument; the controller fires only ADD_IMPLANT, passing its on flag
     * through so on() returns it.
     */
    public static final int ADD_IMPLANT = 1;     
    public static final int DELETE_IMPLANT = 2;

    protected int m_Id;
    protected boolean m_On;
    protected boolean m_Mode;
    
    /**
     * ActionStateChangeEvent
     * 
     * @param source Object
     * @param id int
     * @param on boolean
     */
    public ActionStateChangeEvent(Object source, int id, boolean on) 
    {
        // The source is the controller that fired the event, so listeners can call back into it.
        super(source);
        m_Id = id;
        m_On = on;
    }
    
    /**
     * getID
     * 
     * @return int
     */
    public int getID()  
    {
        return m_Id;
    }
    
    /**
     * on
     * 
     * @return boolean
     */
    public boolean on() 
    {
        return m_On;
    }
    
    /**
     * mode
     * 
     * @return boolean
     */
    public boolean mode() 
    {
        return m_Mode;
    }
}
