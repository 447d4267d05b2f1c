package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors;

import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.LengthBasedDelimiter;

/**
 * Proposes a length-based delimiter when every message has the same non-zero length as the first
 * one.
 */
class SameLengthDetectionRule implements TCPDelimiterDetectionRule {
	private boolean eligible = true;
	/**
	 * -1 means no message has been seen yet; the first non-empty message fixes the length.
	 */
	private int length = -1;

	public void evaluate(byte[] message) {
		if (!eligible)
			return;

		// if we haven't gotten any message fail
		if (message == null || message.length < 1) {
			// A null or empty message rules this rule out for good.
			eligible = false;
			return;
		}

		// if the length hasn't been set.. set it.
		if (length < 0)
			length = message.length;

		if (message.length != length)
			eligible = false;
	}

	public DetectionRuleResults getDetector() {
		if (!eligible)
			return null;
		// With no message evaluated, the length is still -1, so no delimiter is proposed.
		if (length > 0)
			return new DetectionRuleResults(new LengthBasedDelimiter(length));
		return null;
	}
}
