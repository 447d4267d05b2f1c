package com.obvelor.util.lex;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class NumberTokenizer extends Tokenizer {
   public static Tokenizer getInstance(LexicalParser lp, List<Token> args) {
      if(args.size() > 0) {
         lp.throwTokenException("Unexpected text found", args.get(0), null);
      }
      return new NumberTokenizer(lp);
   }

   public NumberTokenizer(LexicalParser source) {
      super(source);
   }

   protected boolean canStart(char ch) throws IOException {
      boolean can = Character.isDigit(ch);
      if (can) {
         this.buffer.append(ch);
      } else if (ch == '.') {
         // one allowed way to start a number is with a '.'
         // we have to see the next character to know more
         int nextChar = read();
         if (Character.isDigit((char) nextChar)) {
            // we have a match
            this.buffer.append(ch);
            this.buffer.append((char) nextChar);
            can = true;
         } else {
            // bad, reset the next read
            unread(nextChar);
         }
      } else if (ch == '+' || ch == '-') {
         // a number may also start with a sign
         // we have to see the next character to know more
         int nextChar = read();
         if (Character.isDigit((char) nextChar)) {
            // match, same as before
            this.buffer.append(ch);
            this.buffer.append((char) nextChar);
            can = true;
         } else if (nextChar == '.') {
            int nextNextChar = read();
            if (Character.isDigit((char) nextNextChar)) {
               // match as a half-number
               this.buffer.append(ch);
               this.buffer.append((char) nextChar);
               this.buffer.append((char) nextNextChar);
               can = true;
            } else {
               // no match
               unread(nextNextChar);
               unread(nextChar);
            }
         } else {
            // no match
            unread(nextChar);
         }
      }
      return can;
   }

   protected void parseNextText() throws IOException {
      int ch = read();
      boolean alreadyHasDecimal = buffer.indexOf(".") >= 0;
      boolean alreadyHasExponent = false;
      boolean done = false;
      while (ch >= 0 && !done) {
         char ch2 = (char)ch;
         if (Character.isDigit(ch2)) {
            this.buffer.append(ch2);
         } else if (ch2 == '.') {
            // may be a decimal
            if (alreadyHasDecimal) {
               // have two decimals, error
               throwTokenException("Error parsing number literal.", null, null);
            } else {
               // first decimal
               this.buffer.append(ch2);
               alreadyHasDecimal = true;
            }
         } else if (ch2 == 'e' || ch2 == 'E') {
            // may be part of an exponent
            if (alreadyHasExponent) {
               // have two exponents
               throwTokenException("Error parsing number literal.", null, null);
            } else {
               this.buffer.append(ch2);
               ch = read();
               if (ch == '+' || ch == '-') {
                  // sign following
                  this.buffer.append((char) ch);
                  ch = read();
               }
               if (Character.isDigit((char) ch)) {
                  // exponent digit can be first
                  this.buffer.append((char) ch);
               } else {
                  // a digit is required after the exponent marker
                  throwTokenException("Error parsing number literal.", null, null);
               }
               alreadyHasDecimal = true;
               alreadyHasExponent = true;
            }
         } else {
            done = true;
         }
         if (!done) {
            ch = read();
         }
      }
      unread(ch);
   }

   protected Token createEmptyToken() {
      return new NumberToken(new BigDecimal(this.buffer.toString()));
   }
}
