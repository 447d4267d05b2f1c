package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import org.junit.jupiter.api.Test;

class FrameUtilsTest {

    /** A JCA frame whose function name is the last field shows that name. */
    @Test
    void jcaDisplayShowsFunctionNameAtEnd() {
        TransactionFrame frame = new TransactionFrame();
        frame.setCategory(55);
        frame.setArgumentsString("FunctionName = GETDATA");
        assertEquals("GETDATA", FrameUtils.getDisplay(frame));
    }
}
