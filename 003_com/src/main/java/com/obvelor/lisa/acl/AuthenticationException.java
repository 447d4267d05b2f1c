package com.obvelor.lisa.acl;

/**
 * A user could not be authenticated (unknown user, wrong password, no authentication module).
 */
public class AuthenticationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String msg) {
        super(msg);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
