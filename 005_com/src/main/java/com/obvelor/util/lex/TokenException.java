package com.obvelor.util.lex;

/**
 * An error in the source being tokenized or parsed, with the line and column where it was found.
 */
public class TokenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TokenException(String message, int line, int column, Throwable cause) {
        super(message + " (at line " + line + ", column " + column + ")", cause);
    }
}
