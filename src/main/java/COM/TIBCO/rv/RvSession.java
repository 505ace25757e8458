/*
 * Public session handle whose constructors load an implementation class by name and whose other
 * methods forward to it. Constructors taking service, network and daemon strings create an
 * RvdSessionImp; those taking a host and an optional port create an RvaSessionImp; both then call
 * start() with this session. Senders, listeners, timers, validity, termination and the two
 * data-filter delegates are all read from or passed to imp, which the constructor sets. debug()
 * reads the rv.debug system property once and tests bits of it.
 */
package COM.TIBCO.rv;

/**
 * A session creates a connection to Rendezvous.
 * The following sequence of steps represents a typical sequence of session-creation API invocation:<BR>
 * <OL>
 * <LI>RvSession session = new RvSession()</LI>
 * <LI>RvListener listener = session.newListener("ABC", <i>aCallback</i>);</LI>
 * <LI>RvSender sender = session.newSender("ABC");</LI>
 * <LI>Send messages</LI>
 * <LI>sender.term()</LI>
 * <LI>listener.term()</LI>
 * <LI>session.term()</LI>
 * </OL>
 */
public class RvSession implements RvConstants, RvErrors
{


        public static final Integer VERSION_MAJOR = new Integer(4);
        public static final Integer VERSION_MINOR  = new Integer(0);
        public static final Integer VERSION_UPDATE  = new Integer(0);
        public static final String VERSION_STRING = "4.0";


        //Access to API implementation.
        RvSessionImp imp;


        /**
         * null means the property has not been read yet; after the first debug() call it holds the
         * property text, or "" when absent, so the lookup happens only once.
         */
        private static String debugString = null;
        /**
         * Bit mask parsed from rv.debug; it stays 0, enabling nothing, when the property is
         * absent, unreadable or not a number.
         */
        private static long   debugFlags;

        /**
         * All bits except the sign bit, so it matches any positive flag value.
         */
        final static long     RV_DEBUG_ALL = Long.MAX_VALUE;
        final static long     RV_DEBUG_DLL = 0X01;


        static boolean debug(long debugMode)
        {

        if ( debugString == null )
                {
                String temp=null;
                try {
                temp = System.getProperty("rv.debug");
                // Long.parseLong(null) throws NumberFormatException, so a missing property lands
                // in the same catch as bad text. Example: rv.debug=1 makes debug(RV_DEBUG_DLL)
                // true.
                debugFlags = Long.parseLong(temp);
                }
                catch ( SecurityException e ) {}
                catch ( NumberFormatException f ) {}
                finally
                        {
                        debugString = (temp==null)?"":temp;
                        }
                }

        // True when any bit of debugMode is also set in debugFlags.
        return (debugFlags&debugMode) == 0 ?false:true;
        }





protected void createImp(String service, String network, String daemon) throws RvException
        {
        try {
                // Loaded by name through reflection, so the class is resolved only when this kind
                // of session is requested; it needs a public no-argument constructor and must be
                // an RvSessionImp.
                imp = (RvSessionImp)Class.forName("COM.TIBCO.rv.RvdSessionImp").newInstance();
                imp.start(this,service,network,daemon);
                }
        catch ( RvException rvEx )
                {
                throw rvEx;
                }
        catch ( Exception internalErrEx )
                {
                // RvException from start() passes through unchanged; any other failure, such as a
                // missing class, a failed instantiation or a failed cast, is wrapped as
                // RV_INIT_FAILURE with the cause kept.
                throw new RvException("Can't create rvd session handler.",RV_INIT_FAILURE,internalErrEx);
                }
        }



protected void createImp(String host,int port) throws RvException
        {
        try {
                imp = (RvSessionImp)Class.forName("COM.TIBCO.rv.RvaSessionImp").newInstance();
                // Port 0 stands for no port: null is passed in its place. Any other value,
                // negative ones included, is boxed and passed on.
                switch ( port )
                        {
                        case 0:
                                imp.start(this,host,null,null);
                                break;

                        default:
                                imp.start(this,host,new Integer(port),null);
                        }
                }
        catch ( RvException rvEx )
                {
                throw rvEx;
                }
        catch ( Exception internalErrEx )
                {
                throw new RvException("Can't create rva session handler.",RV_INIT_FAILURE,internalErrEx);
                }
        }



/**
 * Use a RVD session with default parameters.
 */
public RvSession() throws RvException
        {
        createImp(null,null,null);
        }



/**
 * Use a RVA session.
 */
public RvSession(String host) throws RvException
        {
        // Same as RvSession(host, 0): no port is passed to the implementation.
        createImp(host,0);
        }



/**
 * Use a RVA session.
 */
public RvSession(String host, int port) throws RvException
        {
        createImp(host,port);
        }



public RvSession(String service, String network, String daemon) throws RvException
        {
        createImp(service,network,daemon);
        }
/**
 * isValid() allows callee to determine whether a session has been terminated.
 */
public boolean isValid()
        {
        // Reads the implementation's isValid field directly, without a lock.
        return imp.isValid;
        }
/**
 * Create a RvSender instance.
 * @param fixedSubject Subject to publish under.
 * @return RvSender, an instance that can be used to publish messages under the specified Subject.
 */
public RvSender newSender(String fixedSubject) throws RvException
        {
        // A null senderSync is passed when none is given.
        return imp.newSender(fixedSubject,null);
        }
/**
 * Create a RvSender instance.
 * @param fixedSubject Subject to publish under.
 * @param senderSync Sender synchronization.
 * @return RvSender, an instance that can be used to publish messages under the specified Subject.
 */
public RvSender newSender(String fixedSubject, String senderSync) throws RvException
        {
        return imp.newSender(fixedSubject,senderSync);
        }



public RvListener newListener(RvDataCallback callback) throws RvException
        {
        // The newListener overloads differ only in defaults: subject null, timeout 0L and handoff
        // null when not given, all ending in imp.newListener.
        return imp.newListener(null,0L,callback,null);
        }



public RvListener newListener(long timeoutInSeconds,RvDataCallback callback) throws RvException
        {
        return imp.newListener(null,timeoutInSeconds,callback,null);
        }


public RvListener newListener(RvDataCallback callback,Object handoff) throws RvException
        {
        return imp.newListener(null,0L,callback,handoff);
        }



public RvListener newListener(long timeoutInSeconds,RvDataCallback callback,Object handoff) throws RvException
        {
        return imp.newListener(null,timeoutInSeconds,callback,handoff);
        }



public RvListener newListener(String subject, RvDataCallback callback) throws RvException
        {
        return imp.newListener(subject,0L,callback,null);
        }



public RvListener newListener(String subject, long timeoutInSeconds,RvDataCallback callback) throws RvException
        {
        return imp.newListener(subject,timeoutInSeconds,callback,null);
        }


public RvListener newListener(String subject, RvDataCallback callback,Object handoff) throws RvException
        {
        return imp.newListener(subject,0L,callback,handoff);
        }




public RvListener newListener(String subject, long timeoutInSeconds,RvDataCallback callback,Object handoff) throws RvException
        {
        return imp.newListener(subject,timeoutInSeconds,callback,handoff);
        }



public RvTimer newTimer(long timeout,RvTimerCallback callback) throws RvException
  {
    // Defaults: not recurring and no closure.
    return imp.newTimer(timeout,callback,false,null);
  }

  public RvTimer newTimer(long timeout,RvTimerCallback callback, boolean recurring) throws RvException
  {
    return imp.newTimer(timeout,callback,recurring,null);
  }

  public RvTimer newTimer(long timeout,RvTimerCallback callback, boolean recurring, Object closure) throws RvException
  {
    return imp.newTimer(timeout,callback,recurring,closure);
  }



/**
 * Terminates the session.
 */
public void term() throws RvException
        {
        imp.term();
        }

        public final RvDataFilter senderDelegate()
        {
        // Both delegates live on imp, so these getters and setters read and write its fields
        // directly, without synchronization.
        return imp.senderDelegate;
        }



        public final void setSenderDelegate(RvDataFilter filter)
        {
        imp.senderDelegate = filter;
        }



        public final RvDataFilter listenerDelegate()
        {
        return imp.listenerDelegate;
        }



        public final void setListenerDelegate(RvDataFilter filter)
        {
        imp.listenerDelegate = filter;
        }
}
