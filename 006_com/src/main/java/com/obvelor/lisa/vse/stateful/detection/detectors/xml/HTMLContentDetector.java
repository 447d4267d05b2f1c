/*
 * Treats a payload as HTML when its body text contains an <html tag or a <!DOCTYPE HTML
 * declaration anywhere, ignoring case.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;

import java.util.regex.Pattern;

public class HTMLContentDetector extends ContentDetector {

    /**
     * Used with find(), so a match anywhere in the text counts, including after leading text or as
     * the prefix of a longer tag name.
     */
    private static final Pattern HTML = Pattern.compile("<html", Pattern.CASE_INSENSITIVE);

    @NonNls
    private static final Pattern DOCTYPE_HTML =
            Pattern.compile("<!DOCTYPE HTML", Pattern.CASE_INSENSITIVE);

    public boolean payloadMatches(BodyCarrier payload) {

        String content = payload.getBodyAsString();
        // A null body is never reported as HTML.
        if (content == null) return false;

        // check <html tag
        if (HTML.matcher(content).find()) return true;

        // check <!DOCTYPE HTML tag
        if (DOCTYPE_HTML.matcher(content).find()) return true;

        return false;
    }
}
