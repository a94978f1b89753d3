/*
 * Hands messages from a producer thread to a consumer: adding appends and wakes waiters, and a
 * fetch drains everything queued at once. When nothing is pending, a fetch waits at most half a
 * second, so callers poll in a loop and may get an empty list.
 */
package fenririo;

import java.util.LinkedList;

/**
 * implements the queue for messages received by the sovereign connection
 * 
 *
 */
public class MsgQueue {
	private LinkedList<Msg> m_eventQueue;
	private boolean m_dataAvailable = false;

    public MsgQueue() {
        m_eventQueue = new LinkedList<Msg>();
    }

    public synchronized void addToQueue(Msg msg){
        m_eventQueue.add(msg);
        m_dataAvailable = true;
        notifyAll();
    }

    public synchronized LinkedList<Msg> getMsgs() {
	if(! m_dataAvailable ){
	    try{
		wait(500);
	    } catch (InterruptedException ex) {
	    }
	}
        LinkedList<Msg> events= new LinkedList<Msg>();
        events.addAll(m_eventQueue);
        m_eventQueue.clear();
        m_dataAvailable = false;
        return events;
    }

}
