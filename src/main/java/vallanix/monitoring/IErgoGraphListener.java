/*
 * Callback told when a dental note link in the graph is clicked.
 */
package vallanix.monitoring;

public interface IErgoGraphListener {
	/** A dental note link at the time (yyyyMMddHHmmss as RxTimeTools keeps it) was clicked. */
	public void dentalNoteClicked(long time);
}
