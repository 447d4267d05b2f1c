package com.obvelor.lisa.esb.webmethods.iserver;

/**
 * A scalar field of a service signature: name, type and the nillable flag as the server reports
 * them. A field made from a record reference also keeps the referenced document name.
 */
public class ISField {

    protected String name;
    protected String type;
    protected String nillable;
    protected String docRef;

    public ISField(String name, String type, String nillable) {
        this.name = name;
        this.type = type;
        this.nillable = nillable;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getNillable() {
        return nillable;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public String toString() {
        return name;
    }
}
