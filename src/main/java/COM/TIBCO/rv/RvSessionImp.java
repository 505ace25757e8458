package COM.TIBCO.rv;

import java.io.File;
import java.io.IOException;

/**
 *  Base Rv Session.
 *
 */

class RvSessionImp {
    /** is session valid? */
    protected boolean           isValid;
    /** backpointer to session */
    RvSession                   session;
    /** template for all senders */
    RvDataFilter                senderDelegate;
    /** template for all listeners */
    RvDataFilter                listenerDelegate;
    /** timer dispatch thread */
    private Thread              timerThread;
    /** list of timers */
    private RvTimerVec          timers;

    /** Constructor for RvSessionImp */
    protected RvSessionImp() {}

    /** initialize a RvSessionImp */
    void start(RvSession session, Object service, Object network,
                      Object daemon) throws Exception
    {
        this.session = session;
        // start timer thread
        timers = new RvTimerVec();
        // The timer thread runs RvTimerVec.run, which loops on the vector's monitor until cleanup
        // calls stopTimers.
        timerThread = new Thread(timers, "RvTimer thread");
        try {
            // As a daemon thread it does not keep the JVM alive. If the security manager refuses,
            // the thread stays a user thread and start goes on.
            timerThread.setDaemon(true);
        } catch (SecurityException ignore) {
        }
        timerThread.start();
        // Gives the new timer thread a chance to reach its wait before callers begin adding
        // timers.
        Thread.yield();
    }

    /** true if session is valid */
    public boolean isValid() { return isValid; }

    /**
     *  Create a new sender.
     *
     *  @param  subject      the subject string
     *  @param  inboxSubject the reply subject (if any)
     *
     *  @return a new sender.
     */
    public RvSender newSender(String subject, String inboxSubject) throws RvException {
        // The sender receives whatever template is set right now. A later setSenderDelegate does
        // not reach senders that already exist.
        RvSender sender = new RvSender(session, subject, inboxSubject);
        sender.setDelegate(senderDelegate);
        return sender;
    }

    /**
     *  Create a new listener.
     *
     *  @param  subject      the subject string
     *  @param  ttl          the Time To Live
     *  @param  callback     the method to call on receipt of message
     *  @param  closure      (optional) data for client use
     *
     *  @return a new listener.
     */
    public RvListener newListener(String subject,
                                  long ttl, RvDataCallback callback, Object closure)
        throws RvException
    {
        // As with senders, only the listener template in effect at creation is applied.
        RvListener listener = new RvListener(session, subject, ttl, callback, closure);
        listener.setDelegate(listenerDelegate);
        return listener;
    }

    /**
     *  Create a new timer.
     *
     *  @param  interval   the timer delay in milliseconds
     *  @param  callback   the callback method to invoke on each firing
     *  @param  repeating  if true, this timer will repeat;
     *                     if false, this is a one-shot, one-time only timer
     *  @param  closure    (optional) user data
     *
     *  @return the newly scheduled timer.
     */
    public RvTimer newTimer(
            long interval, RvTimerCallback callback, boolean repeating, Object closure)
            throws RvException
    {
        return new RvTimer(session, interval, callback, repeating, closure);
    }

    /** terminate this context */
    public void term() throws RvException {}

    /**
     *  Free the timers. This will free all timer structures.
     */
    synchronized void cleanup() {
        // stopTimers wakes the timer loop so it sees the flag and returns. After this, timers()
        // yields null, so no timer can be created, removed or reset on this session.
        timers.stopTimers();
        isValid = false;
        // release timer resources
        timerThread = null;
        timers = null;
    }

    /**
     *  Get the sender template of this session.
     *
     *  @return the sender template
     */
    public final RvDataFilter senderDelegate() { return senderDelegate; }

    /**
     *  Set the sender template for this session.
     *
     *  @param  senderDelegate
     */
    public final void setSenderDelegate(RvDataFilter senderDelegate) {
        this.senderDelegate = senderDelegate;
    }

    /**
     *  Get the listener template of this session.
     *
     *  @return the listener template
     */
    public final RvDataFilter listenerDelegate() { return listenerDelegate; }

    /**
     *  Set the listener template for this session.
     *
     *  @param  listenerDelegate
     */
    public final void setListenerDelegate(RvDataFilter listenerDelegate) {
        this.listenerDelegate = listenerDelegate;
    }

    /**
     * These are no-ops in the base class. The Rva and Rvd subclasses override send, sendRequest
     * and close.
     */
    protected void send(String subject, String reply, Object msg)
	throws RvException
    {}
    protected RvListener sendRequest(String subject, String reply, Object msg,
				  long ttl, RvDataCallback callback, Object closure)
	throws RvException
    { return null; }
    protected void close(RvListener listener) throws RvException {}

    /**
     * Returns the live queue, or null once cleanup has run.
     */
    RvTimerVec timers() { return timers; }

    /**
     *  load a RV library.
     *
     *  @param libraryName a library base name ('rvj' or 'rvjcm')
     */
    //
    // This routine loads the appropriate RV library:
    //
    static void loadLibrary(String libraryName) {

        // The suffix depends on the VM vendor, e.g. "rvj" becomes "rvjm2" on a Microsoft VM and
        // "rvjs11" on any other.
        String vendor = System.getProperty("java.vendor");
        // figure out which version we are...
        if (vendor.startsWith("Microsoft")) {
            libraryName += "m2";
        } else {
            libraryName += "s11";
        }
        // load either by library name or by path
        try {
            // First search the library path by base name. If that fails, load the file
            // "lib<name>_s.a", e.g. "librvjs11_s.a", of the current directory through System.load,
            // which takes only an absolute path.
            System.loadLibrary(libraryName);
        } catch (UnsatisfiedLinkError lle) {
            // try again.  Use alternate path
            libraryName = "lib" + libraryName + "_s.a";
            try {
                // If the fallback also fails, the first error is rethrown, so the message
                // describes the library-path lookup.
                System.load(new File(libraryName).getAbsolutePath());
            } catch (UnsatisfiedLinkError lle2) {
                // report the error of the first try.
                throw lle;
            }
        }
        // With debug bit 1 set, loading blocks until one byte arrives on stdin. Because this runs
        // from static initializers, class initialization stalls with it.
        if (RvSession.debug(RvSession.RV_DEBUG_DLL)) {
            try {
                // give user time to attach
                System.out.print("Loaded " + libraryName
                        + " library.  Hit <CR> to continue:");
                // wait for it!
                System.in.read();
            } catch (IOException io) {}
        }
    }

}
