/*
 * Checks certified delivery and queue sessions. Certified sends arrive with the sender's name and
 * sequence numbers counting up from 1, and a plain send on the same subject still reaches a
 * certified listener. The ledger review returns the certified messages in order, and a certified
 * request gets its reply. Queue sessions return their scheduler settings as given, start with the
 * default listener settings and follow their setters, and a terminated queue session refuses work.
 */
package COM.TIBCO.rv;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CertifiedSessionTest
{
  /**
   * Formats each certified message as data from senderName #sequence, for example first from A #1.
   */
  static RvCmDataCallback into(final BlockingQueue<Object> got)
  {
    return (subject, replySender, data, senderName, sequence, listener) ->
        got.add(data + " from " + senderName + " #" + sequence);
  }

  static Object next(BlockingQueue<Object> got) throws InterruptedException
  {
    return got.poll(5, TimeUnit.SECONDS);
  }

  @Test
  public void certifiedDeliveryRequestAndLedger() throws Exception
  {
    // The fourth argument, A, is the sender name that the receiver sees on certified messages.
    RvCmSession sending = new RvCmSession(null, null, null, "A", null, false, 60);
    RvCmSession receiving = new RvCmSession();
    BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
    receiving.newCmListener("CM.ORDERS", into(got));
    RvCmSender sender = sending.newCmSender("CM.ORDERS");

    sender.send("first");
    sender.send("second");

    assertEquals("first from A #1", next(got));
    assertEquals("second from A #2", next(got));
    // A message from a plain session arrives with a null sender name and sequence 0.
    RvSession plain = new RvSession();
    plain.newSender("CM.ORDERS").send("plain");
    assertEquals("plain from null #0", next(got));
    plain.term();
    final List<Object> reviewed = new ArrayList<Object>();
    // Each callback gets the closure argument, here review; only the two certified sends appear,
    // with sequences 1 and 2, and the plain message does not.
    sending.reviewLedger("CM.ORDERS", (subject, sequence, data, closure) ->
        reviewed.add(closure + " " + subject + " #" + sequence + " " + data), "review");
    assertEquals(Arrays.asList("review CM.ORDERS #1 first", "review CM.ORDERS #2 second"),
                 reviewed);

    receiving.newCmListener("CM.QUOTE", (subject, replySender, data, senderName, sequence,
                                         listener) -> {
      try
      {
        replySender.send("answer to " + data);
      } catch (RvException e)
      {
        throw new RuntimeException(e);
      }
    }, null);
    RvCmSender.SequenceNumberBox box = new RvCmSender.SequenceNumberBox();
    sending.newCmSender("CM.QUOTE").sendRequest("ping", into(got), null, box);
    // The box holds 3, one past the session's two earlier certified sends, even though those went
    // through a different sender; the reply arrives with a null name and sequence 1.
    assertEquals(3, box.sequenceNumber);
    assertEquals("answer to ping from null #1", next(got));
    sending.term();
    receiving.term();
  }

  @Test
  public void queueSessionSettings() throws Exception
  {
    // The last three arguments set scheduler weight, heartbeat and activation, which are read back
    // unchanged.
    RvCmqSession session = new RvCmqSession(null, null, null, "Q", 5, 1000, 3000);
    assertEquals(Arrays.asList(5, 1000, 3000),
                 Arrays.asList(session.schedulerWeight(), session.schedulerHeartbeat(),
                               session.schedulerActivation()));
    assertEquals(Arrays.asList(RvCmqSession.DEFAULT_ACCEPT_TIME, RvCmqSession.DEFAULT_COMPLETE_TIME,
                               RvCmqSession.DEFAULT_LISTENER_WEIGHT,
                               RvCmqSession.DEFAULT_LISTENER_TASKS),
                 Arrays.asList(session.acceptTime(), session.completeTime(),
                               session.listenerWeight(), session.listenerTasks()));
    session.setAcceptTime(10);
    session.setCompleteTime(20);
    session.setListenerWeight(30);
    session.setListenerTasks(40);
    assertEquals(Arrays.asList(10, 20, 30, 40),
                 Arrays.asList(session.acceptTime(), session.completeTime(),
                               session.listenerWeight(), session.listenerTasks()));
    session.term();
    try
    {
      session.allowListener("CM.ORDERS");
      fail("allowListener on a terminated session");
    } catch (RvException e)
    {
      assertEquals(RvErrors.RV_TERMINATED_SESSION, e.error());
    }
  }
}
