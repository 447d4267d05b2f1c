package com.obvelor.util.lex;

/**
 * This class is a <tt>Token</tt> specific to string literals.  This token
 * maintains the bounding character.
 */
public class StringToken extends Token {

    /**
     * This holds the <tt>String</tt> that defines the bounder, or
     * <tt>null</tt> if none was given.
     */
    private String bounder;


    /**
     * This simple constructor is intended for equality checking or sorting.
     *
     * @param text This is the text of the parsed string literal.
     */
    public StringToken(String text) {
        this(null, text);
    }


    /**
     * This constructor accepts both the bounder and the string text for
     * initialization.
     *
     * @param bounder This is the character that marked the beginning of the
     *        string literal. Generally this represents a '"' or '\''.
     *        <tt>String</tt> or <tt>null</tt> value to indicate the absence
     *        of this value as an initializer.
     * @param text This is the text of the parsed string literal.
     */
    StringToken(String bounder, String text) {
        super(text);
        this.bounder = bounder;
    }


    /**
     * @return This returns the bounder (<tt>String</tt>) that was initialized
     *         with the constructor.
     */
    public String getBounder() {
        return this.bounder;
    }


    /**
     * Equality is that of the base token; the bounder is not compared.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }


    /**
     * Consistent with {@link #equals(Object)}.
     */
    public int hashCode() {
        return super.hashCode();
    }


    /**
     * This prints the results of this token in a user readable format.
     */
    public String toString() { 
        String myBounder = (bounder == null) ? "\"" : bounder;

        return "Token[string=" + myBounder + getText() + myBounder + "]";
    }
}
