/*
 * An event listener with a single callback that receives an ActionStateChangeEvent on each mode
 * change.
 */
package belsatec.implant;

import java.util.EventListener;

/**
 * Told when an implant action (such as adding) is switched on or off.
 */
public interface ActionStateChangeListener extends EventListener
{
    public void actionModeChangePerformed(ActionStateChangeEvent event);
}
