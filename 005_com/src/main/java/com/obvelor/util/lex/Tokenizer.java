package com.obvelor.util.lex;

import java.io.IOException;

public abstract class Tokenizer {
	
	
    private LexicalParser parser;


    /**
     * Collects the text of the token being parsed.
     */
    protected StringBuilder buffer;


    /**
     * Whether the parser returns this tokenizer's tokens.
     */
    private boolean reportTokens;


    /**
     * Creates the tokenizer and registers it with the parser.
     */
    protected Tokenizer(LexicalParser parser) {
        this.parser = parser;
        this.buffer = new StringBuilder();
        this.reportTokens = true;
        
        parser.register(this);
    }
    
    
    public boolean isReportTokens() {
        return reportTokens;
    }


    public void setReportTokens(boolean reportTokens) {
        this.reportTokens = reportTokens;
    }


    /**
     * Returns whether a token of this tokenizer starts with the character.
     */
    protected abstract boolean canStart(char ch) throws IOException;


    /**
     * Parses the next token and records its position.
     */
    final Token parseToken(int lineNumber, int columnNumber)
        throws IOException {

        parseNextText();

        Token result = createEmptyToken();

        result.setTokenInfo(buffer.toString(), lineNumber, columnNumber);
        buffer.setLength(0);

        return result;
    }
    
    
    /**
     * Reads the token text into the buffer.
     */
    protected abstract void parseNextText() throws IOException;


    /**
     * Creates the token instance that receives the parsed text.
     */
    protected abstract Token createEmptyToken();


    /**
     * Reads the next character from the parser, negative at the end.
     */
    protected final int read() throws IOException {
        return parser.getNextChar();
    }


    /**
     * This is a helper method to insure that the inheriting classes may
     * unread as much of the internal buffer as is desired.
     */
    protected final void unreadAll(boolean unreadFirst)
        throws IOException {

        for (int loop = buffer.length() - 1, first =
            (unreadFirst ? 0 : 1); loop >= first; --loop) {
            unread((int)buffer.charAt(loop));
        }

        buffer.setLength(unreadFirst ? 0 : 1);
    }


    /**
     * Returns a character to the parser; negative values are ignored.
     */
    protected final void unread(int data) throws IOException {
        if (data < 0) {
            return;
        }
        
        parser.returnChar((char)data);
    }


    /**
     * This method delegates to the parser.
     */
    void throwTokenException(String m, Token t, Throwable c) {
        parser.throwTokenException(m, t, c);
    }
}
