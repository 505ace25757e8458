package COM.TIBCO.rv;

/**
 * Called for each message found while reviewing a certified ledger.
 */
public interface RvCmReviewCallback
{
  /**
   * closureArg is the object given to reviewLedger, and entries come in sequence order.
   */
  void onLedgerMsg(String subject, int sequence, Object data, Object closureArg);
};
