/*
 * Turns the results of the XML diff engine into platform Difference objects, which describe a
 * change as a type plus a line range in each document. createXMLDifference, which XMLDiffProvider
 * calls once per engine result, maps the result's type to ADD, DELETE or CHANGE. It then picks the
 * spans to use by the result's concrete class and reduces them to start and end line numbers. Each
 * subclass keeps the original result next to those line numbers, so code holding a difference can
 * still reach the element, text or attribute detail behind it.
 */
package com.obvelor.lisa.xml.xmldiff.viewer;

import com.obvelor.lisa.util.Span;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult.AttributeDiffResult;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult.ElementDiffResult;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult.TextDiffResult;

import org.netbeans.api.diff.Difference;

/**
 * Represents a difference between two XML documents.
 *
 * @see com.obvelor.lisa.xml.xmldiff.XMLDiffEngine
 */
public abstract class XMLDifference extends Difference {
  /**
   * Creates a simple difference instance. The difference is defined by the bounds of the first file
   * and the bounds in the second file.
   *
   * @param type
   *            the type of difference.
   * @param firstStart
   *            the start line in the first file.
   * @param firstEnd
   *            the end line in the first file.
   * @param secondStart
   *            the start line in the second file.
   * @param secondEnd
   *            the end line in the second file.
   */
  public XMLDifference(int type, int firstStart, int firstEnd, int secondStart, int secondEnd) {
    super(type, firstStart, firstEnd, secondStart, secondEnd);
  }

  /**
   * Line range of a changed element, from its start tag to its end tag, plus the engine result it
   * came from.
   */
  @SuppressWarnings("JavaDoc")
  public static final class ElementDifference extends XMLDifference {
    private ElementDiffResult elementDiffResult;

    public ElementDifference(int type, int firstStart, int firstEnd, int secondStart, int secondEnd, ElementDiffResult elementDiffResult) {
      super(type, firstStart, firstEnd, secondStart, secondEnd);
      this.elementDiffResult = elementDiffResult;
    }

    public ElementDiffResult getElementDiffResult() {
      return elementDiffResult;
    }
  }

  /**
   * Line range of changed element text, plus the text result it came from.
   */
  @SuppressWarnings("JavaDoc")
  public static final class ElementTextDifference extends XMLDifference {
    private TextDiffResult elementTextDiffResult;

    public ElementTextDifference(int type, int firstStart, int firstEnd, int secondStart, int secondEnd, TextDiffResult elementTextDiffResult) {
      super(type, firstStart, firstEnd, secondStart, secondEnd);
      this.elementTextDiffResult = elementTextDiffResult;
    }

    public TextDiffResult getElementTextDiffResult() {
      return elementTextDiffResult;
    }
  }

  /**
   * Line range of a changed attribute, plus the attribute result it came from.
   */
  @SuppressWarnings("JavaDoc")
  public static final class AttributeDifference extends XMLDifference {
    private AttributeDiffResult attributeDiffResult;

    public AttributeDifference(int type, int firstStart, int firstEnd, int secondStart, int secondEnd, AttributeDiffResult attributeDiffResult) {
      super(type, firstStart, firstEnd, secondStart, secondEnd);
      this.attributeDiffResult = attributeDiffResult;
    }

    public AttributeDiffResult getAttributeDiffResult() {
      return attributeDiffResult;
    }
  }

  public static XMLDifference createXMLDifference(XMLDiffResult xmlDiffResult) {
    int type;

    // The added and deleted kinds map directly, and every other type value falls to CHANGE. A null
    // argument or a null type fails here with a NullPointerException.
    switch (xmlDiffResult.getType()) {
      case ELEMENT_ADDED:
      case ATTRIBUTE_ADDED:
      case ELEMENT_TEXT_ADDED:
        type = Difference.ADD;
        break;
      case ELEMENT_DELETED:
      case ATTRIBUTE_DELETED:
      case ELEMENT_TEXT_DELETED:
        type = Difference.DELETE;
        break;
      default:
        type = Difference.CHANGE;
        break;
    }

    // The checks run in this order, and the first class that matches decides which spans are used.
    if (xmlDiffResult instanceof TextDiffResult) {
      TextDiffResult elementTextDiffResult = (TextDiffResult) xmlDiffResult;
      Span firstTextSpan = elementTextDiffResult.getElement1TextSpan();
      Span secondTextSpan = elementTextDiffResult.getElement2TextSpan();

      int firstStart = firstTextSpan != null ? firstTextSpan.getStartPosition().getLineNumber() : 0;
      int firstEnd = firstTextSpan != null ? firstTextSpan.getEndPosition().getLineNumber() : 0;
      int secondStart = secondTextSpan != null ? secondTextSpan.getStartPosition().getLineNumber() : 0;
      int secondEnd = secondTextSpan != null ? secondTextSpan.getEndPosition().getLineNumber() : 0;

      return new ElementTextDifference(type, firstStart, firstEnd, secondStart, secondEnd, elementTextDiffResult);
    } else if (xmlDiffResult instanceof ElementDiffResult) {
      ElementDiffResult elementDiffResult = (ElementDiffResult) xmlDiffResult;
      Span firstStartTagSpan = elementDiffResult.getFirstStartTagSpan();
      Span firstEndTagSpan = elementDiffResult.getFirstEndTagSpan();
      firstEndTagSpan = firstEndTagSpan == null ? firstStartTagSpan : firstEndTagSpan;
      Span secondStartTagSpan = elementDiffResult.getSecondStartTagSpan();
      Span secondEndTagSpan = elementDiffResult.getSecondEndTagSpan();
      secondEndTagSpan = secondEndTagSpan == null ? secondStartTagSpan : secondEndTagSpan;

      int firstStart = firstStartTagSpan != null ? firstStartTagSpan.getStartPosition().getLineNumber() : 0;
      int firstEnd = firstEndTagSpan != null ? firstEndTagSpan.getEndPosition().getLineNumber() : 0;
      int secondStart = secondStartTagSpan != null ? secondStartTagSpan.getStartPosition().getLineNumber() : 0;
      int secondEnd = secondEndTagSpan != null ? secondEndTagSpan.getEndPosition().getLineNumber() : 0;

      return new ElementDifference(type, firstStart, firstEnd, secondStart, secondEnd, elementDiffResult);
    } else if (xmlDiffResult instanceof AttributeDiffResult) {
      AttributeDiffResult attributeDiffResult = (AttributeDiffResult) xmlDiffResult;
      Span firstAttributeSpan = attributeDiffResult.getFirstAttributeSpan();
      Span secondAttributeSpan = attributeDiffResult.getSecondAttributeSpan();

      // Both ends come from the one attribute span, so an attribute written on a single line gets
      // the same start and end.
      int firstStart = firstAttributeSpan != null ? firstAttributeSpan.getStartPosition().getLineNumber() : 0;
      int firstEnd = firstAttributeSpan != null ? firstAttributeSpan.getEndPosition().getLineNumber() : 0;
      int secondStart = secondAttributeSpan != null ? secondAttributeSpan.getStartPosition().getLineNumber() : 0;
      int secondEnd = secondAttributeSpan != null ? secondAttributeSpan.getEndPosition().getLineNumber() : 0;

      return new AttributeDifference(type, firstStart, firstEnd, secondStart, secondEnd, attributeDiffResult);
    } else {
      // Any other XMLDiffResult class is rejected with an exception rather than given an empty
      // range.
      throw new RuntimeException("Unknown XMLDiffResult.");
    }
  }
}
