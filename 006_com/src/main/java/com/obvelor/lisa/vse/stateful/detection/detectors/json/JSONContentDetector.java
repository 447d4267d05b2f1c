package com.obvelor.lisa.vse.stateful.detection.detectors.json;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.protocol.json.JSONHandler;
import com.obvelor.lisa.vse.stateful.protocol.json.JSONHandlerFactory;

/**
 * Analyse content to determine whether or not a json protocol is being used
 */
public class JSONContentDetector extends ContentDetector {

    @NonNls public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved";

    /**
     * payloadMatches returns by seeing if the parser can parse this content
     */
    @Override
    public boolean payloadMatches(BodyCarrier payload) {
        JSONHandler jsonParser = JSONHandlerFactory.getHandler();
        String content = payload.getBodyAsString();
        if (content != null) {
            // Trimming first lets surrounding whitespace not affect the JSON check; a null body
            // returns false.
            content = content.trim();
            return jsonParser.isJSON(content);
        }
        return false;
    }

}
