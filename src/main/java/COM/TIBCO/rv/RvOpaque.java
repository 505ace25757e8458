package COM.TIBCO.rv;

/**
 * A byte array carried as an opaque message field.
 */
public class RvOpaque
{
  public byte[] contents;

  /**
   * A byte[] field reads back as an RvOpaque, and the array is held as given.
   */
  public RvOpaque(byte[] contents)
  {
    this.contents = contents;
  }
};
