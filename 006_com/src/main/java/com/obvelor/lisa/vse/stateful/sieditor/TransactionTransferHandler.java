/*
 * Base for the cut, copy and paste handlers of transaction views. Export turns the selected
 * proxy's transaction into an XML transferable on the clipboard and, for a move, asks the subclass
 * to delete the selection. Import reads that XML back, resets ids across the pasted tree and hands
 * the result to pasteTransaction. Subclasses supply the selection, the deletion and the paste
 * target, and clipboardIsInteresting lets menus enable paste only when the system clipboard offers
 * the transaction flavor.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.IdObject;
import com.obvelor.lisa.vse.stateful.model.IdObjectVisitor;
import com.obvelor.lisa.vse.stateful.model.SIVisitor;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.swing.SwingMisc;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Handles Cut, Copy and Paste for transactions
 */
abstract class TransactionTransferHandler extends TransferHandler {
    /**
     * True if any offered flavor equals the transaction XML flavor.
     */
    private static boolean isTasty(DataFlavor[] types) {
        for (DataFlavor type : types) {
            if (type.equals(TransactionXMLDataFlavor.DATA_FLAVOR)) {
                return true;
            }
        }
        return false;
    }

    protected TransactionTransferHandler() {
        super();
    }

    @Override
    public final boolean importData(JComponent comp, Transferable t) {
        // Any failure, such as a missing flavor or a parse error, is printed and reported as
        // false; the finally block clears the busy state on every path, early returns included.
        try {
            SwingMisc.setBusy(comp, true);
            String data = (String) t.getTransferData(TransactionXMLDataFlavor.DATA_FLAVOR);
            if (data == null) {
                return false;
            }

            // parse the xml
            Transaction toSpecify = (Transaction) Streamer.fromXML(data);
            if (toSpecify == null) {
                return false;
            }

            // clear the ids of all pasted objects
            toSpecify.accept(SIVisitor.builder().onTransactionNode(new IdUnsettingVisitor<>())
                    .onTransaction(new IdUnsettingVisitor<>())
                    .onRequest(new IdUnsettingVisitor<>())
                    .onResponse(new IdUnsettingVisitor<>()).build());

            pasteTransaction(toSpecify);

            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        } finally {
            SwingMisc.setBusy(comp, false);
        }
    }

    protected abstract void pasteTransaction(Transaction toSpecify);

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
        SwingMisc.setBusy(comp, true);

        TransactionProxy sel = getSelectedProxy();
        if (sel != null) {
            Transferable transferable = new TransactionTransferable(sel.getTransaction());
            clip.setContents(transferable, null);

            // The bit test holds for MOVE and for COPY_OR_MOVE, which contains the MOVE bit; the
            // selection is deleted only after the clipboard holds its copy.
            if ((action & MOVE) == MOVE) {
                deleteSelectedProxy();
            }
        }

        SwingMisc.setBusy(comp, false);
    }

    protected abstract TransactionProxy getSelectedProxy();

    protected abstract void deleteSelectedProxy();

    boolean clipboardIsInteresting(JComponent comp) {
        boolean ret = false;
        // Either caught exception leaves the result false, so paste stays disabled.
        try {
            Clipboard clip = comp.getToolkit().getSystemClipboard();

            ret = isTasty(clip.getAvailableDataFlavors());
        } catch (IllegalArgumentException | IllegalStateException e) {
            // no-op
        }

        return ret;
    }

    // resets the id of every visited object
    private static final class IdUnsettingVisitor<T extends IdObject> implements IdObjectVisitor<T> {
        @Override
        public void visit(T t) {
            t.setId(0);
        }
    }
}
