package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.ParameterList;

/**
 * Wraps a transient response to adhere to the RequestResponseWrapper interface.
 *
 */
public class TransientResponseWrapper implements RequestResponseWrapper {

    /**
     * The response wrapped by this instance.
     */
    private final TransientResponse response;

    /**
     * Creates a new instance.
     * @param response the response wrapped by this instance
     */
    public TransientResponseWrapper(TransientResponse response) {
        this.response = response;
    }

    /**
     * Same pairing as the other wrappers: text clears the binary flag and bytes set it.
     */
    public void setBodyText(String s) {
        response.setBody(s);
        response.setBinary(false);
    }

    public String getBodyText() {
        return response.getBodyAsString();
    }

    public void setBodyBytes(byte[] b) {
        response.setBody(b);
        response.setBinary(true);
    }

    public byte[] getBodyBytes() {
            return response.getBodyAsByteArray();
    }

    public boolean isBinary() {
        return response.isBinary();
    }

    public ParameterList getMetaData() {
        return response.getMetaData();
    }

    /**
     * A transient response carries no attributes or arguments; this returns null, not an empty
     * list.
     */
    public ParameterList getAttributes() {
        return null;
    }

    public ParameterList getArguments() {
        return null;
    }
    
}
