package com.obvelor.util.documentparser;

import com.obvelor.util.DocumentParser;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Searches a document, at any depth, for the elements of a name whose attributes have the given
 * values, and parses the content of each with the target context.
 */
public class ForwardingContext extends DocumentParser.Context {

    private final String elementName;
    private final Map<String, String> attrToMatch;
    private final DocumentParser.Context target;

    public ForwardingContext(String elementName, Map<String, String> attrToMatch, DocumentParser.Context target) {
        this.elementName = elementName;
        this.attrToMatch = attrToMatch;
        this.target = target;
    }

    @Override
    protected DocumentParser.Context getNextContext(String elemName, Attributes attrs) {
        if (elementName.equals(elemName) && matches(attrs)) {
            return target;
        }
        return this;
    }

    private boolean matches(Attributes attrs) {
        if (attrToMatch != null) {
            for (Map.Entry<String, String> e : attrToMatch.entrySet()) {
                if (!e.getValue().equals(attrs.getValue(e.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }
}
