package com.obvelor.lisa.ws;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * Formatter of port fields: accepts an empty text, a port number (0 to 65535) or a text with
 * property references ("{{...}}") that gives the port when the test runs.
 */
class PortAddressFormatter extends DefaultFormatter {

    private static final long serialVersionUID = 1L;

    PortAddressFormatter() {
        setOverwriteMode(false);
        setValueClass(String.class);
    }

    public Object stringToValue(String text) throws ParseException {
        String value = text == null ? "" : text.trim();
        if (value.length() == 0 || (value.contains("{{") && value.contains("}}"))) {
            return value;
        }
        try {
            int port = Integer.parseInt(value);
            if (port >= 0 && port <= 65535) {
                return value;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        throw new ParseException("Not a port: " + value, 0);
    }
}
