package com.obvelor.lisa.esb.oracle;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;

/**
 * A one-at-a-time listener that is stopped after it checked the stop flag but before it got the
 * wrapper monitor still ends.
 */
class AsyncOracleAqQueueListenerTest {

    @Test
    void stopBetweenTheFlagCheckAndTheWaitEndsTheWorker() throws Exception {
        OracleAqJPubEngine engine = new OracleAqJPubEngine() {
            @Override
            protected String describeSubscribeDestination() {
                return "ORDERS";
            }
        };
        AsyncOracleAqQueueWrapper wrapper = new AsyncOracleAqQueueWrapper("orders", null);
        AsyncOracleAqQueueListener listener = new AsyncOracleAqQueueListener(engine, wrapper, false);
        Thread worker;
        synchronized (wrapper.monitor) {
            listener.start();
            worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Oracle AQ Listener: ORDERS")).findFirst().get();
            LockInfo lock;
            do {
                Thread.sleep(5);
                lock = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockInfo();
            } while (lock == null || lock.getIdentityHashCode() != System.identityHashCode(wrapper.monitor));
            // the worker waits for the monitor; stop() returns from its join at once when interrupted
            Thread.currentThread().interrupt();
            listener.stop();
            Thread.interrupted();
        }
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
