package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ThreadDumper;
import com.obvelor.util.license.ILicense;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The waiting side of <code>-remoteInit</code>: registered as <code>remoteInit</code> on the
 * default port of the server program, it collects what it is sent until startServer.
 */
public class RemoteInitServerImpl implements RemoteInitServer, LisaServerObject {
    private static final Log LOG = LogFactory.getLog(RemoteInitServerImpl.class);

    /** Name the waiting object is registered under. */
    public static final String NAME = "remoteInit";
    /** Command-line switch that makes a server wait to be initialised remotely. */
    public static final String SWITCH = "-remoteInit";

    private final ServiceName sn;
    private final Map<String, String> sysProps = new LinkedHashMap<String, String>();
    private volatile String[] args;
    private volatile ILicense license;
    private final CountDownLatch started = new CountDownLatch(1);

    private RemoteInitServerImpl(int appId) {
        sn = new ServiceName(NetConstants.getOurHostName(), NetConstants.getDefaultPort(appId), NAME);
    }

    /** Whether the arguments ask the program to wait for a remote initialisation. */
    public static boolean requestForRemoteInit(String[] args) {
        if (args != null) {
            for (String a : args) {
                if (SWITCH.equalsIgnoreCase(a)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** App id of a server program by its short name: Sim, CS, Reg or VSE; -1 for others. */
    public static int getAppIdFromName(String code) {
        if ("Sim".equalsIgnoreCase(code)) {
            return 1;
        } else if ("CS".equalsIgnoreCase(code)) {
            return 2;
        } else if ("Reg".equalsIgnoreCase(code)) {
            return 3;
        } else if ("VSE".equalsIgnoreCase(code)) {
            return 8;
        }
        return -1;
    }

    /** The waiting server of the given program on the given host. */
    public static RemoteInitServer getRemoteInitObj(int appId, String host) {
        return new RemoteInitServerClient(host, appId);
    }

    /** Sends the licence of this process, when it holds one, to the waiting server. */
    public static void sendMyLicense(RemoteInitServer ris) throws RemoteException {
        if (Environment.isLicenseLoaded()) {
            ris.setLicense(Environment.getLicense());
        }
    }

    /**
     * When the arguments hold <code>-remoteInit</code>, waits for the remote initialisation and
     * returns the command-line arguments sent (the other given arguments when none were sent);
     * else returns the arguments unchanged.
     */
    public static String[] checkForRemoteInit(int appId, String[] args) {
        if (!requestForRemoteInit(args)) {
            return args;
        }
        RemoteInitServerImpl ris = new RemoteInitServerImpl(appId);
        try {
            ServerRequestHandler.registerTarget(ris);
            LOG.info("Waiting for remote initialisation at " + ris.sn);
            System.out.println(ris.sn);
            ris.started.await();
            ServerRequestHandler.removeTarget(ris, true);
        } catch (RemoteException e) {
            LOG.error("Could not wait for remote initialisation", e);
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        synchronized (ris.sysProps) {
            for (Map.Entry<String, String> e : ris.sysProps.entrySet()) {
                System.setProperty(e.getKey(), e.getValue());
                Environment.lisaProps.setProperty(e.getKey(), e.getValue());
            }
        }
        if (ris.license != null) {
            Environment.setLicense(ris.license);
        }
        if (ris.args != null) {
            return ris.args;
        }
        List<String> rest = new ArrayList<String>();
        for (String a : args) {
            if (!SWITCH.equalsIgnoreCase(a)) {
                rest.add(a);
            }
        }
        return rest.toArray(new String[rest.size()]);
    }

    @Override
    public void setSystemProperty(String key, String value) {
        synchronized (sysProps) {
            sysProps.put(key, value);
        }
    }

    @Override
    public void setCommandLineParameters(String[] args) {
        this.args = args == null ? null : args.clone();
    }

    @Override
    public void setLicense(ILicense license) {
        this.license = license;
    }

    @Override
    public void startServer() {
        started.countDown();
    }

    @Override
    public ServiceName getServiceName() {
        return sn;
    }

    @Override
    public ClientBase getClient() {
        return new RemoteInitServerClient(sn);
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
        System.gc();
        return NAME;
    }
}
