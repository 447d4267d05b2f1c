/*
 * Single shared flavor marking clipboard data as transaction XML; transferables and paste checks
 * compare against DATA_FLAVOR.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import java.awt.datatransfer.DataFlavor;

/**
 * DataFlavor to allow cut and paste of transactions
 */
public final class TransactionXMLDataFlavor extends DataFlavor {
    public static final TransactionXMLDataFlavor DATA_FLAVOR;

    static {
        TransactionXMLDataFlavor xf = null;

        try {
            xf = new TransactionXMLDataFlavor();
        } catch (ClassNotFoundException e) {
            // no-op
        }

        // DATA_FLAVOR is null if construction threw.
        DATA_FLAVOR = xf;
    }

    public TransactionXMLDataFlavor() throws ClassNotFoundException {
        super(TransactionXMLDataFlavor.class, "TransactionXMLTransferData");
    }
}
