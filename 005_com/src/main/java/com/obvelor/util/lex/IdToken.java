package com.obvelor.util.lex;

/**
 * An identifier token.
 */
public class IdToken extends Token {

    IdToken() {
    }

    public IdToken(String text) {
        super(text);
    }

    public String toString() {
        return "Token[id=" + getText() + "]";
    }
}
