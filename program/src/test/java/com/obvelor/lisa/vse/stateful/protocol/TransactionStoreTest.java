package com.obvelor.lisa.vse.stateful.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionStoreTest {

    /** Runs a task when the store reads the id for the map key, inside its map action. */
    private static final class KeyedTransaction extends Transaction {
        private transient Runnable onKey;
        private transient int idReads;

        @Override
        public long getId() {
            // The first read is for the marker, the second for the map key.
            if (++idReads == 2) {
                onKey.run();
            }
            return super.getId();
        }
    }

    @Test
    void anotherStoreOnTheSameFileClosesOnlyAfterAWriteInProgress(@TempDir File dir) throws Exception {
        File file = new File(dir, "recording.vts");
        TransactionStore recording = TransactionStore.Factory.getExistingStore(file);
        Thread reader = new Thread(() -> TransactionStore.Factory.getExistingStore(file).close());
        KeyedTransaction txn = new KeyedTransaction();
        txn.onKey = () -> {
            reader.start();
            try {
                reader.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };

        recording.writeTransaction(txn);
        reader.join();

        assertEquals(1, recording.getTransactionCount());
        recording.close();
    }
}
