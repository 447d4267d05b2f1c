package com.obvelor.util.lex;

/**
 * A bounder token: a single character that opens or closes a group.
 */
public class BounderToken extends Token {

    public static final Token OPEN_BRACE = new BounderToken("{");
    public static final Token CLOSE_BRACE = new BounderToken("}");
    public static final Token LEFT_PAREN = new BounderToken("(");
    public static final Token RIGHT_PAREN = new BounderToken(")");

    BounderToken() {
    }

    public BounderToken(String text) {
        super(text);
    }

    public String toString() {
        return "Token[bounder=" + getText() + "]";
    }
}
