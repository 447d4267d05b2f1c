/*
 * Groups runs of white space into single tokens, which the parser is told not to return by
 * default. canStart puts the first character in the buffer and parseNextText extends that run, so
 * the two must be called in that order. When line ends are reported separately, a run stops where
 * it switches between line-end and other white space. The character that ends a run is pushed back
 * with unread.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.util.List;

public class WhitespaceTokenizer extends Tokenizer {


    /**
     * Creates a whitespace tokenizer from an optional true or false
     * argument.
     */
    public static Tokenizer getInstance(
    	LexicalParser parser, List<Token> arguments) {
        
        if (arguments.size() == 0) {
            return new WhitespaceTokenizer(parser);
        }
        
        Token token = arguments.remove(0);

        // Only one argument is allowed, so any second argument is reported as unexpected.
        if (arguments.size() > 0) {
            String message = "Unexpected text found";

            parser.throwTokenException(message, arguments.get(0), null);
        }

        if (TRUE_TOKEN.equals(token)) {
            return new WhitespaceTokenizer(parser, true);
        }

        if (FALSE_TOKEN.equals(token)) {
            return new WhitespaceTokenizer(parser, false);
        }

        String message = "Expected true or fals but found";

        parser.throwTokenException(message, token, null);

        // Reached only if throwTokenException returns without throwing.
        return null;
    }


    private static final IdToken
        TRUE_TOKEN = new IdToken("true"),
        FALSE_TOKEN = new IdToken("false");


    /**
     * Whether line ends form tokens separate from other white space.
     */
    private boolean reportLineEndSeparately;


    public WhitespaceTokenizer(LexicalParser parser) {
        this(parser, false);
    }


    public WhitespaceTokenizer(
        LexicalParser parser, boolean reportLineEndSeparately) {
		
        super(parser);
	    this.reportLineEndSeparately = reportLineEndSeparately;
        // ParserFactory can still enable reporting with a leading report keyword, because it calls
        // setReportTokens after construction.
        this.setReportTokens(false);
    }


    /**
     * This method checks for a white space character, which starts a
     * token of this tokenizer.
     */
    protected boolean canStart(char ch) {
        boolean result = Character.isWhitespace(ch);

        if (result) {
            buffer.append(ch);
        }

        return result;
    }


    /**
     * This method builds the text for the token.
     */
    protected void parseNextText() throws IOException {
        // The first character, stored by canStart, fixes the kind of run. For example, "\n\n  x"
        // with separate reporting gives "\n\n", then a new token "  ".
        boolean initialCRorNL = buffer.charAt(0) == '\r'
            || buffer.charAt(0) == '\n';

        int ch = read();

        while ((ch >= 0) && Character.isWhitespace((char) ch)) {
            boolean currentCRorNL = (char) ch == '\r' || (char) ch == '\n';

            if (reportLineEndSeparately) {
                if (initialCRorNL != currentCRorNL) {
                    break;
                }
            }

            buffer.append((char) ch);
            ch = read();
        }

        // A negative end-of-input value is ignored by unread, so nothing is pushed back at the
        // end.
        unread(ch);
    }


    protected Token createEmptyToken() {
        return new WhitespaceToken();
    }
}
