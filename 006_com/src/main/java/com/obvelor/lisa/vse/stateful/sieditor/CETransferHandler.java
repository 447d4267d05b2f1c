/*
 * Connects the shared transaction transfer operations to a ConversationEditor: a paste adds the
 * transaction to the editor, and the selected proxy and its deletion come from the editor's
 * selected node.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Transaction;

final class CETransferHandler extends TransactionTransferHandler {
    private ConversationEditor editor;

    CETransferHandler(ConversationEditor editor) {
        this.editor = editor;
    }

    protected void pasteTransaction(Transaction transaction) {
        this.editor.addTransaction(transaction);
    }

    protected TransactionProxy getSelectedProxy() {
        return this.editor.getSelectedNode();
    }

    protected void deleteSelectedProxy() {
        this.editor.deleteSelectedNode();
    }
}
