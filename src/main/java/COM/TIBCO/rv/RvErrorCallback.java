package COM.TIBCO.rv;

/**
 * Called when a listener's session fails.
 */
public interface RvErrorCallback
{
  /**
   * After this call the session reports isValid() as false, as the errors test checks.
   */
  void onError(int error, RvListener listener);
};
