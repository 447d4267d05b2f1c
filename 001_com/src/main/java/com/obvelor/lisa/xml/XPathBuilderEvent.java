package com.obvelor.lisa.xml;

/**
 * Sent to {@link XPathBuilderListener}s when the XPath builder has run an XPath; carries the
 * result text.
 */
public class XPathBuilderEvent {

    private final String result;

    public XPathBuilderEvent(String result) {
        this.result = result;
    }

    /**
     * @return the result of the XPath as text (may be empty or null)
     */
    public String getResult() {
        return result;
    }
}
