/*
 * Receives ImageChangeEvents through imageChangePerformed.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Listener for ImageChangeEvents.
 */
public interface ImageChangeListener extends EventListener{

    public void imageChangePerformed(ImageChangeEvent e);

}
