package com.obvelor.lisa.xml.xmldiff;

/**
 * XML whitespace handling for the diff: whitespace is space, tab, carriage return and line feed,
 * as in the XML specification.
 */
public final class Whitespace
{
   private Whitespace()
   {
   }

   /**
    * @return true if the character is XML whitespace
    */
   public static boolean isWhitespace(char c)
   {
      return c == ' ' || c == '\t' || c == '\r' || c == '\n';
   }

   /**
    * @return the text without any whitespace
    */
   public static CharSequence removeAllWhitespace(CharSequence s)
   {
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (!isWhitespace(c))
         {
            sb.append(c);
         }
      }
      return sb;
   }

   /**
    * @return the text without leading and trailing whitespace
    */
   public static CharSequence trimWhitespace(CharSequence s)
   {
      int start = 0;
      int end = s.length();
      while (start < end && isWhitespace(s.charAt(start)))
      {
         start++;
      }
      while (end > start && isWhitespace(s.charAt(end - 1)))
      {
         end--;
      }
      return s.subSequence(start, end);
   }

   /**
    * @return the text with each whitespace character replaced by a space (XML Schema "replace")
    */
   public static CharSequence normalizeWhitespace(CharSequence s)
   {
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         sb.append(isWhitespace(c) ? ' ' : c);
      }
      return sb;
   }

   /**
    * @return the text with each run of whitespace replaced by one space and no leading or
    *         trailing whitespace (XML Schema "collapse")
    */
   public static CharSequence collapseWhitespace(CharSequence s)
   {
      CharSequence trimmed = trimWhitespace(s);
      StringBuilder sb = new StringBuilder(trimmed.length());
      boolean inWhitespace = false;
      for (int i = 0; i < trimmed.length(); i++)
      {
         char c = trimmed.charAt(i);
         if (isWhitespace(c))
         {
            if (!inWhitespace)
            {
               sb.append(' ');
            }
            inWhitespace = true;
         }
         else
         {
            sb.append(c);
            inWhitespace = false;
         }
      }
      return sb;
   }
}
