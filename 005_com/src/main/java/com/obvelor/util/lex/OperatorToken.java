/*
 * A token whose text is an operator. The constants are shared instances for common operators, each
 * built from its text, and toString labels the text as an operator.
 */
package com.obvelor.util.lex;

public class OperatorToken extends Token {
   public static final Token SEMI_COLON = new OperatorToken(";");
   public static final Token COLON = new OperatorToken(":");
   public static final Token EQUALS = new OperatorToken("=");
   public static final Token PLUS_EQUALS = new OperatorToken("+=");
   public static final Token MINUS_EQUALS = new OperatorToken("-=");
   public static final Token MULTIPLY_EQUALS = new OperatorToken("*=");
   public static final Token DIVIDE_EQUALS = new OperatorToken("/=");
   public static final Token DOT = new OperatorToken(".");
   public static final Token COMMA = new OperatorToken(",");

   OperatorToken() { }   //used by the OperatorTokenizer

   public OperatorToken(String op) {
      super(op);
   }

   public String toString() {
      return "Token[operator=" + getText() + "]";
   }
}
