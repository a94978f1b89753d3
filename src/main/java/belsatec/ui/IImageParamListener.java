/*
 * Callback that receives the newly chosen image orientation value.
 */
package belsatec.ui;

/**
 * Told when the orientation chosen for an image changes.
 */
public interface IImageParamListener {
	public void orientationChanged(int orientation);
}
