package com.obvelor.lisa.messaging.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A deep clone of the asset holds an operation of its own. */
class JmsOperationAssetTest {

    @Test
    void editingTheClonesOperationLeavesTheOriginalAsItWas() {
        JmsReceiveOperation operation = new JmsReceiveOperation();
        operation.setTimeout(5);
        JmsOperationAsset asset = new JmsOperationAsset(operation);

        JmsOperationAsset clone = (JmsOperationAsset) asset.deepClone();
        ((JmsReceiveOperation) clone.getOperation()).setTimeout(9);

        assertEquals(5, operation.getTimeout());
        assertEquals(9, ((JmsReceiveOperation) clone.getOperation()).getTimeout());
    }
}
