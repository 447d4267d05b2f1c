/*
 * Runs a background daemon thread that periodically removes old transaction and statistics rows in
 * the broker process. init starts it only once, after configure has read the frequency, strategy,
 * age and enabled settings from Rules over the defaults. The loop rereads the volatile fields on
 * each pass, so setEnabled takes effect at the next wake-up.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.utils.Log;

public class TransactionCleaner {
	
	private static final String STRATEGY_AGE = "age";
	
	private static final String KEY_STRATEGY = "lisa.pathfinder.transaction.cleaner.strategy";
	private static final String KEY_FREQUENCY = "lisa.pathfinder.transaction.cleaner.frequency";
	private static final String KEY_ENABLED = "lisa.pathfinder.transaction.cleaner.enabled";
	private static final String KEY_AGE = "lisa.pathfinder.transaction.cleaner.age";
	
	private static final Log s_logger = Log.getLogger(TransactionCleaner.class.getName());
	
	private static volatile boolean s_inited = false;
	private static volatile boolean enabled = true; // enabled by default
	private static volatile long frequency = 10; //minutes
	/**
	 * The default is 10080 minutes, which is 7 days.
	 */
	private static volatile long age = (60 * 24 * 7); //in minutes
	private static String strategy = STRATEGY_AGE;
	
	/**
	 * The thread is created when the class loads but started only in init. A Thread can be started
	 * only once, so the s_inited guard prevents a second start.
	 */
	private static Thread cleaner = new Thread() {
		public void run() {
			while (true) {
				// Cleanup runs right away on the first pass, and only then does the thread sleep.
				// When disabled, the thread still wakes every period to check the flag again.
				if(enabled) {
					executeCleanup();
				}
				safeSleep();
			}
		}
	};
	
	private static void executeCleanup() {
		if(strategy.equals(STRATEGY_AGE)) {
			// Minutes become milliseconds. For example, 10080 minutes × 60 × 1000 = 604,800,000
			// ms.
			long millis = (age * 60L * 1000L);
			cleanUpBasedOnAge(millis);
		} else {
			s_logger.warn("TransactionCleaner: unknown strategy..." + strategy);
		}
	}
	
	private static void safeSleep() {
		try {
				//minutes to milliseconds
				Thread.sleep(frequency * 60L * 1000L);
		} catch (InterruptedException e) {
				// ignore
		}    
	}
	
	public synchronized static void init() {
		if (s_inited) {
			return;
		}
		s_inited = true;
	
		// Outside the broker process init marks itself done and never starts the thread.
		if (!JMSConnectionConstants.isBrokerProcess()) {
			return;
		}
		configure();
		cleaner.setDaemon(true);
		// The name is set after configure, so it shows the values actually in effect.
		cleaner.setName("Pathfinder transaction cleaner thread" + " enabled=" + enabled + " strategy=" + strategy + " frequency=" + frequency + " age="+ age);
		cleaner.start();
	}
	
	private static void configure() {
		frequency = Rules.getLong(KEY_FREQUENCY, frequency);
		// The value is lowercased so that "AGE" matches STRATEGY_AGE; any other value only logs a
		// warning on each pass.
		strategy = Rules.getString(KEY_STRATEGY, strategy).toLowerCase();
		age = Rules.getLong(KEY_AGE, age);
		enabled = Rules.getBoolean(KEY_ENABLED, enabled);
		s_logger.debug("TransactionCleaner: enabled=" + enabled + " strategy=" + strategy + " frequency=" + frequency + " age=" + age);
	}

	public static int cleanUpFrame(String frameId) {
		int rows = TransactionPersister.clearTransaction(frameId);
		s_logger.debug("TransactionCleaner: removed " + rows + " rows.");

		return rows;
	}
	
	/**
	 * The same age limit applies to transactions and statistics. The return value is the sum of
	 * the rows removed from both.
	 */
	public static int cleanUpBasedOnAge(long millis) {
		// Clean up transaction data
		int rows = TransactionPersister.clearTransactionsOlderThan(millis);
		s_logger.dev("TransactionCleaner: removed " + rows + " rows.");
		
		// Clean up statistics data
		int statRows = StatisticsPersister.clearStatisticsOlderThan(millis);
		s_logger.dev("StatisticsCleaner: removed " + statRows + " rows.");
		rows += statRows;

		return rows;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setEnabled(boolean enabled) {
		TransactionCleaner.enabled = enabled;
		s_logger.warn("TransactionCleaner: enabled = " + enabled);
	}
}
