// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.app.b2b.client;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
