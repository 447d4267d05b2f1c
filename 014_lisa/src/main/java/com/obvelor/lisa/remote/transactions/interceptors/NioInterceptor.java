package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Tracks the bytes read and written on socket channels.
 */
public class NioInterceptor extends AbstractInterceptor {
    private static final String SOCKET_CHANNEL = "java.nio.channels.SocketChannel";
    private static final ThreadLocal s_position = new ThreadLocal();

    protected void loadRules() {
        Rules.addIntercept(SOCKET_CHANNEL, "read", "(Ljava/nio/ByteBuffer;)I", false);
        Rules.addIntercept(SOCKET_CHANNEL, "write", "(Ljava/nio/ByteBuffer;)I", false);
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (!(src instanceof SocketChannel) || args.length != 1 || !(args[0] instanceof ByteBuffer)) return false;
        ByteBuffer buf = (ByteBuffer) args[0];
        if (wayIn) {
            s_position.set(new Integer(buf.position()));
            return true;
        }
        Integer start = (Integer) s_position.get();
        s_position.set(null);
        Socket s = ((SocketChannel) src).socket();
        if (start != null && s != null && ret instanceof Integer && ((Integer) ret).intValue() > 0) {
            int oldPos = start.intValue();
            int newPos = buf.position();
            byte[] b = new byte[newPos - oldPos];
            buf.position(oldPos);
            buf.get(b);
            buf.position(newPos);
            if ("read".equals(method)) SocketMessage.getRecv(s).addBytesReceived(b, 0, b.length);
            else SocketMessage.getSend(s).addBytesSent(b, 0, b.length);
        }
        return true;
    }
}
