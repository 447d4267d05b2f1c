package com.obvelor.lisa.esb.tibco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;
import com.tibco.tibrv.TibrvMsg;

/**
 * Vendor messaging steps run by the engine against their stand-ins. The Rendezvous step in Java mode
 * publishes and receives on a wildcard subject through the in-process transport; the EMS direct step, whose server
 * can't be had, fails to its error step with the refused connection.
 */
class TibcoStepsTest {

    @Test
    void rendezvousExchangesInProcessAndEmsReportsTheRefusedServer() throws Exception {
        TestCase tc = TestRuns.load(getClass(), "tibco-steps.tst");
        List<String> steps = new ArrayList<>();
        Map<String, String> errors = new HashMap<>();
        TestExec ts = TestRuns.exec(tc, null, steps);
        List<Object> responses = new ArrayList<>();
        ts.getTestEventMgr().addListener(e -> {
            if (e.getEventId() == TestEvent.EVENT_NODERESPONSE && "rv".equals(e.getShortDesc()))
                responses.add(ts.getLastResponse());
            if (e.getEventId() == TestEvent.EVENT_ERROR)
                errors.putIfAbsent(e.getShortDesc(), e.getLongDesc());
        }, TestEvent.noFilter, true);
        tc.executeTest(ts);

        assertEquals(List.of("rv", "ems", "fail"), steps);
        TibrvMsg got = (TibrvMsg) responses.get(0);
        assertEquals("ORDERS.new", got.getSendSubject());
        assertEquals("hello rv", got.get("lisa-field"));
        assertEquals(Map.of("ems", errors.get("ems")), errors);
        assertTrue(errors.get("ems").contains("Failed to connect to the server at tcp://localhost:7222"), errors.get("ems"));
    }
}
