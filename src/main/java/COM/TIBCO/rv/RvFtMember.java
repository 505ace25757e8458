/*
 * Fault-tolerance group membership backed by native code. The constructor records the settings,
 * requires the session to use an RvdSessionImp, and registers through natInit while holding that
 * implementation's lock. setWeight and remove take the same lock and first check that the session
 * is still valid. invokeCallback passes each action to the handler as an RvFtCallback.
 */
package COM.TIBCO.rv;

/**
  * The class implementing a RVJ Fault Tolerance member.
  */

public class RvFtMember extends RvEvent
{
  static
  {
    // Runs once, when the class is initialized; RvFtMonitor triggers it by loading this class.
    RvSessionImp.loadLibrary("rvjft");
  }

  private String groupName;
  private int weight, activeGoal, heartbeat, preparation, activation;
  private RvdSessionImp imp;
  private byte Cinfo[];		// C stuff

  public RvFtMember(RvSession session,
		                String groupName,
		                int weight,
		                int activeGoal,
		                int heartbeat,
		                int preparation,
		                int activation,
		                RvFtCallback actionHandler,
		                Object closureArg)
  throws RvException
  {
    super(session, actionHandler, closureArg);
    
    this.groupName = groupName;
    this.weight = weight;
    this.activeGoal = activeGoal;
    this.heartbeat = heartbeat;
    this.preparation = preparation;
    this.activation = activation;
    
    if (!(session.imp instanceof RvdSessionImp))
      throw new RvException("RvSession for FT must use rvd",
			                      RvErrors.RV_INIT_FAILURE);
    
    imp = (RvdSessionImp)session.imp;
    
    // critical section
    synchronized (imp)
    {
      // A terminated session is reported with RV_TERMINATED_SESSION before any native call.
      if (!imp.isValid)
	      throw new RvException("Terminated session",
			                        RvErrors.RV_TERMINATED_SESSION);
      natInit(imp, groupName, weight, activeGoal,
	            heartbeat, preparation, activation);
    }
  }

  public String groupName()
  {
    return groupName;
  }

  public int weight()
  {
    return weight;
  }

  public void setWeight(int newWeight)
  throws RvException
  {
    // critical section
    synchronized (imp)
    {
      int oldWeight = weight;
      try
      {
        if (!imp.isValid)
  	      throw new RvException("Terminated session",
			                          RvErrors.RV_TERMINATED_SESSION);
        // The field changes before the native call, and the catch restores the old value if an
        // RvException escapes.
        weight = newWeight;
        natSetWeight(newWeight);
      } catch (RvException e)
      {
        weight = oldWeight;
        throw e;
      }
    }
  }

  public int activeGoal()
  {
    return activeGoal;
  }

  public int heartbeatInterval()
  {
    return heartbeat;
  }

  public int preparationInterval()
  {
    return preparation;
  }

  public int activationInterval()
  {
    return activation;
  }

  public void remove()
  {
    // critical section
    synchronized (imp)
    {
      // Removing from a terminated session does nothing, and native failures are ignored, so
      // remove never throws.
      if (!imp.isValid)
        return;
      try
      {
	natRemove();
      } catch (RvException e)
      {
      }
    }
  }

  void invokeCallback(int action)
  {
    ((RvFtCallback)handler).onFtAction(action, this);
  }

  private native void natInit(RvdSessionImp context,
			                        String groupName,
			                        int weight,
			                        int activeGoal,
			                        int heartbeat,
			                        int preparation,
			                        int activation);
  private native void natSetWeight(int weight);
  private native void natRemove()
  throws RvException;
};
