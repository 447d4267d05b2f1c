package com.obvelor.lisa.remote.mainframe;

public class InvalidJMSConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidJMSConnectionException(String message) {
        super(message);
    }
}
