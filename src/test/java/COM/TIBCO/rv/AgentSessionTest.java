/*
 * Runs sessions against an RvAgent started on a free loopback port before each test and stopped
 * after it, covering publish and subscribe, request and reply, listener timeouts, timers,
 * delegates and error reporting. Collector turns every callback into one string in a single queue,
 * so tests can assert arrival order. Because a listen gets no answer, tests call sync after adding
 * listeners and before publishing, and marker timers show that everything due earlier has already
 * run.
 */
package COM.TIBCO.rv;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import agent.RvAgent;

public class AgentSessionTest
{
  /**
   * Numeric loopback address, the same address RvAgent binds its server socket to.
   */
  static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

  RvAgent agent;

  /** Keeps what a listener receives, and its timeouts and errors, in arrival order. */
  static class Collector implements RvDataCallback, RvTimeOutCallback, RvErrorCallback
  {
    final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

    public void onData(String subject, RvSender replySender, Object data, RvListener listener)
    {
      // Entries read subject=data through the data's toString, for example A.B=hello, or
      // A.B={price=12.5} for an RvMsg.
      got.add(subject + "=" + data);
    }

    public void onTimeOut(RvListener listener)
    {
      got.add("timeout");
    }

    public void onError(int error, RvListener listener)
    {
      got.add("error " + error);
    }

    Object next() throws InterruptedException
    {
      // Returns null after five seconds with nothing queued, so a missing message fails the
      // caller's assertEquals instead of hanging.
      return got.poll(5, TimeUnit.SECONDS);
    }
  }

  @Before
  public void startAgent() throws Exception
  {
    // Port 0 lets the agent pick a free port, and session() reads it back through agent.port().
    agent = new RvAgent(0).start();
  }

  @After
  public void stopAgent() throws Exception
  {
    agent.stop();
  }

  RvSession session() throws RvException
  {
    return new RvSession(HOST, agent.port());
  }

  /**
   * Returns once the agent has taken every earlier message of the session, such as a listen:
   * an inbox's name comes back only after them.
   */
  static void sync(RvSession session) throws RvException
  {
    RvListener inbox = session.newListener((subject, replySender, data, listener) -> {});
    inbox.subject();
    inbox.remove();
  }

  /** A one-shot timer of the session, which fires after every earlier-due timer of it. */
  static Collector marker(RvSession session, long interval) throws RvException
  {
    final Collector marker = new Collector();
    session.newTimer(interval, timer -> marker.got.add("marker"));
    return marker;
  }

  @Test
  public void publishSubscribe() throws Exception
  {
    RvSession receiving = session();
    RvSession sending = session();
    Collector first = new Collector();
    Collector second = new Collector();
    Collector other = new Collector();
    RvListener firstListener = receiving.newListener("A.B", first);
    RvListener secondListener = receiving.newListener("A.B", second);
    receiving.newListener("A.C", other);
    // Without this sync the sends below could reach the agent before the listens do, and nothing
    // would be delivered.
    sync(receiving);
    RvSender sender = sending.newSender("A.B");
    RvMsg msg = new RvMsg();
    msg.append("price", 12.5);

    sender.send("hello");
    sender.send(msg);

    // Each listener on the same subject gets its own copy of every message, in send order.
    for (Collector c : new Collector[] {first, second})
    {
      assertEquals("A.B=hello", c.next());
      assertEquals("A.B={price=12.5}", c.next());
    }
    firstListener.remove();
    sender.send("one left");
    assertEquals("A.B=one left", second.next());
    secondListener.remove();
    // No A.B listener is left, so this message reaches no one; the A.C message that follows from
    // the same session arriving on other shows the agent has already handled it.
    sender.send("none left");
    sending.newSender("A.C").send("marker");
    assertEquals("A.C=marker", other.next());
    assertTrue(first.got.isEmpty() && second.got.isEmpty());
    sending.term();
    receiving.term();
  }

  @Test
  public void requestReply() throws Exception
  {
    RvSession responding = session();
    RvSession requesting = session();
    responding.newListener("QUOTE", (subject, replySender, data, listener) -> {
      try
      {
        replySender.send("answer to " + data);
      } catch (RvException e)
      {
        throw new RuntimeException(e);
      }
    });
    sync(responding);
    final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
    Object closure = new Object();

    RvListener inbox = requesting.newSender("QUOTE").sendRequest("ping", 0,
        (subject, replySender, data, listener) -> {
          got.add(data);
          // The reply comes in under the inbox subject, and the listener that sendRequest returned
          // carries the closure it was given.
          got.add(subject.equals(listener.subject()) && listener.closureArg == closure);
        }, closure);

    assertEquals("answer to ping", got.poll(5, TimeUnit.SECONDS));
    assertEquals(Boolean.TRUE, got.poll(5, TimeUnit.SECONDS));
    // The agent names inboxes _INBOX. followed by its port and a running counter.
    assertTrue(inbox.isInbox() && inbox.subject().startsWith("_INBOX."));
    requesting.term();
    responding.term();
  }

  @Test
  public void listenerTimeout() throws Exception
  {
    RvSession session = session();
    // Sender on a second session, so the data reaches the listening session through the agent.
    RvSender sender = session().newSender("FED");
    Collector silent = new Collector();
    Collector fed = new Collector();
    session.newListener("SILENT", 200, silent);
    session.newListener("FED", 300, fed);
    // The 500 ms marker fires after both listener timeouts, so by then the silent listener has
    // timed out; fed.got still being empty afterwards shows the fed listener reported no timeout
    // up to that point.
    Collector marker = marker(session, 500);
    sync(session);

    sender.send("data");

    assertEquals("FED=data", fed.next());
    assertEquals("timeout", silent.next());
    assertEquals("marker", marker.next());
    assertTrue(fed.got.isEmpty());
    session.term();
  }

  @Test
  public void timers() throws Exception
  {
    RvSession session = session();
    Collector once = new Collector();
    Collector repeating = new Collector();
    RvTimer oneShot = session.newTimer(10, timer -> once.got.add("fired"));
    RvTimer repeat = session.newTimer(20, timer -> repeating.got.add("fired"), true);
    Collector selfRemoved = new Collector();
    session.newTimer(20, timer -> {
      selfRemoved.got.add("fired");
      timer.remove();
    }, true);

    for (int i = 0; i < 3; i++)
      assertEquals("fired", repeating.next());
    repeat.remove();
    repeating.got.clear();
    Collector order = new Collector();
    // Seven one-shots added out of order must fire sorted by interval, 20 first and 180 last, as
    // the loop below checks.
    for (long interval : new long[] {180, 60, 140, 100, 20, 120, 80})
      session.newTimer(interval, timer -> order.got.add(timer.interval()));
    for (long interval : new long[] {20, 60, 80, 100, 120, 140, 180})
      assertEquals(interval, order.next());
    // By now the 10 ms one-shot has fired exactly once, and the removed repeating timer has added
    // nothing since its queue was cleared.
    assertEquals(1, once.got.size());
    assertTrue(repeating.got.isEmpty());
    assertEquals(1, selfRemoved.got.size());
    try
    {
      oneShot.reset(10);
      fail("reset of a fired one-shot");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_ERR_NOT_PERMITTED, e.error());
    }
    try
    {
      session.newTimer(0, timer -> {}, true);
      fail("repeating timer of interval 0");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_INVALID_INTERVAL, e.error());
    }
    session.term();
  }

  @Test
  public void delegates() throws Exception
  {
    RvSession receiving = session();
    RvSession sending = session();
    // The sender delegate appends ! first, so drop goes out as drop! and the listener delegate
    // discards it, while hello arrives as HELLO!.
    receiving.setListenerDelegate((data, source) ->
        "drop!".equals(data) ? null : ((String)data).toUpperCase());
    sending.setSenderDelegate((data, source) -> data + "!");
    Collector collector = new Collector();
    receiving.newListener("D", collector);
    sync(receiving);
    RvSender sender = sending.newSender("D");

    sender.send("hello");
    sender.send("drop");
    sender.send("end");

    assertEquals("D=HELLO!", collector.next());
    assertEquals("D=END!", collector.next());
    sending.term();
    receiving.term();
  }

  @Test
  public void errors() throws Exception
  {
    int freePort;
    // Opens and closes a loopback server socket only to learn a port on which nothing listens.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      freePort = probe.getLocalPort();
    }
    try
    {
      new RvSession(HOST, freePort);
      fail("connected where no agent listens");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_AGENT_NOT_FOUND, e.error());
    }

    RvSession ended = session();
    ended.term();
    try
    {
      ended.term();
      fail("second term");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_TERMINATED_SESSION, e.error());
    }

    RvSession session = session();
    Collector collector = new Collector();
    session.newListener("E", collector);
    // Stopping the agent closes the connection; the listener's error callback receives code 502
    // and the session is no longer valid.
    agent.stop();
    assertEquals("error 502", collector.next());
    assertFalse(session.isValid());
  }
}
