package COM.TIBCO.rv;

/**
 * The exception through which every API call reports an error; error() holds one of the codes in
 * RvErrors.
 */
public class RvException extends Exception
{
  /**
   * Fixed at construction, since no setter exists.
   */
  private int error;

  public RvException(String message, int error)
  {
    super(message);
    this.error = error;
  }

  /**
   * The underlying failure stays reachable through getCause().
   */
  public RvException(String message, int error, Throwable cause)
  {
    super(message, cause);
    this.error = error;
  }

  public int error()
  {
    return error;
  }
};
