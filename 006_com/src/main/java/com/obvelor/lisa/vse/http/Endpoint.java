/*
 * Routes request URIs to a per-base-path queue of transactions and keeps a count of the parties
 * sharing that path. Callers offer transactions through handled(), and consumers block in
 * getNextTransaction() until one arrives. close() replaces pending work with a shutdown signal,
 * which consumers see as null.
 */
package com.obvelor.lisa.vse.http;

import com.obvelor.lisa.vse.ModuleVSE;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class Endpoint implements Comparable<Endpoint> {
    
	private static final Log log = LogFactory.getLog(Endpoint.class.getName());
	private String basePath;
	private int interestedParties;
	private BlockingQueue<Transaction> queue;

	Endpoint(String basePath) {
		this.basePath = basePath;
		queue = new LinkedBlockingQueue<Transaction>();
		// The count starts at one for the party that created the endpoint.
		interestedParties = 1;
	}

	String getBasePath() {
		return basePath;
	}

	void anotherInterestedParty() {
		interestedParties++;
	}

	boolean anotherDisinterestedParty() {
		interestedParties--;
		// Returns true once the count drops below one; for example, one party and one call gives
		// 0, so true.
		return interestedParties < 1;
	}

	boolean handled(String uri, Transaction transaction) {
		// The match is a plain string-prefix test on the URI.
		if (uri.startsWith(basePath)) {
			if (!queue.offer(transaction)) {
				log.error("Unable to post a transaction for processing.");
			} else {
				return true;
			}
		}
		return false;
	}

	Transaction getNextTransaction() {
		Transaction transaction = null;
		try {
			transaction = queue.take();
			if (transaction == Transaction.SHUTDOWN_SIGNAL) {
				// Putting the signal back keeps it queued, so every later take also returns null
				// instead of blocking.
				if (!queue.offer(Transaction.SHUTDOWN_SIGNAL)) {
					log.error("Unable to post the shutdown signal.");
				}
				transaction = null;
			}
		} catch (InterruptedException ie) {
			// An interrupt shuts the endpoint down, and null is returned.
			close();
		}
		return transaction;
	}

	void close() {
		queue.clear();

		if (!queue.offer(Transaction.SHUTDOWN_SIGNAL)) {
			log.error("Unable to post the shutdown signal.");
		}
	}

	public String toString() {
		return ModuleVSE.resources.get("autogen.vse.http.Endpoint.str.0",basePath, interestedParties);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Eq", justification = "we don't need to implement equals()")
	public int compareTo(Endpoint theOther) {
		// Longer base paths sort first, e.g. "/a/b" before "/a", so a sorted scan tries the most
		// specific prefix first. Equal lengths fall back to string order.
		if (basePath.length() > theOther.basePath.length()) {
			return -1;
		} else if (basePath.length() < theOther.basePath.length()) {
			return 1;
		} else {
			return basePath.compareTo(theOther.basePath);
		}
	}
}
