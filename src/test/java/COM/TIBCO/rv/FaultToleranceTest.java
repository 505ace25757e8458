/*
 * Checks fault-tolerance groups: the member with the greater weight holds the active role and the
 * displaced member is deactivated; a weight change or a removal moves the role; and a monitor
 * reports the number of active members. It also checks that an FT member cannot be created on a
 * session connected to an agent.
 */
package COM.TIBCO.rv;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import agent.RvAgent;

public class FaultToleranceTest
{
  /** The actions of the native stand-in. */
  static final Integer ACTIVATE = 1, DEACTIVATE = 2;

  static Object next(BlockingQueue<Object> got) throws InterruptedException
  {
    return got.poll(5, TimeUnit.SECONDS);
  }

  static RvFtMember member(RvSession session, int weight, BlockingQueue<Object> actions)
  throws RvException
  {
    // Every member joins the same group with the same remaining arguments; only session and weight
    // differ.
    return new RvFtMember(session, "GROUP", weight, 1, 1000, 2000, 3000,
                          (action, member) -> actions.add(action), null);
  }

  @Test
  public void membersShareTheActiveRole() throws Exception
  {
    RvSession first = new RvSession();
    RvSession second = new RvSession();
    BlockingQueue<Object> counts = new LinkedBlockingQueue<Object>();
    BlockingQueue<Object> light = new LinkedBlockingQueue<Object>();
    BlockingQueue<Object> heavy = new LinkedBlockingQueue<Object>();
    new RvFtMonitor(first, "GROUP", 3000, (change, monitor) -> counts.add(change), null);
    // The monitor reports 0 right away, before any member joins.
    assertEquals(0, next(counts));

    RvFtMember lightMember = member(first, 10, light);
    assertEquals(ACTIVATE, next(light));
    assertEquals(1, next(counts));
    RvFtMember heavyMember = member(second, 20, heavy);
    assertEquals(ACTIVATE, next(heavy));
    // The heavier member activates and the lighter one is deactivated.
    assertEquals(DEACTIVATE, next(light));
    // Raising the weight to 30, above the other member's 20, moves the active role back.
    lightMember.setWeight(30);
    assertEquals(ACTIVATE, next(light));
    assertEquals(DEACTIVATE, next(heavy));
    lightMember.remove();
    assertEquals(ACTIVATE, next(heavy));
    heavyMember.remove();
    assertEquals(0, next(counts));
    // counts received only 0, 1 and 0, so handing the role between members never changed the
    // active count it reports.
    assertTrue(light.isEmpty() && heavy.isEmpty() && counts.isEmpty());
    first.term();
    second.term();
  }

  @Test
  public void agentSessionIsRefused() throws Exception
  {
    RvAgent agent = new RvAgent(0).start();
    RvSession session = new RvSession(InetAddress.getLoopbackAddress().getHostAddress(),
                                      agent.port());
    try
    {
      member(session, 1, new LinkedBlockingQueue<Object>());
      fail("FT member on an agent session");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_INIT_FAILURE, e.error());
    }
    session.term();
    agent.stop();
  }
}
