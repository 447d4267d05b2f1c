/*
 * Carries framed messages both ways over one socket: after each side writes and then checks a
 * fixed handshake string, every message is a Packet of type SEND, CALL, RESPONSE or HEARTBEAT
 * written and read with Serialite. The thread in run reads packets and dispatches them to a
 * CallHandler, while other threads may send one-way objects or make blocking calls whose responses
 * are matched by correlation id through the outstandingCalls map. Writes from all threads are
 * serialized on outputLock. Read timeouts drive a heartbeat exchange, and when the read loop ends
 * it wakes every waiting caller and calls the handler's readThreadEnded.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.util.Collections;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Endpoint implements Runnable {

    private static Log log = Log.getLogger(Endpoint.class.getName());

    /**
     * The deadline is only checked when the next read timeout fires, so in practice an unanswered
     * request is detected one full socket timeout later.
     */
    private static long HEARTBEAT_RESPONSE_REQUIRED_TIME = 20000; // 20 seconds

    private static long SOCKET_TIME_OUT = 60000; // 1 minute

    private static final String HANDSHAKE = "LISAJDBCSimDriver";
    private static final String CNXN_LOST_MSG = "The connection to the remote system has been lost.  Please refer to logs on that system for more details.";

    /**
     * Static, so correlation ids are unique across all endpoints in the JVM, not just per
     * connection.
     */
    private static final Object CorrelationIDFactory = new Object();

    /** the next call correlation id available */
    private static long nextCorrelationId = 0L;

    /**
     * Keeps the original CALL packet so a handler can answer later from any thread, and the
     * response reuses that packet's correlation id.
     */
    public static final class AsynchronousCall {

        private Endpoint endpoint;
        private Packet callPacket;

        AsynchronousCall(Endpoint endpoint, Packet packet) {
            this.endpoint = endpoint;
            this.callPacket = packet;
        }

        public Object getArgument() {
            return callPacket.getPayload();
        }

        public void respondWith(Object result) throws IOException {
            endpoint.sendCallResponse(callPacket, result);
        }
    }

    public static final AsynchronousCall MARKER_ASYNC_CALL = new AsynchronousCall(null, null);

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Object outputLock;
    private CallHandler callHandler;
    private Map outstandingCalls;

    private Throwable readEndCause;

    /**
     * Each side writes its handshake before reading the other's, so both can start together
     * without waiting on each other; the socket is closed on any failure.
     */
    public Endpoint(Socket socket, CallHandler handler) throws IOException {
        log.dev("Endpoint constructor");

        // first, send the handshake
        boolean doingHandshake = false;

        outputLock = new Object();

        try {
            this.socket = socket;

            // open out
            log.dev("Opening output stream");
            out = new DataOutputStream(socket.getOutputStream());

            // write handshake
            log.dev("Writing handshake");
            out.writeUTF(HANDSHAKE);
            out.flush();

            // From here on an IOException counts as a failed handshake and becomes
            // IllegalArgumentException, which DriverController logs and skips; earlier failures
            // are rethrown unchanged.
            doingHandshake = true;

            // open in
            log.dev("Opening input stream");
            in = new DataInputStream(socket.getInputStream());

            // read handshake
            log.dev("Reading handshake");
            String message = in.readUTF();
            if (!HANDSHAKE.equals(message)) {
                throw new IOException("Did not receive correct handshake bytes.");
            }
        }
        catch (IOException ioe) {
            log.error("Endpoint - got an exception during handshake: " + ioe);
            close();

            if (doingHandshake) {
                throw new IllegalArgumentException("Cannot handshake; abandoning connection.\n" + ioe.getMessage());
            }
            else {
                throw ioe;
            }
        }

        // These are set only after a successful handshake, so a constructed Endpoint always has a
        // call map and handler.
        outstandingCalls = Collections.synchronizedMap(new HashMap());
        readEndCause = null;
        callHandler = handler;
    }

    public boolean isOpen() {
        boolean result = false;

        synchronized (outputLock) {
            result = (out != null);
        }

        return result;
    }

    /**
     * Serializing and flushing under outputLock keeps packets from different threads from
     * interleaving on the stream; the privileged action returns its IOException instead of
     * throwing it, since PrivilegedAction cannot throw checked exceptions, and it is rethrown
     * here.
     */
    private void write(Object e) throws IOException {
        synchronized (outputLock) {
            if (out == null) {
                throw new IOException("Endpoint is closed.");
            }

            final Object object = e;

            IOException f = (IOException) AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    try {
                        Serialite.writeObject(out, object);
                        return null;
                    }
                    catch (IOException ioe) {
                        return ioe;
                    }
                }
            });
            if (f != null) {
                throw f;
            }
            out.flush();
        }
    }

    public void send(Object object) throws IOException {
        write(new Packet(PacketType.SEND, object));
    }

    // -------------- Heartbeat Processing

    private long heartBeatRequiredResponseTime = Long.MIN_VALUE;

    /**
     * Long.MIN_VALUE in heartBeatRequiredResponseTime means no request is outstanding. Example: a
     * read times out at 60 s, a request goes out and the deadline becomes 80 s; if nothing
     * arrives, the next timeout at 120 s finds 120 > 80 and throws, and run then closes the
     * endpoint.
     */
    private void sendHeartbeat(boolean isRequest) throws IOException {
        if (isRequest) {
            if (heartBeatRequiredResponseTime == Long.MIN_VALUE) {
                //Lets send heartbeat request
                write(new Packet(PacketType.HEARTBEAT, "Request"));
                heartBeatRequiredResponseTime = System.currentTimeMillis() + HEARTBEAT_RESPONSE_REQUIRED_TIME;
                log.dev("Heartbeat REQUEST sent.  Response wanted by : " + new Date(heartBeatRequiredResponseTime));
                // Pre-set so that if the connection is closed while this request is unanswered,
                // DriverController sees a SocketTimeoutException cause and resets the driver's
                // state; a heartbeat response clears it again.
                readEndCause = new SocketTimeoutException();
            } else if (System.currentTimeMillis() > heartBeatRequiredResponseTime) { //heartbeat missed
                log.dev("Past Heartbeat response time. Raising exception");
                throw new IOException("Heartbeat response not returned on time");
            }
            //else do nothing.. we have maintained heartbeat request and not yet passed response wanted time
        }
        else {
            write(new Packet(PacketType.HEARTBEAT, "Response"));
            log.dev("Heartbeat response sent");
        }
    }

    private void processHeartbeatReceived(Packet packet) throws IOException {
        // Any payload other than "Request" is taken as a response.
        if ("Request".equals(packet.payload)) { //request
            log.dev("Heartbeat REQUEST RECEVIED ... SENDING Response");
            sendHeartbeat(false);
        }
        else {
            log.dev("Heartbeat RESPONSE RECEVIED");
            heartBeatRequiredResponseTime = Long.MIN_VALUE;
            readEndCause = null;
        }
    }

    // -----------------------------------

    public Object call(Object object) throws IOException {
        // Only CALL packets draw a new correlation id, which the peer copies into its RESPONSE.
        Packet packet = new Packet(PacketType.CALL, object);

        Long key = new Long(packet.getCorrelationId());

        Object r = null;

        Packet[] response = new Packet[1];
        // Registered before writing so that a response read by the run thread before this thread
        // starts waiting is still stored and found by the null check below.
        outstandingCalls.put(key, response);
        try {
            write(packet);
            try {
                synchronized (response) {
                    if (response[0] == null) {
                        response.wait();
                    }
                    // Still null after waking means the read loop ended and its cleanup woke this
                    // caller without a response.
                    if (response[0] == null) {
                        throw new IOException(CNXN_LOST_MSG);
                    }

                    r = response[0].getPayload();
                }
            }
            catch (InterruptedException ie) {
                IOException ioe = new IOException("Interruption waiting for response.");
                ioe.initCause(ie);

                throw ioe;
            }
        }
        finally {
            // Removed on every path, so a late response for this id finds nothing and is dropped.
            outstandingCalls.remove(key);
        }

        return r;
    }

    public void run() {

        try {
            // The 60 s read timeout makes reads return regularly, so heartbeats are sent on an
            // idle connection.
            socket.setSoTimeout((int) SOCKET_TIME_OUT);
        }
        catch (SocketException e) {
            log.dev(e.getMessage());
        }

        // The loop ends only when close has set in to null, whether after an error, a missed
        // heartbeat or a close from another thread.
        while (in != null) {
            log.info("Endpoint.run() - begin processing endpoint");
            try {
                Packet packet = (Packet) Serialite.readObject(in);
                log.dev("Endpoint.run() - got a packet");

                switch (packet.getType()) {
                    case PacketType.SEND:
                        log.dev("Endpoint.run() - PacketType is SEND");
                        callHandler.objectReceived(packet.getPayload());
                        break;

                    case PacketType.CALL:
                        log.dev("Endpoint.run() - PacketType is CALL");
                        // synchronous handlers are answered here, others
                        // respond later through the AsynchronousCall
                        if (callHandler.areCallsSynchronous()) {
                            // Synchronous calls run on this read thread, so no further packets are
                            // read until the handler returns.
                            processRemoteCall(packet);
                        } else {
                            callHandler.handleAsynchronousCall(new AsynchronousCall(this, packet));
                        }
                        break;

                    case PacketType.RESPONSE:
                        log.dev("Endpoint.run() - PacketType is RESPONSE");
                        // A response whose caller has already gone, or whose id is unknown, is
                        // silently ignored.
                        Packet[] response = (Packet[]) outstandingCalls.get(new Long(packet.getCorrelationId()));
                        if (response != null) {
                            synchronized (response) {
                                response[0] = packet;
                                response.notify();
                            }
                        }
                        break;

                    case PacketType.HEARTBEAT:
                        processHeartbeatReceived(packet);
                        break;
                }
            }
            catch (SocketTimeoutException ste) {
                // A read timeout is not an error by itself; it only sends or checks a heartbeat,
                // and failing to do so closes the endpoint.
                try {
                    //Lets send heartbeat request
                    sendHeartbeat(true);
                }
                catch (Exception e) {
                    log.error("Error sending heartbeat: " + e);
                    close();
                }
            }
            catch (Throwable th) {
                log.error("Endpoint.run() - Caught exception " + th);

                // an EOF is a normal end of the connection, not a failure cause
                if (!(th instanceof EOFException)) {
                    readEndCause = th;
                }

                close();
            }
        }

        // wake up any callers still waiting for a response
        Set leftovers;
        // A synchronized map must be locked by hand to iterate it; copying first avoids holding
        // the map lock while taking each response lock.
        synchronized (outstandingCalls) {
            leftovers = new HashSet(outstandingCalls.values());
        }
        for (Iterator iter = leftovers.iterator(); iter.hasNext();) {
            Packet[] response = (Packet[]) iter.next();
            if (response != null) {
                synchronized (response) {
                    response[0] = null;
                    response.notify();
                }
            }
        }
        callHandler.readThreadEnded(this);
        log.dev("Endpoint.run() - finished");
    }

    // ===============

    private void processRemoteCall(Packet packet) throws IOException {
        // An exception thrown by the handler is wrapped in ExceptionWrapper and sent back as the
        // response payload, so the caller always gets an answer.
        Object result = null;
        try {
            result = callHandler.call(packet.getPayload());
        }
        catch (Throwable th) {
            result = new ExceptionWrapper(th);
        }
        sendCallResponse(packet, result);
    }

    /**
     * Unlike write, this quietly sends nothing when the endpoint is already closed.
     */
    private void sendCallResponse(Packet packet, Object result) throws IOException {
        final Packet response = new Packet(packet, result);

        synchronized (outputLock) {
            if (out != null) {
                IOException e = (IOException) AccessController.doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        try {
                            Serialite.writeObject(out, response);
                            return null;
                        }
                        catch (IOException ioe) {
                            return ioe;
                        }
                    }
                });
                if (e != null) {
                    throw e;
                }
                out.flush();
            }
        }
    }

    public Throwable getReadEndCause() {
        return readEndCause;
    }

    /**
     * Each field is nulled in a finally block, so a second close does nothing; a null in ends the
     * read loop and a null out makes isOpen return false and write fail.
     */
    public synchronized void close() {
        log.dev("Endpoint.close()");

        synchronized (outputLock) {
            if (in != null) {
                try {
                    log.dev("Endpoint.run() - closing input stream");
                    in.close();
                }
                catch (IOException ioe) {
                    // eat it
                }
                finally {
                    in = null;
                }
            }

            if (out != null) {
                try {
                    log.dev("Endpoint.run() - closing output stream");
                    out.close();
                }
                catch (IOException ioe) {
                    // eat it
                }
                finally {
                    out = null;
                }
            }

            if (socket != null) {
                try {
                    log.dev("Endpoint.run() - closing socket");
                    socket.close();
                }
                catch (IOException ioe) {
                    // eat it
                }
                finally {
                    socket = null;
                }
            }
        }
    }

    // -------------------------------

    private static final class PacketType {

        /**
         * Stored as a single byte in each packet to tell the four kinds apart.
         */
        static final byte SEND = 'S';
        static final byte CALL = 'C';
        static final byte RESPONSE = 'R';
        static final byte HEARTBEAT = 'H';
    }

    private static final class Packet {

        private byte type;
        private long correlationId;
        private Object payload;

        private Packet() {
        }

        /**
         * RESPONSE is refused here because it must copy the id of its CALL through the other
         * constructor; SEND and HEARTBEAT keep id 0.
         */
        Packet(byte type, Object payload) {
            if (type == PacketType.RESPONSE) {
                throw new IllegalArgumentException("Cannot support type " + type + " in this constructor.");
            }
            this.type = type;
            this.payload = payload;
            if (type == PacketType.CALL) {
                synchronized (CorrelationIDFactory) {
                    correlationId = ++nextCorrelationId;
                }
            }
        }

        /**
         * Only a CALL can be answered, and the response carries its correlation id so the waiting
         * caller can be found.
         */
        Packet(Packet packet, Object payload) {
            if ((packet == null) || packet.type != PacketType.CALL) {
                throw new IllegalArgumentException("Cannot support type " + (packet == null ? "null" : String.valueOf(packet.type)) + " in this constructor.");
            }
            this.type = PacketType.RESPONSE;
            this.correlationId = packet.correlationId;
            this.payload = payload;
        }

        int getType() {
            return type;
        }

        long getCorrelationId() {
            return correlationId;
        }

        Object getPayload() {
            return payload;
        }
    }

    // --------------------------------

    public abstract static class CallHandler {

        /**
         * returns <code>true</code> if remote calls are to be synchronous or
         * <code>false</code> for asynchronous. The system default is
         * <code>true</code>.
         * 
         * <p>A synchronous call is handled by the <code>Endpoint</code> and
         * returns its return value or exception.
         * 
         * <p>An asynchronous call is made to <code>handleAsynchronousCall</code>
         * which the user must respond to later.
         * 
         * @return <code>true</code> for synchronous or <code>false</code>
         *         for asynchronous
         */
        public boolean areCallsSynchronous() {
            // DriverController does not override this, so its calls are answered on the read
            // thread through processRemoteCall.
            return true;
        }

        public void objectReceived(Object object) {
        }

        public Object call(Object object) {
            return null;
        }

        public void handleAsynchronousCall(AsynchronousCall call) {
        }

        public void readThreadEnded(Endpoint endpoint) {
        }

    }

}
