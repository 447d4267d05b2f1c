package com.obvelor.lisa.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.jms.Message;
import com.obvelor.jms.TopicConnection;
import com.obvelor.jms.TopicSession;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.test.TestEvent;

/**
 * A simulator registers on the process's embedded broker and a client's calls reach it, and the broker's
 * own services, over tcp://127.0.0.1:port; a call to a missing service and a method that throws come back to the
 * caller as the remote-call layer defines; a remote event consumer reads only the program's and the JDK's classes.
 */
class RemoteCallTest {

    private static SimulatorImpl sim;
    private static BrokerServicesClient broker;

    @BeforeAll
    static void register() throws Exception {
        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        if (!NetConstants.isPrimaryNameSet()) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                NetConstants.setOurPrimaryName(new ServiceName("127.0.0.1", s.getLocalPort(), "test"));
            }
        }
        sim = new SimulatorImpl("sim-under-test");
        broker = new BrokerServicesClient("127.0.0.1", NetConstants.getOurPort());
        NetConstants.setAlwaysRemote(true);
    }

    @AfterAll
    static void local() {
        NetConstants.setAlwaysRemote(false);
    }

    private static Object call(ServiceName sn, String method) throws Exception {
        return new Transactor(sn).transact(new RemoteMethodExec(sn, method, null, null, false), 20000);
    }

    @Test
    void aRegisteredSimulatorAnswersOverTheBroker() throws Exception {
        assertEquals("ping", broker.echoService("ping"));
        List<ServiceName> sims = broker.findObjectsThatSupport(SimulatorClient.class.getName());
        assertEquals(1, sims.size());
        assertEquals(sim.getUid(), sims.get(0).getName());
        assertEquals("sim-under-test", call(sims.get(0), "getName"));
    }

    @Test
    void aMissingServiceAndAThrowingMethodReachTheCaller() {
        assertThrows(TargetNotFoundException.class,
                () -> call(new ServiceName("127.0.0.1", NetConstants.getOurPort(), "noSuchService"), "getName"));
        assertThrows(UnsupportedOperationException.class, () -> broker.dumpHeap("x"));
    }

    /** A test event published on the remote event topic reaches the listener; one holding a class of another library does not. */
    @Test
    void remoteEventsReadOnlyTheProgramsClasses() throws Exception {
        Coordinator c = (Coordinator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Coordinator.class },
                (p, m, a) -> m.getName().equals("getUniqueId") || m.getName().equals("toString") ? "staging" : null);
        BlockingQueue<TestEvent> got = new LinkedBlockingQueue<>();
        RemoteEventConsumerSupport consumer = new RemoteEventConsumerSupport(c, null, got::add);
        TopicConnection publisher = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + NetConstants.getOurPort()).createTopicConnection();
        try {
            TopicSession session = publisher.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            for (TestEvent e : new TestEvent[] { new HistoryEvent("t", "r", 1, "staging", new MutableInt(1)),
                    new TestEvent("t", "r", "s", 0, 0, 1, "short", "long", "step", "uid") }) {
                Message m = session.createObjectMessage(e);
                m.setStringProperty("StagingId", "staging");
                m.setStringProperty("EventId", "1");
                session.createPublisher(session.createTopic("RMI.remoteEvent")).publish(m);
            }
            assertEquals(TestEvent.class, got.poll(10, TimeUnit.SECONDS).getClass());
            assertNull(got.poll(1, TimeUnit.SECONDS));
        } finally {
            publisher.close();
            consumer.destroy();
        }
    }
}
