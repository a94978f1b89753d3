package vallanix.monitoring;

import java.util.LinkedList;

/**
 * Static selection state shared by all panels, plus the listeners told when it changes.
 */
public class UnitSelectionController
{
    // Unit selection listeners to notify of changes
    private static LinkedList<IUnitSelectionListener> m_listeners = new LinkedList<IUnitSelectionListener>();
    
    // Currently active units
    private static LinkedList<UpdatableUnit> m_units;

    private UnitSelectionController()
    {
    }

    public static void setUpdatableUnits(LinkedList<UpdatableUnit> units)
    {
	m_units = units;
    }

    /**
     * Add a listener for selection changes.
     * 
     * @param list
     */
    public static void addListener(IUnitSelectionListener list)
    {
	m_listeners.add(list);
    }

    /**
     * Set the selection state of a given updatable unit.
     * 
     * @param unit
     * @param select
     *            true: unit is selected. false: unit is not selected.
     * @param notify
     *            if true: listeners are notified of the selection changed. false: listeners are not notified.
     * @return true if selection state changed, false otherwise.
     */
    public static boolean setSelected(UpdatableUnit unit, boolean select, boolean notify)
    {
	boolean changed = false;
	// Nothing can change before setUpdatableUnits has been called.
	if (m_units == null)
	    return changed;
	for (UpdatableUnit u : m_units)
	{
	    // Matches by id, so a unit object from another list still changes the entry held here;
	    // every entry with that id is updated.
	    if (u.getId() == unit.getId())
	    {
		if (u.isSelected() != select)
		{
		    u.setSelected(select);
		    changed = true;
		}
	    }
	}
	if (notify && changed)
	    notifyListeners();
	return changed;
    }

    /**
     * Notify listeners of selection changes.
     */
    public static void notifyListeners()
    {
	// Listeners run in registration order on the calling thread.
	for (IUnitSelectionListener list : m_listeners)
	{
	    list.unitSelectionChanged();
	}
    }
}
