package com.ca.sv.opaque;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.Message;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import org.junit.jupiter.api.Test;

/** Converting an interaction back to a transaction, as the cluster lists show it. */
class BilbyConverterTest {

    @Test
    void binaryResponseBytesSurviveTheConversion() {
        byte[] body = { 0x01, (byte) 0xE9, (byte) 0xFF, 0x41 };
        Interaction itn = new Interaction(new Message("ping".toCharArray()),
                new Message(BilbyConverter.bytesToChars(body)));

        Transaction txn = BilbyConverter.bilbyTxnToLisa(itn);

        assertArrayEquals(body, txn.getResponses().get(0).getBodyAsByteArray());
    }
}
