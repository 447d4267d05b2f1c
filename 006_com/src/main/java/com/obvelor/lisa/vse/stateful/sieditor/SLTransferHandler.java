/*
 * Handles paste, selection lookup and deletion for transfers on a stateless transaction list,
 * delegating each step to the StatelessListPanel given at construction. A pasted TransactionNode
 * that has a parent or children is stripped of its parent link, navigation tolerance and children
 * first, so it joins the list standing alone. Any other transaction is added as it is.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;

/**
 * Stateless list transfer handler.
 */
final class SLTransferHandler extends TransactionTransferHandler
{
    private StatelessListPanel statelessList;

    /**
     * ctor for drag and drop
     * 
     * @param statelessList
     */
    SLTransferHandler(StatelessListPanel statelessList)
    {
        this.statelessList = statelessList;
    }

    /**
     * @param proxy
     * @see TransactionTransferHandler#pasteTransaction(Transaction)
     */
    protected void pasteTransaction(Transaction proxy)
    {
        if (proxy instanceof TransactionNode)
        {
            TransactionNode theTransaction = (TransactionNode) proxy;
            if (isTransactionConversational(theTransaction))
            {
                clearConversationAttributes(theTransaction);
            }
            statelessList.addTransaction(theTransaction);
        }
        else
        {
            statelessList.addTransaction(proxy);
        }

    }

    private boolean isTransactionConversational(TransactionNode transaction)
    {
        // Conversational means linked into a tree: it has a parent, or a non-null, non-empty
        // children list.
        return transaction.getParent() != null || (transaction.getChildren() != null && !transaction.getChildren().isEmpty());
    }

    private void clearConversationAttributes(TransactionNode theTransaction)
    {
        theTransaction.setParentTransaction(null);
        theTransaction.setNavigationTolerance(null);
        if (theTransaction.getChildren() != null)
        {
            // The children list is cleared in place, so the node no longer references any child
            // transactions.
            theTransaction.getChildren().clear();
        }
    }

    /**
     * @return the selectedProxy
     * @see TransactionTransferHandler#getSelectedProxy()
     */
    protected TransactionProxy getSelectedProxy()
    {
        return statelessList.getSelectedTransaction();
    }

    /**
     * @see TransactionTransferHandler#deleteSelectedProxy()
     */
    protected void deleteSelectedProxy()
    {
        statelessList.deleteSelectedObject(false);
    }

}
