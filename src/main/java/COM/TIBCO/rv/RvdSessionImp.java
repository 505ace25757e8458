package COM.TIBCO.rv;

/**
 *  An RvSession implemented with native code.
 *
 */

class RvdSessionImp extends RvSessionImp
        implements RvErrors, RvConstants, Runnable
{
    /** service of this session */
    private String service;
    /** network of this session */
    private String network;
    /** daemon of this session */
    private String daemon;

    /** dispatch thread */
    private Thread dispatch;
    /** (holder of) pointer to real RVD session */
    private byte[] Csession;
    /** dispatch thread exception */
    private RvException dispatchException;

    /** initialize the RvdSessionImp */
    static {
	// load the rvj shared library
	RvSessionImp.loadLibrary("rvj");

	// native static initialization
	natStaticInit();
    }

    /**
     *  construct a timer call parameter access block
     */
    private class RvdTimerHandler
            implements RvTimerCallback
    {
        /**
         * Holds the native timer handle. It is set to null once a one-shot timer has fired.
         */
        public byte[] timerInfo;

        public RvdTimerHandler(byte[] timer) {
            this.timerInfo = timer;
        }

        /** invoke the natTimerCB routine _if_ the session is valid */
        public void onTimer(RvTimer timer) {
	    // isValid is the outer session's flag, so after term, queued timers fire without reaching
	    // native code. The second argument says whether this is the last firing.
	    if (isValid) {
                natTimerCB(timerInfo, !timer.isRepeating());
		// release the timer handle if one-shot timer
		if (!timer.isRepeating()) timerInfo = null;
	    }
        }
    }

    /** Constructor for RvdSessionImp */
    public RvdSessionImp() {
    }

    /** initialize the session */
    synchronized void start(RvSession session, Object service,
             Object network, Object daemon) throws Exception
    {
        // This starts the timer thread. Strings are stored in fields so native methods can read
        // them.
        super.start(session, service, network, daemon);
        // save strings in instance variables for native methods
        this.service = (String) service;
        this.network = (String) network;
        this.daemon = (String) daemon;
        // initialize the session information
        natInit();
        // The flag must be true before the thread starts, because run returns at once when it is
        // false.
        isValid = true;
        dispatch = new Thread(this, "RvdMessageDispatch");
        dispatch.start();
        try {
            // wait releases the monitor so dispatch can take it. In this class only the failure
            // path in run notifies, after setting dispatchException.
            wait();
        } catch (InterruptedException ieE) {
        }
        // A failure on the dispatch thread is raised to the caller of start.
        if (dispatchException != null) {
            throw dispatchException;
        }
    }

    /**
     *  Create a new listener for this session.
     *
     *  @param  subject      the subject string
     *  @param  ttl          the Time To Live
     *  @param  callback     the method to call on receipt of message
     *  @param  closure      (optional) data for client use
     *
     *  @return a new listener.
     */
    public synchronized RvListener newListener(String subject,
                                  long ttl, RvDataCallback callback, Object closure)
        throws RvException
    {
        if (isValid) {
            RvListener listener = super.newListener(subject, ttl, callback, closure);
            // The listener is registered natively only after the base class has applied the
            // listener template.
            natListen(listener);
            return listener;
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /**
     * Send a message to the specified subject.
     * Non-RvMsg data is wrapped in an RvMsg.
     *
     * @param    String subject       - subject to send message to
     * @param    String inboxSubject - (optional) subject to reply to msg to
     * @param    Object msg          - Message to send
     */
    protected synchronized void send(String subject, String inboxSubject, Object msg)
            throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	// The flag tells natSend whether the payload was wrapped under "data" here.
	if (msg instanceof RvMsg) {
	    natSend(subject, inboxSubject, msg, false);
	} else {
	    RvMsg sendMsg = new RvMsg();
	    sendMsg.append(RVA_FN_DATA, msg);
	    natSend(subject, inboxSubject, sendMsg, true);
	}
    }

    /**
     * This method is not synchronized. Another thread may run between newListener and send, but
     * the inbox already exists when the request goes out.
     */
    protected RvListener sendRequest(String subject, String inboxSubject,
                                  Object msg, long ttl,
                                  RvDataCallback callback, Object closure)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        // solicit an inbox for response to send
        RvListener listener = this.newListener(null, ttl, callback, closure);
        this.send(subject, listener.subject(), msg);
        return listener;
    }

    /**
     * Close the listener/reply sender.
     *
     * @param    RvListener - listener to cancel
     */
    protected synchronized void close(RvListener listener) throws RvException {
        if (isValid) {
            natClose(listener);
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /** terminate the session. */
    public synchronized void term() throws RvException {
        if (isValid) {
            // The flag is cleared before natTerm so timer callbacks that are already due skip
            // natTimerCB.
            isValid = false;
	    natTerm();
            // This stops the timer thread and clears the queue.
            super.cleanup();
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /** dispatch messages via Rendezvous */
    public void run() {
        try {
            if (!isValid) return;
            // natRunDispatch is not synchronized, so dispatch runs without holding the monitor
            // that the other methods need.
            natRunDispatch();
        } catch (RvException rvE) {
            synchronized (this) {
                dispatchException = rvE;
                notifyAll();
            }
        }
    }

    /** throw an RvException (for native code) */
    static void throwRvException(String message, int error) throws RvException {
        // This exists so native code can raise an RvException with a message and error code.
        throw new RvException(message, error);
    }

    private static native void natStaticInit();
    private final synchronized native void natInit();
    private final native void natRunDispatch() throws RvException;
    private final synchronized native void natListen(RvListener listener);
    private final synchronized native void natSend(String subject,
                                                   String inboxSubject, Object msg, boolean wrapped);
    private final synchronized native void natClose(RvListener listener);
    private final synchronized native void natTerm();
    private final synchronized native void natTimerCB(byte[] timerInfo, boolean oneShot);

}
