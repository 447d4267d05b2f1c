/*
 * On commit, polls a wrapped job through reflection every 10 ms until it is no longer active, is
 * dead, or the commit delay runs out. If the job is still active and not dead at that point, it
 * marks the root transaction frame incomplete. isEmpty always reports false, and commit always
 * returns null.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.ThreadUtils;

public class TibcoJobWaiter extends AbstractAccumulator {

	/**
	 * Read from the rules under this key, with 1000 passed as the default; each instance copies it
	 * at construction.
	 */
	public static long s_commitDelay = Rules.getLong("TRANSACTION_THREADED_COMPLETION_TIMEOUT", 1000);

	private Wrapper m_job;
	private TransactionFrame m_root;
	private long m_commitDelay;

	public TibcoJobWaiter(Wrapper job, TransactionFrame root) {
		m_job = job;
		m_root = root;
		m_commitDelay = s_commitDelay;
	}

	public void setCommitDelay(long commitDelay) {
		m_commitDelay = commitDelay;
	}

	public boolean isEmpty() {
		return false;
	}

	public String commit() {
		// The delay is split into 10 ms steps, so 1000 allows up to 100 sleeps, and a delay under
		// 10 allows none.
		for (int i=0; i<(m_commitDelay/10) && isActive() && !isDead(); i++) {
			ThreadUtils.sleep(10);
		}
		if (isActive() && !isDead()) {
			m_root.setIncomplete(true);
		}
		return null;
	}

	private boolean isActive() {
		// The job must expose no-argument isActive and isDead methods that return Boolean.
		return ((Boolean) m_job.invoke("isActive")).booleanValue();
	}

	private boolean isDead() {
		return ((Boolean) m_job.invoke("isDead")).booleanValue();
	}
}
