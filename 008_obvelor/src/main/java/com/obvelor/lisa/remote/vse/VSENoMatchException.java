package com.obvelor.lisa.remote.vse;

/**
 * The virtual service has no response for the call.
 */
public class VSENoMatchException extends VSEException {
    private static final long serialVersionUID = 1L;

    public VSENoMatchException(String message) {
        super(message);
    }
}
