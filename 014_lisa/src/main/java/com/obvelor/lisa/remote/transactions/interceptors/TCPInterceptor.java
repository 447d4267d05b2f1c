/*
 * Records TCP endpoint data on transaction frames for calls that a subclass classifies as client
 * (send) or server (receive) socket calls. preProcess saves the current socket message on the
 * frame and tags the frame with a UUID built from the method and its arguments. postProcess takes
 * that saved message off the frame and compares it with the message state after the call. Only
 * when a new send or receive shows up does it fill in ports, addresses, direction, byte count and
 * a hash-based id. The client and server checks are independent, so a call matching both runs both
 * branches.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.UUID;

public abstract class TCPInterceptor extends AbstractInterceptor
{
    private static final Log s_tcpLogger = Log.getLogger(TCPInterceptor.class.getName());
    /**
     * Per-thread record of the last receive attributed to a root frame. It starts as an empty
     * SocketMessage so the first equalsRecv comparison in postProcess has a non-null argument.
     */
    private static final ThreadLocal s_lastRecv = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new SocketMessage();
        }
    };

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
    {
        if (isTCPClientCall(src, spec, clazz, method))
        {
            final SocketMessage msg = SocketMessage.getLastSend();
            // A clone is stored because postProcess compares it with the last-send state after the
            // call, and a send made during the call makes the two differ.
            frame.setSocketMsg((SocketMessage)msg.clone());
            String uuid = UUID.getUUID(method, args);
            frame.set("TCP_PAYLOAD", uuid);
            s_tcpLogger.dev("Entering "+ src.getClass().getName()+ "."+ method+" with "+msg+"::"+msg.getBytesSent()+ " - uuid: "+uuid);
        }

        if (isTCPServerCall(src, spec, clazz, method))
        {
            final SocketMessage msg = SocketMessage.getLastRecv();
            // The receive message is stored without cloning; postProcess compares it with
            // s_lastRecv, not with a later receive.
            frame.setSocketMsg(msg);
            String uuid = UUID.getUUID(method, args);
            frame.set("TCP_PAYLOAD", uuid);
            s_tcpLogger.dev("Entering "+ src.getClass().getName()+ "."+ method+" with "+msg+"::"+msg.getBytesReceived()+ " - uuid: "+uuid);
        }
        return false;
    }

    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
    {
        if (isTCPClientCall(src, spec, clazz, method))
        {
            final SocketMessage msgIn = frame.getSocketMsg();
            final SocketMessage msgOut = SocketMessage.getLastSend();
            // The frame's socket message is cleared before the checks, so the frame no longer
            // holds it once post-processing ends.
            frame.setSocketMsg(null);

            // Only a leaf frame during which a new send happened gets tagged, so frames enclosing
            // that same send are left untagged.
            if (frame.isLeaf() && !msgOut.equalsSend(msgIn))
            {
                frame.setLocalIP(msgOut.getLocalIP());
                frame.setLocalPort(msgOut.getLocalPort());
                frame.setRemoteIP(msgOut.getRemoteIP());
                frame.setRemotePort(msgOut.getRemotePort());
                frame.setOutgoing(true);
                frame.set("TCP_BYTES", String.valueOf(msgOut.getBytesSent()));
                // An instrumented frame keeps its own id; any other frame takes its id from the
                // send's hash.
                if (!frame.isInstrumented()) frame.setFrameId(msgOut.sendHash());
                s_tcpLogger.dev("Exiting "+ src.getClass().getName()+ "."+ method+" with "+msgOut+"::"+msgOut.getBytesSent()+ " - FrameId: "+frame.getFrameId());
            }
        }

        if (isTCPServerCall(src, spec, clazz, method))
        {
            final SocketMessage msg = frame.getSocketMsg();
            frame.setSocketMsg(null);

            // Only root frames are tagged, and a receive equal to the one last recorded on this
            // thread is skipped, so one incoming message marks at most one root frame per thread.
            if (frame.getParent() == null && msg != null && !msg.equalsRecv(s_lastRecv.get()))
            {
                s_lastRecv.set(msg.clone());
                // Sides are swapped: the message's remote end becomes the frame's local end. A
                // message with local port 80 and remote port 5000 gives the frame local port 5000
                // and remote port 80.
                frame.setLocalIP(msg.getRemoteIP());
                frame.setLocalPort(msg.getRemotePort());
                frame.setRemoteIP(msg.getLocalIP());
                frame.setRemotePort(msg.getLocalPort());
                frame.setIncoming(true);
                frame.set("TCP_BYTES", String.valueOf(msg.getBytesReceived()));
                if (!frame.isInstrumented()) frame.setParentId(msg.receiveHash());
                s_tcpLogger.dev("Exiting "+ src.getClass().getName()+ "."+ method+" with "+msg+"::"+msg.getBytesReceived()+ " - ParentId: "+frame.getParentId());
            }
        }

        return false;
    }

    /**
     * Subclasses decide which intercepted calls count as client calls and which as server calls.
     */
    abstract protected boolean isTCPClientCall(Object src, String spec, String clazz, String method);
    abstract protected boolean isTCPServerCall(Object src, String spec, String clazz, String method);
}
