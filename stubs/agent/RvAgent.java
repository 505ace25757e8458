/*
 * A stand-in for the messaging agent that RvaSessionImp connects to: no package serves the real
 * one. It listens on the loopback address only, speaks the agent protocol with RvMsg.readMsg and
 * RvMsg.writeMsg, and relays messages between the sessions connected to it. Subjects match
 * exactly; wildcards, advisories and inactivity notices are not supported.
 *
 * Run: java -cp target/classes stubs/agent/RvAgent.java [port]   (port 7600 unless given)
 */
package agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import COM.TIBCO.rv.RvMsg;

public class RvAgent implements Runnable
{
  private final ServerSocket server;
  private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<Client>();
  private final AtomicInteger inboxCount = new AtomicInteger();

  /** Listens on the loopback address; port 0 takes a free one. */
  public RvAgent(int port) throws IOException
  {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int port()
  {
    return server.getLocalPort();
  }

  /** Accepts connections until stop(). */
  public void run()
  {
    try
    {
      while (true)
      {
        Client client = new Client(server.accept());
        clients.add(client);
        Thread thread = new Thread(client, "RvAgent client");
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException e)
    {
      // the server socket was closed
    }
  }

  /** Starts accepting on a daemon thread. */
  public RvAgent start()
  {
    Thread thread = new Thread(this, "RvAgent");
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  /** Closes the server socket and every connection. */
  public void stop() throws IOException
  {
    server.close();
    for (Client client : clients)
      client.close();
  }

  public static void main(String[] args) throws IOException
  {
    RvAgent agent = new RvAgent(args.length > 0 ? Integer.parseInt(args[0]) : 7600);
    System.out.println("RvAgent listening on " + agent.server.getInetAddress().getHostAddress()
                       + " port " + agent.port());
    agent.run();
  }

  /** One connected session: its listen ids mapped to their subjects or inbox names. */
  private class Client implements Runnable
  {
    private final Socket socket;
    private final DataOutputStream out;
    private final Map<Integer, String> lids = new ConcurrentHashMap<Integer, String>();

    Client(Socket socket) throws IOException
    {
      this.socket = socket;
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void run()
    {
      try
      {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        while (handle(RvMsg.readMsg(in)))
          ;
      } catch (Exception e)
      {
        // the connection ended or sent what is not a message
      }
      close();
    }

    /** Answers one message; false once the session terminates. */
    private boolean handle(RvMsg msg) throws IOException
    {
      String type = (String)msg.get("mtype");
      Integer lid = (Integer)msg.get("lid");

      if ("I".equals(type))
        write(status(msg, null));
      else if ("J".equals(type))
        lids.put(lid, (String)msg.get("sub"));
      else if ("L".equals(type))
      {
        String inbox = "_INBOX." + port() + "." + inboxCount.incrementAndGet();
        lids.put(lid, inbox);
        write(status(msg, inbox));
      }
      else if ("S".equals(type))
        publish((String)msg.get("sub"), (String)msg.get("reply"), msg.get("data"));
      else if ("R".equals(type))
      {
        String inbox = lids.get(lid);
        write(status(msg, inbox));
        publish((String)msg.get("sub"), inbox, msg.get("data"));
      }
      else if ("C".equals(type))
        lids.remove(lid);
      else if ("T".equals(type))
        return false;
      return true;
    }

    /** The answer "V" to a message that asked for one with its "mid". */
    private RvMsg status(RvMsg request, String returnValue)
    {
      RvMsg status = new RvMsg();
      status.append("mtype", "V");
      status.append("reqid", request.get("mid"));
      status.append("sts", 0);
      if (returnValue != null)
        status.append("ret", returnValue);
      return status;
    }

    private synchronized void write(RvMsg msg) throws IOException
    {
      try
      {
        RvMsg.writeMsg(out, msg);
      } catch (COM.TIBCO.rv.RvException e)
      {
        throw new IOException(e);
      }
      out.flush();
    }

    void close()
    {
      clients.remove(this);
      lids.clear();
      try
      {
        socket.close();
      } catch (IOException e)
      {
      }
    }
  }

  /** Delivers "D" to every listen id, of any connection, whose subject or inbox is subject. */
  private void publish(String subject, String reply, Object data)
  {
    for (Client client : clients)
      for (Map.Entry<Integer, String> entry : client.lids.entrySet())
      {
        if (!entry.getValue().equals(subject))
          continue;
        RvMsg msg = new RvMsg();
        msg.append("mtype", "D");
        msg.append("sub", subject);
        if (reply != null)
          msg.append("reply", reply);
        msg.append("data", data);
        msg.append("lid", entry.getKey());
        try
        {
          client.write(msg);
        } catch (IOException e)
        {
          client.close();
        }
      }
  }
}
