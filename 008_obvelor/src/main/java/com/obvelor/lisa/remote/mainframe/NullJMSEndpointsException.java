package com.obvelor.lisa.remote.mainframe;

public class NullJMSEndpointsException extends Exception {

    private static final long serialVersionUID = 1L;

    public NullJMSEndpointsException(String message) {
        super(message);
    }
}
