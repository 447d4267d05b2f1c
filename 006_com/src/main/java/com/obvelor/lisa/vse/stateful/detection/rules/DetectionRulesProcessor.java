/*
 * Runs the content detectors named by each candidate handler info against one payload and collects
 * a detected entry for every candidate that matches. Candidates come from the context's request or
 * response list, depending on the payload's type. Each candidate is checked against its own copy
 * of the payload. For a chained candidate on a request, a match lets that protocol update the
 * request copy before the children are checked against it. The chain counts only if every child
 * also matches.
 */
package com.obvelor.lisa.vse.stateful.detection.rules;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.vse.extensions.utils.ContentDetectorExtensionUtils;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionContext;
import com.obvelor.lisa.vse.stateful.detection.DPHInfoChain;
import com.obvelor.lisa.vse.stateful.detection.DetectedEntry;
import com.obvelor.lisa.vse.stateful.detection.DetectedEntryChain;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.recorder.NullDataProtocolHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectionRulesProcessor implements RulesProcessor<List<DetectedEntry>> {

	private static final Logger log = LoggerFactory.getLogger(DetectionRulesProcessor.class);

	private BodyCarrier payload;
	private ContentDetectionContext detectionContext;

	public DetectionRulesProcessor(BodyCarrier payload, ContentDetectionContext detectionContext) {
		this.payload = payload;
		this.detectionContext = detectionContext;

	}

	@Override
	public List<DetectedEntry> process() {
		List<DetectedEntry> entries = new ArrayList<DetectedEntry>();
		for (DPHInfo candidate : getCandidateList()) {
			// A fresh copy per candidate is needed because a chained match rewrites the request
			// through updateRequestByDetectedDPH, and without it one candidate's changes would
			// carry into the next. Any payload that is not a Request is cast to Response, so
			// another BodyCarrier type throws ClassCastException.
			BodyCarrier targetPayload = ((payload instanceof Request) ? ((Request) payload).createCopyForNode() : ((Response) payload).createCopy());
			DetectedEntry detected = checkCandidateAgainstPayload(targetPayload, candidate);
			if (detected != null) {
				entries.add(detected);
			}
		}
		return entries;
	}

	/**
	 * Request payloads use the request candidates; every other payload uses the response
	 * candidates.
	 */
	private List<DPHInfo> getCandidateList() {
		if (payload instanceof Request) {
			return detectionContext.getRequestCandidates();
		}
		return detectionContext.getResponseCandidates();
	}

	/*
		 * recursive method for chained protocols. checks all children recursively, and interchanges the payload as needed
		 * to check children
		 */
	private DetectedEntryChain checkCandidateAgainstPayload(BodyCarrier payload, DPHInfo candidate) {
		log.debug("Checking with {}", candidate);
		// The first of the candidate's detectors that matches is used; a candidate with no
		// detector names, or none that match, yields null and is dropped from the result.
		ContentDetector detector = getMatchingDetectorFromCandidate(candidate, payload);
		if (detector == null) {
			return null;
		}

		DetectedEntryChain detectedEntry = new DetectedEntryChain(candidate, detector.getDetectedConfig());

		// Children are checked only for a chain on a request; a chained candidate on a response
		// matches on its own detector alone and gets no children.
		if (candidate instanceof DPHInfoChain && payload instanceof Request) {
			updateRequestByDetectedDPH((Request) payload, candidate, detector);

			for (DPHInfo dphInfo : ((DPHInfoChain) candidate).getChildren()) {
				// Each child sees the payload already updated by the parent protocol, and by
				// earlier sibling chains; one failing child discards the whole chain.
				DetectedEntry des = checkCandidateAgainstPayload(payload, dphInfo);
				if (des == null) {
					return null;
				}
				detectedEntry.addChild(des);
			}
		}
		return detectedEntry;
	}

	private ContentDetector getMatchingDetectorFromCandidate(DPHInfo candidate, BodyCarrier payload) {
		String[] detectors = candidate.getDetectors();
		if (detectors == null) {
			return null;
		}

		return getMatchingDetectorIfAny(detectors, payload);
	}

	private ContentDetector getMatchingDetectorIfAny(String[] detectors, BodyCarrier payload) {
		for (String detectorClass : detectors) {
			ContentDetector detector = getDetectorIfMatches(detectorClass, payload);
			if (detector != null) {
				return detector;
			}
		}
		return null;
	}

	private ContentDetector getDetectorIfMatches(String detectorClass, BodyCarrier payload) {
		// Detectors are looked up by class name with the session sentinel; a name that yields no
		// instance is skipped, and the first one whose detect accepts the payload is returned.
		ContentDetector detector = ContentDetectorExtensionUtils.getDetectorInstanceOrNullForInfo(detectorClass, detectionContext.getSessionSentinel());
		if (detector != null && detector.detect(payload)) {
			return detector;
		}
		return null;
	}

	private void updateRequestByDetectedDPH(Request payload, DPHInfo candidate, ContentDetector detector) {
		ProtocolInfo detectedProtocol = ProtocolInfo.getProtocolInfo(candidate.getAnnotatedClass());
		// Handler infos equal to the null handler instance leave the request untouched.
		if (!NullDataProtocolHandler.INSTANCE.equals(detectedProtocol)) {
			DataProtocol dp = detectedProtocol.createDataProtocol();
			DataProtocolConfiguration winningConfig = detector.getDetectedConfig();
			// Values found by the detector are copied into the new protocol's config before it
			// rewrites the request, so the update uses the detected settings.
			if (winningConfig != null && dp.getConfig() != null) {
				dp.getConfig().copyUnparsedValuesFrom(winningConfig, true);
			}
			dp.updateRequest(payload);
		}
	}
}
