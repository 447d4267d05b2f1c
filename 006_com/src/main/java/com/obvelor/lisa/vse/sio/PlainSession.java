/*
 * Unencrypted NIO session that reads application data straight from its socket channel and sends
 * each response as a wrapped byte array.
 */
package com.obvelor.lisa.vse.sio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

final class PlainSession extends NIOSession {

    PlainSession(SocketChannel socketChannel, SelectorThread th, ProtocolHandler ph, SelectorThread.ExceptionHandler eh) throws IOException {
        super(socketChannel, th, ph, eh);
        activate();
    }

    @Override
    protected ByteBuffer createInboundApplicationBuffer(SocketChannel socketChannel) throws IOException {
        // Sized to the socket's receive buffer.
        return ByteBuffer.allocate(socketChannel.socket().getReceiveBufferSize());
    }

    @Override
    protected int readApplicationData(ByteBuffer toFill) throws IOException {
        return readFromSocketChannel(toFill);
    }

    @Override
    void setResponse(byte[] response) {
        // wrap() shares the array without copying, so the caller must not change it after handing
        // it over.
        send(ByteBuffer.wrap(response));
    }

    @Override
    protected void sendComplete() {
        notifyResponseSent();
    }

}
