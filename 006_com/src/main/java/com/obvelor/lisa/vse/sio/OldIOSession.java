package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.vse.Rules;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client connection; each pool run writes any queued response, then reads until the handler
 * takes the input or the session stops.
 */
final class OldIOSession extends Session implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(OldIOSession.class);

    private OldIOPortServer portServer;
    private Socket socket;
    private AtomicBoolean running;
    private ByteBuffer readBuffer;
    private byte[] readArray;
    private byte[] responseToSend;

    OldIOSession(OldIOPortServer portServer, ProtocolHandler protocolHandler, Socket socket) throws IOException {
        super(protocolHandler);
        this.portServer = portServer;
        this.socket = socket;
        this.running = new AtomicBoolean(true);
        // The read array starts as big as the socket's receive buffer and grows when pending
        // input fills it.
        this.readArray = new byte[socket.getReceiveBufferSize()];
        this.readBuffer = ByteBuffer.wrap(this.readArray);
        this.responseToSend = null;
        // Starting with position equal to limit makes the buffer look empty, so the first run goes
        // straight to reading.
        this.readBuffer.position(this.readBuffer.limit());

        // Always start by getting the first message off the wire, whether the protocol
        // needs an initial handshake or a dynamic response to the client's first message.
        portServer.queue(this);
    }

    @Override
    public void run() {
        if (!running.get()) {
            // The session was queued, but got closed before it got its turn.
            try {
                this.socket.close();
            } catch (IOException ioe) {
                log.error("An error occurred closing a client connection.", ioe); //$NON-NLS-1$
            }
            return;
        }

        try {
            // If we've got anything queued up to send, then send it.
            if (this.responseToSend != null) {
                writeResponse();
            }

            // No response we need to send first, start dealing with requests.
            if (running.get()) {
                // If we've still got data in our buffer, try to process it.
                if (this.readBuffer.remaining() > 0 && this.protocolHandler.processInput(this.readBuffer)) {
                    // processInput returning true indicates that this session is already in process again.
                    // For example, this may indicate that a response is being processed via setResponse.
                    return;
                }

                // Keep reading until there is enough data to process or the session stops running.
                // Reads are bounded by the configured socket read timeout.
                while (running.get()) {
                    // We don't have enough data to process, so let's read some in.
                    int count = readIntoBuffer();

                    // End of stream; the session stops either way, as an error if the handler
                    // refuses to abandon pending input.
                    if (count < 0) {
                        // The client has shut down its side, so close the session and forget
                        // anything we were waiting on, if the protocol handler allows it.
                        if (this.protocolHandler.canAbandonPendingInput()) {
                            close(false);
                        } else {
                            close(true);
                        }
                    } else if (this.protocolHandler.processInput(this.readBuffer)) {
                        return;
                    }
                }
            }
        } catch (IOException ioe) {
            log.error("An error occurred trying to process a client request.", ioe); //$NON-NLS-1$
            close(true);
        }

        // Reached only when the session stopped or failed, so the connection is finished.
        try {
            this.socket.close();
        } catch (IOException ioe) {
            log.error("An error occurred closing a client connection.", ioe); //$NON-NLS-1$
        }
    }

    /**
     * Compacts the unread bytes to the front of readArray, then appends new data after them. For
     * example, 5 leftover bytes and a 20-byte read leave position 0 and limit 25. Returns -1 on
     * end of stream.
     */
    private int readIntoBuffer() throws IOException {
        // Move unprocessed bytes from the old read buffer back into our readArray
        int oldCount = this.readBuffer.remaining();
        if (oldCount > 0) {
            // The array being copied into also backs readBuffer; moving bytes forward within it
            // like this is fine, since each source byte is read before it is overwritten.
            this.readBuffer.get(readArray, 0, oldCount);
        }
        if (oldCount == readArray.length) {
            this.readArray = Arrays.copyOf(readArray, readArray.length * 2);
            this.readBuffer = ByteBuffer.wrap(this.readArray);
            this.readBuffer.position(this.readBuffer.limit());
        }

        InputStream in = socket.getInputStream();
        int newCount = -1;
        try {
            newCount = in.read(readArray, oldCount, readArray.length - oldCount);
        } catch (SocketTimeoutException e) {
            log.warn("A socket read timeout occured. The read will be retried.");
            // A timeout counts as zero new bytes, so the handler still sees what is already
            // buffered.
            newCount = 0; // Ask the protocol handler if the data read is enough to work with or not.
        }

        // The data was read, adjust the number of bytes read based upon what we were given.
        if(newCount >= 0) {
            newCount += oldCount;
            this.readBuffer.position(0);
            this.readBuffer.limit(newCount);
        }

        return newCount;
    }

    private void writeResponse() throws IOException {
        writeResponseWithoutClosingSocket(this.responseToSend);
        this.responseToSend = null;

        // The handler may ask to end the connection once its response is written.
        if (this.protocolHandler.sendComplete()) {
            log.debug("sendComplete is true, time to shut down");
            this.running.set(false);
        }
    }

    @Override
    void setResponse(byte[] response) {
        // We may get null if the response is "empty".
        this.responseToSend = (response == null) ? new byte[0] : response;
        log.debug("Queued up a {} byte response", Integer.valueOf(responseToSend.length)); //$NON-NLS-1$
        this.portServer.queue(this);
    }

    @Override
    public void close(boolean dueToError) {
        this.running.set(false);
    }

    private void writeResponseWithoutClosingSocket(byte[] response) throws IOException {
        // The Socket should get sized to accommodate the data being sent right
        // now, but there should be a limit in case we get a request
        // asking us to send like a terabyte.
        int sendBufferSize = Math.min(response.length, Rules.getMaxSocketSendBufferSize());
        if (sendBufferSize > 0) socket.setSendBufferSize(sendBufferSize);

        // Send the response back to the socket and be done with it
        OutputStream out = socket.getOutputStream();
        out.write(response);
        out.flush();

        log.debug("Just wrote {} bytes", Integer.valueOf(response.length));
    }

    @Override
    public void send100ContinueResponse(byte[] response) {
        // We can just try to write and not worry if we can't.
        try {
            writeResponseWithoutClosingSocket(response);
        } catch (IOException e) {
            //Ignore + do-nothing
        }
    }

}
