package com.obvelor.util.lex;

/**
 * A number literal token.
 */
public class NumberToken extends Token {

    private final Number number;

    NumberToken(Number number) {
        this.number = number;
    }

    /** the value of the literal */
    public Number getNumber() {
        return number;
    }

    public String toString() {
        return "Token[number=" + getText() + "]";
    }
}
