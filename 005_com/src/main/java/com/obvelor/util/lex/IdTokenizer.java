/*
 * Reads identifiers. An identifier is a Java identifier start character or an extra start
 * character, followed by a run of Java identifier part characters or extra part characters.
 * applyStyle case-folds each character as it enters the buffer, so the token text already has the
 * chosen case. getInstance and the protected helpers turn argument tokens into these settings, and
 * KeywordTokenizer reuses the helpers.
 */
package com.obvelor.util.lex;

import java.io.IOException;
import java.util.List;

public class IdTokenizer extends Tokenizer {
   public enum Style {LOWER_CASE, UPPER_CASE, AS_IS}

   /**
    * Arguments are positional and each is optional: extra start characters, then extra part
    * characters, then a style. Anything left after these three raises a TokenException.
    */
   public static Tokenizer getInstance(LexicalParser lp, List<Token> args) {
      String pre = getStringLiteral(lp, args);
      String post = getStringLiteral(lp, args);
      Style style = getStyle(lp, args);
      if (args.size() > 0) {
         lp.throwTokenException("Unexpected text found", args.get(0), null);
      }
      return new IdTokenizer(lp,pre,post,style);
   }

   /**
    * Consumes the first argument when there is one. Returns null for an empty list, which the
    * constructor treats as no extra characters.
    */
   protected static String getStringLiteral(LexicalParser lp, List<Token> args) {
      if (args.size() > 0) {
         Token firstToken = args.remove(0);
         if (!(firstToken instanceof StringToken)) {
            lp.throwTokenException("Expected a string literal but found",
                  firstToken, null);
         }
         return firstToken.getText();
      }
      return null;
   }

   /**
    * The style name is matched case-insensitively, so lower_case selects LOWER_CASE. An unknown
    * name or a non-identifier argument falls through to the TokenException.
    */
   protected static Style getStyle(LexicalParser lp, List<Token> args) {
      if (args.size() > 0) {
         Token firstToken = args.remove(0);
         if(firstToken instanceof IdToken) {
            try {
               return Style.valueOf(firstToken.getText().toUpperCase());
            } catch (IllegalArgumentException iae) {
               /* nothing to do here, will fall through to the error code */}
         }
         lp.throwTokenException("Expected LOWER_CASE, UPPER_CASE or AS_IS but found",
               firstToken, null);
      }
      return null;
   }

   private String extraStartCharacters;
   private String extraPartCharacters;
   private Style style;

   public IdTokenizer(LexicalParser parser) {
      this(parser,null,null,null);
   }

   public IdTokenizer(LexicalParser parser, String extraStartCharacters,
                      String extraPartCharacters, Style style) {
      super(parser);
      // A null style means AS_IS, so applyStyle leaves characters unchanged.
      if(style == null) {
         style = Style.AS_IS;
      }
      this.extraStartCharacters = normalize(extraStartCharacters);
      this.extraPartCharacters = normalize(extraPartCharacters);
      this.style = style;
   }

   private static String normalize(String chars) {
      chars = chars == null ? "" : chars.trim();
      // make sure we don't have whitespace characters as part of identifiers
      for (int loop = 0; loop < chars.length(); loop++) {
         if (Character.isWhitespace(chars.charAt(loop))) {
            throw new IllegalArgumentException("Cannot have whitespace characters as part of an identifier.");
         }
      }
      return chars;
   }

   private char applyStyle(char ch) {
      switch (style) {
         case LOWER_CASE:
            ch = Character.toLowerCase(ch);
            break;
         case UPPER_CASE:
            ch = Character.toUpperCase(ch);
            break;
         default:
            // do nothing
      }
      return ch;
   }

   protected boolean canStart(char ch) throws IOException {
      boolean can = Character.isJavaIdentifierStart(ch) || extraStartCharacters.indexOf(ch) >= 0;
      if (can) {
         buffer.append(applyStyle(ch));
      }
      return can;
   }

   protected void parseNextText() throws IOException {
      int ch = read();
      while (ch >= 0 && (Character.isJavaIdentifierPart((char) ch) || extraPartCharacters.indexOf((char) ch) >= 0)) {
         buffer.append(applyStyle((char) ch));
         ch = read();
      }
      // The first character that cannot belong to the identifier, or the end-of-source value, is
      // pushed back so the next token starts there.
      unread(ch);
   }

   protected Token createEmptyToken() {
      return new IdToken();
   }
}
