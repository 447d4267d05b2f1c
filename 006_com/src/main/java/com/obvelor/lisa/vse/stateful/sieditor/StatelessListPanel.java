/*
 * Shows the service image's stateless transactions as a list of proxies and keeps that list in
 * step with the image's own stateless list, so that adding, deleting and reordering change both.
 * Selecting an entry passes the proxy, its index and the list size to the transaction list panel.
 * It also enables or disables the popup's cut, copy and find-and-replace items. A right click
 * selects the row under the pointer and opens a popup whose cut, copy and paste items go through
 * one shared SLTransferHandler. At most one search-and-replace dialog is held;
 * searchAndReplaceDialogClosed clears it so that the next request creates a new one.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.stateful.model.Response;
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
* Panel used for displaying and updating the list of stateless transactions
* within the service image editor.
*/
final class StatelessListPanel extends ObjectListPanel<TransactionProxy> implements ActionListener
{
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Software. All rights reserved";

    @NonNls private static final String SEARCH_AND_REPLACE = "find.replace";

    private TransactionListPanel transactionListPanel;
    private ServiceImage serviceImage;
    /**
     * The currently open dialog, or null; the panel reuses it instead of opening a second one.
     */
    private SearchAndReplaceDialog searchAndReplaceDialog;
    /**
     * The list and the cut, copy and paste menu items all share this handler.
     */
    private SLTransferHandler transferHandler;
    private JPopupMenu popup;
    private JMenuItem findAndReplace;
    private JMenuItem cut;
    private JMenuItem copy;
    private JMenuItem paste;
    private TransactionsPanel transactionsPanel;

    StatelessListPanel(final TransactionsPanel transactionsPanel, TransactionListPanel transactionListPanel, ServiceImage serviceImage) {
        super(0);
        this.transactionsPanel = transactionsPanel;
        this.transactionListPanel = transactionListPanel;
        this.serviceImage = serviceImage;

        // Wraps each of the image's stateless transactions in a proxy, in the image's order, so
        // list row i matches the image's transaction i; swap depends on that match.
        model.addAll(buildList(serviceImage.getStatelessTransactions(),
            new Transformer<TransactionProxy>() {
               public TransactionProxy transform(Object o) {
                    return new TransactionProxy(transactionsPanel, (Transaction)o);
                } }
        ));
        add.setEnabled(true);
        list.setCellRenderer(new TransactionCellRenderer());

        list.setTransferHandler(transferHandler = new SLTransferHandler(this));
        list.addMouseListener(new MouseHandler(this));

        popup = new JPopupMenu();
        findAndReplace = createMenuItem(SEARCH_AND_REPLACE);
        // Each item below is given the same transfer handler, because the standard TransferHandler
        // actions use the handler of the component that fires them.
        cut = new JMenuItem(SLTransferHandler.getCutAction());
        copy = new JMenuItem(SLTransferHandler.getCopyAction());
        paste = new JMenuItem(SLTransferHandler.getPasteAction());
        cut.setText(ModuleLegacy.resources.get("vse.trafficeditor.stateless.cut"));
        cut.setTransferHandler(transferHandler);
        copy.setText(ModuleLegacy.resources.get("vse.trafficeditor.stateless.copy"));
        copy.setTransferHandler(transferHandler);
        paste.setText(ModuleLegacy.resources.get("vse.trafficeditor.stateless.paste"));
        paste.setTransferHandler(transferHandler);

        popup.add(findAndReplace);
        popup.addSeparator();
        popup.add(cut);
        popup.add(copy);
        popup.add(paste);
        popup.pack();
    }

    private JMenuItem createMenuItem(String cmd) {
        // The command is part of the resource key and is also set as the action command, so
        // actionPerformed can tell which item fired.
        String key = "vse.trafficeditor.stateless." + cmd + ""; //$NON-NLS-1$ //$NON-NLS-2$
        JMenuItem item = new JMenuItem(ModuleLegacy.resources.get(key));
        item.setActionCommand(cmd);
        item.addActionListener(this);
        return item;
    }

    TransactionProxy getSelectedTransaction() {
        return (TransactionProxy)list.getSelectedValue();
    }

    /**
     * With an empty list no selection event fires, so selectedItemChanged is called directly. It
     * clears the transaction panel and disables the items that need a selection.
     */
    void selectFirstStatelessTransaction() {
        if (model.getSize() > 0) {
            list.setSelectedIndex(0);
        }
        else {
            selectedItemChanged();
        }
    }

    boolean selectTransactionContaining(String text) {
        int selected = list.getSelectedIndex();

        // Searches after the current selection so repeated calls find later matches. With no
        // selection it starts from 0; a selected first row that holds the text counts as found
        // when no later row does. The search does not wrap past the end.
        for (int loop = selected + 1; loop < model.getSize(); loop ++) {
            TransactionProxy proxy = (TransactionProxy)model.getElementAt(loop);

            if (proxy.containsText(text)) {
                list.setSelectedValue(proxy, true);
                return true;
            }
        }

        return selected == 0 && ((TransactionProxy)model.getElementAt(0)).containsText(text);
    }

    /**
     * Creates a transaction with one empty response and stores a node copy of it in the image. It
     * then appends a proxy for that same copy to the list, so the list and the image share one
     * object.
     */
    void addObject() {
        TransactionNode transaction;

        transaction = new TransactionNode();
        transaction.addResponse(new Response());
        transaction = transaction.createNodeCopy();
        serviceImage.addStatelessTransaction(transaction);
        addObject(new TransactionProxy(transactionsPanel, transaction));
    }

    /**
     * A transaction that is already a TransactionNode is added as is. Any other transaction is
     * wrapped in a new node, and the source is given that node as its parent.
     */
    void addTransaction(Transaction source) {
        TransactionNode transaction;

        transaction = (source instanceof TransactionNode) ? (TransactionNode)source : null;            
        if (transaction == null) {
            transaction = new TransactionNode(source);
            source.setParentTransaction(transaction);
        }
        serviceImage.addStatelessTransaction(transaction);
        addObject(new TransactionProxy(transactionsPanel, transaction));
    }

    /**
     * Called when two list rows trade places; swapping the image's list at the same indices keeps
     * the two orders matching.
     */
    protected void swap(int i, int j) {
        Collections.swap(serviceImage.getStatelessTransactions(), i, j);
    }

    void deleteSelectedObject() {
        deleteSelectedObject(true);
    }

    /**
     * With ask true the user must confirm first. Nothing happens when no row is selected or the
     * answer is no. Otherwise the proxy leaves the list model, its node leaves the image, and the
     * panel is marked changed.
     */
    void deleteSelectedObject(boolean ask) {
        TransactionProxy selected = (TransactionProxy)list.getSelectedValue();
    
        if ((selected != null) && (!ask || LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.transaction.confirm.delete")))) {
            model.remove(selected);
            serviceImage.removeStatelessTransaction(selected.getTransactionNode());
            setHasChanged(true);
        }
    }

    void fireTransactionDisplayDataChanged(TransactionProxy proxy) {
        // The proxy argument is not used; the whole model is refreshed so every row is redrawn.
        model.refresh();
    }

    /**
     * Looks for the first row whose proxy contains the responding transaction's id and stops
     * there. Selecting it and showing the analysis are deferred with invokeLater, so the index is
     * copied into a final local for the runnable. If no row matches, an error message is shown
     * instead.
     */
    void showMatchAnalysis(final MatchAnalysis analysis) {
        boolean notFound = true;

        for (int loop = 0; loop < model.getSize() && notFound; loop ++) {
            final TransactionProxy proxy = (TransactionProxy)model.getElementAt(loop);

            if (proxy.containsId(analysis.getRespondingTransactionId())) {
                final int index = loop;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        list.setSelectedIndex(index);

                        transactionListPanel.showMatchAnalysis(analysis, analysis.getRespondingTransactionId());
                    }
                });
                notFound = false;
            }
        }
        if (notFound) { // could not find a good transaction
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.match.analysis.missing.txn"));
        }
    }

    /**
     * With no selection the proxy is null and the index is -1; both are passed on, and cut, copy
     * and find-and-replace are disabled. Paste is not set here; it is updated only when the popup
     * opens.
     */
    protected void selectedItemChanged() {
        TransactionProxy proxy = (TransactionProxy)list.getSelectedValue();
        int index = list.getSelectedIndex();

        transactionListPanel.setTransactionNode(proxy, index, model.getSize());
        cut.setEnabled(proxy != null);
        copy.setEnabled(proxy != null);
        findAndReplace.setEnabled(proxy != null);
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (SEARCH_AND_REPLACE.equals(command)) {
            showSearchAndReplaceDialog();
        }
    }

    /**
     * Does nothing when no transaction is selected. A dialog is created only if none is held;
     * otherwise the held one is brought to the front.
     */
    private void showSearchAndReplaceDialog() {
        TransactionProxy proxy = getSelectedTransaction();

        if (proxy != null) {
            if (searchAndReplaceDialog == null) {
                searchAndReplaceDialog = new SearchAndReplaceDialog(this, serviceImage);
            }
            else {
                searchAndReplaceDialog.toFront();
            }
        }
    }

    void searchAndReplaceDialogClosed() {
        searchAndReplaceDialog = null;
    }

    /**
     * When a row is found, selecting it fires selectedItemChanged, which sets cut, copy and
     * find-and-replace; for -1 those items are disabled directly. Paste depends only on whether
     * the clipboard holds something usable. The method always returns true, so the click is
     * consumed.
     */
    boolean handleRightClick(Point point) {
        // first make sure that we are on the selected item if any
        int index = list.locationToIndex(point);

        if (index >= 0) {
            list.setSelectedIndex(index);
        }
        else {
            cut.setEnabled(false);
            copy.setEnabled(false);
            findAndReplace.setEnabled(false);
        }

        paste.setEnabled(transferHandler.clipboardIsInteresting(this));
        popup.show(list, point.x, point.y);

        return true;
    }

    /**
     * Disposes the open search-and-replace dialog, if there is one.
     */
    void destroy() {
        if (searchAndReplaceDialog != null) {
            searchAndReplaceDialog.dispose();
        }
    }

    /**
     * Opens the popup only for a single click that is also a popup trigger, and consumes the event
     * when the panel reports that it handled it.
     */
    private static final class MouseHandler extends MouseAdapter
    {
        private StatelessListPanel statelessList;

        MouseHandler(StatelessListPanel statelessList) {
            this.statelessList = statelessList;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            if (SwingMisc.isSingleClick(event) &&
                SwingMisc.isPopupTrigger(event)) {
                boolean rightClickHandled = statelessList.handleRightClick(event.getPoint());

                if (rightClickHandled) {
                    event.consume();
                }
            }
        }
    }
}
