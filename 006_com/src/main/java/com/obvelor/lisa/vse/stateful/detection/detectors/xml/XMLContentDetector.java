/*
 * Accepts a payload when the utility judges its body text to look more like XML than HTML; the
 * SOAP detector uses this as its first gate.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.XMLUtils;

public class XMLContentDetector extends ContentDetector {

    public boolean payloadMatches(BodyCarrier payload) {

        String content = payload.getBodyAsString();
        return XMLUtils.looksMoreLikeXMLThanHTML(content);
    }
}
