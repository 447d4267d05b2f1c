package com.obvelor.lisa.remote.client.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import org.junit.jupiter.api.Test;

class TransactionFrameModelTest {

    /** A frame whose parent chain ends at the model's root gets a path with the root once. */
    @Test
    void pathOfChildOfRootHoldsRootOnce() {
        TransactionFrame root = new TransactionFrame();
        TransactionFrame child = new TransactionFrame();
        child.setParent(root);
        root.addChild(child);
        TransactionFrameModel model = new TransactionFrameModel(root);

        assertArrayEquals(new Object[] { root, child }, model.getPath(child));
    }
}
