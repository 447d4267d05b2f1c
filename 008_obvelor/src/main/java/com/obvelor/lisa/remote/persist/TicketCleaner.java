/*
 * Runs a background daemon thread that, while the ticket cleaner rule is enabled, deletes stored
 * tickets older than a configured number of minutes through TicketPersister. init starts the
 * thread at most once, and only in the broker process. The thread then alternates a cleanup pass
 * with a sleep of the configured frequency. Rules values are read on every cycle, so a change made
 * through setEnabled applies from the next wake-up.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.utils.Log;

public class TicketCleaner
{
    private static final Log s_logger = Log.getLogger(TicketCleaner.class.getName());
	
	public static final String STRATEGY_AGE = "age";

	private static boolean s_inited = false;
		
	private static Thread cleaner = new Thread(IAgent.AGENT_GROUP, "Ticket Cleaner") {
		public void run() {
			// The loop has no exit. An interrupt only cuts a sleep short, so the next cycle starts
			// early.
			while ( true ) {
				if ( Rules.ticket_cleaner_enabled.get() ) {
					executeCleanup();
				}
				safeSleep();
			}
		}
	};
	
	private static void executeCleanup() {
		if ( Rules.ticket_cleaner_strategy.equals("age") ) {
			cleanUpBasedOnAge();
		} else {
			Log.getLogger().warn("TicketCleaner: unknown strategy..." + Rules.ticket_cleaner_strategy);
		}
	}
	
	private static void safeSleep() {
		try {
			// The frequency is in minutes; for example, 5 gives 300,000 ms.
			Thread.sleep(Rules.ticket_cleaner_frequency.get() * 60L * 1000L);
		} catch (InterruptedException e) {}
	}
	
	public synchronized static void init() {
		if ( s_inited ) {
			return;
		}
		// The flag is set before the broker check, so in a non-broker process later calls also
		// return early and the thread is never started.
		s_inited = true;
		if ( !JMSConnectionConstants.isBrokerProcess() ) {
			return;
		}
		s_logger.dev("TicketCleaner: enabled=" + Rules.ticket_cleaner_enabled + " strategy=" + Rules.ticket_cleaner_strategy + " frequency=" + Rules.ticket_cleaner_frequency + " age=" + Rules.ticket_cleaner_age);
		// As a daemon, this thread does not keep the JVM alive.
		cleaner.setDaemon(true);
		cleaner.start();
	}
	
	private static void cleanUpBasedOnAge() {
		// The age is in minutes and becomes milliseconds here; for example, 60 gives 3,600,000, so
		// tickets older than an hour are removed.
		long millis = Rules.ticket_cleaner_age.get() * 60L * 1000L;
		int rows = TicketPersister.clearTicketsOlderThan(millis);
		s_logger.dev("TicketCleaner: removed " + rows + " rows.");

	}
	
	public static boolean isEnabled() {
		return Rules.ticket_cleaner_enabled.get();
	}

	public static void setEnabled(boolean enabled) {
		Rules.ticket_cleaner_enabled.set(enabled ? Boolean.TRUE : Boolean.FALSE);
		s_logger.warn("TicketCleaner: enabled = " + enabled);
	}

}
