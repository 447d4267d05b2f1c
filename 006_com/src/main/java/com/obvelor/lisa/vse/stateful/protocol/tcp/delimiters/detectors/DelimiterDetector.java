package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors;

import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;

import java.util.LinkedList;
import java.util.List;

/**
 * Feeds each received message to every rule and picks a delimiter from the first rule that still
 * accepts them all.
 */
public class DelimiterDetector {

	private final CRLFDetectionRule crlfDetectionRule;
	private final SameLengthDetectionRule sameLengthDetectionRule;
	private final WholeBufferDetectionRule wholeBufferDetectionRule;
	private final List<TCPDelimiterDetectionRule> detectors;

	public DelimiterDetector() {
		crlfDetectionRule = new CRLFDetectionRule();
		sameLengthDetectionRule = new SameLengthDetectionRule();
		wholeBufferDetectionRule = new WholeBufferDetectionRule();
		detectors = new LinkedList<TCPDelimiterDetectionRule>();

		// The order sets priority: same length first, then newline, then whole buffer as the
		// fallback.
		detectors.add(sameLengthDetectionRule);
		detectors.add(crlfDetectionRule);
		detectors.add(wholeBufferDetectionRule);
	}

	/**
	 * Every rule sees every message, even after one rule has ruled itself out.
	 */
	public void add(byte[] message) {
		for (TCPDelimiterDetectionRule detector : detectors) {
			detector.evaluate(message);
		}
	}

	/**
	 * Sets DelimiterDetector to assume that the message was received via
	 * multiple chunks. This rules out the whole buffer delimiter.
	 */
	public void setChunked() {
		wholeBufferDetectionRule.setChunked();
	}

	/**
	 * Returns null only if every rule declines, which needs the whole-buffer rule to have been
	 * ruled out by setChunked.
	 */
	public TCPDelimiter getDelimiter() {
		DetectionRuleResults result = null;
		for (TCPDelimiterDetectionRule detector : detectors) {
			result = detector.getDetector();
			// Takes the first rule that can get a result with a valid result
			if (result != null)
				return result.getDelimiter();
		}
		return null;
	}
}
