package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.annotations.NonNls;

import net.sf.json.JSON;
import net.sf.json.xml.XMLSerializer;

/**
 * The json-lib XML serializer as the JSON data protocol uses it: type hints are on, so JSON
 * numbers and booleans read back as such, and with special characters encoded every character
 * outside US-ASCII is written as a character reference (e.g. &amp;#xEB;) instead of as itself.
 */
public class LISAXmlSerializer extends XMLSerializer {

    @NonNls
    private static final String ENCODED_CHARSET = "US-ASCII";

    private final boolean encodeSpecialChars;

    public LISAXmlSerializer(boolean encodeSpecialChars) {
        this.encodeSpecialChars = encodeSpecialChars;
        setTypeHintsEnabled(true);
    }

    public boolean isEncodeSpecialChars() {
        return encodeSpecialChars;
    }

    @Override
    public String write(JSON json) {
        return encodeSpecialChars ? super.write(json, ENCODED_CHARSET) : super.write(json);
    }
}
