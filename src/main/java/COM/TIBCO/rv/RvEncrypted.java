package COM.TIBCO.rv;

/**
 * An encrypted message field, kept as its pre-formatted bytes.
 */
public class RvEncrypted
{
  public byte[] contents;

  /**
   * The array is kept as given, not copied.
   */
  public RvEncrypted(byte[] contents)
  {
    this.contents = contents;
  }
};
