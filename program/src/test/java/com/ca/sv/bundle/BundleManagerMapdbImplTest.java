package com.ca.sv.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reordering the transactions of a bundle stored in MapDB. */
class BundleManagerMapdbImplTest {

    @TempDir
    Path dir;

    @Test
    void reorderWithADuplicateIsRefusedAndLosesNoTransaction() throws Exception {
        BundleManagerMapdbImpl manager = (BundleManagerMapdbImpl) BundleManagerMapdbImpl.getBundleManager(dir);
        try {
            String id = manager.createBundle().getId();
            for (int i = 0; i < 3; i++) {
                manager.addTransaction(id, new BundleTransactionImpl());
            }
            List<BundleTransaction> txns = manager.getTransactions(id);

            assertThrows(IllegalArgumentException.class,
                    () -> manager.reorderTransactions(id, Arrays.asList(txns.get(0), txns.get(0), txns.get(2))));
            assertEquals(txns, manager.getTransactions(id));
        } finally {
            manager.releaseResources();
        }
    }
}
