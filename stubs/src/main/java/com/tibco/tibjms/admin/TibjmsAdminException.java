// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

public class TibjmsAdminException extends Exception {

    public TibjmsAdminException(String message) {
        super(message);
    }
}
