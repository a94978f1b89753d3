/*
 * Callback registered with ImplantLibrary; resetData() calls it on every reload.
 */
package belsatec.implant;

import java.util.EventListener;

/**
 * Told when an implant, the current implant or the implant library changes.
 */
public interface ModelChangeListener extends EventListener
{
    public void modelChangePerformed(ModelChangeEvent event);
}
