/*
 * Turns each character from a configured set into a one-character bounder token. getInstance
 * builds the tokenizer from the optional argument tokens, and the constructor normalizes the
 * character set. canStart both tests and buffers the character, which leaves parseNextText nothing
 * to read.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.util.List;

public class BounderTokenizer extends Tokenizer {
   private String bounders;

   /**
    * Accepts either no arguments or exactly one string literal; a second argument or a non-string
    * one raises a TokenException, so the final null is only there for the compiler.
    */
   public static Tokenizer getInstance(LexicalParser lp, List<Token> args) {
      if (args.size() == 0) {
         return new BounderTokenizer(lp);
      }
      Token bounders = args.remove(0);
      if (args.size() > 0) {
         lp.throwTokenException("Unexpected text found", args.get(0), null);
      }
      if (bounders instanceof StringToken) {
         return new BounderTokenizer(lp, bounders.getText());
      }
      lp.throwTokenException("Expected string literal but found",
            bounders, null);
      return null;
   }

   public BounderTokenizer(LexicalParser source) {
      this(source,null);
   }

   public BounderTokenizer(LexicalParser source, String bounders) {
      super(source);
      this.bounders = bounders == null ? "" : normalize(bounders);
   }

   /**
    * Trims the set, so " ()[] " becomes "()[]", and rejects any whitespace left inside, since each
    * character is matched on its own.
    */
   private static String normalize(String bounders) {
      bounders = bounders.trim();
      // make sure we don't have whitespace characters as bounders
      for (int loop = 0; loop < bounders.length(); loop++) {
         if (Character.isWhitespace(bounders.charAt(loop))) {
            throw new IllegalArgumentException("Cannot have whitespace characters as a bounder marker.");
         }
      }
      return bounders;
   }

   protected boolean canStart(char ch) throws IOException {
      boolean can = bounders.indexOf(ch) >= 0;
      if (can) {
         this.buffer.append(ch);
      }
      return can;
   }

   protected void parseNextText() throws IOException {
      /* nothing else to do here, just the one character */
   }

   protected Token createEmptyToken() {
      return new BounderToken();
   }
}
