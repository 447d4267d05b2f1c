/*
 * Matches a payload when the helper's isFin test accepts the payload's body read as a string, so
 * that test alone makes the whole decision.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.protocol.swift.SwiftDataProtocolHelper;

public class SwiftContentDetector extends ContentDetector {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd. All rights reserved";

	public boolean payloadMatches(BodyCarrier payload) {

		String content = payload.getBodyAsString();
		return SwiftDataProtocolHelper.isFin(content);
	}
}
