package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class that handles the assembly and persistence of transactions.
 *
 */
public class TransactionArchival {
	private static long TRANSACTION_BUFFER_SIZE = Rules.getLong("TRANSACTION_BUFFER_SIZE", 100L);
	private static long TRANSACTION_MAX_BUFFER_SIZE = Rules.getLong("TRANSACTION_MAX_BUFFER_SIZE", 10000L);
	private static long TX_ASSEMBLY_EXPIRY = Rules.getLong("TRANSACTION_ASSEMBLY_EXPIRY", 30000L);

	private static final Log s_logger = Log.getLogger(TransactionArchival.class.getName());
	private static final List s_archivalArea = Collections.synchronizedList(new LinkedList());

	private static long s_lastFlush = 0L;
	private static boolean s_forceFlush = false;
	private static boolean s_forceClear = false;
	private static boolean s_showWarn = true;

	static {
		// Values below these thresholds are still used as set; only a warning is logged.
		if (TRANSACTION_BUFFER_SIZE < 10L) {
			s_logger.warn("TRANSACTION_BUFFER_SIZE is set to " + TRANSACTION_BUFFER_SIZE + ". Minimum recommended value is 10.");
		}
		if (TRANSACTION_MAX_BUFFER_SIZE < 100L) {
			s_logger.warn("TRANSACTION_MAX_BUFFER_SIZE is set to " + TRANSACTION_MAX_BUFFER_SIZE + ". Minimum recommended value is 100.");
		}

		// Start flushing thread
		Thread t = new Thread("TX Assembly Flusher") {
			public void run() {
				int lastSize = 0;
				while (true) {
					try {
						List clone = new LinkedList();
						synchronized (s_archivalArea) {
							// Logs only when the buffer has grown since the previous pass, to
							// avoid repeating the same count every 100 ms.
							if (s_archivalArea.size() > lastSize) {
								s_logger.dev("Waiting to persist " + s_archivalArea.size() + " transactions");
							}
							if ((s_archivalArea.size() >= TRANSACTION_BUFFER_SIZE) || s_forceClear || s_forceFlush || (s_lastFlush < (System.currentTimeMillis() - TX_ASSEMBLY_EXPIRY))) {
								// A forced clear takes priority over a forced flush: if both are
								// set, the buffer is discarded and nothing is persisted.
								if (!s_forceClear) {
									clone.addAll(s_archivalArea);
								}
								s_archivalArea.clear();
								s_lastFlush = System.currentTimeMillis();
								s_forceFlush = false;
								s_forceClear = false;
							}
							// Recorded under the lock so the next pass compares against the
							// post-flush size.
							lastSize = s_archivalArea.size();
						}
						if (clone.size() > 0) {
							PersistManager.persistTransactions(clone);
						}
						// At or above the hard cap the pause is skipped so the backlog drains
						// faster.
						if (s_archivalArea.size() < TRANSACTION_MAX_BUFFER_SIZE) {
							// No need to sleep if we have bigger problems, like the buffer is getting bigger than max size
							Thread.sleep(100L);
						}
					} catch (Exception e) {
						s_logger.error("Flushing error", e);
					}
				}
			}
		};
		t.setPriority(Thread.MAX_PRIORITY);
		t.setDaemon(true);
		// Starting the flush thread
		t.start();
	}

	/**
	 * Adds a root transaction frame (transaction) to the buffer.
	 * 
	 * @param rootFrame the root transaction frame (transaction)
	 */
	public static synchronized void bufferTransaction(TransactionFrame rootFrame) {
		// At the cap new transactions are dropped rather than blocking the caller; the warning is
		// logged once until an add succeeds again.
		if (s_archivalArea.size() >= TRANSACTION_MAX_BUFFER_SIZE) {
			if (s_showWarn) {
				s_logger.warn("We have exceeded the maximum the number of transactions being held in memory. New transactions will be discarded until next flush.");
				s_showWarn = false;
			}
			return;
		}
		s_showWarn = true;
		// Complexity is computed before buffering, so every persisted frame carries it.
		FrameUtils.computeComplexity(rootFrame);
		if (s_logger.isDevEnabled()) {
			s_logger.dev("Adding transaction to persist: " + rootFrame.toDebugString());
		}
		s_archivalArea.add(rootFrame);
	}

	/**
	 * Forces the buffer to be persisted on the next flusher pass.
	 * 
	 */
	public static void flushTransactionBuffer() {
		s_forceFlush = true;
	}

	/**
	 * Discards the buffered transactions on the next flusher pass without persisting them.
	 * 
	 */
	public static void clearTransactionBuffer() {
		s_forceClear = true;
	}
}
