package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Selects the outbound leaves of a tree: outgoing frames without children, where downstream
 * fragments attach.
 */
public class OutboundTraversal implements ITransactionTraversal {

    public boolean traverse(TransactionFrame frame) {
        return frame.isOutgoing() && frame.isLeaf();
    }
}
