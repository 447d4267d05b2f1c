/*
 * Captures socket traffic that passes through the WebSphere asynchronous I/O channel classes and
 * feeds it to the socket and transaction trackers. Entering one of the four channel read/write
 * methods stores the channel's socket in a thread-local. A multiIO call made on the same thread
 * while that socket is stored then either records sent bytes directly or, for reads, maps the
 * returned future to the receive message. When that future's completed method later runs, the
 * filled buffers are copied into the message and the dispatcher. Exiting the channel method clears
 * the socket and reports the connection to the topology.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SocketUtils;

import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class AsyncIOInterceptor extends AbstractInterceptor {
    private static final String WAS_ASYNC_FUTURE = "com.ibm.io.async.AsyncFuture";
    private static final String WAS_ASYNC_CHANNEL = "com.ibm.io.async.AbstractAsyncChannel";
    private static final String WAS_ASYNC_SOCKET_CHANNEL = "com.ibm.ws.tcp.channel.impl.AioSocketIOChannel";

    private static final String COMPLETED = "completed";
    private static final String MULTI_IO = "multiIO";
    private static final String READ_ASYNC = "readAIO";
    private static final String READ_SYNC = "readAIOSync";
    private static final String WRITE_ASYNC = "writeAIO";
    private static final String WRITE_SYNC = "writeAIOSync";

    /**
     * Reflective accessors resolved from the class of the first object seen and then reused for
     * every later call.
     */
    private static Method s_getSocket;
    private static Method s_getBuffers;
    /**
     * Per-thread socket of the channel call in progress, set on entry and cleared on exit by
     * trackAsyncSocketChannelConnections.
     */
    private static final ThreadLocal s_conTracker = new ThreadLocal();
    /**
     * Per-thread map from buffer index to that buffer's position at multiIO entry, read back on
     * exit to find how much each buffer was written.
     */
    private static final ThreadLocal s_writeBufferTracker = new ThreadLocal();
    /**
     * Keyed weakly on the future object so entries disappear once the future is unreachable; this
     * map is synchronized.
     */
    private static final Map s_futuresTracker = Collections.synchronizedMap(new WeakHashMap());

    protected void loadRules() {
        // The descriptor fixes the argument layout used in block: args[0] is the ByteBuffer array,
        // and args[2], the first boolean, is treated as the read flag.
        Rules.addIntercept(WAS_ASYNC_CHANNEL, MULTI_IO, "([Ljava/nio/ByteBuffer;JZZJZLcom/ibm/wsspi/channel/framework/VirtualConnection;Z)Lcom/ibm/io/async/IAsyncFuture;", false);
        // completed takes the long byte count that block reads from args[0].
        Rules.addIntercept(WAS_ASYNC_FUTURE, "completed", "(J)V", false);

        Rules.addIntercept(WAS_ASYNC_SOCKET_CHANNEL, READ_ASYNC, "(Lcom/ibm/ws/tcp/channel/impl/TCPReadRequestContextImpl;ZJ)Z", false);
        Rules.addIntercept(WAS_ASYNC_SOCKET_CHANNEL, READ_SYNC, "(JLcom/ibm/ws/tcp/channel/impl/TCPReadRequestContextImpl;)J", false);
        Rules.addIntercept(WAS_ASYNC_SOCKET_CHANNEL, WRITE_ASYNC, "(Lcom/ibm/ws/tcp/channel/impl/TCPWriteRequestContextImpl;ZJ)Z", false);
        Rules.addIntercept(WAS_ASYNC_SOCKET_CHANNEL, WRITE_SYNC, "(Lcom/ibm/ws/tcp/channel/impl/TCPWriteRequestContextImpl;)J", false);
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (WAS_ASYNC_FUTURE.equals(clazz) && COMPLETED.equals(method)) {
            if (wayIn) {
                // Only futures registered by a read multiIO exit have a message; any other
                // completion records nothing but is still reported as handled.
                SocketMessage msg = (SocketMessage) s_futuresTracker.get(src);
                if (msg != null) {
                    ByteBuffer[] buffers = getBuffers(src);
                    // Spreads the completed byte count across the buffers in order: with two
                    // buffers of 100 remaining bytes and a count of 150, the first gives 100
                    // bytes, the second 50, and any further buffers give 0 and are skipped.
                    long byteCount = (Long) args[0];
                    for (int i = 0; i < buffers.length; i++) {
                        int oldPos = buffers[i].position();
                        int length = buffers[i].remaining();
                        if (byteCount > length) {
                            byteCount -= length;
                        } else {
                            // just use what we have left
                            length = (int) byteCount;
                            byteCount = 0;
                        }
                        byte[] b = new byte[length];
                        // Copies from index 0 rather than from the current position, then restores
                        // the position so the application's view of the buffer is unchanged.
                        buffers[i].position(0);
                        buffers[i].get(b);
                        buffers[i].position(oldPos);
                        if (length > 0) {
                            msg.addBytesReceived(b, 0, length);
                            TransactionDispatcher.addReceivedData(new String(b, 0, length));
                        }
                    }
                    // The message's target becomes the local address and its source the remote
                    // one.
                    TransactionDispatcher.setLocalAddress(msg.getTarget());
                    TransactionDispatcher.setRemoteAddress(msg.getSource());
                    TransactionDispatcher.setRemoteId(msg.receiveHash());
                }
            }
            return true;
        }
        else if (WAS_ASYNC_CHANNEL.equals(clazz) && MULTI_IO.equals(method)) {
            ByteBuffer[] buffers = (ByteBuffer[]) args[0];
            boolean isRead = (Boolean) args[2];
            // Set by the enclosing channel method on this thread; outside such a call it is null
            // and no message is touched.
            Socket con = (Socket) s_conTracker.get();
            SocketDispatcher.getServerSideSockets().put(con, Boolean.TRUE);
            if (con != null) {
                SocketMessage msg = isRead ? SocketMessage.getRecv(con) : SocketMessage.getSend(con);

                if (!isRead) {
                    for (int i = 0; i < buffers.length; i++) {
                        if (wayIn) {
                            // on start remember the starting position for each buffer
                            Map bufferTracker = (Map) s_writeBufferTracker.get();
                            if (bufferTracker == null) {
                                s_writeBufferTracker.set(bufferTracker = new HashMap());
                            }
                            // Keys are boxed indexes, so each multiIO entry on this thread
                            // overwrites the stored start position for the same index.
                            bufferTracker.put(new Integer(i), new Integer(buffers[i].position()));
                        }
                        if (!wayIn) {
                            // on end pick up to the new position for each buffer
                            Map bufferTracker = (Map) s_writeBufferTracker.get();
                            // Relies on the entry call on this same thread having stored this
                            // index; the bytes between the entry and exit positions are what this
                            // call wrote.
                            int oldPos = ((Integer) bufferTracker.get(new Integer(i))).intValue();
                            int newPos = buffers[i].position();
                            byte[] b = new byte[newPos - oldPos];
                            buffers[i].position(oldPos);
                            buffers[i].get(b);
                            buffers[i].position(newPos);
                            // drop trailing zero bytes
                            int s = b.length;
                            for (int j = b.length - 1; j > -1; j--) {
                                if (b[j] == 0) {
                                    s--;
                                } else {
                                    break;
                                }
                            }
                            msg.addBytesSent(b, 0, s);
                        }
                    }
                }

                // if there was a return future then add it to the tracker so we can
                // track the response data
                if (isRead && !wayIn && ret != null) {
                    // Read data arrives later through the future, so the future is mapped to the
                    // receive message until completed() fills it in; a null future leaves nothing
                    // to track.
                    s_futuresTracker.put(ret, msg);
                }
            }
            return true;
        }
        else if (WAS_ASYNC_SOCKET_CHANNEL.equals(clazz)) {
            // Each of the four channel methods sets the thread's socket on entry and clears it on
            // exit, bracketing any multiIO calls made in between.
            if (WRITE_SYNC.equals(method)) {
                trackAsyncSocketChannelConnections(src, wayIn);
            }
            else if (READ_SYNC.equals(method)) {
                trackAsyncSocketChannelConnections(src, wayIn);
            }
            else if (WRITE_ASYNC.equals(method)) {
                trackAsyncSocketChannelConnections(src, wayIn);
            }
            else if (READ_ASYNC.equals(method)) {
                trackAsyncSocketChannelConnections(src, wayIn);
            }
            return true;
        }
        return false;
    }

    private static void trackAsyncSocketChannelConnections(Object channel, boolean wayIn) {
        Socket s = getSocket(channel);
        // The remote end is taken as the source and the local end as the target.
        String sourceAddress = SocketUtils.normalizeIP(s.getInetAddress());
        int sourcePort = s.getPort();
        String targetAddress = SocketUtils.normalizeIP(s.getLocalAddress());
        int targetPort = s.getLocalPort();
        if (wayIn) {
            s_conTracker.set(s);
        }
        else {
            s_conTracker.set(null);
            // Both endpoints are passed as normalized address, colon, port strings.
            AgentTopology.keepConnectionAlive(sourceAddress + ":" + sourcePort, targetAddress + ":" + targetPort);
        }
    }

    private static Socket getSocket(Object src) {
        try {
            if (s_getSocket == null) {
                s_getSocket = src.getClass().getMethod("getSocket");
                // setAccessible lets the public method be invoked even when its declaring class is
                // not public.
                s_getSocket.setAccessible(true);
            }
            return (Socket) s_getSocket.invoke(src);
        }
        catch (Exception e) {
            Log.getLogger().error("AsyncIOInterceptor.getSocket", e);
            // Reflection failures are logged and yield null.
            return null;
        }
    }

    private static ByteBuffer[] getBuffers(Object src) {
        try {
            if (s_getBuffers == null) {
                s_getBuffers = src.getClass().getMethod("getBuffers");
                s_getBuffers.setAccessible(true);
            }
            return (ByteBuffer[]) s_getBuffers.invoke(src);
        }
        catch (Exception e) {
            Log.getLogger().error("AsyncIOInterceptor.getBuffers", e);
            // An empty array makes the completion loop record no bytes.
            return new ByteBuffer[0];
        }
    }
}
