/*
 * Recognizes comments and swallows them: setReportTokens(false) in the constructor makes the
 * parser drop the token and read on. Start and end markers are kept as pairs in one list. canStart
 * takes the first pair whose whole start marker matches the input and records that pair's end
 * marker in ender, which parseNextText then reads up to. An end marker that is the EOL_ENDER
 * instance closes the comment at the next line break instead of at a text match.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommentTokenizer extends Tokenizer {
   private static final IdToken STANDARD_TOKEN = new IdToken("standard");
   public static final String EOL_ENDER = "";
   private static final IdToken EOL_TOKEN = new IdToken(EOL_ENDER);

   /**
    * A leading identifier "standard" adds the built-in marker pairs. The remaining arguments must
    * come in pairs: a string start marker, then either a string end marker or the EOL identifier.
    * An odd count leaves a starter without its end and is rejected.
    */
   public static Tokenizer getInstance(LexicalParser lp, List<Token> args) {
      CommentTokenizer ret = new CommentTokenizer(lp);
      if (args.size() > 0 && STANDARD_TOKEN.equals(args.get(0))) {
         args.remove(0);
         ret.addMarkers("","");
         ret.addMarkers("",EOL_ENDER);
         ret.addMarkers("",EOL_ENDER);
      }
      for (int loop = 0; loop < args.size(); loop += 2) {
         Token start = args.get(loop);
         if (!(start instanceof StringToken)) {
            lp.throwTokenException("Expecting a string literal but found", start, null);
         }
         if (loop + 1 >= args.size()) {
            lp.throwTokenException("Expected another string literal after starter", start, null);
         }
         Token end = args.get(loop + 1);
         if (!end.equals(EOL_TOKEN) && !(end instanceof StringToken)) {
            lp.throwTokenException("Expecting a string literal but found", end, null);
         }
         ret.addMarkers(start.getText(), EOL_TOKEN.equals(end) ? EOL_ENDER : end.getText());
      }
      return ret;
   }

   private List<String> markers = new ArrayList<String>(10);
   private String ender;

   public CommentTokenizer(LexicalParser source) {
      super(source);
      setReportTokens(false);
   }

   /**
    * EOL_ENDER is recognized by reference (==), not by content, so only that constant selects
    * end-of-line ending; any other zero-length end marker is rejected.
    */
   public void addMarkers(String start, String end) {
      start = normalize(start);
      end = normalize(end);
      if (start == null || start.length() == 0 || end == null
            || (end.length() == 0 && end != EOL_ENDER)) {
         throw new NullPointerException("Comment start/end markers cannot be null.");
      } else if (EOL_ENDER == start) {
         throw new IllegalArgumentException("Cannot start a comment with an end-of-line.");
      }
      markers.add(start);
      markers.add(end);
   }

   private static String normalize(String comment) {
      if (EOL_ENDER.equals(comment)) {
         return comment;
      }
      comment = comment == null ? "" : comment.trim();
      // make sure we don't have whitespace characters as comment markers
      for (int loop = 0; loop < comment.length(); loop++) {
         if (Character.isWhitespace(comment.charAt(loop))) {
            throw new IllegalArgumentException(
                  "Cannot have whitespace characters in comment markers.");
         }
      }
      return comment;
   }

   protected boolean canStart(char ch) throws IOException {
      // tokenizers are created in matching pairs
      // so the next one is the end marker
      for (int loop = 0; loop < markers.size(); loop += 2) {
         String start = markers.get(loop);
         if (start.charAt(0) == ch) {
            boolean starter = true;
            // one is all we were looking for
            this.buffer.append(ch);
            // Each further character read here stays in the buffer, so on a mismatch the whole
            // partial starter is handed back before the next pair is tried.
            if (start.length() > 1) {
               // need to check for more
               for (int loop2 = 1; loop2 < start.length() && starter; loop2++) {
                  int nextCh = read();
                  if(nextCh >= 0) {
                     this.buffer.append(ch = (char)nextCh);
                  }
                  if (ch != start.charAt(loop2)) {
                     starter = false;
                  }
               }
            }
            if (starter) {
               ender = markers.get(loop + 1);
               return true;
            } else {
               // ended up not a match so unread
               unreadAll(false);
               this.buffer.setLength(0);
            }
         }
      }
      // none found, we don't know how to handle it
      return false;
   }

   protected void parseNextText() throws IOException {
      int ch = read();
      int minStart = this.buffer.length();
      while (ch >= 0) {
         // The line break is pushed back rather than kept, leaving it for the parser, which counts
         // lines from the characters it reads.
         if (ender == EOL_ENDER && (ch == '\r' || ch == '\n')) {
            unread(ch);
            return;
         }
         this.buffer.append((char) ch);
         if (ender != EOL_ENDER && this.buffer.length() - minStart >= ender.length()) {
            if (this.buffer.substring(this.buffer.length()-ender.length()).equals(ender)) {
               // we found the end
               return;
            }
         }
         ch = read();
      }
      // Reached only when the source runs out before the end marker appears.
      throwTokenException("The comment was not terminated before the end of the source", null, null);
   }

   protected Token createEmptyToken() {
      return new CommentToken();
   }
}
