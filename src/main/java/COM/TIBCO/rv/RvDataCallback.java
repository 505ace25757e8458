package COM.TIBCO.rv;

/**
 * Called with each message that a listener receives.
 */
public interface RvDataCallback
{
  /**
   * replySender is null when the message asks for no reply, which Example relies on.
   */
  void onData(String subject, RvSender replySender, Object data, RvListener listener);
};
