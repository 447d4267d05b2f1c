package com.obvelor.lisa.stats;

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
 * Splits out all the counting and tallying of test events into run and
 * per-node statistics.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("IS")
public class StatKeeper implements TestEventListener, Serializable {

	private static Log cat = LogFactory
			.getLog("com.obvelor.lisa.stats.StatKeeper");
	private String testName;
	private TestRunInfo tri = new TestRunInfo(null);
	private Map<String, PerfInfo> nodes = new HashMap<String, PerfInfo>();
	private ReentrantLock nodesLock = new ReentrantLock();

	private static final long serialVersionUID = -1160317594516447849L;

	public StatKeeper( boolean usePerfmon ) {
		if ( usePerfmon ) {
			initPerfmon();
		}
	}
	
	public static void initPerfmon() {
	}

	/**
	 * Flag (use this filter) for TestEvents to pick out only the interesting events for
	 * STatKeeper.
	 */
	private static final int[] filter = TestEvent.makeFilterGetOnly(new int[] {
			11, 13, 50, 12, 18, 20, 5});

	/**
	 * Call to get the flag of interesting events for setting it up with the event company.
	 * @return int[] array of flags
	 */
	public static int[] useThisFilter() {
		return filter;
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

		if (cat.isDebugEnabled()) {
			cat.debug("got event id " + e.getEventId() + " ( " + e.getEvent()
					+ " ) " + e);
			cat.debug(tri);
		}

		// The run is bound once, from the first event that carries a test name, as "name-run".
		if (this.testName == null && e.getTestName() != null) {
			this.testName = e.getTestName();
			tri.bind(testName + "-" + e.getTestRun());
		}
		boolean normal = true;
		switch (e.getEventId()) {
		case 5:
			if (tri != null) {
				tri.testEnded();
			}
			break;

		case 11:
			tri.instanceStart();
			break;

		case 13:
		// Ids 13 and 50 fall through to 12 with normal set to false, ending the instance
		// abnormally.
		case 50:
			normal = false;
			// no break
		case 12:
			tri.instanceEnd(normal);
			break;

		case 18: {
			// The long description must hold an integer time; otherwise NumberFormatException
			// escapes this listener.
			int howLong = Integer.parseInt(e.getLongDesc());
			tri.nodeExecTime(howLong);
			handleNodePerf(e.getShortDesc(), howLong);
		}
			break;

		case 20:
			tri.nodeFailed();
			break;

		default:
		}

	}

	private void handleNodePerf(String nodeName, int execTime) {
		PerfInfo npi;
		lockNodes();
		// The lock covers only the map access; the lookup and the insert share one hold of it, so
		// a new entry is put only if no other thread has put one.
		try {
			npi = (PerfInfo) nodes.get(nodeName);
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

	public static StatKeeper mergeStatKeepers(Set<StatKeeper> stats) {
		// An empty set yields a keeper with no test name, empty nodes and a fresh TestRunInfo.
		StatKeeper sk = new StatKeeper(false);
		synchronized (sk) {
			if (stats.size() == 0) {
				return sk;
			} else {
				sk.testName = stats.iterator().next().testName;
				// The first non-null TestRunInfo is cloned before merging, so the source keepers
				// are left unchanged.
				sk.tri = mergeTestRunInfos(stats);
				sk.nodes = mergePerfInfosByNode(stats);
			}

		}
		return sk;
	}

	private static TestRunInfo mergeTestRunInfos(Set<StatKeeper> stats) {
		TestRunInfo summ = null;
		for (StatKeeper sk : stats) {
			TestRunInfo tri = sk.getTestRunInfo();
			if (tri == null) {
				continue;
			}
			if (summ == null) {
				summ = (TestRunInfo) tri.clone();
			} else {
				summ.mergeIn(tri);
			}

		}

		return summ;
	}

	private static Map<String, PerfInfo> mergePerfInfosByNode(
			Set<StatKeeper> stats) {
		Map<String, PerfInfo> summByNode = new HashMap<String, PerfInfo>();

		for (StatKeeper sk : stats) {
			// Each keeper's node map is locked while read so its contents are stable during the
			// merge.
			sk.lockNodes();
			try {
				for (PerfInfo perfInfo : sk.getNodePerfs().values()) {
					PerfInfo summPI = null;
					summPI = (PerfInfo) summByNode.get(perfInfo.getName());
					if (summPI == null) {
						summPI = (PerfInfo) perfInfo.clone();
						summByNode.put(perfInfo.getName(), summPI);
					} else {
						summPI.mergeIn(perfInfo);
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
		return "StatKeeper [testName=" + testName + ", tri=" + tri
				+ ", nodes=" + nodes + "]";
	}

}
