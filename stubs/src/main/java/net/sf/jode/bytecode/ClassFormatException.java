/*
 * Stand-in for the ClassFormatException of the JODE decompiler (net.sf.jode, not served by any registry).
 */
package net.sf.jode.bytecode;

import java.io.IOException;

public class ClassFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public ClassFormatException(String message) {
        super(message);
    }
}
