/*
 * Builds a transaction frame from a recorded request and its responses with the inherited
 * createBasicFrame, then lets HTTPVSToPFConverter fill in the HTTP details. A request that looks
 * like neither SOAP nor HTTP gives null, so callers must skip null frames.
 */
package com.obvelor.lisa.test.byop.baselinetestgen;

import com.obvelor.lisa.pathfinder.HTTPVSToPFConverter;
import com.obvelor.lisa.pathfinder.VSToPFConverter;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a virtual service request and its responses to a transaction frame for baseline tests.
 *
 */
public class BaselineTestVSToPFConverter extends VSToPFConverter {
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(BaselineTestVSToPFConverter.class);

    public static TransactionFrame toTransactionFrameBaselineTest(String source, Map<String, Object> modelData, Request request, List<TransientResponse> responses, long timeDelta) {
        TransactionFrame frame = createBasicFrame(source, request, responses, timeDelta);
        // SOAP is tested first, so a SOAP request keeps whatever category handleHTTP sets. Only
        // requests that fail this test and look like plain HTTP get the fixed REST category.
        if (HTTPVSToPFConverter.looksLikeSOAP(request)) {
            HTTPVSToPFConverter.handleHTTP(frame, modelData, request, responses);
        } else if (HTTPVSToPFConverter.looksLikeHTTP(request)) {
            HTTPVSToPFConverter.handleHTTP(frame, modelData, request, responses);
            frame.setCategory(TransactionFrame.CATEGORY_REST_HTTP); // fixed category for plain HTTP frames in baseline tests
        } else {
            // Returning null marks the request as unsupported instead of returning a frame with
            // only basic fields.
            frame = null;
        }
        return frame;
    }

}
