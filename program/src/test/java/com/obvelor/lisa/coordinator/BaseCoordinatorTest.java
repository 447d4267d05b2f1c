package com.obvelor.lisa.coordinator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.testing.StagedSuite;

/**
 * A sync point registered by two parties holds the first one that waits until the second waits too.
 */
class BaseCoordinatorTest {

    @Test
    void aSyncPointHoldsTheFirstWaiterUntilEveryRegisteredPartyWaits() throws Exception {
        StagedSuite coord = new StagedSuite();
        coord.registerSyncPoint("point");
        coord.registerSyncPoint("point");

        Thread first = new Thread(() -> {
            try {
                coord.waitForSyncPoint("point", 20000);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
        first.start();
        first.join(500);
        assertTrue(first.isAlive());

        coord.waitForSyncPoint("point", 20000);
        first.join(5000);
        assertFalse(first.isAlive());
    }
}
