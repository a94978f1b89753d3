package torrotor.event;

import java.util.EventListener;

/**
 * Listener for AnnotationChangeEvents.
 */
public interface AnnotationChangeListener extends EventListener{

    public void annotationChangePerformed(AnnotationChangeEvent e);

}
