package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.VSE;

import java.nio.ByteBuffer;

/**
 * An Object that knows how to read data as it is available and determine whether
 * or not enough data is available to process a request. When enough data is
 * available, a response may be generated, or a send100Continue request may be
 * sent, or some additional reads may be queued up instead.
 */
public abstract class ProtocolHandler {
    /**
     * When set, the logged response is cut down to the text between the first <return> and the
     * last </return>.
     */
    private static boolean stripSoapInLog = Boolean.valueOf(System.getProperty("lisa.vse.strip.soap.in.log", "false")); //$NON-NLS-1$ //$NON-NLS-2$
    private Session session;
    private transient byte[] immediateResponse;

    void setSession(Session session) {
        this.session = session;
    }

    /**
     * Returns true when the handler has taken the session over, for example by queuing a response;
     * false asks for more input.
     */
    protected abstract boolean processInput(ByteBuffer data);

    /**
     * Instances of ProtocolHandler that support Secure Socket Protocols should
     * override this. Otherwise, it will constantly return false.
     *
     * @return TRUE if processing should swap to an SSL handler, FALSE otherwise.
     */
    protected boolean shouldEncryptionStart(ByteBuffer data) {
        return false;
    }

    /**
     * Instances of ProtocolHandler that support Secure Socket Protocols should
     * override this. Otherwise, it will constantly return true.
     *
     * @return TRUE if the data is sufficient to determine if encryption will be in place, FALSE otherwise.
     */
    protected boolean canEncryptionStartBeDetermined(ByteBuffer data) {
        return true;
    }

    /**
     * Returning false keeps an old-I/O session reading after the client has closed its side.
     */
    protected boolean canAbandonPendingInput() {
        return true;
    }

    /**
     * This response is only intended to be sent as soon as the request can be garaunteed
     * to not be accepted.
     */
    protected final void respondImmediately(byte[] response) {
        //Keep track of this until we get done processing so that we can drop the request
        //on the floor.
        this.immediateResponse = response;
    }

    void sendImmediateResponse() {
        if (this.immediateResponse != null) {
            // Cleared before sending so that a re-entrant call cannot send the same response
            // twice.
            byte[] work = this.immediateResponse;
            this.immediateResponse = null;
            this.session.setResponse(work);
        }
    }

    protected final void sendResponse(byte[] response) {
        if (VSE.isInfoEnabled()) {
            String loggedResponse = null;
            if (stripSoapInLog) {
                // Uses the platform default charset only for logging; the bytes sent are
                // unchanged.
                loggedResponse = new String(response);
                int start = loggedResponse.indexOf("<return>"); //$NON-NLS-1$
                // A tag found at offset 0 is ignored, so the full response is logged. The 8
                // skipped characters are the length of "<return>".
                if (start > 0) {
                    int end = loggedResponse.lastIndexOf("</return>"); //$NON-NLS-1$
                    if (end > start) {
                        loggedResponse = loggedResponse.substring(start + 8, end);
                    }
                }
            } else {
                loggedResponse = new String(response);
            }
            VSE.info(null, "Response on the Wire", loggedResponse); //$NON-NLS-1$
        }
        this.session.setResponse(response);
    }

    /**
     * This gives the protocol handler a hook for monitoring when the response is actually
     * written to the socket.  A protocol handler should only be in a given state
     * for a finite amount of time such as when it is in-bound or out-bound for
     * a certain request.  If said protocol handler needs to cleanup any resources
     * as the state changes, this should be overridden to check and signal when
     * it has finished sending its response.
     * If this returns true this will cause the connection to be shut-down.
     */
    protected boolean sendComplete() {
        return false;
    }

    public void close(boolean dueToError) {
        this.session.close(dueToError);
    }

    protected void send100ContinueResponse(byte[] response) {
        this.session.send100ContinueResponse(response);
    }
}
