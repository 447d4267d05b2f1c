/*
 * Builds operator tokens from the characters listed in OPERATOR_CHARS. A character in singles
 * always forms a one-character token. Any other operator character starts a token that runs over
 * the following operator characters until the next single, the end of source, or a non-operator
 * character. getInstance takes an optional string literal that gives the singles.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.util.List;

public class OperatorTokenizer extends Tokenizer {
   private static final String OPERATOR_CHARS = "";

   public static Tokenizer getInstance(LexicalParser lp, List<Token> args) {
      if (args.size() == 0) {
         return new OperatorTokenizer(lp);
      }
      Token singles = args.remove(0);
      if (args.size() > 0) {
         lp.throwTokenException("Unexpected text found", args.get(0), null);
      }
      if (singles instanceof StringToken) {
         return new OperatorTokenizer(lp, singles.getText());
      }
      lp.throwTokenException("Expected string literal but found",
            singles, null);
      return null;
   }

   private String singles;

   public OperatorTokenizer(LexicalParser source) {
      this(source, null);
   }

   public OperatorTokenizer(LexicalParser source, String singles) {
      super(source);
      this.singles = singles == null ? "" : normalize(singles);
   }

   /**
    * Trims the singles and rejects any whitespace inside, since each character is matched on its
    * own.
    */
   private static String normalize(String operators) {
      operators = operators.trim();
      // make sure we don't have whitespace operators
      for (int loop = 0; loop < operators.length(); loop++) {
         if (Character.isWhitespace(operators.charAt(loop))) {
            throw new IllegalArgumentException("Cannot have whitespace characters as operators.");
         }
      }
      return operators;
   }

   protected boolean canStart(char ch) throws IOException {
      boolean can = OPERATOR_CHARS.indexOf(ch) >= 0;
      if (can) {
         this.buffer.append(ch);
      }
      return can;
   }

   protected void parseNextText() throws IOException {
      // unless it is a single, an operator runs over consecutive operator
      // characters up to the next single
      if (this.singles.indexOf(this.buffer.charAt(0)) < 0) {
         int ch = read();
         while (ch >= 0 && OPERATOR_CHARS.indexOf((char) ch) >= 0
               && this.singles.indexOf((char) ch) < 0) {
            this.buffer.append((char) ch);
            ch = read();
         }
         // The character that stopped the run is pushed back so it starts the next token, which is
         // how a single right after a run becomes its own token.
         unread(ch);
      }
   }

   protected Token createEmptyToken() {
      return new OperatorToken();
   }
}
