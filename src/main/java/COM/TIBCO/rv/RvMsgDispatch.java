/*
 * Reads framed messages from the agent connection on its own thread and routes each by its
 * message-type field. Data and advisory messages go onto dataDispatchQ for the RvDataDispatch
 * thread that the constructor starts; status messages complete the RvStatus registered for their
 * request id. An I/O failure or a bad frame ends the loop: the session is terminated if still
 * valid, every listener with an error callback is told, and the data dispatch thread is stopped.
 */
package COM.TIBCO.rv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * thread that parses out incoming messages and formats RvMsg.
 */


final class RvMsgDispatch extends Thread implements RvConstants, RvErrors
{


RvMsgDispatch(RvaSessionImp session, DataInputStream socket, Hashtable idToListeners)
        {
        super("RvMsgDispatch thread");

        this.session = session;
        this.socket  = socket;
        this.idToListeners = idToListeners;
        this.dataDispatchThread = new RvDataDispatch(idToListeners,dataDispatchQ);
        // Marked daemon so it does not keep the JVM running; a SecurityException refusing this is
        // ignored and the thread starts anyway.
        try { dataDispatchThread.setDaemon(true); } catch ( SecurityException e ) {}
        dataDispatchThread.start();
        }


        private RvaSessionImp session;
        private DataInputStream socket;
        private Hashtable idToListeners;
        /**
         * Shared with RvDataDispatch; messages are added under its monitor, and notify wakes one
         * waiting thread.
         */
        private Vector dataDispatchQ = new Vector(10);
        private Thread dataDispatchThread;

        private static byte[] readBody(DataInputStream in, int length) throws IOException
        {
        // Same chunked read as RvMsg.readBytes without the negative check; run only calls it with
        // a positive length.
        int chunkSize = Math.min(length,8192);
        ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        while ( length > 0 )
                {
                int count = in.read(chunk,0,Math.min(chunk.length,length));
                if ( count < 0 )
                        throw new EOFException();
                body.write(chunk,0,count);
                length -= count;
                }
        return body.toByteArray();
        }

        public final void run()
        {
        boolean active = true;

        while ( active )
                {
                try
                        {
                        // Frame: the total length including these two 4-byte words, then
                        // RVMSG_MAGIC, then the body; a length of exactly 8 means an empty body
                        // and is skipped.
                        int msgLength  = socket.readInt();
                        int msgHeader = socket.readInt();

                        if ( msgHeader != RVMSG_MAGIC )
                                {
                                System.out.println("RvMsgDispatch:Invalid RVMSG_MAGIC");
                                throw new IOException();
                                }
                        else if ( msgLength < 8 )
                                {
                                System.out.println("RvMsgDispatch:Invalid message length");
                                throw new IOException();
                                }
                        else if ( msgLength != 8 )
                                {
                                // A malformed body throws RvException, and a missing type field
                                // makes equals throw NullPointerException; both are caught below,
                                // dropping only this message while the loop reads the next frame.
                                RvMsg incomingMsg = new RvMsg(readBody(socket,msgLength-8));


                                String msgType = (String)incomingMsg.get(RVA_FN_MSG_TYPE);
                                RvStatus status;

                                if ( msgType.equals(RVA_MT_DATA) || msgType.equals(RVA_MT_ADV) )
                                        {
                                        synchronized ( dataDispatchQ )
                                                {
                                                dataDispatchQ.addElement(incomingMsg);
                                                dataDispatchQ.notify();
                                                }
                                        }
                                else if ( msgType.equals(RVA_MT_STATUS) )
                                        {
                                        // Replies are matched to their request by RVA_FN_REQ_ID; a
                                        // reply with no registered RvStatus is ignored.
                                        if ( (status=RvStatus.getForID(incomingMsg.get(RVA_FN_REQ_ID))) != null )
                                                status.setValue(incomingMsg);
                                        }
                                }
                        }
                catch ( IOException e )
                        {
                        int errorCode;
                        // Locking the session decides once whether this thread ends it: a
                        // still-valid session is terminated here and reported as an agent
                        // disconnect, otherwise it was already terminated.
                        synchronized (session)
                                {
                                if ( session.isValid)
                                        {
                                        session.errTerm();
                                        errorCode = RV_AGENT_DISCONNECTED;
                                        }
                                else
                                        errorCode = RV_TERMINATED_SESSION;
                                }
                        //notify every listener that has an error callback
                        RvListener listener;
                        Object handler;
                        // The table and each listener Vector are cloned before iterating, so
                        // callbacks that add or remove listeners do not disturb the enumeration.
                        Enumeration listenerLists = ((Hashtable)idToListeners.clone()).elements();
                        Enumeration listeners;
                        while ( listenerLists.hasMoreElements() )
                            {
                            listeners = ((Vector)((Vector)listenerLists.nextElement()).clone()).elements();
                            while ( listeners.hasMoreElements() )
                                {
                                listener = (RvListener)listeners.nextElement();
                                if ( (handler=listener.handler()) instanceof RvErrorCallback )
                                      ((RvErrorCallback)handler).onError(errorCode, listener);
                               }
                             }
                        active=false;
                        // Stops the data dispatch thread as well, since this loop will queue
                        // nothing more.
                        dataDispatchThread.stop();
                        }
                catch ( NullPointerException e )
                        {
                        }
                catch ( RvException e )
                        {
                        }
                }
        }
}
