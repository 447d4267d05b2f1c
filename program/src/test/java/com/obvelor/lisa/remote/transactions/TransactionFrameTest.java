package com.obvelor.lisa.remote.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TransactionFrameTest {

    /** A leaf whose empty child list was created by getChildren still counts as one level. */
    @Test
    void leafWithEmptyChildListCountsOnce() {
        TransactionFrame root = new TransactionFrame();
        TransactionFrame child = new TransactionFrame();
        child.setParent(root);
        root.addChild(child);
        child.getChildren();
        assertEquals(2, root.depth());
    }
}
