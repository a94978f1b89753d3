package belsatec.ui;

/**
 * Receives the view grid chosen in a GridSelectionDlg.
 */
public interface IGridSizeReceiver
{
	/** @param x columns, @param y rows */
	public void setGridSize(int x, int y);

	/** Called when the dialog closes. */
	public void removeGlassPanel();
}
