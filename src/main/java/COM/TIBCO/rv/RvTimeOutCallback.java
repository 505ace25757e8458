package COM.TIBCO.rv;

/**
 * Called when a listener with a timeout receives nothing in time.
 */
public interface RvTimeOutCallback
{
  /**
   * A listener that has received data gets no call within the following limit, per
   * listenerTimeout.
   */
  void onTimeOut(RvListener listener);
};
