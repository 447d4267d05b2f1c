package com.obvelor.util.lex;

public class Token {


    /**
     * The token text.
     */
    private String text;


    /**
     * The position of the token in the source.
     */
    private int line, column;


    /**
     * Creates a token without text.
     */
    protected Token() { 
        this(null);
    }


    /**
     * @param text This is the <code>String</code> text to set as the
     *        token value.
     */
    protected Token(String text) {
        this.text = text;
    }


    /**
     * Sets the text and position of this token.
     */
    void setTokenInfo(String text, int line, int column) {
        this.text = text;
        this.line = line;
        this.column = column;
    }


    /**
     * @return This method returns the token text.
     */
    public String getText() {
        return text;
    }


    /**
     * @return This method returns the token's line number.
     */
    public int getLineNumber() {
        return line;
    }


    /**
     * @return This method returns the token's column number.
     */
    public int getColumnNumber() {
        return column;
    }


    /**
     * Returns a string describing this token's location in the form:
     * "at line {@code lineNumber}, column {@code columnNumber}".
     */
    public String getLocation() {
        StringBuilder builder = new StringBuilder();

        builder.append("at line ").append(line).
            append(", column ").append(column);

        return builder.toString();
    }


    /**
     * @param o This is the <code>Object</code> to compare to this token.
     * @return This method returns a <code>boolean</code> set to true if the
     *         passed <code>Object</code> is also a token and inherits the same
     *         instance class and has the same text.  This does not check
     *         line or column info.
     */
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Token) {
            Token token = (Token)o;

            result = (
                (this.getClass().equals(token.getClass()))
                && (text.equals(token.text)));
        }

        return result;
    }


    /**
     * @return This method returns the <tt>hashCode</tt> of the text.
     */
    public int hashCode() {
        return text.hashCode();
    }


    /**
     * @return This method returns the <code>String</code> representation
     *         of this token.  The format is
     *         "<code>Token[{@link #getClass()} name, 
     *          text="{@link #getText()}"]</code>".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.
            append("Token[").
            append(getClass().getName()).
            append(", text=\"").
            append(text).
            append("\"]");

        return builder.toString();
    }
}
