package com.obvelor.lisa.esb.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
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

/**
 * Issue 9: generic JNDI JMS steps, run by the engine against an ActiveMQ broker in this JVM, send and receive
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
        File tst = new File(getClass().getResource("jms-exchange.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(tst.getPath()), null);
        for (Object n : tc.getNodes().values())
            if (n instanceof JMSNode)
                ((JMSNode) n).setJndiServerURL(brokerUrl);
        ((JMSNode) tc.getNode("send")).setPublishDestination(sendTo);
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> {
            events.add(e.getEventId());
            if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
                stepsRun.add(e.getShortDesc());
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
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        run("tcp://127.0.0.1:" + port, "dynamicQueues/orders");

        assertEquals(List.of("send", "fail"), stepsRun);
        assertTrue(failure.startsWith("send: ") && failure.contains("Connection refused"), failure);
    }
}
