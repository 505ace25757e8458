package COM.TIBCO.rv;

/**
 * Called when the number of active members of a monitored group changes.
 */
public interface RvFtMonitorCallback
{
  /**
   * Also called once on creation with the current count, as the tests show.
   */
  void onFtMonitorChange(int change, RvFtMonitor monitor);
};
