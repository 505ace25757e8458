package COM.TIBCO.rv;

/**
 * Called when a fault-tolerance member is told to act.
 */
public interface RvFtCallback
{
  /**
   * Each member learns here whether it holds the group's active role.
   */
  void onFtAction(int action, RvFtMember member);
};
