package com.obvelor.util.lex;

/**
 * A keyword token: an identifier that is one of the parser's keywords.
 */
public class KeywordToken extends IdToken {

    KeywordToken() {
    }

    public KeywordToken(String text) {
        super(text);
    }

    public String toString() {
        return "Token[keyword=" + getText() + "]";
    }
}
