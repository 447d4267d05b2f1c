/*
 * A LisaException subtype whose constructors only forward node, detail and cause to the parent.
 */
package com.obvelor.lisa.test;

public class TransientLisaException extends LisaException {

    public TransientLisaException(String node, String detail, Throwable caught) {
        super(node, detail, caught);
    }

    public TransientLisaException(String detail, Throwable caught) {
        super(detail, caught);
    }

}
