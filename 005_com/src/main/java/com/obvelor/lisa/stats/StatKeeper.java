package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.perfmgr.PerfInfo;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This keeper holds the statistical information about a test: 'global'
 * statistics like test run info, as well as 'by node' statistics like each
 * node's performance. Merging several StatKeepers's stats into one is done in
 * the static methods.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("IS")
public class StatKeeper implements TestEventListener, Serializable {
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.StatKeeper");

	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";

    @Deprecated
    public static void initPerfmon() {
    }

    private String testName;
    private TestRunInfo tri = new TestRunInfo(null);
    private Map<String, PerfInfo> nodes = new HashMap<String, PerfInfo>();
    private ReentrantLock nodesLock = new ReentrantLock();
    private static final long serialVersionUID = -1160317594516447849L;

    /**
     * Array indicating what test events we wish to see
     */
    private static final int[] filter = TestEvent.makeFilterGetOnly(new int[] { 11, 13, 50, 12, 18, 20, 5, 6, 7 });

    /**
     * Suite events we should capture
     */
    private static final int[] suiteFilter = TestEvent.makeFilterGetOnly(new int[] { 11, 13, 50, 12, 18, 20, 5, 6, 7 });

    /**
     * Test execution events we should capture
     * @return all events we should capture
     */
    public static int[] useThisFilter() {
        return filter;
    }

    /**
     * Suite events we should capture
     * @return all events we should capture
     */
    public static int[] useSuiteFilter() {
        return suiteFilter;
    }

    public StatKeeper() {
    }

    @Deprecated
    public StatKeeper(boolean ignored) {
    }

    public String getTestName() {
        return testName;
    }

    public TestRunInfo getTestRunInfo() {
        return tri;
    }

    public Map<String, PerfInfo> getNodePerfs() {
        return nodes;
    }

    public void testEvent(TestEvent e) {
        // The test name and run are bound once, by the first named event that is neither 6 nor 7;
        // later events never rebind them.
        if (testName == null && e.getTestName() != null) {
            // events 6 and 7 do not bind the test name
            if (e.getEventId() != TestEvent.EVENT_INSTANCEEND && e.getEventId() != TestEvent.EVENT_INSTANCESTART) {
                testName = e.getTestName();
                tri.bind(e.getTestRun());
            }
        }

        boolean normal = true;
        // Events 13 and 50 set normal to false and fall through into case 12, so all three end the
        // test through one call; a break added after 118 would drop the end-of-test record for
        // failed or aborted runs.
        switch (e.getEventId()) {

            case TestEvent.EVENT_EXECTIME:
                // The long description of event 18 must hold a decimal integer; anything else
                // throws NumberFormatException out of testEvent before the run info or node stats
                // change.
                int howLong = Integer.parseInt(e.getLongDesc());
                tri.nodeExecTime(howLong);
                handleNodePerf(e.getShortDesc(), howLong);
                break;

            case TestEvent.EVENT_ERROR:
                tri.nodeFailed();
                break;

            case TestEvent.EVENT_INSTANCEEND:
                tri.instanceEnded();
                break;

            case TestEvent.EVENT_START:
                tri.testStarted();
                break;

            case TestEvent.EVENT_ABEND:
            case TestEvent.EVENT_ABORT:
                normal = false;

            case TestEvent.EVENT_NORMALEND:
                tri.testEnded(normal);
                break;

            // normal is always still true here, because only cases 13 and 50 clear it and both
            // leave through case 12.
            case TestEvent.EVENT_TESTENDED:
                if (tri != null) {
                    tri.testEnded(normal);
                }
                break;

            case TestEvent.EVENT_INSTANCESTART:
                tri.instanceStarted();
                break;
        }
    }

    /**
     * The lock covers only the map lookup and the insert, not the sample. Both happen in one hold
     * of the lock, so a new PerfInfo is put only if no other thread has put one for the node.
     */
    private void handleNodePerf(String nodeName, int execTime) {
        lockNodes();
        PerfInfo npi;
        try {
            npi = nodes.get(nodeName);
            if (npi == null) {
                npi = new PerfInfo();
                npi.setKey(nodeName);
                npi.setType("node");
                npi.setOrdinal(System.currentTimeMillis());
                nodes.put(nodeName, npi);
            }
        } finally {
            unlockNodes();
        }
        npi.sample(execTime);
    }

    private void unlockNodes() {
        nodesLock.unlock();
    }

    private void lockNodes() {
        nodesLock.lock();
    }

    /**
     * Combines information captured by various stat keepers into one.
     * @param sks
     *            set of stat keepers we want to use to build a picture of what
     *            went on.
     * @return StatKeeper object holding the merged information
     */
    public static StatKeeper mergeStatKeepers(Set<StatKeeper> sks) {
        // Merging reads each keeper's nodes under that keeper's lock; the run info is cloned and
        // merged without any lock.
        StatKeeper sk = new StatKeeper();
        synchronized (sk) {
            if (sks.size() == 0) {
                return sk;
            }

            // get one sample record so we can get static tags from it, like
            // test name
            sk.testName = sks.iterator().next().testName;

            sk.tri = mergeTestRunInfos(sks);
            sk.nodes = mergePerfInfosByNode(sks);
        }
        return sk;
    }

    /**
     * Returns null when no keeper has run info. The first non-null one is cloned so that merging
     * never changes a source keeper.
     */
    private static TestRunInfo mergeTestRunInfos(Set<StatKeeper> sks) {
        TestRunInfo summ = null;
        for (StatKeeper sk : sks) {
            TestRunInfo tri = sk.getTestRunInfo();
            if (tri != null) {
                if (summ == null) {
                    summ = (TestRunInfo) tri.clone();
                } else {
                    summ.mergeIn(tri);
                }
            }
        }
        return summ;
    }

    /**
     * Nodes are matched by PerfInfo.getName() and not by the map key. Each first sighting is
     * cloned so the source PerfInfo objects stay unchanged.
     */
    private static Map<String, PerfInfo> mergePerfInfosByNode(Set<StatKeeper> sks) {
        Map<String, PerfInfo> summByNode = new HashMap<String, PerfInfo>();
        for (StatKeeper sk : sks) {
            sk.lockNodes();
            try {
                for (PerfInfo pi : sk.getNodePerfs().values()) {
                    PerfInfo summPI = summByNode.get(pi.getName());
                    if (summPI == null) {
                        summPI = (PerfInfo) pi.clone();
                        summByNode.put(pi.getName(), summPI);
                    } else {
                        summPI.mergeIn(pi);
                    }
                }
            } finally {
                sk.unlockNodes();
            }
        }
        return summByNode;
    }

    @Override
    public String toString() {
        return ModuleLegacy.resources.get("autogen.stats.StatKeeper.str.0", new Object[] { testName, tri, nodes });
    }
}
