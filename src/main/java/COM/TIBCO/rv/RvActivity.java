package COM.TIBCO.rv;

/**
 * Base of everything that belongs to a session: events (listeners, timers, FT members and monitors)
 * and senders.
 */
public abstract class RvActivity
{
  RvSession session;

  RvActivity(RvSession session)
  {
    this.session = session;
  }

  /**
   * Final, so no subclass can report a different owning session.
   */
  public final RvSession session()
  {
    return session;
  }
};
