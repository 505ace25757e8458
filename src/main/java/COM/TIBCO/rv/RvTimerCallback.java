package COM.TIBCO.rv;

/**
 * Called each time a timer fires.
 */
public interface RvTimerCallback
{
  /**
   * A repeating timer may call timer.remove() here to stop itself.
   */
  void onTimer(RvTimer timer);
};
