package COM.TIBCO.rv;

/**
 *  An RvdCmSession implemented with native code.
 *
 */

class RvdCmSessionImp extends RvdSessionImp
{
    /** (holder of) native certified messaging data */
    private byte[] CMinfo;
    /** name of session */
    String name;
    /** ledger file name */
    String ledgerName;
    /** "import old certified messages?" */
    boolean requireOld;
    /** default time limit */
    long defaultTimeLimit;
    /** scheduler weight */
    int schedulerWeight;
    /** scheduler heartbeat */
    int schedulerHeartbeat;
    /** scheduler activation */
    int schedulerActivation;

    static {
        // Java initializes RvdSessionImp first, so "rvj" is loaded before "rvjcm". Each name gets
        // the vendor suffix.
        RvSessionImp.loadLibrary("rvjcm");
    }

    /** initialize a RvdCmSessionImp */
    synchronized void start(RvCmSession session, String service, String network,
			  String daemon, String name, String ledgerName,
			  boolean requireOld, long defaultTimeLimit)
	throws Exception
    {
        // super.start connects and starts dispatch. The CM fields are assigned afterwards but
        // before natInit, which takes no arguments.
        super.start(session, service, network, daemon);
	this.name = name;
	this.ledgerName = ledgerName;
	this.requireOld = requireOld;
	this.defaultTimeLimit = defaultTimeLimit;
        natInit();
    }

    /** initialize a RvdCmSessionImp with a Q scheduler */
    synchronized void start(RvCmSession session, String service, String network,
			    String daemon, String name,
			    int schedulerWeight, int schedulerHeartbeat,
			    int schedulerActivation, long defaultTimeLimit)
	throws Exception
    {
        super.start(session, service, network, daemon);
	this.name = name;
	// The scheduler variant has no ledger and always sets requireOld.
	this.ledgerName = null;
	this.requireOld = true;
	this.defaultTimeLimit = defaultTimeLimit;
	this.schedulerWeight = schedulerWeight;
	this.schedulerHeartbeat = schedulerHeartbeat;
	this.schedulerActivation = schedulerActivation;
        natInitQ(schedulerWeight, schedulerHeartbeat, schedulerActivation);
    }

    /** allow listeners of the given subject name into session */
    synchronized void allowListener(String subject) throws RvException {
        // Every CM operation checks isValid while holding the monitor. After term it fails with
        // code 2, "Terminated session".
        if (isValid) {
            natAllowListener(subject);
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /** disallow listeners of the given subject name from being added to session */
    synchronized void disallowListener(String subject) throws RvException {
        if (isValid) {
            natDisallowListener(subject);
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /**
     *  Create a new Certified Messaging Sender.
     *
     *  @param  subject the subject string
     *  @param  name    the name of the sender (for historical checks)
     *  @param  timeLimit the transmission limit (in ms) before a
     *          transmission failure is reported
     *
     *  @return the newly created CM sender
     */
    synchronized RvCmSender newCertifiedSender(String subject, String name,
			                       long timeLimit)
	throws RvException
    {
        if (isValid) {
	    // A negative timeLimit means the session default; 0 is passed through unchanged.
	    if (timeLimit < 0) timeLimit = defaultTimeLimit;
	    RvCmSender sender = new RvCmSender(session, subject, name, timeLimit);
	    // CM senders receive the same sender template as plain senders.
	    sender.setDelegate(senderDelegate);
	    return sender;
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /**
     *  Send a message via certified messaging to the specified subject.  This is not an inbox-based
     *  message send.
     *
     *  @param  subject      the subject string
     *  @param  replySubject the reply subject (if any)
     *  @param  msg          the message data
     *  @param  timeLimit the transmission limit (in ms) before a
     *          transmission failure is reported
     *
     *  @return the sequence number of the message just transmitted
     */
    synchronized int sendCertified(String subject, String replySubject, Object msg, long timeLimit)
        throws RvException
    {
        if (isValid) {
	    // wrap non-RvMsg data in an RvMsg
	    if (msg instanceof RvMsg) {
		// The flag tells the native side whether the payload was wrapped under "data" here.
		return natSendCertified(subject, replySubject, msg, timeLimit, false);
	    } else {
		RvMsg wrappedMsg = new RvMsg();
		wrappedMsg.append(RVA_FN_DATA, msg);
		return natSendCertified(subject, replySubject, wrappedMsg, timeLimit, true);
	    }
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /**
     *  Send a certified request using an auto-confirmation listener.
     *  the created listener will confirm any request immediately.  This does
     *  not guarantee that the response message will be received.  Instead,
     *  this only guarantees that the request message was received.
     *
     *  @param  subject the subject string
     *  @param  msg     the message data
     *  @param  timeLimit the transmission limit (in ms) before a
     *          transmission failure is reported
     *  @param  callback the response message callback method
     *  @param  closure  the user closure data
     *
     *  @return the CM listener used to receive the response
     */
    synchronized RvCmListener sendCertifiedRequest(String subject,
						   Object msg, long timeLimit,
						   RvCmDataCallback callback,
						   Object closure,
						   RvCmSender.SequenceNumberBox box)
	throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	// The inbox listener is created first, and its subject becomes the reply subject of the
	// request.
	RvCmListener listener = this.newCertifiedListener(null, timeLimit,
							  callback, closure);
	// The same thread re-enters the monitor, so calling the synchronized sendCertified here cannot
	// deadlock.
	int seqNo;
	try {
	    seqNo = this.sendCertified(subject, listener.subject(), msg, timeLimit);
	} catch (RvException rvE) {
	    // If the request cannot be sent, the inbox listener is removed before the error propagates.
	    listener.remove();
	    throw rvE;
	}
	// the sequence number of the last send (our msg) is passed back
	// only if the box is available.
	if (box != null) box.sequenceNumber = seqNo;
	return listener;
    }

    /**
     *  A new Certified Listener.
     *
     *  @param  subject  the subject string
     *  @param  ttl      the Time To Live
     *  @param  callback the method to call on receipt of message
     *  @param  closure  (optional) data for client use
     *
     *  @return a new listener.
     */
    synchronized RvCmListener newCertifiedListener(String subject,
                                                   long ttl, RvCmDataCallback callback,
						   Object closure)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	RvCmListener listener = new RvCmListener(session, subject, ttl, callback,
				       closure);
	// The template is applied before the listener is registered natively.
	listener.setDelegate(listenerDelegate);
        // register the certified listener natively
        natCertifiedListen(listener);
	return listener;
    }

    /**
     * Add a remote listener to the given sender.
     */
    synchronized void addListener(RvCmSender sender, String listenerSubject)
	throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	// Remote listeners are keyed by the sender's subject field.
	natAddListener(sender.subject, listenerSubject);
    }

    /**
     * Remove a remote listener from the given sender.
     */
    synchronized void removeListener(RvCmSender sender, String listenerSubject)
	throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	natRemoveListener(sender.subject, listenerSubject);
    }

    /**
     *  Review a certified ledger, invoking the specified callback
     *  for every message found in the ledger.
     *
     *  @param  ledgerName the name of the ledger
     *  @param  callback   the method to call on receipt of message
     *  @param  closure    (optional) data for client use
     */
    synchronized void reviewLedger(String ledgerName,
				   RvCmReviewCallback callback,
				   Object closure)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	// This uses the ledgerName argument, not the session's ledgerName field.
	natReviewLedger(ledgerName, callback, closure);
    }

    /**
     *  Turn off auto-confirmation, in order to manually confirm
     *  all delivered messages.
     *
     *  @param listener the CM listener
     */
    synchronized void noAutoConfirm(RvCmListener listener)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	natNoAutoConfirm(listener);
    }

    /**
     *  Confirm a CM listener message.
     *
     *  @param  listener       the listener used to deliver the message
     *  @param  senderName     the name of the sender
     *  @param  sequenceNumber the sequence number of the message to confirm
     */
    synchronized void confirm(RvCmListener listener,
                              String senderName,
                              int sequenceNumber)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
	natConfirm(listener, senderName, sequenceNumber);
    }

    /**
     *  Synchronize the ledger file.
     */
    synchronized void syncLedgerFile() throws RvException {
        if (isValid) {
	    natSyncLedgerFile();
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /** set the time to wait for a listener to import */
    public synchronized void setAcceptTime(int seconds)
        throws RvException
    {
        // Accept and complete times are in seconds, whereas timeLimit values are in ms.
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        natSetAcceptTime(seconds);
    }

    public synchronized int acceptTime()
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        return natAcceptTime();
    }

    /** set the time to wait for a listener to confirm a message */
    public synchronized void setCompleteTime(int seconds)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        natSetCompleteTime(seconds);
    }

    public synchronized int completeTime()
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        return natCompleteTime();
    }

    /** set the default listener weight for Q supporting subsystems */
    public synchronized void setListenerWeight(int weight)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        natSetListenerWeight(weight);
    }

    public synchronized int listenerWeight()
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        return natListenerWeight();
    }

    /** set the default listener task limit for Q supporting subsystems */
    public synchronized void setListenerTasks(int tasks)
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        natSetListenerTasks(tasks);
    }

    public synchronized int listenerTasks()
        throws RvException
    {
        if (!isValid) {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
        return natListenerTasks();
    }

    /**
     * Natives are synchronized on this object as well. Callers already hold the monitor, so each
     * call just re-enters it.
     */
    private synchronized native void natInit();
    private synchronized native void natInitQ(int scheduler_weight,
				  int scheduler_heartbeat,
				  int scheduler_activation);
    private synchronized native void natAllowListener(String subject);
    private synchronized native void natDisallowListener(String subject);
    private synchronized native int  natSendCertified(String subject,
						      String replySubject,
						      Object msg,
						      long timeLimit,
						      boolean wrapped);
    private synchronized native void natCertifiedListen(RvCmListener listener);
    private synchronized native void natAddListener(String senderName, String listenerName);
    private synchronized native void natRemoveListener(String senderName, String listenerName);
    private synchronized native void natNoAutoConfirm(RvCmListener listener);
    private synchronized native void natConfirm(RvCmListener listener, String senderName, int num);
    private synchronized native void natReviewLedger(String filename,
    						  RvCmReviewCallback callback,
    						  Object closure);
    private synchronized native void natSyncLedgerFile();
    private synchronized native void natSetAcceptTime(int seconds);
    private synchronized native void natSetCompleteTime(int seconds);
    private synchronized native void natSetListenerWeight(int weight);
    private synchronized native void natSetListenerTasks(int tasks);
    private synchronized native int natAcceptTime();
    private synchronized native int natCompleteTime();
    private synchronized native int natListenerWeight();
    private synchronized native int natListenerTasks();
}
