/*
 * Carries one transaction across the clipboard as XML in the single transaction flavor. The XML is
 * produced once in the constructor, so later edits to the transaction do not change what gets
 * pasted.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Wrapper for transaction copy and paste functionality
 */
final class TransactionTransferable implements Transferable {
    private static final DataFlavor[] DATA_FLAVORS = { TransactionXMLDataFlavor.DATA_FLAVOR };

    private String xml;

    public TransactionTransferable(Transaction transaction) {
        this.xml = Streamer.toXML(transaction);
    }

    @Override
    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
        if (TransactionXMLDataFlavor.DATA_FLAVOR.equals(df)) {
            return xml;
        }
        // Any other flavor is refused with the standard exception.
        throw new UnsupportedFlavorException(df);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return DATA_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor df) {
        return TransactionXMLDataFlavor.DATA_FLAVOR.equals(df);
    }
}
