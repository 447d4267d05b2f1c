package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to test performance over a variety of scenarios. Simple transports, SOAP, CORBA, etc.
 * This is simply a test runner, it does not in any way handle clustering or anything of
 * that nature.
 */
public class PerformanceTester 
{

    /**
     * A small payload's bytes as a length that is near the size of what a typical SOAP call may contain. 
     */
    public static final int SMALL_SZ = 1024;
    
    private String     smallString;
    private String     largeString;
    private LisaServerObject serverObject = null;

    /**
     * Just initializes our buffers.
     * @param  largeSize The size we will use to calculate how many bytes we send during large transactions 
     */
    public void initialize(int largeSize)
    throws java.rmi.RemoteException 
    {
        // Capacity is largeSize + 1, so the buffer never grows while it is filled with largeSize
        // dots.
        StringBuffer sb = new StringBuffer(largeSize + 1);
        for (int i = 0; i < largeSize; i++) 
        {
            sb.append('.');
        }
        largeString = sb.toString();

        // The same buffer is reused for the small payload; setLength(0) empties it but keeps its
        // capacity.
        sb.setLength(0);
        for (int i = 0; i < SMALL_SZ; i++) 
        {
            sb.append('.');
        }
        smallString = sb.toString();
        serverObject = new LisaServerObject()
        {
            private ServiceName sn = new ServiceName("localhost", NetConstants.getOurPort(), "tester");
            public ServiceName getServiceName() throws RemoteException
            {
            	// The host is refreshed on every call, so the name resolved at call time is the
            	// one returned.
            	sn.setHost( NetConstants.getOurHostName() );
                return sn;
            }
            public ClientBase getClient() throws RemoteException
            {
                return new ClientBase(){};
            }
            public String dumpThreads(String tag)
            throws RemoteException 
            {
                throw new UnsupportedOperationException("We don't need to support this.");
            }
            public String dumpHeap(String tag)
            throws RemoteException 
            {
                throw new UnsupportedOperationException("We don't need to support this.");
            }
            public String gc()
            throws RemoteException 
            {
                throw new UnsupportedOperationException("We don't need to support this.");
            }
        };
        ServerRequestHandler.registerTarget(serverObject);
    }
    
    /**
     * This is our battery of tests to run. It just runs all the various types.
     * @param  out   Where to send our output report.
     * @param  urls  A list of target LISA server URLs to test against. Note, we create a client for each and call them round robin.
     * @param  count Number of comms in each test.
     * @param  sleep A pause in milliseconds to sleep between calls.        
     */
    public void runTestBattery(PrintStream out, List<String> urls, int count, long sleep)
    throws RemoteException {
        out.println("URLS:");
        for (String url : urls) {
            out.println(url);
        }
        out.println("Running...");
        out.println();
        // Header columns: call count, small and large payload sizes, then elapsed millis for small
        // sync, small async, large sync and large async runs.
        out.println("Count\tSmSize\tLgSize\tSmSync\tSmAsync\tLgSync\tLgASync\n");
        
        out.print(String.valueOf(count) + "\t");

        out.print(String.valueOf(SMALL_SZ) + "\t");
        out.print(String.valueOf(largeString.length()) + "\t");
        
        // The four runs go in the header's column order; new clients are built for each run.
        long v = makeCalls(urls, count, true, false, sleep);
        out.print(String.valueOf(v) + "\t");
        v = makeCalls(urls, count, true, true, sleep);
        out.print(String.valueOf(v) + "\t");
        v = makeCalls(urls, count, false, false, sleep);
        out.print(String.valueOf(v) + "\t");
        v = makeCalls(urls, count, false, true, sleep);
        out.println(String.valueOf(v));
    }
    
    /**
     * This adjusts our internal buffers so that we conserve as much memory as we can.
     */
    public void cleanup()
    throws RemoteException 
    {
        // Only the large payload is released; smallString stays, so runTestBattery with small
        // calls still works afterwards but large calls would send null.
        largeString = null;
    }
    
    /**
     * Returns the elapsed millis with the requested sleep time taken out, e.g. 100 calls taking
     * 1500 ms with a 10 ms sleep give 1500 - 1000 = 500.
     */
    private long makeCalls(List<String> urls, int numCalls, boolean small, boolean async, long sleepBetween)
    throws RemoteException {
        // creates clients then does calls
        // we do numCalls calls RR to our urls
        
        BrokerServicesClient[] clients = makeClients(urls);
        
        long s = System.currentTimeMillis(); // system millis
        int index = 0;
        
        // make our number of calls
        for (int i=0; i < numCalls; i++) {
            // Clients are used round robin; an empty url list makes this index throw once numCalls
            // is above zero.
            BrokerServicesClient client = clients[index++]; // round robin
            String echo = small ? smallString : largeString;
            if (async) {
                client.sendOneWay(echo);
            } else {
                client.echoService(echo);
            }
            
            // handle the round robin
            if (index >= clients.length) {
                index = 0;
            }
            
            // handle sleep times
            if (sleepBetween > 0) {
                try { Thread.sleep(sleepBetween); } catch(InterruptedException iex) {  /* do nothing */ }
            }
        }
        long e = System.currentTimeMillis();
        // Subtracts the nominal sleep, not the real time slept, so an interrupted or overlong
        // sleep skews the result.
        return e-s-(numCalls * sleepBetween);
    }
    
    private BrokerServicesClient[] makeClients(List<String> urls) {
        BrokerServicesClient[] clients = new BrokerServicesClient[urls.size()];
        for (int i=0; i < urls.size(); i++) {
            clients[i] = new BrokerServicesClient(urls.get(i));
        }
        return clients;
    }
    
    private static void usage() {
        System.out.println("Options: -c count -nolocal -sz <largeBufferSize> *[-url <url>] -sleep <millis> -threaded"); 
        System.out.println("         -c count tells us how many transactions to execute (default 1000)");
        System.out.println("         -nolocal means we won't test intra-process communication (default we do)");
        System.out.println("         -sz <largeBufferSize> tells us how large a buffer to send when we do that part (default 16k)");
        System.out.println("         -s size of large buffer to use (default 16k)");
        System.out.println("         -url gives us a LISA Server URL to test against (opt)"); 
        System.out.println("         Give us as many -url parameters as you wish");
        System.out.println("         -sleep tells us you want to sleep between calls (default we do not sleep)");
        System.out.println("         -threaded use this when you want to run every url at the same time (default no)");
    }
    
    /**
     * Main program entry.
     */
    public static void main(String[] args) {
        // The Environment is built before anything else so later Environment and NetConstants
        // lookups find it.
        new Environment("NetTesting", 6);

        int count = 1000;
        int largeSize = 16*1024;
        boolean local = true;
        int sleep = 0;
        boolean threaded = false;

        List<String> urls = new ArrayList<String>();

        for (int i=0; i < args.length; i++) {
            String sw = args[i];
            if (sw.equalsIgnoreCase("-c")) {  // count
                // A switch that needs a value but comes last prints usage and exits with 255; an
                // unknown switch exits with 1.
                if (i+1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                // A value that is not an integer keeps the current default rather than failing.
                count = StrUtil.safeIntValue(s, count);
            } else if (sw.equalsIgnoreCase("-nolocal")) { // local
                local = false;
            } else if (sw.equalsIgnoreCase("-threaded")) {
                threaded = true;
            } else if (sw.equalsIgnoreCase("-sz")) {   // large size
                if (i+1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                largeSize = StrUtil.safeIntValue(s, largeSize);
            } else if (sw.equalsIgnoreCase("-sleep")) { // sleep
                if (i+1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                sleep = StrUtil.safeIntValue(s, 0);
            } else if (sw.equalsIgnoreCase("-url")) { // additional url
                if (i+1 == args.length) {
                    usage();
                    System.exit(255);
                }
                i++;
                String s = args[i];
                urls.add(s);
            } else {
                usage();
                System.exit(1);
            }
        }
        
        // The local server URL is added last, after any -url entries, so it is the last client in
        // the rotation.
        if (local) {
            urls.add(NetConstants.getOurServerBaseUri());
        }
        if (urls.isEmpty()) {
            usage();
            System.exit(1);
        }

        try {
            // Threaded mode gives every url its own thread and its own PerformanceTester, so each
            // url is measured on its own rather than round robin.
            if (threaded) {
                Thread[] threads = new Thread[urls.size()];
                for (int i=0; i < urls.size(); i++) {
                    threads[i] = new Thread(new RunThread(count, largeSize, sleep, urls.get(i)));
                    // Non-daemon threads keep the JVM alive until every test finishes, even after
                    // main returns.
                    threads[i].setDaemon(false);
                }
                for (int i=0; i < urls.size(); i++) {
                    threads[i].start();
                }
            } else {
                runTest(count, largeSize, sleep, urls);
            }
        } catch(RemoteException ex) {
            ex.printStackTrace(System.out);
            System.exit(1);
        }
        
    }
    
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
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Builds a fresh tester per call, so threads never share payload buffers or clients.
     */
    private static void runTest(int count, int largeSize, long sleep, List<String> urls)
    throws RemoteException {
        PerformanceTester pt = new PerformanceTester();
        pt.initialize(largeSize);
        pt.runTestBattery(System.out, urls, count, sleep);
        pt.cleanup();
    }
    
} // PerformanceTester
