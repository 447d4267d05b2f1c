package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.ParameterList;

/**
 * Wraps a response to adhere to the RequestResponseWrapper 
 * interface.
 *
 */
public class ResponseWrapper implements RequestResponseWrapper {

    /**
     * The response wrapped by this instance.
     */
    private final Response response;

    /**
     * Creates a new instance.
     * @param response the response wrapped by this instance
     */
    public ResponseWrapper(Response response) {
        this.response = response;
    }

    /**
     * Setting text clears the binary flag on the wrapped response; setBodyBytes sets it.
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
     * A response has no attributes or arguments here, so callers must handle null from this method
     * and from getArguments().
     */
    public ParameterList getAttributes() {
        return null;
    }

    public ParameterList getArguments() {
        return null;
    }
    
}
