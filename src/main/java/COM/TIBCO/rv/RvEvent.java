/*
 * Base for event objects that hold a required handler and an optional closure argument; subclasses
 * cast handler to their own callback type when they fire.
 */
package COM.TIBCO.rv;

/**
 * Abstract class for RVJ events.
 */


public abstract class RvEvent extends RvActivity
{
  public Object closureArg;
  Object handler;

  RvEvent(RvSession session,
	  Object handler,
	  Object closureArg)
  throws RvException
  {
    super(session);
    if (handler == null)
      throw new RvException("Handler required",
			    RvErrors.RV_INVALID_HANDLER);
    this.handler = handler;
    this.closureArg = closureArg;
  }

  public final Object handler()
  {
    return handler;
  }

  public abstract void remove();
};
