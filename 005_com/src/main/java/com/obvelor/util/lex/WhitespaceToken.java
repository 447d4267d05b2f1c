package com.obvelor.util.lex;

public class WhitespaceToken extends Token {


    /**
     * This prints the results of this token in a user readable format.
     */
    public String toString() {
        return "Token[whitespace=(" + getText().length() + " chars)]";
    }
}
