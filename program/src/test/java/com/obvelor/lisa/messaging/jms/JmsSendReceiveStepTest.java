package com.obvelor.lisa.messaging.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Asset-based JMS send/receive steps, their JNDI connection-factory, session, producer, consumer and
 * destination assets written in the test case, exchange messages through a queue and a topic of an embedded
 * ActiveMQ broker; the run's assets are closed when the test ends. A refused connection fails the step.
 */
class JmsSendReceiveStepTest {

    @TempDir
    File dir;

    private TestExec run(String brokerUrl) throws Exception {
        File copy = new File(dir, "copy.tst");
        TestRuns.load(getClass(), "send-receive.tst").save(copy.getPath());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(copy.getPath()), null);
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.setStateValue("who", "world");
        ts.setStateValue("brokerUrl", brokerUrl);
        tc.executeTest(ts);
        return ts;
    }

    @Test
    void queueAndTopicStepsExchangeMessagesThroughTheirAssets() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("jmsAssetTest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try {
            TestExec ts = run("vm://jmsAssetTest?create=false");

            assertEquals("order for world", ((TextMessage) ts.getStateValue("queueReply")).getText());
            assertEquals("news for world", ((TextMessage) ts.getStateValue("topicReply")).getText());
            assertEquals(0, broker.getBroker().getClients().length);
        } finally {
            broker.stop();
        }
    }

    @Test
    void aRefusedConnectionFailsTheStep() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        TestExec ts = run("tcp://127.0.0.1:" + port);

        assertInstanceOf(ConnectException.class, ((LisaException) ts.getLastResponse()).getCaught().getCause());
    }
}
