/*
 * Stand-in for org.wsi.WSIFileNotFoundException of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). A file named to the tools was not found.
 */
package org.wsi;

public class WSIFileNotFoundException extends WSIException {
    private static final long serialVersionUID = 1L;

    public WSIFileNotFoundException(String message) {
        super(message);
    }
}
