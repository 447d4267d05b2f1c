// Stand-in for the SAP IDoc class library (sapidoc3), which no package registry serves: only the members the code calls.
package com.sap.conn.idoc;

public class IDocException extends Exception {

    private final int group;

    public IDocException(String message) {
        this(0, message);
    }

    public IDocException(int group, String message) {
        super(message);
        this.group = group;
    }

    public int getGroup() {
        return group;
    }
}
