/*
 * Certified sender: send runs the data through the delegate as RvSender.send does, drops a null
 * result, then hands subject, reply subject and the stored time limit to the session's certified
 * implementation; requests and listener adds or removes go to that same implementation.
 */
package COM.TIBCO.rv;

/**
 * Sender for certified delivery; like RvCmListener it only works on a session whose imp is an
 * RvdCmSessionImp.
 */
public class RvCmSender extends RvSender
{
  /**
   * Receives the sequence number of a certified request.
   */
  public static class SequenceNumberBox
  {
    public int sequenceNumber;
  }

  /**
   * Time limit passed unchanged with every certified send and request of this sender.
   */
  long timeLimit;

  RvCmSender(RvSession session,
	     String subject,
	     String name,
	     long timeLimit)
  {
    super(session, subject, null);
    this.timeLimit = timeLimit;
  }

  public void send(Object data)
  throws RvException
  {
    if (delegate != null)
      data = delegate.filterData(data, this);
    if (data == null)
      return;
    ((RvdCmSessionImp)session.imp).sendCertified(subject, replySubject, data,
						 timeLimit);
  }

  /**
   * Requests skip the delegate; the callback, closure and box all go to the session
   * implementation, which is expected to fill box with the request's sequence number.
   */
  public RvCmListener sendRequest(Object data,
				  RvCmDataCallback callback,
				  Object closure,
				  SequenceNumberBox box)
  throws RvException
  {
    return ((RvdCmSessionImp)session.imp).sendCertifiedRequest(subject, data,
							       timeLimit,
							       callback,
							       closure, box);
  }

  public void addListener(String listenerSubject)
  throws RvException
  {
    ((RvdCmSessionImp)session.imp).addListener(this, listenerSubject);
  }

  public void removeListener(String listenerSubject)
  throws RvException
  {
    ((RvdCmSessionImp)session.imp).removeListener(this, listenerSubject);
  }
};
