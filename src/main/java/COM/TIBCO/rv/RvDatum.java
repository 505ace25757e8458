package COM.TIBCO.rv;

/**
 * One field of a message, as RvMsg.elements() lists it.
 */
public class RvDatum
{
  /**
   * A name may repeat within one message, and elements() lists every occurrence in order.
   */
  public String name;
  public Object data;

  RvDatum(String name, Object data)
  {
    this.name = name;
    this.data = data;
  }
};
