/*
 * Error codes carried by RvException, in three ranges: 0 to 27 for session and connection errors,
 * 500 to 507 for agent, handler and argument errors, and 1001 to 1011 for message errors. The
 * aliases at the end give other names to existing codes.
 */
package COM.TIBCO.rv;

/**
  * The interface defining the error values returned by Rendezvous API calls.  These
  * methods all pass the errors back through an RvException.
  *
  * @see COM.TIBCO.rv.RvException
  */

public interface RvErrors
{
  /**
   * Interface fields are implicitly public, static and final, and any class implementing this
   * interface can use them unqualified.
   */
  static final int RV_OK =                  0;
  static final int RV_ERR_INIT_FAILURE =    1;
  static final int RV_ERR_INVALID_SESSION = 2;
  static final int RV_ERR_BAD_ARG =         3;
  static final int RV_ERR_VERSION_MISMATCH= 4;

  static final int RV_ERR_SERVICE_NOT_FOUND = 16;
  static final int RV_ERR_NETWORK_NOT_FOUND = 17;
  static final int RV_ERR_DAEMON_NOT_FOUND =  18;
  static final int RV_ERR_NO_MEMORY =         20;
  static final int RV_ERR_BAD_SUBJECT =       21;
  static final int RV_ERR_DAEMON_NOT_CONNECTED = 22;
  static final int RV_ERR_NONEXISTENT_ID =    23;

  static final int RV_ERR_HOSTNAME_FAILED = 24;
  static final int RV_ERR_HOSTBYNAME_FAILED = 25;
  static final int RV_ERR_NO_HOSTADDR =     26;
  static final int RV_ERR_NOT_PERMITTED =  	27;

  static final int RVMSG_ERR_NOT_INITIALIZED = 1001;
  static final int RVMSG_ERR_INVALID_SESSION = 1002;
  static final int RVMSG_ERR_BAD_ARG =         1003;
  static final int RVMSG_ERR_VERSION_MISMATCH= 1004;
  static final int RVMSG_ERR_OUT_OF_SPACE =    1008;
  static final int RVMSG_ERR_BAD_NAME =        1009;
  static final int RVMSG_ERR_BAD_DATA =        1010;
  static final int RVMSG_ERR_NOT_FOUND =       1011;

  static final int RV_UNDEFINED = 500;
  static final int RV_AGENT_NOT_FOUND = 501;
  static final int RV_AGENT_DISCONNECTED = 502;
  static final int RV_INVALID_HANDLER = 503;
  static final int RV_SEND_DENIED = 504;
  static final int RV_AGENT_ERROR = 505;
  static final int RV_INVALID_FIELD_NAME = 506;
  static final int RV_INVALID_INTERVAL = 507;

  // aliases
  static final int RV_HOSTNAME_FAILURE = RV_ERR_HOSTBYNAME_FAILED;
  /**
   * Each alias shares its target's value; for example, RV_TERMINATED_SESSION and
   * RV_ERR_INVALID_SESSION are both 2 and cannot be told apart.
   */
  static final int RV_TERMINATED_SESSION = RV_ERR_INVALID_SESSION;
  static final int RV_INVALID_ARG = RV_ERR_BAD_ARG;
  static final int RV_INVALID_SUBJECT = RV_ERR_BAD_SUBJECT;
  static final int RV_INVALID_OPERATION = RV_ERR_NOT_PERMITTED;
  static final int RV_INVALID_MESSAGE = RVMSG_ERR_BAD_DATA;
  /**
   * RV_INIT_FAILURE is 1. RvCmSession uses it to wrap unexpected start-up failures, and the FT
   * classes use it when the session does not run on an RvdSessionImp.
   */
  static final int RV_INIT_FAILURE = RV_ERR_INIT_FAILURE;
};
