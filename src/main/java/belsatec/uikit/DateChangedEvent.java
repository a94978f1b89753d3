/*
 * Event with no payload; listeners read the new date from the source combo box.
 */
package belsatec.uikit;

import java.util.EventObject;

/** A date picked in a DateComboBox; the source is the combo box. */
public class DateChangedEvent extends EventObject
{
	public DateChangedEvent(Object source)
	{
		super(source);
	}
}
