/*
 * Raises an alert through the TimeAdvice base on each one-minute throughput observation. Repeated
 * autoFix calls escalate from warnings to ending the coordinator's test once more than five
 * minutes have passed since the first call. The coordinator is held weakly, so the advisor does
 * not keep it alive. The run name is read once, at construction.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.advice.TimeAdvice;

import java.lang.ref.WeakReference;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Respond to throughput events.
 */
public class CoordinatorEventAdvisor extends TimeAdvice {
	private WeakReference<Coordinator> coordRef;

	private String runName = null;

	/**
	 * -1 means autoFix has not run yet. The first call stores its time, and later calls measure
	 * against it; it is never reset.
	 */
	long firstTimeRemediateCalled = -1;

	protected static Log logger = LogFactory
			.getLog("com.obvelor.lisa.coordinator.CoordinatorEventAdvisor");

	/**
	 * The advisor.
	 * 
	 * @param c
	 *            coordinator
	 */
	protected CoordinatorEventAdvisor(Coordinator c) {
		super("CoordinatorEvent");
		coordRef = new WeakReference<Coordinator>(c);
		try {
			// Read once because the call is remote; on failure every message uses "unknown".
			runName = c.getRunName();
		} catch (RemoteException e) {
			runName = "unknown";
		}
	}

	@Override
	public void oneMinuteObservation(float percent) {
		String msg = String
				.format(ModuleCore.resources.get(
						"autogen.coordinator.CoordinatorEventAdvisor.str.1",
						runName), percent);
		this.raise(msg);
	}

	@Override
	public String getRecommendation() {
		return ModuleCore.resources
				.get("autogen.coordinator.CoordinatorEventAdvisor.str.0"); //$NON-NLS-1$
	}

	@Override
	public void autoFix() {
		long now = System.currentTimeMillis();
		if (firstTimeRemediateCalled < 0) {
			firstTimeRemediateCalled = now;
			logger
					.warn(ModuleCore
							.resources
							.get(
									"autogen.coordinator.CoordinatorEventAdvisor.str.2",
									runName)); //$NON-NLS-1$
		} else {
			// Example: a call at 4 minutes after the first only warns, while one after more than 5
			// minutes ends the test.
			if (now - firstTimeRemediateCalled > (5 * ONE_MINUTE)) {
				// five minute timeout expired: end the test
				logger
						.warn(ModuleCore
								.resources
								.get(
										"autogen.coordinator.CoordinatorEventAdvisor.str.4",
										runName));
				try {
					Coordinator c = coordRef.get();
					// Null once the coordinator has been garbage-collected, so there is nothing to
					// end.
					if (c != null) {
						c.endTest(true);
					}
				} catch (RemoteException re) {
					logger.warn("Error shutting down the test!");
				}

			} else {
				logger
						.warn(ModuleCore
								.resources
								.get(
										"autogen.coordinator.CoordinatorEventAdvisor.str.3",
										runName)); //$NON-NLS-1$
			}
		}
	}

}
