/*
 * Swallows SAX fatal parse errors that DefaultHandler would throw; other callbacks keep
 * DefaultHandler's behaviour.
 */
package com.obvelor.lisa.util;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NoOpErrorHandler extends DefaultHandler {
    public void fatalError(SAXParseException exception) throws SAXException {
        // noop
    }
}
