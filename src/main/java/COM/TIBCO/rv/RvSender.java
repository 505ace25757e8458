package COM.TIBCO.rv;

/**
 * Publishes data under a fixed subject through its session; replySubject, if any, goes with every
 * message.
 */
public class RvSender extends RvActivity
{
  String subject;
  String replySubject;
  protected RvDataFilter delegate;

  RvSender(RvSession session,
	   String subject,
	   String replySubject)
  {
    super(session);
    this.subject = subject;
    this.replySubject = replySubject;
  }

  public final RvDataFilter delegate()
  {
    return delegate;
  }

  public final void setDelegate(RvDataFilter newDelegate)
  {
    delegate = newDelegate;
  }

  /**
   * A delegate returning null drops the send.
   */
  public void send(Object data)
  throws RvException
  {
    if (delegate != null)
      data = delegate.filterData(data, this);
    if (data == null)
      return;
    // replySubject goes with the message even when the delegate replaced the data.
    session.imp.send(subject, replySubject, data);
  }

  /**
   * No delegate is applied to requests. timeout and closure go to the session imp unchanged.
   */
  public RvListener sendRequest(Object data,
				long timeout,
				RvDataCallback callback,
				Object closure)
  throws RvException
  {
    return session.imp.sendRequest(subject, replySubject, data, timeout,
				   callback, closure);
  }
};
