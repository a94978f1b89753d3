/*
 * Callback that a caller invokes so the listener re-reads its capture devices.
 */
package renvitec.cam;

/**
 * Told to refresh its capture device selection.
 */
public interface IRefreshListenerCam {
	public void OnRefresh();
}
