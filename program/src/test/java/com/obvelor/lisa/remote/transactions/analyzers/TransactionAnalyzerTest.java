package com.obvelor.lisa.remote.transactions.analyzers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransactionAnalyzerTest {

    @Test
    void outerExitCodeStaysInExitCodeAfterANestedExitPointReturns() {
        TransactionAnalyzer.exitPointEnter("a.Outer", "send", 0);
        TransactionAnalyzer.exitPointEnter("a.Inner", "write", 0);
        TransactionAnalyzer.exitPointExit("a.Inner", "write", 0);
        assertTrue(TransactionAnalyzer.isInExitCode());
        TransactionAnalyzer.exitPointExit("a.Outer", "send", 0);
        assertFalse(TransactionAnalyzer.isInExitCode());
    }
}
