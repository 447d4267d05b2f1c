package com.obvelor.lisa.history;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestEvent;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHistoryWriteSupport {
	protected final int maxErrors;
	protected final boolean includeWarnings;

	protected final AtomicInteger warningCount = new AtomicInteger(0);
	protected final AtomicInteger errorCount = new AtomicInteger(0);

	private transient boolean calledOverloaded = false;

	protected final Coordinator coord;
	private static Log logger = LogFactory.getLog("com.obvelor.lisa.history.AbstractWriteSupport");

	public AbstractHistoryWriteSupport(Coordinator coord, int maxErrors) {
		this.maxErrors = maxErrors;
		this.coord = coord;
		this.includeWarnings = true;
	}

	public AbstractHistoryWriteSupport(Coordinator coord, int maxErrors, boolean includeWarnings) {
		this.maxErrors = maxErrors;
		this.coord = coord;
		this.includeWarnings = includeWarnings;
	}

	/**
	 * The count that is returned includes the current event, so a caller comparing it against
	 * maxErrors sees the limit reached on the event that hits it. Example: two errors counted
	 * before and a third arriving gives 3, because the third was already counted
	 * above.
	 */
	protected int processErrorsAndWarnings(TestEvent ev, boolean includeWarnings) {
		// event id 41 is a warning, everything else counts as an error
		if (ev.getEventId() == TestEvent.EVENT_WARNING) {
			warningCount.incrementAndGet();
		} else {
			errorCount.incrementAndGet();
		}
		if (includeWarnings) {
			return /*include warnings*/(warningCount.get()) + (errorCount.get());
		} else {
			return (errorCount.get());
		}
	}

	// The flag is checked and set together under the lock, so only one thread
	// logs the banner and calls endTest.
	private synchronized boolean claimOverload() {
		if (calledOverloaded) {
			return false;
		}
		calledOverloaded = true;
		return true;
	}

	/**
	 * Only the first call logs the banner and ends the test; calls after calledOverloaded is set
	 * do nothing.
	 */
	protected void errorOverloadStopTest() {
		if (claimOverload()) {
			logger.fatal("**********************************************************************************************");
			logger.fatal("* The maximum error count (" + this.maxErrors + ") was exceeded" + (includeWarnings ? "; this includes warnings" : "") + ".  Stopping the test!!!");
      logger.fatal("* The maximum error limit is configured in the staging document's default report,");
      logger.fatal("* where you can increase the limit if this volume of errors is expected behavior.");
			logger.fatal("**********************************************************************************************");
			try {
				coord.endTest(true);
			} catch (RemoteException e) {
				logger.error("Could not ask coordinator to end the test?", e);
			}
		}
	}

}
