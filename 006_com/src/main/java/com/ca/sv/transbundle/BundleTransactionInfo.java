/*
 * Holds a single transaction id; BundleTransListener creates one for each transaction the bundle
 * accepts.
 */
package com.ca.sv.transbundle;

public class BundleTransactionInfo implements TransactionInfo {
    private final String id;

    public BundleTransactionInfo( String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
