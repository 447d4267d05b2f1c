/*
 * Drives tokenization of a Reader. getNextToken first serves tokens pushed back by returnToken;
 * otherwise it reads one character and offers it to the registered tokenizers in order, and the
 * first whose canStart accepts it builds the token. Tokenizers read and push back characters
 * through getNextChar and returnChar, which share a pushback stack and the line and column
 * tracking. Tokens a tokenizer does not report are dropped and the loop continues; errors surface
 * as a TokenException that carries a position.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class LexicalParser {
   private Reader source;
   private int line, column;
   private List<Tokenizer> tokenizers = new ArrayList<Tokenizer>();
   /**
    * Last in, first out: returnToken adds at the front and getNextToken takes from the front.
    */
   private LinkedList<Token> returnedTokens;
   /**
    * Holds the length of each finished line, so returnChar can restore the column when it backs up
    * over a line break.
    */
   private LinkedList<Integer> savedCounts;
   private char[] returnedCharacters = new char[16];
   /**
    * Index of the top pushed-back character in returnedCharacters; -1 means the stack is empty.
    */
   private int rccp;
   private boolean lastWasCR, lastWasLineEnd;

   public LexicalParser() {
      returnedTokens = new LinkedList<Token>();
      savedCounts = new LinkedList<Integer>();
   }

   void register(Tokenizer t) {
      tokenizers.add(t);
   }

   public void setSource(Reader source) {
      reset();
      this.source = source;
   }

   public Token getNextToken() {
      if (!returnedTokens.isEmpty()) {
         return returnedTokens.removeFirst();
      }

      if (source == null) {
         return null;
      }

      try {

         while (true) {
            Token current = null;
            char ch = ' ';
            int chi = getNextChar();

            if (chi >= 0) {
               ch = (char) chi;
               for (int loop = 0; loop < tokenizers.size(); loop++) {
                  Tokenizer check = tokenizers.get(loop);

                  if (check.canStart(ch)) {
                     current = check.parseToken(line, column);

                     // The token of a tokenizer that does not report tokens, such as one set up
                     // with setReportTokens(false), is dropped here, and the loop reads on.
                     if (check.isReportTokens()) {
                        return current;
                     }

                     break;
                  }
               }
            } else {
               // EOF
               return null;
            }

            if (current == null) {
               // raw character
               throwTokenException("Don't know how to handle character '" + ch + "'", null, null);
            }
         }

      } catch (IOException ioe) {
         // throwTokenException always throws, so the trailing return only satisfies the compiler.
         throwTokenException("Error reading source", null, ioe);
      }

      return null;
   }

   int getNextChar() throws IOException {
      int ret;

      if (rccp < 0) {
         ret = source == null ? -1 : source.read();
      } else {
         ret = returnedCharacters[rccp--];
      }

      if (ret >= 0) {
         // first check for end of line
         if (ret == '\n') {
            if (lastWasLineEnd && !lastWasCR) {
               noteNewLine();
            }
            lastWasLineEnd = true;
         } else if (ret == '\r') {
            if (lastWasLineEnd) {
               noteNewLine();
            }
            lastWasLineEnd = true;
         } else {
            // otherwise finalize last end of line
            if (lastWasLineEnd) {
               noteNewLine();
               lastWasLineEnd = false;
            }
         }

         column++;
         lastWasCR = ret == '\r';
      } else if (source != null) {
         // Exhausted; don't leave open resources dangling
         try {
            source.close();
         } catch (IOException ioe) {
            // ignore close errors
         } finally {
            source = null;
         }
      }

      return ret;
   }

   private void noteNewLine() {
      if (line > 0) {
         savedCounts.addLast(new Integer(column));
      }

      line += 1;
      column = 0;
   }

   void returnChar(char ch) {
      int max = returnedCharacters.length;

      // grow the pushback stack before the next slot runs past its end
      if (rccp + 1 >= max) {
         // Grows the stack by half: 16 slots become 24, then 36.
         int length = max + (max / 2);
         char[] work = new char[length];
         System.arraycopy(returnedCharacters, 0, work, 0, max);
         returnedCharacters = work;
      }

      returnedCharacters[++rccp] = ch;
      column -= 1;
      lastWasLineEnd = false;

      // Backing up past the start of a line returns to the previous line at its saved length.
      if (column < 0) {
         line -= 1;
         column = savedCounts.removeLast().intValue();
      }
   }

   public Token getRequiredToken() {
      Token ret = getNextToken();

      if (ret == null) {
         throwTokenException("Unexpected end of source encountered", null);
      }

      return ret;
   }

   public void matchToken(Token match, boolean required, String ifBad) {
      Token actual = required ? getRequiredToken() : getNextToken();

      if (actual != null && !actual.equals(match)) {
         throwTokenException(ifBad, actual);
      }
   }

   public Token peekNextToken() {
      Token ret = getNextToken();
      // returnToken ignores null, so peeking at the end of the source pushes nothing back.
      returnToken(ret);

      return ret;
   }

   public void returnToken(Token token) {
      if (token != null) {
         returnedTokens.addFirst(token);
      }
   }

   public void reset() {
      source = null;
      line = 0;
      column = 0;
      rccp = -1;
      lastWasCR = false;
      lastWasLineEnd = true;
      savedCounts.clear();
   }

   public void throwTokenException(String message, Token current) {
      throwTokenException(message, current, null);
   }

   public void throwTokenException(String message, Token current,
                                   Throwable chain) {
      int l = line, c = column;

      if (current != null) {
         // the token's position overrides the current one
         message += ", Token=" + current;
         l = current.getLineNumber();
         c = current.getColumnNumber();
      }

      throw new TokenException(message, l, c, chain);
   }
}
