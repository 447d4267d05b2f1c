/*
 * Records single differences found between two XML documents, each tagged with a Type and carrying
 * the source spans and XPaths of the nodes involved on the first and second side. Element, text
 * and attribute results keep the two sides in separate fields, and a side passed as null leaves
 * its fields null. The added and deleted variants fill the side that lacks the node with the
 * enclosing element's location, so both sides are set wherever an element exists.
 * XMLDiffResultComparator orders results by where they start in the second document.
 */
package com.obvelor.lisa.xml.xmldiff;

import com.obvelor.lisa.util.Position;
import com.obvelor.lisa.util.Span;
import com.obvelor.lisa.xml.xmldiff.dom.IXMLDiffText;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffAttr;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffElement;
import com.obvelor.lisa.xml.xpath.XPathUtils;

import java.util.Comparator;

/**
 * Describes a difference found between two XML documents.
 */
public abstract class XMLDiffResult
{
   /**
    * The classes below fix only the text and attribute added or deleted types themselves; every
    * other type is whatever the caller passes to a public constructor.
    */
   public enum Type
   {
      ATTRIBUTE_ADDED, ATTRIBUTE_DELETED, ATTRIBUTE_VALUE_CHANGED, ATTRIBUTE_ORDER_CHANGED, ELEMENT_ADDED,
      ELEMENT_DELETED, ELEMENT_NAME_CHANGED, ELEMENT_TEXT_ADDED, ELEMENT_TEXT_DELETED, ELEMENT_TEXT_CHANGED,
      ELEMENT_ORDER_CHANGED
   }

   private Type type;

   public XMLDiffResult(Type type)
   {
      this.type = type;
   }

   public Type getType()
   {
      return type;
   }

   /**
    * Describes an element-level difference; the first fields come from element1 and the second
    * from element2.
    */
   public static class ElementDiffResult extends XMLDiffResult
   {
      private Span firstStartTagSpan;
      private Span firstEndTagSpan;
      private Span secondStartTagSpan;
      private Span secondEndTagSpan;
      private String firstXPath;
      private String secondXPath;

      /**
       * Either element may be null, e.g. null for element1 when the element exists only in the
       * second document, and that side's spans and XPath then stay null. The comparator reads
       * secondStartTagSpan, so a result without element2 sorts after those that have one.
       */
      public ElementDiffResult(Type type, XMLDiffElement element1, XMLDiffElement element2)
      {
         super(type);

         if (element1 != null)
         {
            firstStartTagSpan = element1.getStartTagSpan();
            firstEndTagSpan = element1.getEndTagSpan();
            firstXPath = XPathUtils.computeXPath(element1, true);
         }
         if (element2 != null)
         {
            secondStartTagSpan = element2.getStartTagSpan();
            secondEndTagSpan = element2.getEndTagSpan();
            secondXPath = XPathUtils.computeXPath(element2, true);
         }
      }

      public Span getFirstStartTagSpan()
      {
         return firstStartTagSpan;
      }

      public Span getFirstEndTagSpan()
      {
         return firstEndTagSpan;
      }

      public Span getSecondStartTagSpan()
      {
         return secondStartTagSpan;
      }

      public Span getSecondEndTagSpan()
      {
         return secondEndTagSpan;
      }

      public String getFirstXPath()
      {
         return firstXPath;
      }

      public String getSecondXPath()
      {
         return secondXPath;
      }

      @Override
      public String toString()
      {
         return "ElementDiffResult" +
               "{type=" + getType() +
               ", firstStartTagSpan=" + firstStartTagSpan +
               ", firstEndTagSpan=" + firstEndTagSpan +
               ", secondStartTagSpan=" + secondStartTagSpan +
               ", secondEndTagSpan=" + secondEndTagSpan +
               ", firstXPath='" + firstXPath + '\'' +
               ", secondXPath='" + secondXPath + '\'' +
               '}';
      }
   }

   /**
    * Adds the text data and text spans of each side on top of the element spans and XPaths.
    */
   public static class TextDiffResult extends ElementDiffResult
   {
      private String textData1;
      private Span element1TextSpan;
      private String textData2;
      private Span element2TextSpan;

      /**
       * Copies each text's data String at construction, so later setData calls on the text
       * objects, such as those XMLDiffString makes, do not change this result.
       */
      public TextDiffResult(Type type, XMLDiffElement element1, IXMLDiffText textData1, XMLDiffElement element2,
                            IXMLDiffText textData2)
      {
         super(type, element1, element2);
         if (textData1 != null)
         {
            this.textData1 = textData1.getData();
            element1TextSpan = textData1.getSpan();
         }
         if (textData2 != null)
         {
            this.textData2 = textData2.getData();
            element2TextSpan = textData2.getSpan();
         }
      }

      /**
       * For text present only in the second document: the first side gets empty text and
       * element1's whole span as its location. This constructor and the next both take two
       * elements and one text, and only the order of the parameter types decides which one runs.
       */
      protected TextDiffResult(XMLDiffElement element1, XMLDiffElement element2, IXMLDiffText textData2)
      {
         super(Type.ELEMENT_TEXT_ADDED, element1, element2);
         if (element1 != null)
         {
            this.textData1 = "";
            this.element1TextSpan = element1.getSpan();
         }
         if (textData2 != null)
         {
            this.textData2 = textData2.getData();
            this.element2TextSpan = textData2.getSpan();
         }
      }

      /**
       * The mirror case, for text present only in the first document: the second side gets empty
       * text and element2's whole span.
       */
      protected TextDiffResult(XMLDiffElement element1, IXMLDiffText textData1, XMLDiffElement element2)
      {
         super(Type.ELEMENT_TEXT_DELETED, element1, element2);
         if (textData1 != null)
         {
            this.textData1 = textData1.getData();
            this.element1TextSpan = textData1.getSpan();
         }
         if (element2 != null)
         {
            this.textData2 = "";
            this.element2TextSpan = element2.getSpan();
         }
      }

      public String getTextData1()
      {
         return textData1;
      }

      public Span getElement1TextSpan()
      {
         return element1TextSpan;
      }

      public String getTextData2()
      {
         return textData2;
      }

      public Span getElement2TextSpan()
      {
         return element2TextSpan;
      }

      @Override
      public String toString()
      {
         return "TextDiffResult" +
               "{type=" + getType() +
               ", textData1='" + textData1 + '\'' +
               ", element1TextSpan=" + element1TextSpan +
               ", textData2='" + textData2 + '\'' +
               ", element2TextSpan=" + element2TextSpan +
               ", firstStartTagSpan=" + getFirstStartTagSpan() +
               ", firstEndTagSpan=" + getFirstEndTagSpan() +
               ", secondStartTagSpan=" + getSecondStartTagSpan() +
               ", secondEndTagSpan=" + getSecondEndTagSpan() +
               ", firstXPath='" + getFirstXPath() + '\'' +
               ", secondXPath='" + getSecondXPath() + '\'' +
               '}';
      }
   }

   /**
    * Public form of the text-added constructor, with the same argument order (element1, element2,
    * textData2).
    */
   public static class TextAddedDiffResult extends TextDiffResult
   {
      public TextAddedDiffResult(XMLDiffElement element1, XMLDiffElement element2, IXMLDiffText textData2)
      {
         super(element1, element2, textData2);
      }
   }

   /**
    * Public form of the text-deleted constructor, with the same argument order (element1,
    * textData1, element2).
    */
   public static class TextDeletedDiffResult extends TextDiffResult
   {
      public TextDeletedDiffResult(XMLDiffElement element1, IXMLDiffText textData1, XMLDiffElement element2)
      {
         super(element1, textData1, element2);
      }
   }

   /**
    * Describes an attribute difference; it has no end-tag spans and keeps its own XPath fields,
    * unrelated to those of ElementDiffResult.
    */
   public static class AttributeDiffResult extends XMLDiffResult
   {
      private Span firstAttributeSpan;
      private Span secondAttributeSpan;
      private String firstXPath;
      private String secondXPath;

      /**
       * A null attribute leaves that side's span and XPath null.
       */
      public AttributeDiffResult(Type type, XMLDiffAttr attribute1, XMLDiffAttr attribute2)
      {
         super(type);

         if (attribute1 != null)
         {
            firstAttributeSpan = attribute1.getSpan();
            firstXPath = XPathUtils.computeXPath(attribute1, true);
         }
         if (attribute2 != null)
         {
            secondAttributeSpan = attribute2.getSpan();
            secondXPath = XPathUtils.computeXPath(attribute2, true);
         }
      }

      /**
       * Deleted attribute: the first side is the attribute, and the second side points at the
       * element's start tag and XPath, where the attribute no longer appears.
       */
      protected AttributeDiffResult(XMLDiffAttr attribute, XMLDiffElement element)
      {
         super(Type.ATTRIBUTE_DELETED);
         if (attribute != null)
         {
            firstAttributeSpan = attribute.getSpan();
            firstXPath = XPathUtils.computeXPath(attribute, true);
         }

         if (element != null)
         {
            secondAttributeSpan = element.getStartTagSpan();
            secondXPath = XPathUtils.computeXPath(element, true);
         }
      }

      /**
       * Added attribute: the reverse, with the element's start tag and XPath on the first side and
       * the attribute on the second.
       */
      protected AttributeDiffResult(XMLDiffElement element, XMLDiffAttr attribute)
      {
         super(Type.ATTRIBUTE_ADDED);

         if (element != null)
         {
            firstAttributeSpan = element.getStartTagSpan();
            firstXPath = XPathUtils.computeXPath(element, true);
         }

         if (attribute != null)
         {
            secondAttributeSpan = attribute.getSpan();
            secondXPath = XPathUtils.computeXPath(attribute, true);
         }
      }

      public Span getFirstAttributeSpan()
      {
         return firstAttributeSpan;
      }

      public Span getSecondAttributeSpan()
      {
         return secondAttributeSpan;
      }

      public String getFirstXPath()
      {
         return firstXPath;
      }

      public String getSecondXPath()
      {
         return secondXPath;
      }

      @Override
      public String toString()
      {
         return "AttributeDiffResult" +
               "{type=" + getType() +
               ", firstAttributeSpan=" + firstAttributeSpan +
               ", secondAttributeSpan=" + secondAttributeSpan +
               ", firstXPath='" + firstXPath + '\'' +
               ", secondXPath='" + secondXPath + '\'' +
               '}';
      }
   }

   public static class AttributeAddedDiffResult extends AttributeDiffResult
   {
      /**
       * Takes (attribute, element) like the deleted variant but swaps them for super, which
       * selects the added constructor; e.g. new AttributeAddedDiffResult(a, e) gives type
       * ATTRIBUTE_ADDED with e on the first side and a on the second.
       */
      public AttributeAddedDiffResult(XMLDiffAttr attribute, XMLDiffElement element)
      {
         super(element, attribute);
      }
   }

   public static class AttributeDeletedDiffResult extends AttributeDiffResult
   {
      /**
       * Passes the arguments in the order received, which selects the deleted constructor, so the
       * attribute is on the first side.
       */
      public AttributeDeletedDiffResult(XMLDiffAttr attribute, XMLDiffElement element)
      {
         super(attribute, element);
      }
   }

   /**
    * A Comparator for use in sorting XMLDiffResults based on document order.
    */
   public static class XMLDiffResultComparator implements Comparator<XMLDiffResult>
   {
      /**
       * Results with a position come first, in document order, and those without one come after
       * them; two results without positions compare equal. Equal positions return 0, so a stable
       * sort such as Collections.sort keeps their existing order.
       */
      public int compare(XMLDiffResult xmlDiffResult1, XMLDiffResult xmlDiffResult2)
      {

         Position position1 = getSortPosition(xmlDiffResult1);
         Position position2 = getSortPosition(xmlDiffResult2);

         // E.g. if position1 is before position2 the result is -1, so xmlDiffResult1 sorts first.
         if (position1 != null && position2 != null)
         {
            if (position1.isBefore(position2))
            {
               return -1;
            }
            else if (position1.isAfter(position2))
            {
               return 1;
            }
            else
            {
               return 0;
            }
         }
         else if (position1 == null && position2 != null)
         {
            return 1;
         }
         else if (position1 != null && position2 == null)
         {
            return -1;
         }
         else
         {
            return 0;
         }
      }

      /**
       * For the given XMLDiffResult, returns the document position which should be used by the
       * sorting mechanism.
       * 
       * @param xmlDiffResult
       *           An XMLDiffResult.
       * @return The document position which should be used by the sorting mechanism or null if one
       *         cannot be determined.
       */
      private Position getSortPosition(XMLDiffResult xmlDiffResult)
      {
         // TextDiffResult and its subclasses are ElementDiffResults too, so they sort by the
         // second element's start tag, not by their text span.
         if (xmlDiffResult instanceof XMLDiffResult.ElementDiffResult)
         {
            XMLDiffResult.ElementDiffResult elementDiffResult = (XMLDiffResult.ElementDiffResult) xmlDiffResult;
            Span secondStartTagSpan = elementDiffResult.getSecondStartTagSpan();
            if (secondStartTagSpan != null)
            {
               return secondStartTagSpan.getStartPosition();
            }
         }
         else if (xmlDiffResult instanceof XMLDiffResult.AttributeDiffResult)
         {
            // For a deleted attribute this is the element's start tag, so the result sorts where
            // that element starts in the second document.
            XMLDiffResult.AttributeDiffResult attributeDiffResult = (XMLDiffResult.AttributeDiffResult) xmlDiffResult;
            Span secondAttributeSpan = attributeDiffResult.getSecondAttributeSpan();
            if (secondAttributeSpan != null)
            {
               return secondAttributeSpan.getStartPosition();
            }
         }
         // Reached when the second side is missing, e.g. a deleted element, or when the result is
         // neither an element nor an attribute result.
         return null;
      }
   }
}
