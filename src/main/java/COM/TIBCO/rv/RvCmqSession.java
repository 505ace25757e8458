/*
 * Certified session variant built with scheduler weight, heartbeat and activation settings in
 * place of a ledger. The constructor first runs the inherited no-argument RvCmSession constructor,
 * whose call to the seven-argument createImp lands on the empty override here. It then calls the
 * scheduler createImp, which creates and starts the one implementation. The getters and setters
 * below all forward to that implementation.
 */
package COM.TIBCO.rv;

public class RvCmqSession extends RvCmSession implements RvCmErrors
{
  public static final int DEFAULT_ACCEPT_TIME   = 0;
  public static final int DEFAULT_COMPLETE_TIME = 0;
  public static final int DEFAULT_LISTENER_WEIGHT = 1;
  public static final int DEFAULT_LISTENER_TASKS  = 1;

  /**
   * Must stay empty: the superclass constructor calls this variant before the scheduler variant
   * runs, and the inherited version would create and start a second implementation.
   */
  protected void createImp(String service,
			                     String network,
			                     String daemon,
			                     String name,
			                     String ledgerName,
			                     boolean requireOld,
			                     long defaultTimeLimit)
  throws RvException
  {
    // do nothing
  }

  protected void createImp(String service,
			                     String network,
			                     String daemon,
			                     String name,
			                     int schedulerWeight,
			                     int schedulerHeartbeat,
			                     int schedulerActivation)
  throws RvException
  {
    CmImp = new RvdCmSessionImp();
    imp = CmImp;

    try
    {
      // The default time limit is fixed at RVCM_DEFAULT_TIME_LIMIT here; setDefaultTimeLimit can
      // change it afterwards.
      CmImp.start(this, service, network, daemon, name,
		  schedulerWeight, schedulerHeartbeat, schedulerActivation,
		  RvCmSession.RVCM_DEFAULT_TIME_LIMIT);
    } catch (RvException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new RvException("Can't create rvd session handler.",
			    RvErrors.RV_INIT_FAILURE, e);
    }
  }

  public RvCmqSession(String service,
		                  String network,
		                  String daemon,
		                  String name,
		                  int schedulerWeight,
		                  int schedulerHeartbeat,
		                  int schedulerActivation)
  throws RvException
  {
    createImp(service, network, daemon,
	            name, schedulerWeight, schedulerHeartbeat,
	            schedulerActivation);
  }

  /**
   * Scheduler values are read from the implementation's fields, not from the constructor
   * arguments.
   */
  public int schedulerWeight()
  {
    return CmImp.schedulerWeight;
  }

  public int schedulerHeartbeat()
  {
    return CmImp.schedulerHeartbeat;
  }

  public int schedulerActivation()
  {
    return CmImp.schedulerActivation;
  }

  public void setAcceptTime(int seconds)
  throws RvException
  {
    CmImp.setAcceptTime(seconds);
  }

  public int acceptTime()
  throws RvException
  {
    return CmImp.acceptTime();
  }

  public void setCompleteTime(int seconds)
  throws RvException
  {
    CmImp.setCompleteTime(seconds);
  }

  public int completeTime()
  throws RvException
  {
    return CmImp.completeTime();
  }

  public void setListenerWeight(int newWeight)
  throws RvException
  {
    CmImp.setListenerWeight(newWeight);
  }

  public int listenerWeight()
    throws RvException
  {
    return CmImp.listenerWeight();
  }

  public void setListenerTasks(int newTasks)
  throws RvException
  {
    CmImp.setListenerTasks(newTasks);
  }

  public int listenerTasks()
  throws RvException
  {
    return CmImp.listenerTasks();
  }
};
