/*
 * Receives ActionModeChangeEvents through actionModeChangePerformed.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Listener for ActionModeChangeEvents.
 */
public interface ActionModeChangeListener extends EventListener{

    public void actionModeChangePerformed(ActionModeChangeEvent e);

}
