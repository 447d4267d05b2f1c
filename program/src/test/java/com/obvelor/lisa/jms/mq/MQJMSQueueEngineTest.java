package com.obvelor.lisa.jms.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * An MQ queue step in JMS mode that names a send exit connects with that exit: the exit, which
 * isn't here, is what the failed step reports.
 */
class MQJMSQueueEngineTest {

    @Test
    void theConfiguredSendExitIsTheOneLoaded() throws Exception {
        TestCase tc = TestRuns.load(getClass(), "mq-queue-send-exit.tst");
        StringBuilder errors = new StringBuilder();
        TestExec ts = TestRuns.exec(tc, null, null);
        ts.getTestEventMgr().addListener(e -> {
            if (e.getEventId() == TestEvent.EVENT_ERROR)
                errors.append(e.getLongDesc());
        }, TestEvent.noFilter, true);
        tc.executeTest(ts);

        assertTrue(errors.indexOf("orders.QueueSendExit") >= 0, errors.toString());
    }
}
