package com.obvelor.lisa.esb.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * Generic JNDI JMS steps, run by the engine against an ActiveMQ broker in this JVM, send and receive
 * through a queue and a topic (a listening step and the async consumer step), and report a missing queue or a refused connection as a failed step.
 */
class GeneralJndiJmsStepTest {

    private static BrokerService broker;
    private static String url;

    private final Map<String, String> responses = new HashMap<>();
    private final List<String> stepsRun = new ArrayList<>();
    private final List<Integer> events = new ArrayList<>();
    private String failure;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        url = broker.addConnector("tcp://127.0.0.1:0").getServer().getConnectURI().toString();
        broker.start();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    private void run(String brokerUrl, String sendTo) throws Exception {
        TestCase tc = TestRuns.load(getClass(), "jms-exchange.tst");
        for (Object n : tc.getNodes().values())
            if (n instanceof JMSNode)
                ((JMSNode) n).setJndiServerURL(brokerUrl);
        ((JMSNode) tc.getNode("send")).setPublishDestination(sendTo);
        TestExec ts = TestRuns.exec(tc, events, stepsRun);
        ts.getTestEventMgr().addListener(e -> {
            if (e.getEventId() == TestEvent.EVENT_NODERESPONSE)
                responses.put(e.getShortDesc(), e.getLongDesc());
            if (e.getEventId() == TestEvent.EVENT_ERROR && failure == null)
                failure = e.getShortDesc() + ": " + e.getLongDesc();
        }, TestEvent.noFilter, true);
        tc.executeTest(ts);
    }

    @Test
    void sendsAndReceivesThroughAQueueAndATopic() throws Exception {
        run(url, "dynamicQueues/orders");

        assertEquals(List.of("send", "receive", "listen", "publish", "consume", "end"), stepsRun);
        assertEquals("hello queue", responses.get("receive"));
        assertEquals("hello topic", responses.get("consume"));
        assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
    }

    @Test
    void aQueueMissingFromJndiFailsTheStepToItsErrorStep() throws Exception {
        run(url, "noSuchQueue");

        assertEquals(List.of("send", "fail"), stepsRun);
        assertTrue(failure.startsWith("send: ") && failure.contains("noSuchQueue"), failure);
    }

    @Test
    void aRefusedConnectionFailsTheStepToItsErrorStep() throws Exception {
        run("tcp://127.0.0.1:" + TestRuns.freePort(), "dynamicQueues/orders");

        assertEquals(List.of("send", "fail"), stepsRun);
        assertTrue(failure.startsWith("send: ") && failure.contains("Connection refused"), failure);
    }
}
