package com.obvelor.lisa.stats;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.List;

/**
 * A special subclass designed to listen for a range of steps (or a single step) and to compute total response time and
 * total bandwidth for that step/range for later reporting.
 */
class AggregateTransEventListener implements TestEventListener {

	/**
	 * The listener is registered only for events 15, 18 and 19, which are the only ids testEvent
	 * acts on.
	 */
	private static int[] FILTER = TestEvent.makeFilterGetOnly(new int[] { TestEvent.EVENT_NODEEXEC, TestEvent.EVENT_EXECTIME, TestEvent.EVENT_BANDWIDTH });

	/** not well-named; actually refers to step name. */
	private String aggName;
	private String start;
	private String[] steps;
	private String end;
	private transient TestExec ts;

	private long respTime;
	private long bandwidth;

	/**
	 * ctor.
	 */
	public AggregateTransEventListener(TestExec ts, String aggName, String start, List steps, String end) {
		this.ts = ts;
		this.aggName = aggName;
		this.start = start;

		this.steps = (String[]) steps.toArray(new String[steps.size()]);

		this.end = end;

		ts.getTestEventMgr().addListener(this, FILTER, true);
	}

	/**
	 * Override of the standard test event handler.
	 */
	public void testEvent(TestEvent e) {
		// A null short description becomes a string that can be compared with equals without a
		// null check.
		String source = StrUtil.safeString(e.getShortDesc());
		int id = e.getEventId();

		// event 15 on the starting step resets the totals
		if (id == TestEvent.EVENT_NODEEXEC && source.equals(start)) {
			bandwidth = 0;
			respTime = 0;
			// Re-raises the start event under the aggregate name so the range shows up as one
			// step.
			ts.raiseEvent(TestEvent.EVENT_NODEEXEC, aggName, e.getLongDesc(), true, false, aggName, null);
			return;
		}

		// events 18 (response time) and 19 (bandwidth) are summed over the participating steps
		if ((id == TestEvent.EVENT_EXECTIME || id == TestEvent.EVENT_BANDWIDTH)
				&& (source.equals(start) || source.equals(end) || StrUtil.isStringInStrings(source, steps, false))) {
			// A long description that is not a number counts as zero.
			int value = StrUtil.safeIntValue(e.getLongDesc(), 0);
			long aggvalue;

			if (id == TestEvent.EVENT_EXECTIME) {
				respTime += value;
				aggvalue = respTime;
			} else {
				bandwidth += value;
				aggvalue = bandwidth;
			}

			// Only the end step publishes the running total; totals from earlier steps stay
			// internal until then.
			if (source.equals(end))
				ts.raiseEvent(id, aggName, String.valueOf(aggvalue), true, false, aggName, null);
		}

	}

}
