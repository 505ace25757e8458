/*
 * The library's short example: two agent sessions, a message published from one to a listener of
 * the other, a request answered through the reply sender, and a one-shot timer.
 *
 * Run: java -cp target/classes example/Example.java [host] [port]
 */
package example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import COM.TIBCO.rv.RvDataCallback;
import COM.TIBCO.rv.RvListener;
import COM.TIBCO.rv.RvMsg;
import COM.TIBCO.rv.RvSender;
import COM.TIBCO.rv.RvSession;

public class Example
{
  public static void main(String[] args) throws Exception
  {
    String host = args.length > 0 ? args[0] : "localhost";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 7600;
    RvSession publisher = new RvSession(host, port);
    RvSession subscriber = new RvSession(host, port);
    // Three events end the run: the plain price arriving, the reply to the request, and the timer
    // firing.
    CountDownLatch done = new CountDownLatch(3);

    // A listener that prints what arrives and answers whatever asks for a reply.
    subscriber.newListener("EXAMPLE.PRICES", new RvDataCallback()
    {
      public void onData(String subject, RvSender replySender, Object data, RvListener listener)
      {
        System.out.println("received on " + subject + ": " + data);
        try
        {
          // Only the request carries a reply subject. The plain price comes with none and is
          // counted here, while the request is counted in its reply callback.
          if (replySender != null)
            replySender.send("quote for " + ((RvMsg)data).get("symbol"));
          else
            done.countDown();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
    // A listen reaches the agent without an answer; asking for an inbox's name waits until the
    // agent has taken it, so nothing below is published before the listener is in place.
    subscriber.newListener((subject, replySender, data, listener) -> {}).subject();

    RvMsg price = new RvMsg();
    price.append("symbol", "ABC");
    price.append("price", 12.5);
    publisher.newSender("EXAMPLE.PRICES").send(price);

    RvMsg question = new RvMsg();
    question.append("symbol", "XYZ");
    // The reply arrives on a new inbox listener, which the callback receives as listener.
    publisher.newSender("EXAMPLE.PRICES").sendRequest(question, 0, new RvDataCallback()
    {
      public void onData(String subject, RvSender replySender, Object data, RvListener listener)
      {
        System.out.println("reply on " + listener.subject() + ": " + data);
        done.countDown();
      }
    }, null);

    publisher.newTimer(100, timer -> {
      System.out.println("timer fired after " + timer.interval() + " ms");
      done.countDown();
    });

    // Waits at most 10 s. The sessions are ended either way, and a missing event shows as timed
    // out.
    boolean finished = done.await(10, TimeUnit.SECONDS);
    publisher.term();
    subscriber.term();
    System.out.println(finished ? "done" : "timed out");
  }
}
