/*
 * Command-line benchmark that times echo and one-way calls made through BrokerServicesClient
 * against one or more URLs, using a 1024-character payload and a large payload of configurable
 * size. main parses switches, adds the local server URL unless -nolocal is given, and then either
 * runs one test that spreads calls over all URLs or starts one thread per URL. Each test builds a
 * fresh PerformanceTester, and the calls must come in order: initialize builds the payloads and
 * registers a stub server object, runTestBattery prints one tab-separated row of four timings, and
 * cleanup releases the large payload.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;

/**
 * Code to stress the echo method and evaluate performance.
 */
public class PerformanceTester {
    /**
     * Length of the small payload, and also the SmSize column of the report.
     */
    public static final int SMALL_SZ = 1024;
    private String smallString;
    private String largeString;
    private LisaServerObject serverObject = null;

    /**
     * Initialize
     *
     * @param largeSize size of large message
     * @throws RemoteException if remoting fails
     */
    public void initialize(int largeSize) throws RemoteException {
        // Both payloads consist solely of '.' characters; the buffer is cleared and reused for the
        // small one.
        StringBuffer sb = new StringBuffer(largeSize + 1);
        int i;
        for (i = 0; i < largeSize; i++) {
            sb.append('.');
        }
        largeString = sb.toString();
        sb.setLength(0);
        for (i = 0; i < SMALL_SZ; i++) {
            sb.append('.');
        }
        smallString = sb.toString();

        // Stub registered so this process exposes a target named "tester". Only getServiceName and
        // getClient return values; every other method throws UnsupportedOperationException.
        serverObject = new LisaServerObject() {
            private ServiceName sn = new ServiceName("localhost", NetConstants.getOurPort(), "tester");

            public ServiceName getServiceName() throws RemoteException {
                // The host starts as "localhost" and is replaced with the real host name on each
                // call.
                sn.setHost(NetConstants.getOurHostName());
                return sn;
            }

            public ClientBase getClient() throws RemoteException {
                return new ClientBase() {};
            }

            public String dumpThreads(String tag) throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public String dumpHeap(String tag) throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public String gc() throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public byte[] getDiagnosticZip() throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public Map<String, Number> getMetrics() throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public Map<String, Number> getMetrics(int lastx_minutes) throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public void pushLogging(String newlog4jLogLevel) throws RemoteException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }

            public void popLogging() throws RemoteException, EmptyStackException {
                throw new UnsupportedOperationException("We don't need to support this.");
            }
        };
        // Must run before runTestBattery so the registered target exists while calls are made.
        ServerRequestHandler.registerTarget(serverObject);
    }

    /**
     * Run the battery of tests, reporting results to a stream.
     *
     * @param out          stream to dump to
     * @param urls         one or more urls to run against; calls are spread over them in turn
     * @param count        number of times to call each method
     * @param sleepBetween how long to pause between calls, in milliseconds.
     * @throws RemoteException if the remote fails
     */
    public void runTestBattery(PrintStream out, List<String> urls, int count, long sleepBetween) throws RemoteException {
        out.println("URLS:");
        for (String url : urls) {
            out.println(url);
        }
        out.println("Running...");
        out.println();
        // The embedded "\n" plus println leaves a blank line after the header.
        out.println("Count\tSmSize\tLgSize\tSmSync\tSmAsync\tLgSync\tLgASync\n");
        // The printed columns are count, small size, large size, then elapsed milliseconds for
        // small sync, small async, large sync and large async.
        out.print(String.valueOf(count) + "\t");
        out.print(String.valueOf(SMALL_SZ) + "\t");
        out.print(String.valueOf(largeString.length()) + "\t");
        long v = makeCalls(urls, count, true, false, sleepBetween); // SMALL_SZ sync
        out.print(String.valueOf(v) + "\t");
        v = makeCalls(urls, count, true, true, sleepBetween); // SMALL_SZ async
        out.print(String.valueOf(v) + "\t");
        v = makeCalls(urls, count, false, false, sleepBetween); // LRG sync
        out.print(String.valueOf(v) + "\t");
        v = makeCalls(urls, count, false, true, sleepBetween); // LRG async
        out.println(String.valueOf(v));
    }

    /**
     * Cleanup - giving the GC a hint too
     */
    public void cleanup() throws RemoteException {
        // Only the large payload is dropped; running the battery again requires calling initialize
        // first.
        largeString = null;
    }


    /**
     * Builds a new client per URL for each run and sends numCalls payloads round-robin. It returns
     * wall time minus the planned sleep. For example, 1000 calls with a 5 ms sleep taking 6200 ms
     * return 6200 - 5000 = 1200. numCalls*sleepBetween is computed in long because sleepBetween is
     * long.
     */
    private long makeCalls(List<String> urls, int numCalls, boolean small, boolean async, long sleepBetween) throws RemoteException {
        BrokerServicesClient[] clients = makeClients(urls);
        long s = System.currentTimeMillis();
        int index = 0;
        for (int i = 0; i < numCalls; i++) {
            // With three clients, calls go to indexes 0,1,2,0,1,2 and so on; the wrap below resets
            // index after the last client.
            BrokerServicesClient client = clients[index++];
            String echo = small ? smallString : largeString;
            if (async) {
                // sendOneWay is used for the async columns and echoService for the sync ones.
                client.sendOneWay(echo);
            }
            else {
                client.echoService(echo);
            }

            if (index >= clients.length) {
                index = 0;
            }
            // No sleep when sleepBetween is zero or negative, and an interrupted sleep simply ends
            // early.
            if (sleepBetween > 0) {
                try {
                    Thread.sleep(sleepBetween);
                }
                catch (InterruptedException iex) {
                    // don't care.
                }
            }
        }
        long e = System.currentTimeMillis();
        return (e - s) - (numCalls * sleepBetween);
    }

    private BrokerServicesClient[] makeClients(List<String> urls) {
        // One client per URL, kept in list order.
        BrokerServicesClient[] clients = new BrokerServicesClient[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            clients[i] = new BrokerServicesClient(urls.get(i));
        }
        return clients;
    }

    private static void usage() {
        // Prints nine localized usage lines.
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.5", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.6", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.7", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.8", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.9", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.10", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.11", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.12", new String[0]));
        System.out.println(ModuleCore.resources.get("autogen.net.PerformanceTester.str.13", new String[0]));
    }

    /**
     * Main entry point
     *
     * @param args command line args
     */
    @NonNls
    public static void main(String[] args) {
        new Environment("NetTesting", 6);
        // Defaults are 1000 calls, a 16 * 1024 = 16,384-character large payload, the local URL
        // included, no sleep and a single thread.
        int count = 1000;
        int largeSize = 16 * 1024;
        boolean local = true;
        int sleep = 0;
        boolean threaded = false;
        List<String> urls = new ArrayList<String>();
        // Switches are matched case-insensitively. -c, -sz, -sleep and -url each take the next
        // argument and exit with 255 when it is missing; any unrecognized argument exits with 1.
        for (int i = 0; i < args.length; i++) {
            String sw = args[i];
            if (sw.equalsIgnoreCase("-c")) {
                if (i + 1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                // The current count is passed as the fallback value for safeIntValue.
                count = StrUtil.safeIntValue(s, count);
            }
            else if (sw.equalsIgnoreCase("-nolocal")) {
                local = false;
            }
            else if (sw.equalsIgnoreCase("-threaded")) {
                threaded = true;
            }
            else if (sw.equalsIgnoreCase("-sz")) {
                if (i + 1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                largeSize = StrUtil.safeIntValue(s, largeSize);
            }
            else if (sw.equalsIgnoreCase("-sleep")) {
                if (i + 1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                // Here the fallback is 0 rather than the current value.
                sleep = StrUtil.safeIntValue(s, 0);
            }
            else if (sw.equalsIgnoreCase("-url")) {
                if (i + 1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                // -url may be repeated, and each occurrence adds one more target.
                urls.add(s);
            }
            else {
                usage();
                System.exit(1);
            }
        }
        if (local) {
            // The local URL is appended after any explicit -url entries.
            urls.add((NetConstants.getOurServerBaseUri()));
        }
        // The list can only be empty when -nolocal is given with no -url.
        if (urls.isEmpty()) {
            usage();
            System.exit(1);
        }
        try {
            if (threaded) {
                // All threads are created before any is started. They are non-daemon, so the JVM
                // keeps running until each finishes even though main does not join them.
                Thread[] threads = new Thread[urls.size()];
                for (int i = 0; i < urls.size(); i++) {
                    threads[i] = new Thread(new RunThread(count, largeSize, sleep, urls.get(i)));
                    threads[i].setDaemon(false);
                }
                for (int i = 0; i < urls.size(); i++) {
                    threads[i].start();
                }
            }
            else {
                // Single-threaded mode uses one tester whose calls rotate across every URL.
                runTest(count, largeSize, sleep, urls);
            }
        }
        catch (RemoteException ex) {
            ex.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * Runs a full test against a single URL on its own thread. A RemoteException is printed to
     * standard error instead of ending the process.
     */
    static class RunThread implements Runnable {
        int count;
        int largeSize;
        long sleep;
        String url;

        RunThread(int count, int largeSize, long sleep, String url) {
            this.count = count;
            this.largeSize = largeSize;
            this.sleep = sleep;
            this.url = url;
        }

        public void run() {
            List<String> oneUrl = new ArrayList<String>();
            oneUrl.add(url);
            try {
                runTest(count, largeSize, sleep, oneUrl);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call registers its own stub through initialize before the battery runs, and calls
     * cleanup afterwards only if the battery did not throw.
     */
    private static void runTest(int count, int largeSize, long sleep, List<String> urls) throws RemoteException {
        PerformanceTester pt = new PerformanceTester();
        pt.initialize(largeSize);
        pt.runTestBattery(System.out, urls, count, sleep);
        pt.cleanup();
    }
}
