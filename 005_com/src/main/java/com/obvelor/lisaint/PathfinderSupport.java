/*
 * Links test runs to Pathfinder tracking, which is active only when the lisa.pathfinder.on
 * property allows it and the environment is not L2w. A record is bracketed by startTracking, which
 * drops the stored holder and, for version 2 test cases, installs the agent tracking socket, and
 * stopTracking, which gets the Integrator through getLastPathHolder, hands it to
 * IntegratorProcessor and, for version 2, uninstalls the socket in a finally block. The PathHolder
 * lives in the TestExec state under one key, so every lookup within a record shares it. Broker
 * start-up and the broker port report share the static brokerRunning flag.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.BrokerMarker;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisaint.agent.AgentIntegrator;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Support class to allow for PathFInder 1 and 2 to function in LISA's processing of records
 */
public class PathfinderSupport
{
    private static Log log = LogFactory.getLog("com.obvelor.lisaint.PathfinderSupport");

    /**
     * State key for the current record's PathHolder; startTracking removes it so the next lookup
     * builds a fresh holder.
     */
    private static final String LAST_TXN = "lisa_last_pftxn";
    /**
     * These are read once at class load, so later changes to the system properties have no effect;
     * the second argument of each call is the fallback handed to StrUtil, such as 250 for the
     * wait.
     */
    private static final boolean ON = StrUtil.safeBooleanValue(System.getProperty("lisa.pathfinder.on"), true);
    private static final boolean BROKER = StrUtil.safeBooleanValue(System.getProperty("lisa.pathfinder.broker"), false);
    private static final int WAIT = StrUtil.safeIntValue(System.getProperty("lisa.pathfinder.wait"), 250);
    /**
     * Set only by a successful startBroker and read by stopBroker and getBrokerPort; nothing in
     * this class resets it.
     */
    private static boolean brokerRunning;

    public static void setDataSource(DataSource ds, String[] dbinfo)
    {
        BrokerMarker.setDataSource(ds, dbinfo);
    }

    /**
     * Returns the configured wait used when waiting for a transaction frame to complete.
     * 
     * @return wait value
     */
    public static int getWait()
    {
        return WAIT;
    }

    /**
     * When true, startBroker binds to localhost instead of the configured host.
     */
    private static boolean local = false;

    public static void setLocal(boolean local)
    {
        PathfinderSupport.local = local;
    }

    static
    {
        // Publishes the temp directory as the lisa.tmpdir system property on class load, whether
        // or not Pathfinder is on.
        String path = Environment.getTempDir().getAbsolutePath();
        System.setProperty("lisa.tmpdir", path);

        if (isOn())
        {
            TestRegistry reg = Environment.getTestRegistry();
            if (reg == null)
            {
                log.warn("PathfinderSupport: Cannot get Test Registry");
            }
            else
            {
                try
                {
                    // A null or zero port means no broker is registered, so the broker connection
                    // is left unchanged; any failure here is logged and does not stop the class
                    // from loading.
                    Integer brokerPort = reg.getBrokerPort();
                    if (brokerPort != null && brokerPort.intValue() != 0)
                    {
                        ServiceName svcName = new ServiceName(Environment.getTestRegistryFullName());
                        svcName.setPort(brokerPort);
                        String brokerUrl = svcName.getBaseURI();
                        JMSConnectionConstants.setBrokerConnection(brokerUrl);
                    }
                }
                catch (Exception e)
                {
                    log.error("Error setting broker URL: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Internal holder class of possible values used by the case of PF 2.0 when we might have a
     * TransactionFrame that needs to be waited for before being converted to an Integrator.
     */
    public static class PathHolder
    {
        /**
         * On creation tf is set for version 2 when a node is given, and i for version 1;
         * getIntegratorFromHolder later fills i from tf once the frame completes.
         */
        public TransactionFrame tf;
        public Integrator i;
    }

    public static boolean isPathfinderAgentBased(TestExec ts)
    {
        TestCase tc = ts.getTestCase();
        // Only version 2 counts as agent based; isPathfinderOn treats version 0 as off and
        // getLastPathHolder sends every other version down the response-based path.
        return (tc != null && tc.getPathfinderVersion() == 2);
    }

    public static final boolean isOn()
    {
        // L2w environments turn Pathfinder off even when the property enables it.
        return ON && !Environment.isL2w();
    }

    public static final boolean isEmbeddedBroker()
    {
        return BROKER;
    }

    public static void setIsBrokerProcess()
    {
        AgentInfo2.setInBrokerProcess();
    }

    public static boolean startBroker()
    {
        if (!isOn())
        {
            log.debug("Request to start the PF broker denied b/c we are turned off.");
            return false;
        }

        String host = local ? "localhost" : Environment.getProperty("lisa.pathfinder.broker.host", "0.0.0.0");
        String url = "tcp://" + host + ":" + Environment.getProperty("lisa.pathfinder.broker.port", "61616") + "";
        String db = Environment.getProperty("lisa.pathfinder.broker.db", "");

        log.info("Starting pathfinder broker on " + url);
        try
        {
            BrokerMarker.startBroker(url, db);
            // brokerRunning is set only after BrokerMarker.startBroker returns without throwing,
            // so a failed start leaves getBrokerPort reporting 0.
            brokerRunning = true;
            return true;
        }
        catch (Exception e)
        {
            log.error("Error starting Broker: " + e.getMessage(), e);
            return false;
        }
    }

    public static void stopBroker()
    {
        if (isOn() && brokerRunning)
        {
            log.info("Shutting down the Pathfinder Broker");
        }
    }

    public static void startTracking(TestExec ts, TestNode n)
    {
        if (!isPathfinderOn(ts, n))
            return;

        // Dropping the previous holder makes getLastPathHolder create and mark a new transaction
        // for this record instead of reusing the last one.
        ts.removeState(LAST_TXN);
        if (isPathfinderAgentBased(ts))
        {
            AgentIntegrator.installTrackingSocket(false);
        }
    }

    /**
     * Call this at the end of a record, or whenever you want to stop tracking.<br>
     * This does everything that getLastAgentIntegrator does, excepts it also uninstruments the Agent IF we
     * are running PF 2.
     * 
     * @param ts test exec
     * @param n test node (may be null)
     * @return processed valid LIK?
     * @see PathfinderSupport#getLastAgentIntegrator(TestExec, TestNode)
     */
    public static boolean stopTracking(TestExec ts, TestNode n)
    {
        if (!isPathfinderOn(ts, n))
            return false;

        try
        {
            // This repeats the isPathfinderOn check and may mark the transaction now if no holder
            // was stored yet.
            Integrator i = getLastAgentIntegrator(ts, n);
            if (i == null)
                return false;

            // okay we have an Integrator, we can analyze it
            // and add it to the map, create the transaction etc.
            log.debug("We have an Integrator we are going to process for LIK");
            IntegratorProcessor ip = new IntegratorProcessor(ts, i);
            return ip.process();
        }
        finally
        {
            // Runs even when no Integrator was found or processing threw, so the tracking socket
            // installed by startTracking does not stay in place.
            if (isPathfinderAgentBased(ts))
            {
                AgentIntegrator.uninstallTrackingSocket(false);
            }
        }
    }

    public static Integrator getLastAgentIntegrator(TestExec ts, TestNode n)
    {
        PathHolder ph = getLastPathHolder(ts, n);
        if (ph == null)
            return null;
        return ph.i;
    }

    public static PathHolder getLastPathHolder(TestExec ts, TestNode n)
    {
        if (!isPathfinderOn(ts, n))
            return null;

        // The holder is created at most once per record; later calls reuse it and only retry
        // building the Integrator.
        PathHolder ph = (PathHolder) ts.getStateObject(LAST_TXN);
        if (ph == null)
        {
            ph = new PathHolder();
            // The holder is stored before it is filled, so a failed mark leaves an empty holder
            // that later calls reuse rather than marking again.
            ts.setStateValue(LAST_TXN, ph, false);

            if (isPathfinderAgentBased(ts))
            {
                // Marking needs the node's name, so a null node leaves tf null and callers get a
                // null Integrator.
                if (n == null)
                {
                    log.error("Should not have a null TestNode object when we need to mark.");
                }
                else
                {
                    ph.tf = markTransaction(ts, n);
                }
            }
            else
            {
                // PF1: read the integrator out of the last response
                ph.i = PathfinderOneSupport.getPF1IntegratorFromResponse(ts.getLastResponse());
            }
        }

        // we ensure that we have an integrator for the caller
        getIntegratorFromHolder(ph);
        return ph;
    }

    public static Integrator getIntegratorFromHolder(PathHolder ph)
    {
        if (ph == null)
            return null;
        // A cached Integrator is returned without waiting again.
        if (ph.i != null)
            return ph.i;
        if (ph.tf == null)
            return null;
        // in the case where the transaction comes in NOT completed normally, we
        // want to ensure the integrator is at least partially set
        if (ph.tf.waitForComplete(WAIT))
        {
            // Only an Integrator built from a completed frame is cached in the holder.
            ph.i = AgentIntegrator.makeIntegrator(ph.tf);
            return ph.i;
        }
        else
        {
            // When the frame does not complete within WAIT, a partial Integrator is built and
            // returned but not cached, so each later call waits again and builds a new one.
            return AgentIntegrator.makeIntegrator(ph.tf);
        }
    }

    private static boolean isPathfinderOn(TestExec ts, TestNode n)
    {
        if (Environment.isL2w())
            return false;
        // A quiet node switches tracking off for that step only; a null node does not.
        if (!isOn() || (n != null && n.isQuiet()))
            return false;

        TestCase tc = ts.getTestCase();
        if (tc == null || tc.getPathfinderVersion() == 0)
            return false;

        // Version 2 also needs the agent integration to be available; version 1 reads from the
        // last response and needs nothing more.
        if (tc.getPathfinderVersion() == 2)
        {
            if (!AgentIntegrator.isAvailable())
                return false;
        }
        return true;
    }

    private static TransactionFrame markTransaction(TestExec ts, TestNode n)
    {
        Object[] args = { ts.getLastRequest() };
        Object result = ts.getLastResponse();
        // For example, a 12 ms response time gives a duration of 12,000,000 for the client
        // transaction.
        long duration = ts.getLastNodeResponseTime() * 1000000L; // convert stored ms to
                                                                 // nanosecond

        Map<String, String> runInfo = new HashMap<String, String>();
        runInfo.put("run", ts.getRun());
        runInfo.put("simName", ts.getSimName());
        runInfo.put("instance", String.valueOf(ts.getInstance()));
        runInfo.put("test_name", ts.getTestCase().getName());
        runInfo.put("test_id", ts.getTestCase().getId());
        runInfo.put("test_meta", ts.getTestCase().getMeta().toString());

        // The frame is keyed by the execution's unique id and carries the run details, the last
        // request as its single argument and the last response as its result.
        TransactionFrame frame = AgentIntegrator.addClientTransaction(ts.getUniqueId(), runInfo, null, n.getName(), args, result, duration);
        return frame;
    }

    public static Integer getBrokerPort()
    {
        if (isOn() && brokerRunning)
        {
            return JMSConnectionConstants.getBrokerPort();
        }
        // Returns 0 both when Pathfinder is off and when this process has not started the broker.
        return 0;
    }

}
