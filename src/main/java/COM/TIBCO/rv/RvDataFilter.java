package COM.TIBCO.rv;

/**
 * Delegate of a sender or listener: returns the data to use instead, or null to drop it.
 */
public interface RvDataFilter
{
  /**
   * source is the sender or listener applying the filter. A sender's filter runs before the
   * listener's.
   */
  Object filterData(Object data, RvActivity source);
};
