/*
 * Receives AnnotationChangeEvents and reports the module key of the view it shows.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Listener for AnnotationChangeEvents.
 */
public interface AnnotationChangeListener extends EventListener{

    public void annotationChangePerformed(AnnotationChangeEvent e);

    /** key of the view whose annotations the listener shows */
    public String getModuleKey();

}
