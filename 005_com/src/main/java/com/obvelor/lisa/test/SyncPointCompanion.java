package com.obvelor.lisa.test;

import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the instances of a test wait for each other before some steps: each parameter names a
 * step (key) and how long to wait at most in milliseconds (value, empty for no limit). An
 * instance that reaches such a step waits until every running instance has reached it.
 */
public class SyncPointCompanion extends SimpleCompanion {

	private static final long serialVersionUID = 1L;

	private static final class Point {
		int arrived;
		long generation;
	}

	private static final Map<String, Point> POINTS = new HashMap<String, Point>();

	@Override
	public String getTypeName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void testStarting(ParameterList params, TestExec ts) {
	}

	@Override
	protected void testEnded(ParameterList params, TestExec ts) {
	}

	/**
	 * Waits at the sync points the test's companions define for the step, if any.
	 */
	public static void processSyncPoints(TestExec ts, TestNode node) throws InterruptedException {
		TestCase tc = ts.getTestCase();
		if (tc == null || node == null || node.getName() == null)
			return;
		for (CompanionInterface c : tc.getCompanions()) {
			if (!(c instanceof SyncPointCompanion) || !c.isEnabled())
				continue;
			Parameter p = ((SyncPointCompanion) c).getParameters().getParameter(node.getName());
			if (p != null)
				waitAt(ts, tc.getId() + "/" + node.getName(), StrUtil.safeIntValue(ts.parseInState(p.getValue()), 0));
		}
	}

	private static void waitAt(TestExec ts, String key, long timeoutMillis) throws InterruptedException {
		Point point;
		synchronized (POINTS) {
			point = POINTS.get(key);
			if (point == null) {
				point = new Point();
				POINTS.put(key, point);
			}
		}
		synchronized (point) {
			long gen = point.generation;
			point.arrived++;
			int parties = Math.max(1, Instance.getRunningInstances());
			if (point.arrived >= parties) {
				point.arrived = 0;
				point.generation++;
				point.notifyAll();
				return;
			}
			long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
			while (gen == point.generation && !ts.isStopSoon()) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				point.wait(Math.min(left, 1000L));
			}
			if (gen == point.generation) {
				point.arrived--;
				ts.warn(key, "Stopped waiting at the sync point");
			}
		}
	}
}
