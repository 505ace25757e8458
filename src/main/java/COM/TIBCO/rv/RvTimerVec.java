package COM.TIBCO.rv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The queue is kept sorted by ascending target. Its own monitor guards every change and is also
 * what the timer thread waits on.
 */
class RvTimerVec 
    extends Vector 
    implements Runnable, RvErrors 
{
    private boolean isValid = true;

    /** stop the delivery of timers */
    synchronized void stopTimers() {
        // The loop only sees the flag after it wakes. Because run holds the monitor except while
        // waiting, this call blocks until the current pass ends.
        isValid = false;
        notifyAll();
    }
    
    /** add a timer to the timer queue, sorting by
      * release time
      */
    public final synchronized void addTimer(RvTimer timer) {
        // Example: targets [10,20,30] with a new target of 25. The search settles on i=2, and
        // since 30 > 25 no adjustment is made, so the timer is inserted at index 2.
        int i = 0;
        int j = size()-1;
        if (j >= 0) {
            // binary search; rather than scan through
            // the list sequentially, jump to the midpoint of
            // the range of insertion and scan from there.  If
            // the new timer needs to be scheduled sooner, move
            // the range to the lower half, or the upper half
            // otherwise.  Repeat until the range is exhausted.
            while (i < j) {
                int mid = (i+j)/2;
                if (((RvTimer)elementAt(mid)).target > timer.target) {
                    j = mid-1;
                } else {
                    i = mid+1;
                }
            }
            // adjust the index; if the newly scheduled timer
            // needs to be placed _after_ the current index item,
            // adjust the index up by one.
            if (((RvTimer)elementAt(i)).target <= timer.target) {
                i++;
            }
        }
        // create room for the timer
        insertElementAt(timer, i);
        // we've enqueued a timer.  We need to kick off the timer
        // processing thread to process any changes in scheduling.
        // Since we don't know that this timer is next-most to fire,
        // wake the timer loop so it will recalculate wait time.
        notifyAll();
    }

    /** resets the timer to fire off at a new interval
      * @param timer		The timer to reset
      * @param newInterval	The new interval value
      *
      * Calling this on a once-only timer that has already
      * triggered will throw an RvException.
      */
    public final synchronized void resetTimer(RvTimer timer, long newInterval) throws RvException {

	// look this timer up; a once-only timer that has already
	// triggered is no longer in the queue.
	int j = indexOf(timer);

	// Missing from the queue means the timer fired as a one-shot, was removed, or is a repeating
	// timer whose callback is running right now.
	if (j < 0) {
	    throw new RvException("Cannot reset once-only timer after it has triggered", RV_INVALID_OPERATION);
	}
	// ah, we know the position. Just bump it off, reset the interval,
	// and re-add it.
	removeElementAt(j);
	timer.interval = newInterval;
	// The new target counts from the current time, not from the old target.
	timer.target   = System.currentTimeMillis() + newInterval;
	addTimer(timer);
    }

    /** vector processing loop. */
    public final synchronized void run() {
        // list of timers which need to be rescheduled
        Vector rescheduleVec = new Vector();
        // run holds the monitor except inside wait. Adds, removals and resets from other threads
        // therefore wait while callbacks run.
        while (isValid) {
            long now = System.currentTimeMillis();
            RvTimer timer;
            // Callbacks run on this thread with the monitor held, so a slow one delays every later
            // timer. An exception from onTimer leaves run and ends timer delivery.
            while (!isEmpty() && (timer = (RvTimer)firstElement()).target <= now) {
                // release the timer immediately
                removeElementAt(0);
                ((RvTimerCallback) timer.handler).onTimer(timer);
                // One-shots are dropped once fired. Repeating timers are re-added only after the
                // pass, so none can fire twice within one pass.
                if (timer.isRepeating) {
                    rescheduleVec.addElement(timer);
                }
            }
            // resync up-front since previous processing takes time
            now = System.currentTimeMillis();
            // reschedule repeating timers
            Enumeration repeaters = rescheduleVec.elements();
            while (repeaters.hasMoreElements()) {
                RvTimer repeater = (RvTimer)repeaters.nextElement();
                // The next target counts from after the callbacks, so delays add up. Example:
                // target 1000, fired at 1005, callbacks done at 1020, interval 100 gives the next
                // target 1120.
                repeater.target = now + repeater.interval;
                // one removed by a later callback of this pass stays out
                if (repeater.isRepeating) addTimer(repeater);
            }
            rescheduleVec.removeAllElements();
            // recalculate timer amounts
            long tts;
            // With nothing queued, the thread relies on the notifyAll in addTimer to wake it.
            if (isEmpty()) {
                // assume that we are "woken" upon change
                tts = Long.MAX_VALUE;
            } else {
                // wait until the next timer is due
                tts = ((RvTimer)firstElement()).target - System.currentTimeMillis();
                // The clamp is needed because wait(0) waits forever and a negative argument
                // throws. A target passed during this pass would otherwise produce one of those.
                if (tts < 1) tts = 1;
            }
            try {
                // An interrupt is ignored; the loop simply re-checks isValid and the queue.
                wait(tts);
            } catch (InterruptedException ieE) {
            }
        }
    }

}
