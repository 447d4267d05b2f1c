package com.obvelor.lisa.jms.mq;

import com.ibm.mq.MQQueueManager;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;

/**
 * this class takes care of destroying the
 * {@link MQQueueManager} stored in state.
 */
public class MQQManagerManager extends ManagedState {

	private MQQueueManager manager = null;

	/**
	 * disconnect the {@link MQQueueManager}.
	 */
	@Override
	public void destroy(TestExec ts) {
		// A manager passed in from a parent test belongs to that test, which disconnects it.
		if (ts.isPassedFromParentTest()) {
			return;
		}
		if (manager != null) {
			try {
				// Disconnect errors are ignored so teardown of the other state goes on.
				manager.disconnect();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * @return the manager
	 */
	public MQQueueManager getManager() {
		return manager;
	}

	/**
	 * @param manager
	 *            the manager to set
	 */
	public void setManager(MQQueueManager manager) {
		this.manager = manager;
	}

}
