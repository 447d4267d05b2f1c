/*
 * Checked exception that carries only a message text, with no cause.
 */
package com.obvelor.lisa.mobile.ios.plist;

public class PropertyListFormatException extends Exception {
    private static final long serialVersionUID = -2266012725418028804L;

    public PropertyListFormatException(String message) {
        super(message);
    }
}
