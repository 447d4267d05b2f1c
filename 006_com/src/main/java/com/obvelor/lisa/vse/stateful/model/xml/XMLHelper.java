/*
 * Static helpers that write indented XML open tags, close tags and single-value elements to a
 * PrintWriter, passing the actual text output to XMLUtils.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Helpers for writing indented XML tags and values.
 * 
 */
final class XMLHelper {

    static final int INDENT = 2;

    static final void startTag(PrintWriter out, String tagName, int indent) {
        startTag(out, tagName, null, indent);
    }

    static final void startTag(PrintWriter out, String tagName, Map<String, String> attributes, int indent) {
        // An indent of zero or less writes no leading indent, which is how callers turn
        // indentation off.
        if (indent > 0) {
            XMLUtils.streamIndent(out, indent);
        }
        // A null or empty map writes a plain open tag; when attributes are present, a line break
        // follows the tag.
        if (attributes == null || attributes.size() == 0) {
            XMLUtils.streamOpenTag(out, tagName);
        } else {
            XMLUtils.streamOpenTag(out, tagName, attributes);
            out.println();
        }
    }

    static final void endTag(PrintWriter out, String tagName, int indent) {
        if (indent > 0) {
            XMLUtils.streamIndent(out, indent);
        }
        XMLUtils.streamCloseTag(out, tagName);
    }

    static final void writeValue(PrintWriter out, String tagName, String value, int indent) {
        // A null value writes no element at all, not even an empty one.
        if (value != null) {
            if (indent > 0) {
                XMLUtils.streamIndent(out, indent);
            }
            XMLUtils.streamTagAndChild(out, tagName, value);
        }
    }
}
