/*
 * Wraps the delimiter a detection rule proposes; the constructor rejects null through Guava's
 * checkNotNull, so every results object carries a delimiter.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;

class DetectionRuleResults {
	private TCPDelimiter delimiter;

	public DetectionRuleResults(TCPDelimiter delimiter) {
		this.delimiter = Preconditions.checkNotNull(delimiter);
	}

	public TCPDelimiter getDelimiter() {
		return delimiter;
	}
}
