/*
 * Callback notified with the overlay once creating or modifying it completes.
 */
package torrotor.ui;

import romexis_lib_imaging.typesg.Overlay;

interface IOverlaySetup
{
	public void createComplete(Overlay newOverlay);
	
	public void modifyComplete(Overlay overlay);

}
