package com.obvelor.lisa.xml;

/**
 * Thrown when XML text cannot be read as expected (e.g. an attribute value without its closing
 * quote).
 */
public class XMLParsingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XMLParsingException(String message) {
        super(message);
    }

    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
