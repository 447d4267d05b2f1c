package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors;

import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.NewlineBasedDelimiter;

/**
 * Proposes a newline-based delimiter while every message seen ends in a run of newline bytes and
 * has no newline before that run.
 */
class CRLFDetectionRule implements TCPDelimiterDetectionRule {
	/**
	 * Starts true and only ever goes from true to false: one failing message rules this rule out
	 * for good.
	 */
	private boolean eligible = true;

	public void evaluate(byte[] message) {
		// Once ruled out, later messages are ignored.
		if (!eligible)
			return;

		// if we haven't gotten any message fail
		if (message == null || message.length < 1) {
			eligible = false;
			return;
		}

		// make sure that all messages end with CRLF
		if (!endsWithCRLF(message))
			eligible = false;
	}

	/**
	 * Returns null when ruled out, so the detector moves on to the next rule.
	 */
	public DetectionRuleResults getDetector() {
		if (!eligible)
			return null;
		return new DetectionRuleResults(new NewlineBasedDelimiter());
	}

	/**
	 * Checks that the message ends with a run of newline characters and has
	 * no newline character before that run.
	 */
	private boolean endsWithCRLF(byte[] message) {
		if (message == null) {
			return false;
		}
		if (message.length == 0) {
			return false;
		}
		boolean needNewline = true;
		boolean rejectNewline = false;
		// Walks from the end. For example, "ab\r\n" passes, "a\nb\r\n" fails on the earlier
		// newline, and "ab" fails at once.
		for (int i = message.length - 1; i >= 0; i--) {
			boolean isNewline = isNewline(message[i]);
			if (needNewline && !isNewline) {
				return false;
			} else if (needNewline && isNewline) {
				// The last byte is a newline, so from here on we are still inside the trailing
				// run.
				needNewline = false;
			} else if (!isNewline) {
				// The first non-newline byte ends the trailing run; any newline before it rejects
				// the message.
				rejectNewline = true;
			} else if (rejectNewline && isNewline) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewline(byte b) {
		return (b == 0x0D || b == 0x0A || (b & 0xFF) == 0x85
				|| b == 0x2028);
	}
}
