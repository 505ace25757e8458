/*
 * Background thread that hands queued messages to listeners. Each queued RvMsg carries a listener
 * id that selects a Vector of listeners in the shared table, and each of those listeners gets the
 * subject, reply subject and data through invokeCallback. The thread waits on the shared queue
 * when it is empty, so whatever adds messages must notify on the queue.
 */
package COM.TIBCO.rv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

final class RvDataDispatch extends Thread
  implements RvConstants, RvErrors
{
  private Hashtable idToListeners;
  private Vector dataDispatchQ;

  RvDataDispatch(Hashtable idToListeners,
                 Vector dataDispatchQ)
  {
    super("RvDataDispatch thread");
    this.idToListeners = idToListeners;
    this.dataDispatchQ = dataDispatchQ;
  }

  public final void run()
  {
    RvMsg cmd = null;

    for (;;)
    {
      synchronized (dataDispatchQ)
      {
        try
        {
	  // A message stays at the head of the queue while it is dispatched and is removed under the
	  // lock on the next pass.
	  if (cmd != null)
	     dataDispatchQ.removeElement(cmd);
	  cmd = (RvMsg)dataDispatchQ.firstElement();
        } catch (NoSuchElementException e) {
          // wait for a queued message
          cmd = null;

          try
          {
            dataDispatchQ.wait();
          } catch (InterruptedException ie) {
          }
          continue;
        }
      }

      // dispatch a callback (if the message decoded correctly)
      String replySubject = null;
      String subject;
      Object data;
      Integer lid;

      if (cmd == null)
	continue;

      try
      {
        subject = (String)cmd.get(RVA_FN_SUBJECT);
        replySubject = (String)cmd.get(RVA_FN_REPLY);
        data = cmd.get(RVA_FN_DATA);
        lid = (Integer)cmd.get(RVA_FN_LISTEN_ID);

	if (lid == null)
	{
	  System.err.println("Rendezvous Error Not Handled by User Program:");
	  System.err.println(cmd);
	}
        // The listener list is copied so callbacks can change the table's Vector without
        // disturbing this loop. A null id or an unknown id throws NullPointerException, and the
        // catch below skips that message.
        Vector listeners = (Vector)((Vector)idToListeners.get(lid)).clone();

        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
        {
          RvListener listener = (RvListener)e.nextElement();
          listener.invokeCallback(subject, replySubject, data);
        }
      } catch (NullPointerException e)
      {
	continue;
      }
    }	// end for loop
  }
}	// end class RvDataDispatch
