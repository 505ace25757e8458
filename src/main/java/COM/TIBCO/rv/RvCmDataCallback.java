package COM.TIBCO.rv;

/**
 * Called with each message that a certified listener receives.
 */
public interface RvCmDataCallback
{
  /**
   * For a message that was not sent certified, senderName is null and sequence is 0, as the tests
   * expect.
   */
  void onCertifiedData(String subject, RvCmSender replySender, Object data, String senderName,
		       int sequence, RvCmListener listener);
};
