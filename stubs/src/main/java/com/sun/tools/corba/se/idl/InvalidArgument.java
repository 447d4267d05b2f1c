/*
 * Stand-in for com.sun.tools.corba.se.idl.InvalidArgument (the IDL-to-Java compiler "idlj" of JDK 8's
 * tools.jar, gone since JDK 11; no registry serves it under this package): a bad compiler argument.
 */
package com.sun.tools.corba.se.idl;

public class InvalidArgument extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidArgument(String message) {
        super(message);
    }
}
