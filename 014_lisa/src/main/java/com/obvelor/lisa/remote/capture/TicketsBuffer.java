/*
 * Collects tickets in a shared list and persists them in batches on a daemon thread started when
 * the class loads. addTicket appends under the list's lock. The flusher takes the whole list once
 * it holds the buffer size, once flushTickets sets the force flag, or when 10 seconds have passed
 * since the last take. It then flushes the transaction buffer, persists the batch and emails
 * notifications, and if persisting fails it puts the batch back at the front.
 */
package com.obvelor.lisa.remote.capture;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.assembly.TransactionArchival;
import com.obvelor.lisa.remote.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class TicketsBuffer {
	private static final long TICKET_BUFFER_SIZE = Rules.getLong("TRANSACTION_BUFFER_SIZE", 100L);
	private static final List  s_tickets = new LinkedList();
	private static long        s_lastFlush = 0L;
	private static boolean     s_forceFlush = false;
	
	static {
		Thread flusher = new Thread() {
			public void run() {
				while (true) {
					try {
						List clone = new LinkedList();

						synchronized (s_tickets) {
							// s_lastFlush starts at 0, so the first pass always takes the list;
							// the snapshot and reset happen under the same lock addTicket uses, so
							// no ticket is lost between copy and clear.
							if (s_tickets.size() >= TICKET_BUFFER_SIZE ||
								s_forceFlush ||
								s_lastFlush < (System.currentTimeMillis() - 10000L)) {
								clone.addAll(s_tickets);
								s_tickets.clear();
								s_lastFlush = System.currentTimeMillis();
								s_forceFlush = false;
							}
						}
						
						// An empty snapshot skips persisting and notifying entirely.
						if (clone.size() > 0) {
							try {
								TransactionArchival.flushTransactionBuffer();
								// brief pause after flushing the transaction buffer before persisting the tickets
								Thread.sleep(1000L);
								PersistManager.persistTickets(clone);
							} catch (Exception e) {
								// put the unpersisted batch back so the next pass retries it
								synchronized (s_tickets) {
									s_tickets.addAll(0, clone);
								}
								// Rethrowing skips notify for the failed batch; the outer catch
								// logs it, and the re-queued tickets are retried on a later pass.
								throw e;
							}
							// Notification runs only after persistence succeeds, so mails go out
							// just for stored tickets.
							TicketNotifier.notify(clone);
						}
						
						// The size is read without the lock, and the one-second pause is skipped
						// while the buffer is already full, so a backlog is drained on the next
						// pass.
						if (s_tickets.size() < TICKET_BUFFER_SIZE) {
							Thread.sleep(1000L);
						}
					} catch (Exception e) {
						Log.getLogger().error("Flushing error", e);
					}
				}
			}
		};
		flusher.setPriority(Thread.MAX_PRIORITY);
		flusher.setDaemon(true);
		flusher.start();
	}

	public static void addTicket( Ticket ticket) {
		synchronized (s_tickets) {
			s_tickets.add(ticket);
		}
	}
	
	public static void flushTickets() {
		// Only a flag is set; the flusher sees it on its next pass, usually within about a second.
		s_forceFlush = true;
	}
}
