/*
 * Exception for RR pair content problems. It carries the name of the content object involved and
 * puts that name before every message.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

/**
 * Thrown by RRPairContent classes
 */
public class RRPairContentException extends Exception {
    private String contentName;

    public RRPairContentException(String message, ContentObject rrPairContentObject) {
        super(message);
        this.contentName = rrPairContentObject.getName();
    }

    public RRPairContentException(String message, Throwable cause, ContentObject rrPairContentObject) {
        super(message, cause);
        this.contentName = rrPairContentObject.getName();
    }

    public RRPairContentException(Throwable cause, ContentObject rrPairContentObject) {
        super(cause);
        this.contentName = rrPairContentObject.getName();
    }

    @Override
    public String getMessage() {
        // With the cause-only constructor, super.getMessage() is the cause's toString. For
        // example, this gives "GetZip-req.xml : java.io.IOException: Stream closed".
        return new StringBuffer().append(contentName)
                .append(" : ")
                .append(super.getMessage())
                .toString();
    }
}
