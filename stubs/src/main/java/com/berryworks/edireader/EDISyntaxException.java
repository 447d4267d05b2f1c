/*
 * Stand-in for com.berryworks.edireader.EDISyntaxException (EDIReader, not served by any registry here):
 * the input is not well-formed EDI.
 */
package com.berryworks.edireader;

import org.xml.sax.SAXException;

public class EDISyntaxException extends SAXException {
    private static final long serialVersionUID = 1L;

    public EDISyntaxException(String message) {
        super(message);
    }
}
