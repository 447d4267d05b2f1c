package com.obvelor.lisa.ws.axis;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * Client request handler for the "don't send request" option of the web-service steps: the request
 * is built (and serialized) as usual, but the message is marked as past the pivot so Axis does not
 * hand it to the transport; the call then ends without a response.
 */
public class DontSendHandler extends BasicHandler {

    private static final long serialVersionUID = 1L;

    /** Call property: Boolean.TRUE when the request must not be sent. */
    public static final String DONT_SEND = "lisa.ws.dontSend";

    public void invoke(MessageContext msgContext) throws AxisFault {
        Object dontSend = msgContext.getProperty(DONT_SEND);
        if (dontSend != null && Boolean.valueOf(dontSend.toString()).booleanValue()) {
            if (msgContext.getRequestMessage() != null) {
                // serialize now, so the request as it would have been sent can be shown
                msgContext.getRequestMessage().getSOAPPartAsString();
            }
            msgContext.setPastPivot(true);
        }
    }
}
