/*
 * Rules take messages through evaluate; getDetector then returns a delimiter result or null.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors;

interface TCPDelimiterDetectionRule {
	public void evaluate(byte[] message);

	public DetectionRuleResults getDetector();
}
