/*
 * Builds one Transaction for each child element and returns a TransactionContext to parse that
 * element's contents. Where the new transaction is attached depends on the constructor: under a
 * stored Traffic or a stored parent Transaction (both found by id and linked inside a JPA
 * transaction), under an in-memory parent, or, with the Callback constructor, nowhere, the
 * finished transaction then being handed to the Callback once its element completes.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within a single child transaction.
 */
public final class ChildTransactionContext extends DocumentParser.Context {
    private boolean doingConversational;
    private TransactionContext.DoingMeta doingMetas;
    private Long serviceImageId;
    private Long transactionId;
    private Transaction transaction;
    private Callback callback;
    /**
     * Most recent transaction built by getNextContext; childElementComplete reports this one, so
     * it relies on that call following the same element.
     */
    private Transaction child;

    
    /**
     * Interface for use when a parse of the XML results in a
     * new transaction.
     */
    interface Callback {
        /**
         * Called when a child transaction element has been fully parsed.
         * @param newTransaction the new child transaction
         */
        public void newTransactionAvailable(Transaction newTransaction);
    }

    
    public ChildTransactionContext(Long si2, Long trans2, Transaction aTrans, boolean doingConv, TransactionContext.DoingMeta dm) {
        serviceImageId = si2;
        transactionId = trans2;
        transaction = aTrans;
        doingConversational = doingConv;
        doingMetas = dm;
        callback = null;
    }

    
    /**
     * Leaves both ids and the parent null, so getNextContext neither persists nor parents the
     * child; the caller learns of it only through the callback.
     */
    ChildTransactionContext(Callback callback) {
        this((Long) null, (Long) null, (Transaction) null, false, TransactionContext.DoingMeta.NO);
        this.callback = callback;
    }
    
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        child = TransactionContext.createTransaction(tag, attr, doingConversational, doingMetas);
        // When a Traffic id is set it takes precedence over a transaction id; both branches
        // persist the child before linking it.
        if (serviceImageId != null || transactionId != null) {
            JpaUtil.getVSEUtil().getEm().getTransaction().begin();
            try {
                JpaUtil.getVSEUtil().getEm().persist(child);
                if (serviceImageId != null) {
                    Traffic si2 = JpaUtil.getVSEUtil().getEm().find(Traffic.class, serviceImageId);
                    si2.addStatelessTransaction(child);
                } else if (transactionId != null) {
                    Transaction t2 = JpaUtil.getVSEUtil().getEm().find(Transaction.class, transactionId);
                    child.setParentTransaction(t2);
                }
                JpaUtil.getVSEUtil().getEm().getTransaction().commit();
            } finally {
                if (JpaUtil.getVSEUtil().getEm().getTransaction().isActive()) {
                    JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
                }
            }
            JpaUtil.getVSEUtil().getEm().clear();
        } else if (transaction != null) {
            child.setParentTransaction(transaction);
        }
        // The last argument is true only for DoingMeta.YES.
        return new TransactionContext(child, child.getId(), doingConversational, doingMetas == TransactionContext.DoingMeta.YES);
    }
    

    protected void childElementComplete(String tag) {
        if (callback != null) {
            callback.newTransactionAvailable(child);
        }
    }
}
