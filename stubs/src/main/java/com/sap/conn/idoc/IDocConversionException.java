// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

public class IDocConversionException extends RuntimeException {

    public IDocConversionException(String message) {
        super(message);
    }
}
