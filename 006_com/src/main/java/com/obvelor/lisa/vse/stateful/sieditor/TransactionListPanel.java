/*
 * Shows one transaction node and its specific transactions as a list. Row 0 is the node itself
 * under a fixed label, and each later row wraps one specific. Selecting a row hands it to the
 * editor, and the right-click menu offers find-and-replace plus cut, copy and paste, all routed
 * through one transfer handler. Adding and deleting work only on specifics: new rows go under the
 * node found in row 0, and row 0 is never deleted. setTransactionNode fills the list; while it is
 * empty, addObject does nothing and addTransaction builds a node of its own.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A panel used to display a transaction, and the specifics for a TransactionNode
 */
final class TransactionListPanel extends ObjectListPanel<TransactionProxy> implements ActionListener {
    /** copyright notice */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * Action command of the find-and-replace item, and also the last part of its text key.
     */
    @NonNls
    private static final String SEARCH_AND_REPLACE = "find.replace";

    /**
     * Receives the selected proxy, or null, on each selection change.
     */
    private TransactionEditor editor;
    private ServiceImage serviceImage;

    /**
     * At most one dialog is kept; null while none is open.
     */
    private SearchAndReplaceDialog searchAndReplaceDialog;

    private TLTransferHandler transferHandler;
    private JPopupMenu popup;
    private JMenuItem findAndReplace;
    private JMenuItem cut, copy, paste;
    /**
     * Owner handed to every proxy built here and told whenever the shown node changes.
     */
    private TransactionsPanel transactionsPanel;

    TransactionListPanel(TransactionsPanel transactionsPanel, TransactionEditor editor, ServiceImage serviceImage) {
        super(1);

        this.transactionsPanel = transactionsPanel;
        this.editor = editor;
        this.serviceImage = serviceImage;

        list.setCellRenderer(new TransactionCellRenderer());
        // The same handler is later given to the cut, copy and paste items and queried by
        // handleRightClick, so every clipboard action goes through it.
        list.setTransferHandler(transferHandler = new TLTransferHandler(this));

        list.addMouseListener(new MouseHandler(this));

        // right-click menu
        popup = new JPopupMenu();
        findAndReplace = createMenuItem(SEARCH_AND_REPLACE);

        // The items take their actions from SLTransferHandler, then get transaction-specific text
        // and the list's transfer handler below.
        cut = new JMenuItem(SLTransferHandler.getCutAction());
        copy = new JMenuItem(SLTransferHandler.getCopyAction());
        paste = new JMenuItem(SLTransferHandler.getPasteAction());

        cut.setText(ModuleLegacy.resources.get("vse.trafficeditor.transaction.cut"));
        cut.setTransferHandler(transferHandler);
        copy.setText(ModuleLegacy.resources.get("vse.trafficeditor.transaction.copy"));
        copy.setTransferHandler(transferHandler);
        paste.setText(ModuleLegacy.resources.get("vse.trafficeditor.transaction.paste"));
        paste.setTransferHandler(transferHandler);

        popup.add(findAndReplace);
        popup.addSeparator();
        popup.add(cut);
        popup.add(copy);
        popup.add(paste);
        popup.pack();
    }

    private JMenuItem createMenuItem(String cmd) {
        // The key is the fixed prefix plus the command, so "find.replace" looks up
        // "vse.trafficeditor.transaction.find.replace".
        String key = "vse.trafficeditor.transaction." + cmd + "";
        JMenuItem item = new JMenuItem(ModuleLegacy.resources.get(key));

        item.setActionCommand(cmd);
        item.addActionListener(this);

        return item;
    }

    /**
     * Rebuilds the list for node. Row 0 is a copy of the node proxy labelled with the meta text,
     * followed by one new proxy per specific from buildList. With null the list stays empty and
     * the editor is cleared. In both cases the owning panel is then told of the node, with pos and
     * size passed through unchanged.
     */
    void setTransactionNode(TransactionProxy node, int pos, int size) {
        clear();

        if (node == null) {
            editor.setTransaction(null);
        } else {
            TransactionNode top = node.getTransactionNode();
            // This row-0 proxy shows the label in place of the node's own text.
            model.add(new TransactionProxy(node, ModuleLegacy.resources.get("vse.trafficeditor.meta")));
            model.addAll(buildList(top.getSpecifics(), new Transformer<TransactionProxy>() {
                @Override
                public TransactionProxy transform(Object obj) {
                    return new TransactionProxy(transactionsPanel, (Transaction) obj);
                }
            }));

            add.setEnabled(true);
            list.setSelectionInterval(0, 0);
        }

        transactionsPanel.selectedNodeChanged(node, pos, size);
    }

    TransactionProxy getSelectedTransaction() {
        return (TransactionProxy) list.getSelectedValue();
    }

    /**
     * Row 0 always holds the node; no selection gives index -1 and so false.
     */
    boolean isNodeSelected() {
        return list.getSelectedIndex() == 0;
    }

    @Override
    void addObject() {
        // Creates a new specific from the node in row 0, links it to that node and appends it; an
        // empty list has no node, so nothing happens.
        TransactionNode node = getTransactionNode();

        if (node != null) {
            SwingMisc.setBusy(this, true);

            Transaction t = node.createSpecificTransaction();

            t.setParentTransaction(node);
            addObject(new TransactionProxy(transactionsPanel, t));

            SwingMisc.setBusy(this, false);
        }
    }

    /* invoked by external stuff like cut/paste */
    void addTransaction(Transaction t) {
        // Adds a pasted transaction as a specific. With an empty list a parent must exist first: a
        // pasted node becomes the parent and a fresh specific is made from it, while a plain
        // transaction is wrapped in a new node, and the parent goes in as row 0. If a node is
        // already shown, a pasted node contributes only a new specific made from it. Example:
        // pasting a plain transaction into an empty list adds two rows, the new node and the
        // transaction beneath it.
        TransactionNode node = getTransactionNode();

        SwingMisc.setBusy(this, true);

        if (node == null) { // have to synthesize a parent
            if (t instanceof TransactionNode) {
                node = (TransactionNode) t;
                t = node.createSpecificTransaction();
            } else {
                node = new TransactionNode(t);
            }
            addObject(new TransactionProxy(transactionsPanel, node));
        } else if (t instanceof TransactionNode) { // only add a specific of the pasted node
            t = ((TransactionNode) t).createSpecificTransaction();
        }

        // The specific is linked to the node before it is shown as a row.
        t.setParentTransaction(node);
        addObject(new TransactionProxy(transactionsPanel, t));
        SwingMisc.setBusy(this, false);
    }

    /**
     * only swap tranactions, node 'swaps' happen in service image editor
     */
    @Override
    protected void swap(int fromIdx, int toIdx) {
        // Only the node's specifics list is reordered, and the indices are used as given as
        // positions in that list.
        Collections.swap(getTransactionNode().getSpecifics(), fromIdx, toIdx);
    }

    @Override
    void deleteSelectedObject() {
        deleteSelectedObject(true);
    }

    /**
     * Row 0 (the node) and an empty selection are never deleted. With askConfirm false the
     * short-circuit skips the question. The row leaves the model and its transaction's parent link
     * is cleared before the panel is marked changed.
     */
    void deleteSelectedObject(boolean askConfirm) {
        TransactionProxy sel = (TransactionProxy) list.getSelectedValue();
        int pos = list.getSelectedIndex();

        if ((pos > 0) && (sel != null)) {
            if (!askConfirm || LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE,
                    ModuleLegacy.resources.get("vse.trafficeditor.transaction.confirm.delete"))) {
                model.remove(sel);
                sel.getTransaction().setParentTransaction(null);
                setHasChanged(true);
            }
        }
    }

    private TransactionNode getTransactionNode() {
        // Null for an empty list; otherwise the node wrapped by row 0.
        return (model.getSize() == 0) ? null : ((TransactionProxy) model.getElementAt(0)).getTransactionNode();
    }

    /**
     * Invoked when the display data for a transaction changes
     * 
     * @param txn
     *            the transaction that changed.
     */
    void fireTransactionDisplayDataChanged(TransactionProxy txn) {
        // The argument is not used; the whole model is refreshed.
        model.refresh();
    }

    /**
     * Show the match analysis
     * 
     * @param mr
     *            the match analysis to show
     * @param txnId
     *            the transaction to select
     */
    void showMatchAnalysis(MatchAnalysis mr, long txnId) {
        // found stays true while no match has been seen. The loop stops at the first row whose
        // transaction id equals txnId and sets it false, so true after the loop means no row
        // matched and the error is shown. Row 0 is compared too, by the node's id. Example: rows
        // with ids 5, 7 and 9 and txnId 7 select row 1.
        boolean found = true;
        for (int i = 0; (i < model.getSize()) && found; ++i) {
            TransactionProxy tp = (TransactionProxy) model.getElementAt(i);
            if (tp.getTransaction().getId() == txnId) {
                final int pos = i;
                // The selection is deferred with invokeLater and happens after this call returns.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        list.setSelectedIndex(pos);
                    }
                });
                found = false;
            }
        }

        if (found) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE,
                    ModuleLegacy.resources.get("vse.trafficeditor.match.analysis.missing.txn"));
        }
    }


    @Override
    protected void selectedItemChanged() {
        TransactionProxy sel = (TransactionProxy) list.getSelectedValue();
        int pos = list.getSelectedIndex();

        // The editor receives the selected proxy, which may be null.
        editor.setTransaction(sel);
        // Cut applies only to specifics, the same rows deleteSelectedObject accepts.
        cut.setEnabled(pos > 0);
    }

    // ------------------------------------------------
    // find and replace
    @Override
    public void actionPerformed(ActionEvent av) {
        String cmd = av.getActionCommand();

        // Find-and-replace is the only command handled here.
        if (SEARCH_AND_REPLACE.equals(cmd)) {
            showSearchAndReplaceDialog();
        }
    }

    /**
     * Opens the dialog only when a row is selected; a dialog already open is brought to the front
     * instead of creating another.
     */
    private void showSearchAndReplaceDialog() {
        TransactionProxy txn = getSelectedTransaction();
        if (txn != null) {
            if (searchAndReplaceDialog == null) {
                searchAndReplaceDialog = new SearchAndReplaceDialog(this, serviceImage);
            } else {
                searchAndReplaceDialog.toFront();
            }
        }
    }

    /**
     * Called when the dialog closes, so the next request builds a fresh one.
     */
    void searchAndReplaceDialogClosed() {
        searchAndReplaceDialog = null;
    }

    /**
     * Selects the row under the point so the menu acts on it, enables paste only when the
     * clipboard offers transaction data, then shows the menu. When locationToIndex gives -1, as
     * for an empty list, it returns false and the caller leaves the event unconsumed.
     */
    boolean handleRightClick(Point p) {
        boolean ret = false;

        int row = list.locationToIndex(p);
        if (row >= 0) {
            list.setSelectedIndex(row);
            ret = true;

            paste.setEnabled(transferHandler.clipboardIsInteresting(this));
            popup.show(list, p.x, p.y);
        }

        return ret;
    }

    // -- lifecycle
    void destroy() {
        // Disposes any open dialog; the field itself is left set.
        if (searchAndReplaceDialog != null) {
            searchAndReplaceDialog.dispose();
        }
    }

    /**
     * Routes single-click popup triggers to handleRightClick and consumes the event when a row was
     * hit.
     */
    private static final class MouseHandler extends MouseAdapter {
        private TransactionListPanel transactionList;

        MouseHandler(TransactionListPanel transactionList) {
            this.transactionList = transactionList;
        }

        @Override
        public void mouseClicked(MouseEvent me) {
            if (SwingMisc.isSingleClick(me)) {
                if (SwingMisc.isPopupTrigger(me)) {
                    boolean consume = transactionList.handleRightClick(me.getPoint());
                    if (consume) {
                        me.consume();
                    }
                }
            }
        }
    }

}
