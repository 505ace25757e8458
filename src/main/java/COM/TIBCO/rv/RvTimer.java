package COM.TIBCO.rv;

/**
 *  An implementation of a UNIX/C timer.
 */

public final class RvTimer extends RvEvent {
    /** Flag for a non-repeating timer. */
    public final static boolean RV_ONE_SHOT = false;
    /** Flag for a non-repeating timer. */
    public final static boolean RV_ONCE_ONLY = false;
    /** Flag for a repeating timer. */
    public final static boolean RV_REPEATING = true;

    /** is this timer repeating? */
    boolean isRepeating = false;
    /** timer interval */
    long interval;
    /** target release time */
    long target;
    
    /**
     *  Construct a timer.  The timer will be scheduled immediately for 
     *  firing at the given interval.
     *
     *  @param  session  the RvSession
     *  @param  interval the timer interval
     *  @param  callback
     *  @param  reSchedule a flag indicating that the timer should fire
     *                     at every interval.  If false, the timer
     *                     is only fired once.
     *  @param  closure    (optional) user data
     *
     *  @exception RvException
     */
    RvTimer(RvSession session, long interval, RvTimerCallback callback, boolean reSchedule, Object closure) 
        throws RvException 
    {
	super(session, callback, closure);
        if (reSchedule) {
            // A repeating timer needs a positive interval. With 0, each reschedule would land at
            // "now" and the loop would refire it on every pass.
            if (interval <= 0) {
                throw new RvException("Interval must be > 0 for repeating timer.", RvErrors.RV_INVALID_INTERVAL);
            }
        } else {
            // A one-shot timer may use 0, which makes it due on the next pass of the timer loop.
            if (interval < 0) {
                throw new RvException("Interval must be >= 0 for non-repeating timer.", RvErrors.RV_INVALID_INTERVAL);
            }
        }
	// calculate the target
	target = System.currentTimeMillis() + interval;
        this.interval = interval;
        isRepeating = reSchedule;
	// target and isRepeating must be set before insertion, because the queue is sorted by target
	// and run reads isRepeating after firing.
	session().imp.timers().addTimer(this);
        Thread.yield();
    }

    /** remove this timer from scheduling list */
    public final void remove() {
        // Holding the queue's monitor keeps removal from overlapping a timer-loop pass. A
        // repeating timer that fired in the current pass, such as one removed from inside its own
        // callback, is not in the queue at that moment; clearing isRepeating keeps the loop from
        // re-adding it.
        RvTimerVec timerVector = session().imp.timers();
        synchronized(timerVector) {
            isRepeating = false;
            timerVector.removeElement(this);
        }
    }
    /** Is this timer set to repeat? */
    public final boolean isRepeating() { return isRepeating; }
    /**
     *  Get the interval of this timer.
     *
     *  @return the interval of the timer in ms
     */
    public final long interval() {return interval;}

    /**
     * Resets the timer to fire off at a new interval.
     *
     * Calling this on a once-only timer that has already
     * triggered will throw a RvException
     *
     * @param newInterval	the new interval
     */
    public final void reset(long newInterval) throws RvException {
	// This throws when the timer is not queued: a fired one-shot, a removed timer, or a repeating
	// timer calling reset from its own callback.
	session().imp.timers().resetTimer(this, newInterval);
    }

}
