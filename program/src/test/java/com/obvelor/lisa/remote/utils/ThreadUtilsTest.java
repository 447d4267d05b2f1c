package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ThreadUtilsTest {

    private static ThreadInfo blocked(String owned, String contended) {
        ThreadInfo t = new ThreadInfo();
        t.setState(ThreadInfo.STATE_BLOCKED);
        t.setOwnedMonitors(owned == null ? new String[0] : new String[] { owned });
        t.setContendedMonitor(contended);
        return t;
    }

    /** A thread waiting on a member of another deadlock is not in it, and the cycle counts once. */
    @Test
    void countDeadlocksWithThreadWaitingOnAnotherCycle() {
        ThreadInfo waiter = blocked(null, "m1");
        ThreadInfo first = blocked("m1", "m2");
        ThreadInfo second = blocked("m2", "m1");
        int deadlocks = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> ThreadUtils.countDeadlocks(new ThreadInfo[] { waiter, first, second }));
        assertEquals(1, deadlocks);
    }
}
