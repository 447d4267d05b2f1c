package com.obvelor.lisa.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.simulator.SimulatorImpl;

/**
 * A simulator registers on the process's embedded broker and a client's calls reach it, and the broker's
 * own services, over tcp://127.0.0.1:port; a call to a missing service and a method that throws come back to the
 * caller as the remote-call layer defines.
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
}
