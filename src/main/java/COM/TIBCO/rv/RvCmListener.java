/*
 * Listener for certified messages. It is built like an RvListener but bound to the session's
 * certified implementation, and its confirmation calls go to that implementation. invokeCmCallback
 * delivers each message and adds the sender name and sequence number to what the data callback
 * receives.
 */
package COM.TIBCO.rv;

public class RvCmListener extends RvListener
{
  RvdCmSessionImp cmImp;

  RvCmListener(RvSession session,
	       String subject,
	       long timeOut,
	       RvCmDataCallback dataHandler,
	       Object closureArg)
  throws RvException
  {
    super(session, subject, timeOut, dataHandler, closureArg);
    // The cast throws a ClassCastException unless the session was built on an RvdCmSessionImp.
    cmImp = (RvdCmSessionImp)session.imp;
  }

  public void noAutoConfirm()
  throws RvException
  {
    cmImp.noAutoConfirm(this);
  }

  public void confirm(String senderName,
		      int     sequence)
  throws RvException
  {
    cmImp.confirm(this, senderName, sequence);
  }

  void invokeCmCallback(String subject,
			String reply,
			Object buffer,
			String senderName,
			int	   sequence)
  {
    RvCmSender sender = null;

    if (reply != null)
      try
      {
	// The reply sender gets a null name and a time limit of -1; if it cannot be built, the
	// callback simply gets a null sender.
	sender = cmImp.newCertifiedSender(reply, null, -1);
      }
      catch (RvException e)
      {
	sender = null;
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
      ((RvCmDataCallback)handler).onCertifiedData(subject,
						  sender,
						  data,
						  senderName,
						  sequence,
						  this);
    } catch (Exception e)
    {
      return;
    }
  }
}
