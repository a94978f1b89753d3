/*
 * Receives SliceChangeEvents through sliceChangePerformed.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Listener for SliceChangeEvents.
 */
public interface SliceChangeListener extends EventListener{

    public void sliceChangePerformed(SliceChangeEvent e);

}
