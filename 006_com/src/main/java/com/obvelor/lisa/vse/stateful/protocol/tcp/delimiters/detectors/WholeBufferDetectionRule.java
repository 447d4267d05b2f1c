package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors;

import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.WholeBufferDelimiter;

/**
 * The fallback rule: it ignores message content and declines only after setChunked.
 */
class WholeBufferDetectionRule implements TCPDelimiterDetectionRule {
	private boolean eligible = true;

	/**
	 * If you call this method then this rule no longer yields a delimiter.
	 */
	void setChunked() {
		eligible = false;
	}

	/**
	 * Content never affects this rule.
	 */
	public void evaluate(byte[] message) {
	}

	public DetectionRuleResults getDetector() {
		if (!eligible)
			return null;
		return new DetectionRuleResults(new WholeBufferDelimiter());
	}
}
