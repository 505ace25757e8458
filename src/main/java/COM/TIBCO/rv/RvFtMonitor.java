/*
 * Native-backed watcher of a fault-tolerance group that reports changes to an RvFtMonitorCallback.
 * It follows the same pattern as RvFtMember: the session must use an RvdSessionImp, and natInit
 * and natRemove run under that implementation's lock. A terminated session makes creation fail and
 * makes remove do nothing.
 */
package COM.TIBCO.rv;

/**
  * The class implementing a RVJ Fault Tolerance monitor.
  */

public class RvFtMonitor extends RvEvent
{
  static
  {
    // loading RvFtMember loads the native FT library
    try {
      // Class.forName initializes RvFtMember, whose static block loads the native library that
      // this class also needs.
      Class.forName("COM.TIBCO.rv.RvFtMember");
    } catch (ClassNotFoundException e) {
      // do nothing
    }
  }

  private String groupName;
  private int lost;
  private RvdSessionImp imp;
  private byte Cinfo[];		// C stuff

  public RvFtMonitor(RvSession session,
		                 String groupName,
		                 int lost,
		                 RvFtMonitorCallback changeHandler,
		                 Object closureArg)
  throws RvException
  {
    super(session, changeHandler, closureArg);

    this.groupName = groupName;
    this.lost = lost;
    
    if (!(session.imp instanceof RvdSessionImp))
      throw new RvException("RvSession for FT must use rvd",
			    RvErrors.RV_INIT_FAILURE);
    
    imp = (RvdSessionImp)session.imp;
    
    // critical section
    synchronized (imp)
    {
      if (!imp.isValid)
	throw new RvException("Terminated session",
			      RvErrors.RV_TERMINATED_SESSION);
      natInit(imp, groupName, lost);
    }
  }

  public String groupName()
  {
    return groupName;
  }

  public int lostInterval()
  {
    return lost;
  }

  public void remove()
  {
    // critical section
    synchronized (imp)
    {
      if (!imp.isValid)
        return;
      try
      {
        // Errors from natRemove are ignored, so remove never throws.
        natRemove();
      } catch (RvException e)
      {
      }
    }
  }

  void invokeCallback(int change)
  {
    ((RvFtMonitorCallback)handler).onFtMonitorChange(change, this);
  }

  private native void natInit(RvdSessionImp context,
			                        String groupName,
                              int lost);
  private native void natRemove()
  throws RvException;
};
