package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ThreadDumper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server object every broker-running process registers as <code>brokerServices</code>: an echo
 * for pings and timing, and the list of the server objects of the process.
 */
public class BrokerServices implements LisaServerObject {
    private static final Log LOG = LogFactory.getLog(BrokerServices.class);

    /** Name the object is registered under on every broker. */
    public static final String NAME = "brokerServices";

    private static BrokerServices instance;

    private final ServiceName sn;

    private BrokerServices() {
        sn = new ServiceName(NetConstants.getOurHostName(), NetConstants.getOurPort(), NAME);
    }

    /** Registers the broker services object of this process, once. */
    static synchronized void init() throws RemoteException {
        if (instance == null) {
            instance = new BrokerServices();
            ServerRequestHandler.registerTarget(instance);
        }
    }

    /** Returns what it is sent. */
    public String echoService(String s) {
        return s;
    }

    /** Receives a one-way message and drops it. */
    public void sendOneWay(String s) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("one-way message of " + (s == null ? 0 : s.length()) + " chars");
        }
    }

    /**
     * Names of the server objects of this process whose client is of the given class (or a
     * subclass of it).
     */
    public ArrayList<ServiceName> findObjectsThatSupport(String clientClassName) throws RemoteException {
        ArrayList<ServiceName> list = new ArrayList<ServiceName>();
        Class<?> cls;
        try {
            cls = Class.forName(clientClassName, false, Environment.getClassLoader());
        } catch (ClassNotFoundException e) {
            return list;
        }
        List<LisaServerObject> targets = ServerRequestHandler.getTargets();
        for (LisaServerObject lso : targets) {
            if (lso == this) {
                continue;
            }
            ClientBase client = lso.getClient();
            if (client != null && cls.isInstance(client)) {
                list.add(lso.getServiceName());
            }
        }
        return list;
    }

    @Override
    public ServiceName getServiceName() {
        return sn;
    }

    @Override
    public ClientBase getClient() {
        return new BrokerServicesClient(sn);
    }

    @Override
    public String dumpThreads(String tag) {
        return ThreadDumper.getThreadDump();
    }

    @Override
    public String dumpHeap(String tag) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public String gc() {
        Runtime rt = Runtime.getRuntime();
        System.gc();
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " MB used";
    }
}
