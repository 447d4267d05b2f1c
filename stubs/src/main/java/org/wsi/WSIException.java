/*
 * Stand-in for org.wsi.WSIException of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). An error of the tools.
 */
package org.wsi;

public class WSIException extends Exception {
    private static final long serialVersionUID = 1L;

    public WSIException(String message) {
        super(message);
    }

    public WSIException(String message, Throwable cause) {
        super(message, cause);
    }
}
