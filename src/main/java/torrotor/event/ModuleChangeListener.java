/*
 * Callback interface that receives ModuleChangeEvent notifications.
 */
package torrotor.event;

import java.util.EventListener;

public interface ModuleChangeListener extends EventListener{
       
    public void moduleChangePerformed(ModuleChangeEvent e);

}
