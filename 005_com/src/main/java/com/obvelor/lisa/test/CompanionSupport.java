package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the companions of a test case when an execution starts and when it ends.
 */
public final class CompanionSupport {

	private static final Log cat = LogFactory.getLog(CompanionSupport.class);

	@NonNls
	private static final String COMPANION = "Companion";

	@NonNls
	static final String STARTING = "STARTING";
	@NonNls
	static final String ENDED = "ENDED";

	private CompanionSupport() {
	}

	/**
	 * The prefix of a companion's log message: "[STARTING] " or "[ENDED HOOK] ".
	 */
	private static String marker(String execType, CompanionInterface c) {
		return "[" + execType + (c instanceof Hook ? " " + Hook.HOOK_TYPE.HOOK : "") + "] ";
	}

	private static List<CompanionInterface> companions(TestExec ts) {
		TestCase tc = ts.getTestCase();
		if (tc == null || tc.getCompanions() == null)
			return new ArrayList<CompanionInterface>();
		return new ArrayList<CompanionInterface>(tc.getCompanions());
	}

	private static String nameOf(CompanionInterface c) {
		if (c.getName() != null)
			return c.getName();
		try {
			return c.getTypeName();
		} catch (Exception e) {
			return c.getClass().getName();
		}
	}

	/**
	 * Calls testStarting on every enabled companion, in the order of the test case. A companion
	 * that fails is reported as a failure event and the others still start.
	 */
	public static void signalTestStarting(TestExec ts) {
		for (CompanionInterface c : companions(ts)) {
			if (!c.isEnabled())
				continue;
			try {
				c.testStarting(ts);
				if (c instanceof CompanionBase) {
					CompanionBase cb = (CompanionBase) c;
					if (cb.isLogLongMsg() && cb.getLongMsg() != null)
						ts.log(nameOf(c), marker(STARTING, c) + cb.getLongMsg());
				}
			} catch (Throwable tw) {
				cat.error("Companion " + nameOf(c) + " failed to start", tw);
				ts.raiseEvent(TestEvent.EVENT_ERROR, COMPANION + " " + nameOf(c), tw.toString(), false);
			}
		}
	}

	/**
	 * Calls testEnded on every enabled companion, in reverse order.
	 */
	public static void signalTestEnded(TestExec ts) {
		List<CompanionInterface> l = companions(ts);
		for (int i = l.size() - 1; i >= 0; i--) {
			CompanionInterface c = l.get(i);
			if (!c.isEnabled())
				continue;
			try {
				c.testEnded(ts);
				if (c instanceof CompanionBase) {
					CompanionBase cb = (CompanionBase) c;
					if (cb.isLogLongMsg() && cb.getLongMsg() != null)
						ts.log(nameOf(c), marker(ENDED, c) + cb.getLongMsg());
				}
			} catch (Throwable tw) {
				cat.error("Companion " + nameOf(c) + " failed to end", tw);
				ts.raiseEvent(TestEvent.EVENT_ERROR, COMPANION + " " + nameOf(c), tw.toString(), false);
			}
		}
	}
}
