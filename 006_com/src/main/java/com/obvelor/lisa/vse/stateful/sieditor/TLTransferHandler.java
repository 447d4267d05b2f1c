/*
 * Connects the shared transaction transfer logic to a TransactionListPanel: pasted transactions
 * are added to it, its selected transaction is the source, and a cut deletes that transaction
 * without asking for confirmation.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
* Handles transfer actions (drag n drop and copy/paste) for a transaction
* list.
*/
final class TLTransferHandler extends TransactionTransferHandler
{
    private TransactionListPanel transactionList;

    TLTransferHandler(TransactionListPanel transactionList) {
        this.transactionList = transactionList;
    }

    protected void pasteTransaction(Transaction transaction) {
        transactionList.addTransaction(transaction);
    }

    protected TransactionProxy getSelectedProxy() {
        return transactionList.getSelectedTransaction();
    }

    protected void deleteSelectedProxy() {
        transactionList.deleteSelectedObject(false);
    }    
}
