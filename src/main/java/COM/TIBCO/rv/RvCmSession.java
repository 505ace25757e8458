/*
 * Certified-messaging session that owns one RvdCmSessionImp and hands almost all of its work to
 * it. Each constructor calls the seven-argument createImp, which stores the implementation in both
 * CmImp and the inherited imp before starting it, so every later call goes through that shared
 * object. The newCmSender overloads all end in one form, which fills in a null sender name and the
 * session's current default time limit. The newCmListener overloads likewise end in one form, with
 * a null subject, a zero time-out and a null closure argument as defaults.
 */
package COM.TIBCO.rv;

public class RvCmSession extends RvSession
{
  /**
   * Time limit used by the no-argument constructor; setDefaultTimeLimit can change it for a
   * session afterwards.
   */
  public static final int RVCM_DEFAULT_TIME_LIMIT = 60;

  protected RvdCmSessionImp CmImp;
  
  /**
   * Left empty, so the implementation is created only by the seven-argument variant.
   */
  protected void createImp(String service,
			                     String network,
			                     String daemon)
  {
  }

  protected void createImp(String service,
			                     String network,
			                     String daemon,
			                     String name,
			                     String ledgerName,
			                     boolean requireOld,
			                     long defaultTimeLimit)
  throws RvException
  {
    CmImp = new RvdCmSessionImp();
    // Set before start so the inherited imp already refers to the new implementation while it
    // starts.
    imp = CmImp;

    try
    {
      CmImp.start(this, service, network, daemon,
      		    name, ledgerName, requireOld,
      		    defaultTimeLimit);
    } catch (RvException e)
    {
      // RvExceptions pass through unchanged; any other failure is wrapped with RV_INIT_FAILURE and
      // kept as the cause.
      throw e;
    } catch (Exception e)
    {
      throw new RvException("Can't create rvd session handler.",
	  	                    RvErrors.RV_INIT_FAILURE, e);
    }
  }

  public RvCmSession()
  throws RvException
  {
    // All five strings are null, old messages are not required, and the time limit is
    // RVCM_DEFAULT_TIME_LIMIT, which is 60.
    createImp(null, null, null, null, null, false, RVCM_DEFAULT_TIME_LIMIT);
  }

  public RvCmSession(String service,
		                   String network,
		                   String daemon,
		                   String name,
		                   String ledgerName,
		                   boolean requireOld,
		                   long defaultTimeLimit)
  throws RvException
  {
    createImp(service, network, daemon,
	            name, ledgerName, requireOld,
	            defaultTimeLimit);
  }

  /**
   * These getters read the implementation's fields directly, not copies kept by the session.
   */
  public String name()
  {
    return CmImp.name;
  }

  public String ledgerFile()
  {
    return CmImp.ledgerName;
  }

  public boolean requireOldMsgs()
  {
    return CmImp.requireOld;
  }

  public long defaultTimeLimit()
  {
    return CmImp.defaultTimeLimit;
  }

  public void setDefaultTimeLimit(long newLimit)
  {
    // Written straight into the implementation without locking. The sender overloads that take no
    // time limit read this value at each call, so senders created afterwards use the new limit.
    CmImp.defaultTimeLimit = newLimit;
  }

  public void allowListener(String subject)
  throws RvException
  {
    CmImp.allowListener(subject);
  }

  public void disallowListener(String subject)
  throws RvException
  {
    CmImp.disallowListener(subject);
  }

  public void reviewLedger(String senderName,
		                       RvCmReviewCallback reviewFilter,
		                       Object closureArg)
  throws RvException
  {
    CmImp.reviewLedger(senderName, reviewFilter, closureArg);
  }

  public void syncLedgerFile()
  throws RvException
  {
    CmImp.syncLedgerFile();
  }

  public RvCmSender newCmSender(String subject)
  throws RvException
  {
    return newCmSender(subject, null, CmImp.defaultTimeLimit);
  }

  public RvCmSender newCmSender(String subject,
			                          String name)
  throws RvException
  {
    return newCmSender(subject, name, CmImp.defaultTimeLimit);
  }

  public RvCmSender newCmSender(String subject,
			                          String name,
			                          long timeLimit)
  throws RvException
  {
    // All four sender overloads end here.
    return CmImp.newCertifiedSender(subject, name, timeLimit);
  }

  public RvCmSender newCmSender(String subject,
			                          long timeLimit)
  throws RvException
  {
    return newCmSender(subject, null, timeLimit);
  }

  public RvCmListener newCmListener(RvCmDataCallback dataHandler,
			                              Object closureArg)
  throws RvException
  {
    return newCmListener(null, 0, dataHandler, closureArg);
  }

  public RvCmListener newCmListener(long timeOut,
			                              RvCmDataCallback dataHandler,
			                              Object closureArg)
  throws RvException
  {
    return newCmListener(null, timeOut, dataHandler, closureArg);
  }

  public RvCmListener newCmListener(String subject,
			                              RvCmDataCallback dataHandler,
			                              Object closureArg)
  throws RvException
  {
    return newCmListener(subject, 0, dataHandler, closureArg);
  }

  public RvCmListener newCmListener(String subject,
			                              long timeOut,
			                              RvCmDataCallback dataHandler,
			                              Object closureArg)
  throws RvException
  {
    // Every listener overload ends here. In RvListener, a null subject marks an inbox, and a
    // time-out of zero or less starts no timer.
    return CmImp.newCertifiedListener(subject, timeOut,
	                                    dataHandler, closureArg);
  }

  public RvCmListener newCmListener(RvCmDataCallback dataHandler)
  throws RvException
  {
    return newCmListener(null, 0, dataHandler, null);
  }

  public RvCmListener newCmListener(long timeOut,
			                              RvCmDataCallback dataHandler)
  throws RvException
  {
    return newCmListener(null, timeOut, dataHandler, null);
  }

  public RvCmListener newCmListener(String subject,
			                              RvCmDataCallback dataHandler)
  throws RvException
  {
    return newCmListener(subject, 0, dataHandler, null);
  }

  public RvCmListener newCmListener(String subject,
			                              long timeOut,
			                              RvCmDataCallback dataHandler)
  throws RvException
  {
    return newCmListener(subject, timeOut, dataHandler, null);
  }
};
