package COM.TIBCO.rv;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  An RvaSession implemented in Java.
 *
 * @see RvaSession
 */

class RvaSessionImp extends RvSessionImp
    implements RvConstants, RvErrors
{
    /** default port used to connect to RV Agent */
    static final int DEFAULT_PORT = 7600;
    /** number of times to try to connect to daemon */
    static final int RVA_START_RETRIES = 3;
    /** time to wait for reply from agent (ms) */
    static final int RVA_START_DELAY = 2000;
    /** time to wait for reply from agent (ms) */
    static final int RVA_STATUS_TIMEOUT = 15000;

    /** socket synchronizer */
    private static Object socketSync = new Object();
    /** the hostname of this session */
    private String hostname;
    /** port number to rva process */
    private int port;
    /** socket connection to RVA */
    private Socket server;
    /** input stream from RVA */
    private DataInputStream inStream;
    /** output stream to RVA */
    private DataOutputStream outStream;
    /** thread to keep messages moving towards the client */
    private RvMsgDispatch dispatchThread;
    /** hashtable of subjects mapped to existing  listener/servers */
    private Hashtable subToId;
    /** listener identifier mapped to existing  listener */
    private Hashtable idToListeners;
    /** listener identifier generator */
    private int listenId;

    /** Constructor for RvaSessionImp */
    public RvaSessionImp() {
    }

    /** initialize a RvaSessionImp */
    void start(RvSession session, Object service, Object network,
                      Object daemon) throws Exception
    {
        // The base class starts the timer thread before the agent connection is attempted.
        super.start(session, service, network, daemon);
        // Here service must be the host name as a String and network a port as an Integer. A null
        // network uses DEFAULT_PORT, 7600.
        if (network != null) {
            RvaSessionImpStart((String) service, ((Integer) network).intValue());
        } else {
            RvaSessionImpStart((String) service, DEFAULT_PORT);
        }
    }

    /**
     *  Create a new RVA Session object.  This attempts to connect to an RV
     *  Agent at the specified host and port.
     *
     *  @param  hostname the hostname to communicate with.
     *  @param  port     the port number to use.
     *
     *  @exception RvException
     */
    public void RvaSessionImpStart(String hostname, int port)
            throws RvException
    {
        // A null host means the local machine's host name.
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException uhE) {
                throw new RvException("Could not find localhost", RV_HOSTNAME_FAILURE, uhE);
            }
        }
		try {
	    // socketSync is static, so connection attempts are serialized across all sessions in the
	    // VM.
	    synchronized (socketSync) {
            server = new Socket(hostname, port);
	    }
            inStream = new DataInputStream(server.getInputStream());
            // Output is buffered in 1024 bytes. enqueue flushes after every message, so nothing
            // waits in the buffer.
            outStream = new DataOutputStream(new BufferedOutputStream(server.getOutputStream(), 1024));
        } catch (UnknownHostException uhE) {
            throw new RvException("Could not find host " + hostname,
                    RV_HOSTNAME_FAILURE, uhE);
        } catch (IOException ioE2) {
            throw new RvException("Could not connect to Rendezvous Agent on " + hostname
                    + " at port " + port, RV_AGENT_NOT_FOUND, ioE2);
	}
        // These are recorded only once the socket and streams exist.
        this.hostname = hostname;
        this.port = port;
        // allocate a table of subject->listener-id mappings
        subToId = new Hashtable();
        // allocate a table of listener-id -> vector of listeners mappings
        idToListeners = new Hashtable();
        // start an RvMsgDispatch thread to dispatch incoming messages
        dispatchThread = new RvMsgDispatch(this, inStream, idToListeners);
        // The dispatch thread has to be reading before the init message goes out, or its status
        // reply would never be taken off the stream.
        dispatchThread.start();
        Thread.yield();
        // send an initial init msg to the agent and wait for it to come back
        RvMsg initMsg = new RvMsg();
        initMsg.append(RVA_FN_MSG_TYPE, RVA_MT_INIT);   // "init"
        initMsg.append(RVA_FN_USER_ID, "JAVA Client");
        initMsg.append(RVA_FN_VER_MAJOR, RvSession.VERSION_MAJOR);
        initMsg.append(RVA_FN_VER_MINOR, RvSession.VERSION_MINOR);
        initMsg.append(RVA_FN_VER_UPDATE, RvSession.VERSION_UPDATE);
        RvMsg initMsgStatus;
        // Wait up to RVA_STATUS_TIMEOUT, 15000 ms. A null result means no reply came in time.
        // Either failure closes the socket and stops the threads before it throws.
        if ((initMsgStatus = enqueueStatus(initMsg).getValue(RVA_STATUS_TIMEOUT)) == null) {
            errTerm();
            throw new RvException("No status from init msg.", RV_AGENT_NOT_FOUND);
        } 
        // A nonzero "sts" means the agent refused; its "txt" becomes the exception text.
        if (((Integer) initMsgStatus.get(RVA_FN_STS_CODE)).intValue() != RV_OK) {
            errTerm();
            throw new RvException("rva: " + ((String) initMsgStatus.get(RVA_FN_STS_TEXT)),
                                  RV_AGENT_ERROR);
        }
        // The session counts as valid only after the agent accepts init. term and finalize both
        // depend on this flag.
        isValid = true;
    }

    public String hostname() {return hostname;}
    public int port() {return port;}

    /**
     *  Create a new listener for the session.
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

        RvListener listener = super.newListener(subject, ttl, callback, closure);

        Integer listenerId = null;
        // if there is no subject, then there can be no sharing of a
        // listener id
        if (subject != null) {
	    // see if there is a listener for this subject already.
            listenerId = (Integer) subToId.get(subject);
        }
        if (listenerId == null) {
            // a listener id is required for all
            Vector listeners = new Vector();
            listenerId = newListenId();
            listener.lid = listenerId;
            // register a first listener in the subject to lid mapping table
            if (subject != null) {
                subToId.put(subject, listenerId);
            }
            listeners.addElement(listener);
            // register first listener in the lid to listeners mapping table
            idToListeners.put(listenerId, listeners);
            // transmit an inbox or subject listen message
            RvMsg subjectMsg = new RvMsg();
            if (subject != null) {
                subjectMsg.append(RVA_FN_MSG_TYPE, RVA_MT_LSUBJECT);        // listen msg
                subjectMsg.append(RVA_FN_SUBJECT, subject);
            } else {
                subjectMsg.append(RVA_FN_MSG_TYPE, RVA_MT_LINBOX);        // listen inbox msg
            }
            subjectMsg.append(RVA_FN_LISTEN_ID, listenerId);
            if (subject != null) {
                enqueue(subjectMsg);
            } else {
                // register the response status message so that it
                // can be checked
                listener.inboxStatus = enqueueStatus(subjectMsg);
            }
        } else {
	    // there is an available listener
	    // store the listener identifier in the listener
            listener.lid = listenerId;
	    // append this listener to the vector of previous listeners
            ((Vector) idToListeners.get(listenerId)).addElement(listener);
        }
        return listener;
    }

    /** terminate the session to the RV Agent. */
    public void term() throws RvException {
        // term succeeds once; a second call throws code 2.
        if (isValid) {
            synchronized(this) {
                // send the rva proc a "terminate" message
                RvMsg msg = new RvMsg();
                msg.append(RVA_FN_MSG_TYPE, RVA_MT_TERM);
                // If this write fails, enqueue has already torn the session down through errTerm
                // and throws, so the steps below are skipped.
                enqueue(msg);
                // close the socket
                try {
                    // If close fails, the exception leaves before cleanup, and the session stays
                    // marked valid.
                    server.close();
                } catch (IOException ioE) {
                    throw new RvException("Invalid session", RV_AGENT_DISCONNECTED, ioE);
                }
                cleanup();
            }
        } else {
            throw new RvException("Terminated session", RV_TERMINATED_SESSION);
        }
    }

    /** quick error termination of the session to the RV Agent. */
    void errTerm() {
        // No "T" message is sent here because the stream is assumed unusable. The null check is
        // needed because cleanup may already have cleared server.
        synchronized(this) {
            // don't send rva proc a "terminate" message
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException ioE) {
            }
            cleanup();
        }
    }

    /**
     * All tables and streams are cleared, which is why close returns early when idToListeners is
     * null.
     */
    synchronized void cleanup() {
        super.cleanup();
        // release references to vectors/hashtables
        hostname = null;
        port = 0;
        server = null;
        inStream = null;
        outStream = null;
        dispatchThread = null;
        subToId = null;
        idToListeners = null;
        isValid = false;
        Thread.yield();
        System.gc();
    }

    /**
     * Terminate the listener server link to the RV Agent
     */
    protected void finalize() throws Throwable {
        // A session that was never terminated sends "T" and closes its socket when collected.
        if (isValid) term();
        super.finalize();
    }

    /**
     * new Send
     *
     * @param    String subject       - subject to send message to
     * @param    String inboxSubject - (optional) subject to reply to msg to
     * @param    Object msg          - Message to send
     */
    protected final void send(String subject, String inboxSubject, Object msg)
            throws RvException
    {
        RvMsg sendMsg = new RvMsg();
        sendMsg.append(RVA_FN_MSG_TYPE, RVA_MT_SEND);                // send sub-based msg
        sendMsg.append(RVA_FN_SUBJECT, subject);
        if (inboxSubject != null) {
            sendMsg.append(RVA_FN_REPLY, inboxSubject);
        }
        sendMsg.append(RVA_FN_DATA, msg);
        enqueue(sendMsg);
    }

    /**
     *  Send a request and store a listener in place to respond to the
     *  request.
     *
     *  @param  subject      the subject string
     *  @param  inboxSubject the reply subject (if any)
     *  @param  msg          the message data
     *  @param  ttl          the Time To Live
     *  @param  callback     the method to call on receipt of message
     *  @param  closure      (optional) data for client use
     *
     *  @return a new listener.
     */
    protected final RvListener sendRequest(String subject, String inboxSubject,
		    			Object msg, long ttl,
					RvDataCallback callback, Object closure)
        throws RvException
    {
	// retrieve a listener which can be used to wait for a
	// response to this msg
	RvListener listener = newListener(null, ttl, callback, closure);
        // The inbox listener is created first so its lid can go into the request.
        RvMsg reqMsg = new RvMsg();
        reqMsg.append(RVA_FN_MSG_TYPE, RVA_MT_SENDREQUEST);                // send request msg
        reqMsg.append(RVA_FN_SUBJECT, subject);
        reqMsg.append(RVA_FN_DATA, msg);
        reqMsg.append(RVA_FN_LISTEN_ID, listener.lid);
        try {
            listener.inboxStatus = enqueueStatus(reqMsg);
        } catch (RvException rvE) {
            // If the request cannot be written, the inbox listener is removed before the error
            // propagates.
            listener.remove();
            throw rvE;
        }
	Thread.yield();
        return listener;
    }

    /**
     * Cancel the specified listener.
     *
     * @param    RvListener - listener to cancel
     */
    protected final void close(RvListener listener) throws RvException {
        Integer lid = listener.lid;
        Vector listeners;
	// After cleanup there are no tables left, so closing a listener does nothing.
	if (idToListeners == null) return;

        // find the list of listeners in the lid to listener mappings
        if ((listeners = (Vector) idToListeners.get(lid)) != null) {
            listeners.removeElement(listener);

            // The "C" message goes out only when the last listener on a lid is closed.
            if (listeners.size() == 0) {
                // we are no longer listening, notify listener server to cease
                idToListeners.remove(lid);
                // only listeners made with a subject are in subToId; an inbox's subject may be null
                if (!listener.isInbox()) subToId.remove(listener.subject());
                RvMsg closeMsg = new RvMsg();
                closeMsg.append(RVA_FN_MSG_TYPE, RVA_MT_CLOSE);        // close subject msg
                closeMsg.append(RVA_FN_LISTEN_ID, lid);
                enqueue(closeMsg);
            }
        }
    }

    /** increment and return a listener id */
    private final synchronized Integer newListenId() {
        // Ids start at 0 and increase by one per new lid. They are not reused when a lid is
        // closed.
        Integer nid = new Integer(listenId);
        listenId++;
        return nid;
    }

    /** write the RvMsg to the socket */
    private final synchronized void enqueue(RvMsg msg) throws RvException {
        try {
            // This method is synchronized so messages written from different threads never
            // interleave on the stream.
            RvMsg.writeMsg(outStream, msg);
            outStream.flush();
        } catch (IOException ioE) {
            // Any write failure ends the whole session before the exception is raised.
            ioE.printStackTrace();
            errTerm();
            throw new RvException("Invalid Session", RV_AGENT_DISCONNECTED, ioE);
        }
    }

    /** enter the status into the queue */
    private final RvStatus enqueueStatus(RvMsg msg) throws RvException {
        RvStatus status = new RvStatus();
        // The status fields are appended to the caller's message itself, and "mid" carries this
        // status's request id.
        msg.append(RVA_FN_MSG_POLICY, RVA_POLICY_RETURN);
        msg.append(RVA_FN_MSG_ID, status.requestID());
        try {
            enqueue(msg);
        } catch (RvException rvE) {
            // A failed write sets the status to null so anything waiting on it is released.
            status.setValue(null);
            throw rvE;
        }
        return status;
    }
}
