package COM.TIBCO.rv;

import java.util.Hashtable;

/**
 * The pending answer to one request sent to the agent, found again by its request id when the
 * status message comes back.
 */
class RvStatus
{
  private static int nextID;
  private static Hashtable pending = new Hashtable();

  private Integer requestID;
  private RvMsg value;
  private boolean isSet;

  /**
   * Ids start at 0 and are taken under the pending lock, so two statuses never share one.
   */
  RvStatus()
  {
    synchronized (pending)
    {
      requestID = Integer.valueOf(nextID++);
      pending.put(requestID, this);
    }
  }

  Integer requestID()
  {
    return requestID;
  }

  /**
   * Returns the status of that id and forgets it, or null.
   */
  static RvStatus getForID(Object id)
  {
    // Removal means a second status for the same id finds nothing.
    return (RvStatus)pending.remove(id);
  }

  /**
   * isSet keeps the answer if it arrives before getValue starts waiting, so no notification is
   * lost.
   */
  synchronized void setValue(RvMsg value)
  {
    this.value = value;
    isSet = true;
    notifyAll();
  }

  /**
   * Waits at most timeout ms for the value, 0 meaning no limit; null when none came.
   */
  synchronized RvMsg getValue(long timeout)
  {
    // For example, timeout 500 waits up to 500 ms in total; after waking at 200 ms it waits 300
    // more. With timeout 0 the deadline is unused.
    long deadline = System.currentTimeMillis() + timeout;

    // The loop re-checks after every wake, so a spurious wakeup only waits again. An interrupt or
    // a passed deadline gives the current value, null if none came.
    while (!isSet)
    {
      long wait = 0;

      if (timeout != 0)
      {
	wait = deadline - System.currentTimeMillis();
	if (wait <= 0)
	  break;
      }
      try
      {
	wait(wait);
      } catch (InterruptedException e)
      {
	break;
      }
    }
    return value;
  }
};
