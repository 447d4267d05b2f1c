/*
 * Declares detection of JSON text and conversion from JSON to XML and back, each conversion taking
 * a special-character encoding flag.
 */
package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.annotations.NonNls;

public interface JSONHandler {
    @NonNls
    String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    boolean isJSON(String json);
    String convertJSONToXML(String json, boolean encodeSpecialChars);
    String convertXMLToJSON(String xml, boolean encodeSpecialChars);
}
