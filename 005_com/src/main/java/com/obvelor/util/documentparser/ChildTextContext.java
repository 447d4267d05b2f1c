package com.obvelor.util.documentparser;

import com.obvelor.util.DocumentParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Collects, in document order, the texts of the elements of the given names found at any depth.
 */
public class ChildTextContext extends DocumentParser.Context {

    private final Map<String, List<String>> texts = new HashMap<String, List<String>>();

    public ChildTextContext(String[] names) {
        for (String name : names) {
            texts.put(name, new ArrayList<String>());
        }
    }

    /**
     * @return the texts of the elements of the name found so far
     */
    public List<String> getTexts(String name) {
        List<String> l = texts.get(name);
        return l == null ? Collections.<String>emptyList() : l;
    }

    @Override
    protected DocumentParser.Context getNextContext(String elemName, Attributes attrs) {
        final List<String> l = texts.get(elemName);
        if (l == null) {
            return this;
        }
        return new DocumentParser.Context() {
            @Override
            protected DocumentParser.Context getNextContext(String name, Attributes a) {
                return ChildTextContext.this.getNextContext(name, a);
            }

            @Override
            protected void setElementValue(String elemVal) {
                l.add(elemVal.trim());
            }
        };
    }
}
