/*
 * Runs a subclass's updateData on a daemon Timer every cycle, starting one cycle after
 * construction, and hands PollEvents to the registered listeners. Subclasses share m_Semaphore so
 * that only one server call runs at a time. setUser and setPatient store the current user or
 * patient and fire events 3 and 9 at once. stopPolling ends the timer for good.
 */
package vallanix.diagnostics;

import java.awt.Frame;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Reads data from the server in the background: updateData runs every cycle on the poll's own
 * thread, and reports changes to the listeners as PollEvents. Server calls take m_Semaphore, so
 * only one runs at a time.
 */
public abstract class Poll {
	/** ms */
	public static final int DEFAULT_POLL_CYCLE = 10000;

	protected final Frame m_Frame;
	protected final IResourceProxy m_ResourceProxy;
	/** Null when user photos are not read */
	protected IImagingProxy m_ImagingProxy;
	protected final Semaphore m_Semaphore = new Semaphore(1);
	protected CUser m_CUser;
	protected CPatient m_CPatient;
	private final LinkedList<PollListener> m_Listeners = new LinkedList<PollListener>();
	/**
	 * One daemon thread per poll, named after the subclass, so it does not keep the JVM alive.
	 */
	private final Timer m_Timer = new Timer(getClass().getSimpleName(), true);

	protected Poll(Frame frame, IResourceProxy resourceProxy, int cycleLength) {
		m_Frame = frame;
		m_ResourceProxy = resourceProxy;
		// The first run is one cycle after construction (10 s with the default), then again every
		// cycle.
		m_Timer.schedule(new TimerTask() {
			public void run() {
				updateData();
			}
		}, cycleLength, cycleLength);
	}

	protected abstract void updateData();

	public void setImagingProxy(IImagingProxy proxy) {
		m_ImagingProxy = proxy;
	}

	/** Fires 3 with the user (null: none). */
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		// Always a one-element list, whose element may be null.
		LinkedList<CUser> list = new LinkedList<CUser>();
		list.add(cuser);
		firePollEvent(new PollEvent(this, 3, list));
	}

	/** Fires 9 with the patient (null: none). */
	public void setPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		LinkedList<CPatient> list = new LinkedList<CPatient>();
		list.add(cpatient);
		firePollEvent(new PollEvent(this, 9, list));
	}

	/** The user ID of the current user, 0 when none. */
	protected int getCurUserId() {
		return m_CUser != null ? m_CUser.getUser().getUserID() : 0;
	}

	public void stopPolling() {
		// A cancelled Timer cannot be rescheduled, so this poll never updates again.
		m_Timer.cancel();
	}

	public synchronized void addPollListener(PollListener listener) {
		m_Listeners.add(listener);
	}

	public synchronized void removePollListener(PollListener listener) {
		m_Listeners.remove(listener);
	}

	protected void firePollEvent(PollEvent event) {
		LinkedList<PollListener> listeners;
		synchronized (this) {
			// The copy is taken under the lock and the listeners are called outside it, so a
			// listener may add or remove listeners while an event is being fired. Events fired
			// from updateData reach listeners on the timer thread, not the Swing thread.
			listeners = new LinkedList<PollListener>(m_Listeners);
		}
		for (PollListener l : listeners)
			l.pollResultChanged(event);
	}

	protected static void exceptionWhilePolling(Exception ex, Poll poll) {
		RxLogWriter.writeLogMsg(poll.getClass().getSimpleName() + ": server call failed: ", ex);
	}
}
