/*
 * Accepts an identifier only when its whole text is one of a fixed list of keywords, and then
 * produces a KeywordToken. canStart reads the full identifier through IdTokenizer, compares it
 * with the list, then hands the read characters back. On no match it also clears the buffer, so a
 * later tokenizer such as a plain IdTokenizer can claim the same text. LexicalParser tries
 * tokenizers in registration order, so this one must come before any IdTokenizer for keywords to
 * win.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KeywordTokenizer extends IdTokenizer {
   private static final OperatorToken SEPARATOR_TOKEN = new OperatorToken("|");

   public static Tokenizer getInstance(LexicalParser lp, List<Token> args) {
      // Arguments before a "|" operator set the identifier rules as in IdTokenizer; every argument
      // after it must be a keyword identifier.
      int separatorIndex = args.indexOf(SEPARATOR_TOKEN);
      String pre=null, post=null;
      Style style=null;
      List<String> keywords = new ArrayList<String>();
      if(separatorIndex >= 0) {
         // The sublist is a view of args, so consuming the settings also removes them from args
         // and leaves the separator at index 0.
         List<Token> keywordArgs = args.subList(0, separatorIndex);
         pre = getStringLiteral(lp, keywordArgs);
         post = getStringLiteral(lp, keywordArgs);
         style = getStyle(lp, keywordArgs);
         if (keywordArgs.size() > 0) {
            lp.throwTokenException("Unexpected text found", keywordArgs.get(0), null);
         }
         args.remove(0);   // remove SEPARATOR_TOKEN
      }

      for(Token keywordToken: args) {
         if(!(keywordToken instanceof IdToken)) {
            lp.throwTokenException("Expecting an identifier here but found", keywordToken, null);
         }
         keywords.add(keywordToken.getText());
      }

      String[] allKeywords = new String[keywords.size()];
      keywords.toArray(allKeywords);
      return new KeywordTokenizer(lp,pre,post,style,allKeywords);
   }
   private String[] keywords;

   public KeywordTokenizer(LexicalParser parser, String... keywords) {
      this(parser,null,null,null, keywords);
   }

   public KeywordTokenizer(LexicalParser parser,
                           String extraStartCharacters,
                           String extraPartCharacters, Style style,
                           String... keywords) {
      super(parser, extraStartCharacters, extraPartCharacters, style);
      // Trims and case-folds the entries of the given array in place, to match the case applyStyle
      // gives the buffer. With UPPER_CASE, the input "Select" and the keyword "select" both become
      // "SELECT". Blank or null entries are rejected.
      if (keywords == null || keywords.length == 0) {
         throw new IllegalArgumentException("At least one keyword must be specified.");
      }
      // fixup and validate the keywords
      for (int loop = 0; loop < keywords.length; loop++) {
         if(keywords[loop] != null) {
            keywords[loop] = keywords[loop].trim();
         }
         if (keywords[loop] == null || keywords[loop].length() == 0) {
            throw new IllegalArgumentException("Keyword at index " + loop + " is missing.");
         }
         if (style == Style.LOWER_CASE) {
            keywords[loop] = keywords[loop].toLowerCase();
         } else if (style == Style.UPPER_CASE) {
            keywords[loop] = keywords[loop].toUpperCase();
         }
      }
      // we're good to go
      this.keywords = keywords;
   }

   @Override
   protected boolean canStart(char ch) throws IOException {
      boolean can = super.canStart(ch);
      if (can) {
         // reading an id
         parseNextText();
         // found a complete id
         // need to see if it is a match
         String text = this.buffer.toString();
         boolean found = false;
         for (String keyword : this.keywords) {
            // The whole identifier must match, so "format" is not taken for the keyword "for".
            if (keyword.equals(text)) {
               // found a match
               found = true;
               break;
            }
         }
         can = found;
         unreadAll(false);
         if (!can) {
            // not a match, reset the buffer
            this.buffer.setLength(0);
         }
      }
      return can;
   }

   @Override
   protected Token createEmptyToken() {
      return new KeywordToken();
   }

}
