/*
 * Callback for a change of any of the three date boxes.
 */
package belsatec.uikit;

import java.util.EventListener;

/** Told when the date of a DateComboBox changes. */
public interface DateChangedListener extends EventListener
{
	void dateChanged(DateChangedEvent event);
}
