package com.obvelor.lisa.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.coordinator.Coordinator;

/**
 * A test event collector that stopped collecting listens again when given a coordinator.
 */
class TestEventCollectorTest {

    @Test
    void listensAgainAfterStopCollecting() {
        AtomicInteger adds = new AtomicInteger();
        Coordinator c = (Coordinator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Coordinator.class }, (p, m, a) -> {
                    if (m.getName().equals("addTestEventListener"))
                        adds.incrementAndGet();
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        TestEventCollector tec = new TestEventCollector(4, "*", true);

        tec.setCoordinator(c);
        tec.stopCollecting();
        tec.setCoordinator(c);

        assertEquals(2, adds.get());
    }
}
