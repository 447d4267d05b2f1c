/*
 * Wraps a transaction or transaction node for display in the editor's lists, supplying its display
 * text and answering id and text searches. The text is either the transaction's own HTML, built
 * with the assumeNode flag, or a fixed label when one is given. containsId, and containsText when
 * ids are shown, also check the ids of a node's specifics, so a node can match through one of
 * them.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Parameter;

/**
 * Display proxy for a transaction or transaction node
 */
public class TransactionProxy extends IdObjectProxy {
    // shown instead of the transaction's own text when set
    private String overriddenName;
    /**
     * Passed to getHTMLString; the two-argument constructor sets it from whether the transaction
     * is a node.
     */
    private boolean assumeNode;

    /**
     * Copies owner and object from xy and shows overriddenName instead of the transaction text, so
     * assumeNode is left false.
     */
    TransactionProxy(TransactionProxy xy, String overriddenName) {
        super(xy.owner, xy.object);
        this.overriddenName = overriddenName;
        this.assumeNode = false;
    }

    TransactionProxy(TransactionsPanel owner, Transaction transaction) {
        this(owner, transaction, transaction instanceof TransactionNode);
    }

    TransactionProxy(TransactionsPanel owner, Transaction transaction, boolean assumeNode) {
        super(owner, transaction);
        this.assumeNode = assumeNode;
    }

    @Override
    protected String getBaseText() {
        return (overriddenName == null) ? getTransaction().getHTMLString(assumeNode) : "{}" + overriddenName + "";
    }

    public Transaction getTransaction() {
        return (Transaction) object;
    }

    /**
     * Casts the wrapped object, so a plain transaction here throws ClassCastException.
     */
    public TransactionNode getTransactionNode() {
        return (TransactionNode) object;
    }

    public boolean containsId(long toId) {
        Transaction t = getTransaction();
        if (t.getId() == toId) {
            return true;
        }

        // see if a spec matches the id
        if (object instanceof TransactionNode) {
            for (Transaction spec : getTransactionNode().getSpecifics()) {
                if (spec.getId() == toId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * text must already be lower case, because every string compared against it is lowered but
     * text is not. It is matched against the shown display text, then each request argument's key
     * and non-null value, then the ids when the owner shows them.
     */
    public boolean containsText(String text) {
        // obey the current display settings by searching the text in the
        // same display as the user sees

        // get the display text
        String ss = getDisplayText().toLowerCase();

        if (ss.contains(text)) {
            return true;
        }

        // search the values
        Transaction t = getTransaction();

        for (Parameter p : t.getRequest().getArguments()) {
            if (p.getKey().toLowerCase().contains(text)) {
                return true;
            }

            if ((p.getValue() != null) && (p.getValue().toLowerCase().contains(text))) {
                return true;
            }
        }

        // if the trasaction id is showing
        if (owner.isShowIds()) {
            // An id of 0 is skipped, and the specifics' ids are searched only when this object's
            // own id is non-zero. Example: id 1234 matches the text "23".
            long myId = object.getId();
            if (myId != 0) {
                if (String.valueOf(myId).contains(text)) {
                    return true;
                }

                // search the specifics as well
                if (object instanceof TransactionNode) {
                    TransactionNode node = (TransactionNode) object;
                    for (Transaction ts : node.getSpecifics()) {
                        myId = ts.getId();
                        if ((myId != 0) && (String.valueOf(myId).contains(text))) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object oo) {
        return super.equals(oo);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
