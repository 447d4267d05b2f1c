package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

/**
 * Wraps a request to adhere to the RequestResponseWrapper 
 * interface.
 *
 */
public class RequestWrapper implements RequestResponseWrapper {

    /**
     * The request wrapped by this instance.
     */
    private final Request request;

    /**
     * Creates a new instance.
     * @param request the request wrapped by this instance
     */
    public RequestWrapper(Request request) {
        this.request = request;
    }

    /**
     * Setting the body as text also clears the binary flag, so isBinary() follows whichever setter
     * ran last.
     */
    public void setBodyText(String s) {
        request.setBody(s);
        request.setBinary(false);
    }

    public String getBodyText() {
        return request.getBodyAsString();
    }

    /**
     * Setting the body as bytes also sets the binary flag, so readers of the request pick the byte
     * form.
     */
    public void setBodyBytes(byte[] b) {
        request.setBody(b);
        request.setBinary(true);
    }

    public byte[] getBodyBytes() {
        return request.getBodyAsByteArray();
    }

    public boolean isBinary() {
        return request.isBinary();
    }

    public ParameterList getMetaData() {
        return request.getMetaData();
    }

    /**
     * Attributes and arguments are passed through from the wrapped request, unlike the response
     * wrappers, which return null.
     */
    public ParameterList getAttributes() {
        return request.getAttributes();
    }

    public ParameterList getArguments() {
        return request.getArguments();
    }
    
}
