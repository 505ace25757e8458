/*
 * Subscription that delivers data to an RvDataCallback, either on a subject or, when the subject
 * is null, on an inbox. An inbox learns its subject later from a status message. An optional timer
 * calls onTimeOut if no data arrives within the time-out, and the first delivery cancels it. An
 * optional RvDataFilter can change or drop each message before the callback sees it.
 */
package COM.TIBCO.rv;

public class RvListener extends RvEvent
implements RvTimerCallback, RvConstants
{
  private String subject;
  RvTimer listenTimeOut;
  protected RvDataFilter delegate;
  boolean isInbox;
  Integer lid;
  RvStatus inboxStatus;
  byte Cinfo[];		// C stuff
  
  RvListener(RvSession session,
	     String subject,		// null for an inbox
	     long timeout,
	     Object handler,
	     Object closureArg)
  throws RvException
  {
    super(session, handler, closureArg);
    
    if (subject == null)
      isInbox = true;
    else
    {
      isInbox = false;
      this.subject = subject;
    }
    
    // A time-out of zero or less starts no timer.
    if (timeout > 0)
      listenTimeOut = session.newTimer(timeout, this);
  }

  public final void remove()
  {
    if (listenTimeOut != null)
    {
      listenTimeOut.remove();
      listenTimeOut = null;
    }

    try
    {
      session.imp.close(this);
    } catch (RvException e)
    {
    }
  }

  public final String subject()
  {
    // For an inbox, the subject is taken from the ret field of the first status value once that
    // field is a String. The subject is then cached and the status dropped, so later calls skip
    // the lookup.
    if ((subject == null) && (inboxStatus != null))
    {
      RvMsg m = inboxStatus.getValue(0);

      if (m != null)
      {
	Object o = m.get(RVA_FN_RETURN_VAL);

	if (o instanceof String)
	{
	  subject = (String)o;
	  inboxStatus = null;
	}
      }
    }
    return subject;
  }

  public final boolean isInbox()
  {
    return isInbox;
  }

  public final RvDataFilter delegate()
  {
    return delegate;
  }

  public final void setDelegate(RvDataFilter newDelegate)
  {
    delegate = newDelegate;
  }

  public final String toString()
  {
    // Reads the field directly, so an inbox whose subject is not yet resolved prints as "Listener
    // for null".
    return new StringBuffer("Listener for ").append(subject).toString();
  }

  public void onTimer(RvTimer t)
  {
    // Timers other than the current time-out timer are ignored.
    if (t != listenTimeOut)
      return;
    listenTimeOut = null;

    if (handler instanceof RvTimeOutCallback)
      ((RvTimeOutCallback)handler).onTimeOut(this);
  }

  void invokeCallback(String subject,
		      String replySubject,
		      Object buffer)
  {
    RvSender reply = null;

    if (replySubject != null)
      try
      {
	reply = session.imp.newSender(replySubject, null);
      }
      catch (RvException e)
      {
	reply = null;	// reply subject isn't well-formed
      }

    if (listenTimeOut != null)
    {
      listenTimeOut.remove();
      listenTimeOut = null;
    }

    Object data = buffer;

    if (delegate != null)
      data = delegate.filterData(buffer, this);
    if (data == null)
      return;

    try
    {
      ((RvDataCallback)handler).onData(subject, reply, data, this);
    } catch (Exception e)
    {
      // not much we can do if the callback threw an exception
      return;
    }
  }
};
