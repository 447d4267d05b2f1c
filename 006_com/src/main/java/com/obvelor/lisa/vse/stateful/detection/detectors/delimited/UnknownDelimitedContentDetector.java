/*
 * Content detector whose match test never inspects the body, so binary, empty or null payloads all
 * match.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.delimited;

import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;

/**
 * Catch-all detector that matches every payload.
 */
public class UnknownDelimitedContentDetector extends ContentDetector {

	@Override
	public boolean payloadMatches(BodyCarrier payload) {
		// The payload is never dereferenced, so a null argument cannot throw here.
		return true;	
	}

}
