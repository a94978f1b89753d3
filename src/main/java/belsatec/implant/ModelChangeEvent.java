/*
 * Carries a change notification from the implant models: an id that tells which kind of change
 * happened, and an on/off flag that stays false when the two-argument constructor is used.
 */
package belsatec.implant;

import java.util.EventObject;

public class ModelChangeEvent extends EventObject
{
	// events related to the models in this package
	public static final int   IMPLANT_MODEL_CHANGED = 1;
	public static final int   IMPLANT_FOCUS_CHANGED = 2;
	public static final int   IMPLANT_LIBRARY_CHANGED = 3;
	public static final int   MODEL_FOCUS_LOST = 4;
	
	protected int   m_Id;
	protected boolean    m_ChangeOn;
	
	public ModelChangeEvent(Object source, int id)
	{
		super(source);
		m_Id = id;
	}
	
	public ModelChangeEvent(Object source, int id, boolean changeOn)
	{
		super(source);
		m_Id = id;
		m_ChangeOn = changeOn;
	}
	
	public int getID()
	{
		return m_Id;
	}
	
	public boolean getState()
	{
		return m_ChangeOn;
	}
}
