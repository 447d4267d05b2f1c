package com.obvelor.lisa.remote.vse;

/**
 * A failure while recording or playing back a virtualized call.
 */
public class VSEException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VSEException(String message) {
        super(message);
    }

    public VSEException(Throwable cause) {
        super(cause);
    }

    public VSEException(String message, Throwable cause) {
        super(message, cause);
    }
}
