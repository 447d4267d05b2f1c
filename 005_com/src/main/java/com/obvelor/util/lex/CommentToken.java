package com.obvelor.util.lex;

/**
 * A comment token.
 */
public class CommentToken extends Token {

    CommentToken() {
    }

    public String toString() {
        return "Token[comment=" + getText() + "]";
    }
}
