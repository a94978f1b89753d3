/*
 * Callback that a transfer calls with int byte counts, one for sending and one for receiving.
 */
package ralradex.tools;

/**
 * Receives the running byte count of a cloud upload or download.
 */
public interface ICloudProgressCounter
{
	public void transferred(int num);

	public void downloaded(int num);
}
