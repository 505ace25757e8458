/*
 * Repeats publish and subscribe and request and reply using sessions from the no-argument
 * RvSession constructor, without the sync step used against an agent. It also checks that a
 * terminated session refuses both new listeners and sends with RV_TERMINATED_SESSION.
 */
package COM.TIBCO.rv;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DaemonSessionTest
{
  static RvDataCallback into(final BlockingQueue<Object> got)
  {
    // Records each message as subject=data, for example A.B=hello.
    return (subject, replySender, data, listener) -> got.add(subject + "=" + data);
  }

  static Object next(BlockingQueue<Object> got) throws InterruptedException
  {
    // Waits up to five seconds and returns null if nothing arrived, so a missing message fails the
    // assertion.
    return got.poll(5, TimeUnit.SECONDS);
  }

  @Test
  public void publishSubscribe() throws Exception
  {
    RvSession receiving = new RvSession();
    RvSession sending = new RvSession();
    BlockingQueue<Object> first = new LinkedBlockingQueue<Object>();
    BlockingQueue<Object> second = new LinkedBlockingQueue<Object>();
    RvListener firstListener = receiving.newListener("A.B", into(first));
    receiving.newListener("A.B", into(second));
    RvSender sender = sending.newSender("A.B");
    RvMsg msg = new RvMsg();
    msg.append("price", 12.5);

    sender.send("hello");
    sender.send(msg);

    // Both listeners on A.B receive each message, in send order.
    for (BlockingQueue<Object> got : new BlockingQueue[] {first, second})
    {
      assertEquals("A.B=hello", next(got));
      assertEquals("A.B={price=12.5}", next(got));
    }
    firstListener.remove();
    sender.send("after remove");
    assertEquals("A.B=after remove", next(second));
    // After remove, only the remaining listener gets new messages, and the first queue stays
    // empty.
    assertTrue(first.isEmpty());
    sending.term();
    receiving.term();
  }

  @Test
  public void requestReply() throws Exception
  {
    RvSession responding = new RvSession();
    RvSession requesting = new RvSession();
    responding.newListener("QUOTE", (subject, replySender, data, listener) -> {
      try
      {
        replySender.send("answer to " + data);
      } catch (RvException e)
      {
        throw new RuntimeException(e);
      }
    });
    BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

    RvListener inbox = requesting.newSender("QUOTE").sendRequest("ping", 0, into(got), null);

    // The reply arrives under the subject of the inbox listener that sendRequest returned.
    assertEquals(inbox.subject() + "=answer to ping", next(got));
    assertTrue(inbox.isInbox() && inbox.subject().startsWith("_INBOX."));
    requesting.term();
    responding.term();
  }

  @Test
  public void terminatedSessionRefusesWork() throws Exception
  {
    RvSession session = new RvSession();
    session.term();
    try
    {
      session.newListener("GONE", into(new LinkedBlockingQueue<Object>()));
      fail("listener on a terminated session");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_TERMINATED_SESSION, e.error());
    }
    try
    {
      session.newSender("GONE").send("x");
      fail("send on a terminated session");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_TERMINATED_SESSION, e.error());
    }
  }
}
