// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

public class IDocIllegalTypeException extends RuntimeException {

    public IDocIllegalTypeException(String message) {
        super(message);
    }
}
