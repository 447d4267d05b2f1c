package com.obvelor.lisa.remote.mainframe;

public class NullCallerException extends Exception {

    private static final long serialVersionUID = 1L;

    public NullCallerException(String message) {
        super(message);
    }
}
