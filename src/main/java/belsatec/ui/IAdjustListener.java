/*
 * Callback from an image adjustment dialog: repaint on each change, then accept with the resulting
 * operation or reject.
 */
package belsatec.ui;

import romexis_lib_imaging.types.CImageOp;

/**
 * Told by an adjustment dialog when the shown image changes and when the adjustment ends.
 */
public interface IAdjustListener {
	public void repaintFrame();
	public void adjustmentAccepted(CImageOp op);
	public void adjustmentRejected();
}
