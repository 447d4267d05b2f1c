/*
 * Applies the whitespace and case settings of an XMLDiffOptions to a single string or to a list of
 * text nodes, in the same order for both, so attribute values and element text are compared under
 * the same rules. If ignoreWhitespace is set, all whitespace is removed. Otherwise trim, normalize
 * and collapse run in that order when enabled. Upper-casing always runs last when the comparison
 * is case-insensitive.
 */
package com.obvelor.lisa.xml.xmldiff;

import com.obvelor.lisa.xml.xmldiff.dom.IXMLDiffText;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes Strings using XMLDiffOptions for consistent String processing between XML attribute
 * values and text values.
 */
public final class XMLDiffString
{
   private static final String EMPTY_STRING = "";

   /**
    * Processes the given String using the given XMLDiffOptions.
    * 
    * @param s
    *           A String to process.
    * @param xmlDiffOptions
    *           An XMLDiffOptions to use for processing the String.
    * 
    * @return The processed String.
    */
   public static CharSequence processString(CharSequence s, XMLDiffOptions xmlDiffOptions)
   {
      if (xmlDiffOptions.isIgnoreWhitespace())
      {
         s = Whitespace.removeAllWhitespace(s);
      }
      else
      {
         if (xmlDiffOptions.isTrimWhitespace())
         {
            s = Whitespace.trimWhitespace(s);
         }
         if (xmlDiffOptions.isNormalizeWhitespace())
         {
            s = Whitespace.normalizeWhitespace(s);
         }
         if (xmlDiffOptions.isCollapseWhitespace())
         {
            s = Whitespace.collapseWhitespace(s);
         }
      }
      // Upper-casing makes "Abc" and "ABC" equal; String.toUpperCase() uses the default locale,
      // and the result is a String even when a different CharSequence was passed in.
      if (!xmlDiffOptions.isCaseSensitive())
      {
         s = s.toString().toUpperCase();

      }
      return s;
   }

   /**
    * Processes the given List of IXMLDiffText using the given XMLDiffOptions.
    * 
    * @param original
    *           A List of IXMLDiffText to process.
    * @param xmlDiffOptions
    *           An XMLDiffOptions to use for processing the List.
    * @return A List of processed IXMLDiffText.
    */
   public static List<IXMLDiffText> processText(List<IXMLDiffText> original, XMLDiffOptions xmlDiffOptions)
   {
      // An empty list comes back as the same instance, and so does any list when no option
      // applies.
      if (original.isEmpty())
      {
         return original;
      }

      // Each helper below returns a new list but reuses the same IXMLDiffText objects and changes
      // them through setData, so the caller's text nodes hold the processed data afterwards.
      List<IXMLDiffText> output = original;

      if (xmlDiffOptions.isIgnoreWhitespace())
      {
         output = removeAllWhitespace(output);
      }
      else
      {
         if (xmlDiffOptions.isTrimWhitespace())
         {
            output = trimWhitespace(output);
         }
         if (xmlDiffOptions.isNormalizeWhitespace())
         {
            output = normalizeWhitespace(output);
         }
         if (xmlDiffOptions.isCollapseWhitespace())
         {
            output = collapseWhitespace(output);
         }
      }
      if (!xmlDiffOptions.isCaseSensitive())
      {
         output = toUpperCase(output);
      }

      return output;
   }

   /**
    * Uses the default locale, as processString does.
    */
   static List<IXMLDiffText> toUpperCase(List<IXMLDiffText> textList)
   {
      List<IXMLDiffText> output = new ArrayList<IXMLDiffText>();
      for (IXMLDiffText text : textList)
      {
         text.setData(text.getData().toUpperCase());
         output.add(text);
      }
      return output;
   }

   /**
    * Drops texts that end up empty, e.g. a text made only of spaces disappears from the list;
    * trimWhitespace and collapseWhitespace do the same.
    */
   static List<IXMLDiffText> removeAllWhitespace(List<IXMLDiffText> textList)
   {
      List<IXMLDiffText> output = new ArrayList<IXMLDiffText>();
      for (IXMLDiffText text : textList)
      {
         String whitespaceRemoved = Whitespace.removeAllWhitespace(text.getData()).toString();
         if (!EMPTY_STRING.equals(whitespaceRemoved))
         {
            text.setData(whitespaceRemoved);
            output.add(text);
         }
      }
      return output;
   }

   static List<IXMLDiffText> trimWhitespace(List<IXMLDiffText> textList)
   {
      List<IXMLDiffText> output = new ArrayList<IXMLDiffText>();
      for (IXMLDiffText text : textList)
      {
         String whitespaceTrimmed = Whitespace.trimWhitespace(text.getData()).toString();
         if (!EMPTY_STRING.equals(whitespaceTrimmed))
         {
            text.setData(whitespaceTrimmed);
            output.add(text);
         }
      }
      return output;
   }

   static List<IXMLDiffText> collapseWhitespace(List<IXMLDiffText> textList)
   {

      List<IXMLDiffText> output = new ArrayList<IXMLDiffText>();
      for (IXMLDiffText text : textList)
      {
         String whitespaceCollapsed = Whitespace.collapseWhitespace(text.getData()).toString();
         if (!EMPTY_STRING.equals(whitespaceCollapsed))
         {
            text.setData(whitespaceCollapsed);
            output.add(text);
         }
      }
      return output;
   }

   /**
    * Unlike the other whitespace helpers, this keeps every text even when its data ends up empty.
    */
   static List<IXMLDiffText> normalizeWhitespace(List<IXMLDiffText> textList)
   {
      List<IXMLDiffText> output = new ArrayList<IXMLDiffText>();
      for (IXMLDiffText text : textList)
      {
         text.setData(Whitespace.normalizeWhitespace(text.getData()).toString());
         output.add(text);
      }
      return output;
   }
}
