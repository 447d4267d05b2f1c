package com.obvelor.lisa.jms.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * An MQ queue or topic step in JMS mode that names a send exit connects with that exit: the exit,
 * which isn't here, is what the failed step reports.
 */
class MQJMSEnginesTest {

    @ParameterizedTest
    @CsvSource({"mq-queue-send-exit.tst, orders.QueueSendExit", "mq-topic-send-exit.tst, orders.TopicSendExit"})
    void theConfiguredSendExitIsTheOneLoaded(String testCase, String sendExit) throws Exception {
        TestCase tc = TestRuns.load(getClass(), testCase);
        StringBuilder errors = new StringBuilder();
        TestExec ts = TestRuns.exec(tc, null, null);
        ts.getTestEventMgr().addListener(e -> {
            if (e.getEventId() == TestEvent.EVENT_ERROR)
                errors.append(e.getLongDesc());
        }, TestEvent.noFilter, true);
        tc.executeTest(ts);

        assertTrue(errors.indexOf(sendExit) >= 0, errors.toString());
    }
}
