package com.obvelor.util.lex;

import java.io.IOException;
import java.util.List;

public class StringTokenizer extends Tokenizer {

    /**
     * When used as the escapeChar, this is used to indicate that
     * escaping is performed by repeating the start bound.
     */
    public static final char ESCAPE_BY_DOUBLING = 0;


    /**
     * Creates a string tokenizer from the optional bounders and escape
     * string literal arguments.
     */
    public static Tokenizer getInstance(
        LexicalParser parser, List<Token> arguments) {

        String bounders = null, escapeParts = "\\";
        Token token = null;

        if (arguments.size() > 0) {
            token = arguments.remove(0);

            if (!(token instanceof StringToken)) {
                String message = "Expected string literal but found";
                parser.throwTokenException(message, token, null);
            }

            bounders = token.getText();
        }

        if (arguments.size() > 0) {
            token = arguments.remove(0);

            if (!(token instanceof StringToken)) {
                String message = "Expected string literal but found";
                parser.throwTokenException(message, token, null);
            }

            escapeParts = token.getText();

            if (escapeParts.length() != 1) {
                String message = "Escape string must be length of 1";
                parser.throwTokenException(message, token, null);
            }
        }

        return new StringTokenizer(parser, bounders, escapeParts.charAt(0));
    }


    /**
     * The characters that may start a string literal.
     */
    private String bounders;


    /**
     * The bounder of the current literal and the escape character.
     */
    private char bounder, escapeChar;


    /**
     * @param parser This is the <code>LexicalParser</code> managing this
     *        tokenizer.
     */
    public StringTokenizer(LexicalParser parser) {
        this(parser, null, '\\');
    }


    /**
     * @param parser This is the <code>LexicalParser</code> managing this
     *        tokenizer.
     * @param bounders This is a <code>String</code> of all the possible
     *        characters that may indicate the beginning and ending of a
     *        literal string.  If <code>null</code>, single and double
     *        quotes are used.
     * @param escapeParts This is the character that may be used to "escape"
     *        the ending bounder character.  Normally this is the backslash
     *        character.  {@link #ESCAPE_BY_DOUBLING} means the bounder is
     *        escaped by repeating it.
     */
    public StringTokenizer(
        LexicalParser parser, String bounders, char escapeParts) {

        super(parser);

        if (bounders == null) {
            bounders = "'\"";
        } else {
            bounders = bounders.trim();
        }

        if (bounders.length() == 0) {
            String message = 
                "String literals must be bounded by something.";

            throw new IllegalArgumentException(message);
        }

        this.bounders = bounders;
        this.escapeChar = escapeParts;
    }


    /**
     * Remembers the bounder if the character starts a string literal.
     */
    protected boolean canStart(char ch) throws IOException {
        boolean canStart = (bounders.indexOf(ch) >= 0);

        if (canStart) {
            this.bounder = ch;
        }

        return canStart;
    }


    /**
     * Reads the literal up to its ending bounder.
     */
    protected void parseNextText() throws IOException {
        boolean possibleEscape = false;
        char ch = (char)0;
        int data = -1;

        for (data = read(); data >= 0; data = read()) {
            ch = (char)data;

            if ((ch == '\r') || (ch == '\n')) {
                String message = "The string literal was not terminated " +
                    "before the end of the line";

                throwTokenException(message, null, null);
            } else if (ch == bounder) {
                if (possibleEscape) {
                    possibleEscape = false;
                } else {
                    if (escapeChar != ESCAPE_BY_DOUBLING) {
                        // Not escaping by doubling and this isn't preceded by
                        // an escape so we can safely assume that it's the
                        // ending bounder.
                        return;
                    }

                    // May want this bounder, but now checking for doubling.
                    data = read();

                    if (data == bounder) {
                        // We've found a doubled bounder. We'll keep this
                        // but not consider the next character a doubled
                        // bounder.
                        buffer.append(ch);
                        data = -1;
                        possibleEscape = false;
                    } else {
                        // Began reading two characters (bounder and next).
                        // So we should unread the second and return.
                        unread(data);
                        return;
                    }
                }
            } else {
                possibleEscape = (!possibleEscape) &&
                    (escapeChar != ESCAPE_BY_DOUBLING) && (escapeChar == ch);
            }

            buffer.append(ch);
        }

        String message = "The string literal was not terminated " +
            "before the end of the source";

        throwTokenException(message, null, null);
    }


    /**
     * Creates a string token carrying the current bounder.
     */
    protected Token createEmptyToken() {
        return new StringToken(String.valueOf(bounder), null);
    }
}
