package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Position;
import com.obvelor.lisa.util.Span;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.Whitespace;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>This class contains utilities for parsing XML tags and attributes and returning
 * spans about their locations within an XML document. Note that tags and attributes
 * must start on the same line in order to be parsed appropriately.</p>
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "FB seems to not grok the validate method")
public final class XMLPositionParser {

    /**
     * <p>Instantiates an {@link XMLPositionParser}. Prevents accidental instantiation.</p>
     */
    private XMLPositionParser() {
    }

    /**
     * <p>Parse the span corresponding to the start tag of a particular XML element. The position
     * from which this method will start parsing is the end of the contents of the array. Unless
     * called directly, this is probably not the desired behavior.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param elementName The name of the element whose start tag is being parsed.
     *
     * @return A {@link Span}
     */
    public static Span parseElementStartTagSpanReverse(String lines[], String elementName) {
        // Defaults to just past the last line's text, so the whole file is searched backwards.
        // Note that the null guard only picks arguments: a null array still reaches validate and
        // gets its NullPointerException, while an empty array fails here first on lines[-1].
        return parseElementStartTagSpanReverse(lines, elementName, lines != null ? lines.length : 0, lines != null ? lines[lines.length - 1].length() + 1 : 0);
    }

    /**
     * <p>Parse the span corresponding to the start tag of a particular XML element, starting
     * at a specified place. This method will do a reverse search -- that is, it will look
     * backwards from the specified position, line by line, for the last occurrence of the
     * element's start tag, and then search forward for the '&gt;' that closes that tag.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param elementName The name of the element whose start tag is being parsed.
     * @param oneBasedStartLineNumber The current line number in the XML file, one-based.
     * @param oneBasedStartColumnNumber The current column number in the XML file, one-based.
     *
     * @return A {@link Span}, or null if no start tag was found.
     */
    public static Span parseElementStartTagSpanReverse(String lines[], String elementName, int oneBasedStartLineNumber, int oneBasedStartColumnNumber) {
        // validate accepts a column up to length+1, so a start exactly at the end of a line is
        // legal and the whole line is then searched.
        validate(lines, oneBasedStartLineNumber, oneBasedStartColumnNumber);
        for (int i=oneBasedStartLineNumber-1; i>=0; ) {
            // Get the current line and the text before the specified position in the line.
            String line;
            if (i == oneBasedStartLineNumber - 1) {
                // Only the text strictly before the start column is searched on the start line.
                // Column 1 gives an empty string, which makes the search begin on the previous
                // line.
                line = lines[i].substring(0, Math.max(oneBasedStartColumnNumber - 1, 0));
            } else {
                line = lines[i];
            }

            // If the current line contains the start of the specified element, search forward
            // for the '>' that closes the tag.
            int lastIndexOfName = line.lastIndexOf("<" + elementName);
            while (lastIndexOfName > -1 && !isNameEnd(lines[i], lastIndexOfName + 1 + elementName.length())) {
                lastIndexOfName = line.lastIndexOf("<" + elementName, lastIndexOfName - 1);
            }
            if (lastIndexOfName > -1) {
                // The search for '>' starts at the '<' itself, so it can run past the start
                // position and onto later lines. A tag split across lines is found only if its '<'
                // and name share a line.
                Position closeTagPosition = parseCloseTagForward(lines, i+1, lastIndexOfName+1);
                if (closeTagPosition == null) {
                    // A '<name' with no '>' anywhere after it means malformed input, and this
                    // throws instead of returning null.
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.0"));
                }
                // The end column is one past the '>', so the span's end is exclusive. For example,
                // "<a>" at line 3, column 5 spans (3,5) to (3,8).
                return new Span(new Position(i+1, lastIndexOfName+1), new Position(closeTagPosition.getLineNumber(), closeTagPosition.getColumnNumber()+1));
            }

            // Subtract one from i for next iteration.
            i--;
        }

        // If there was not a match, return null.
        return null;
    }

    /**
     * <p>Parse the span corresponding to the close tag of a particular XML element. The position
     * from which this method will start parsing is the end of the contents of the array. Unless
     * called directly, this is probably not the desired behavior.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param elementName The name of the element whose close tag is being parsed.
     *
     * @return A {@link Span}
     */
    public static Span parseElementEndTagSpanReverse(String lines[], String elementName) {
        return parseElementEndTagSpanReverse(lines, elementName, lines != null ? lines.length : 0, lines != null ? lines[lines.length - 1].length() + 1 : 0);
    }

    /**
     * <p>Parse the span corresponding to the end tag of a particular XML element, starting
     * at a specified place. This method will do a reverse search -- that is, it will look
     * backwards from the specified position, line by line, for the last occurrence of the
     * element's end tag, and then search forward for the '&gt;' that closes that tag.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param elementName The name of the element whose end tag is being parsed.
     * @param oneBasedStartLineNumber The current line number in the XML file, one-based.
     * @param oneBasedStartColumnNumber The current column number in the XML file, one-based.
     *
     * @return A {@link Span}, or null if no end tag was found.
     */
    public static Span parseElementEndTagSpanReverse(String lines[], String elementName, int oneBasedStartLineNumber, int oneBasedStartColumnNumber) {
        validate(lines, oneBasedStartLineNumber, oneBasedStartColumnNumber);
        for (int i=oneBasedStartLineNumber-1; i>=0; ) {
            // Get the current line and the text before the specified position in the line.
            String line;
            if (i == oneBasedStartLineNumber - 1) {
                line = lines[i].substring(0, Math.max(oneBasedStartColumnNumber - 1, 0));
            } else {
                line = lines[i];
            }

            // If the current line contains the end tag of the specified element, search forward
            // for the '>' that closes the tag.
            int lastIndexOfName = line.lastIndexOf("</" + elementName + "");
            while (lastIndexOfName > -1 && !isNameEnd(lines[i], lastIndexOfName + 2 + elementName.length())) {
                lastIndexOfName = line.lastIndexOf("</" + elementName + "", lastIndexOfName - 1);
            }
            if (lastIndexOfName > -1) {
                Position closeTagPosition = parseCloseTagForward(lines, i+1, lastIndexOfName+1);
                if (closeTagPosition == null) {
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.0"));
                }
                return new Span(new Position(i+1, lastIndexOfName+1), new Position(closeTagPosition.getLineNumber(), closeTagPosition.getColumnNumber()+1));
            }

            // Subtract one from i for next iteration.
            i--;
        }

        // If there was not a match, return null.
        return null;
    }

    /**
     * <p>Validate arguments to the reverse search methods.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param oneBasedStartLineNumber The current line number in the XML file, one-based.
     * @param oneBasedStartColumnNumber The current column number in the XML file, one-based.
     */
    private static void validate(String[] lines, int oneBasedStartLineNumber, int oneBasedStartColumnNumber) {
        if (lines == null) {
            throw new NullPointerException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.2"));
        }
        if (oneBasedStartLineNumber < 1) {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.3"));
        }
        if (oneBasedStartColumnNumber < 1) {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.4"));
        }
        if (oneBasedStartLineNumber > lines.length) {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.5", lines.length));
        }
        // length+1 is allowed so that a caller can point just past the last character of a line.
        if (oneBasedStartColumnNumber > lines[oneBasedStartLineNumber - 1].length() + 1) {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.6", lines[oneBasedStartLineNumber - 1].length() + 1));
        }
    }

    /**
     * <p>Find the position of the next '&gt;' character outside quoted attribute values, starting at a specified place. This
     * method will do a forward search -- that is, it will progress through text after the
     * specified position until it finds the end of a tag.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param oneBasedStartLineNumber The current line number in the XML file, one-based.
     * @param oneBasedStartColumnNumber The current column number in the XML file, one-based.
     *
     * @return A {@link Position}, or null if no '&gt;' was found.
     */
    private static Position parseCloseTagForward(String lines[], int oneBasedStartLineNumber, int oneBasedStartColumnNumber) {
        char quote = 0;
        for (int i=oneBasedStartLineNumber-1; i<lines.length; ) {
            // Get the text after the specified position
            for (int j = (i == oneBasedStartLineNumber - 1) ? oneBasedStartColumnNumber - 1 : 0; j < lines[i].length(); j++) {
                char c = lines[i].charAt(j);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    return new Position(i+1, j+1);
                }
            }

            // Add one to i for next iteration.
            i++;
        }

        // If there was not a match, return null.
        return null;
    }

    /**
     * <p>Parse the span corresponding to the value of a particular XML attribute. The position from
     * which this method will start parsing is the end of the contents of the array. Unless called
     * directly, this is probably not the desired behavior.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param attributeName The name of the attribute whose span is being parsed.
     *
     * @return A {@link Span}
     */
    public static Span parseAttributeSpanReverse(String lines[], String attributeName) {
        return parseAttributeSpanReverse(lines, attributeName, lines != null ? lines.length : 0, lines != null ? lines[lines.length - 1].length() + 1 : 0);
    }

    /**
     * <p>Parse the span corresponding to an attribute, starting at a specified place. This method
     * will do a reverse search -- that is, it will look backwards from the specified position,
     * line by line, for the last occurrence of the attribute name followed by whitespace or '=',
     * and then search forward for the opening and closing quotation characters of its value.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param attributeName The name of the attribute whose span is being parsed.
     * @param oneBasedStartLineNumber The current line number in the XML file, one-based.
     * @param oneBasedStartColumnNumber The current column number in the XML file, one-based.
     *
     * @return A {@link Span}, or null if the attribute was not found.
     */
    public static Span parseAttributeSpanReverse(String lines[], String attributeName, int oneBasedStartLineNumber, int oneBasedStartColumnNumber) {
        validate(lines, oneBasedStartLineNumber, oneBasedStartColumnNumber);
        for (int i=oneBasedStartLineNumber-1; i>=0; ) {
            // Get the current line and the text before the specified position in the line.
            String line;
            if (i == oneBasedStartLineNumber - 1) {
                line = lines[i].substring(0, Math.max(oneBasedStartColumnNumber - 1, 0));
            } else {
                line = lines[i];
            }

            // If the current line contains the specified attribute name, get subsequent
            // quotation characters (single or double).
            int lastIndexOfName = line.lastIndexOf(attributeName);
            while (lastIndexOfName > -1) {
                // The name must start the line or follow whitespace, and be followed by whitespace,
                // '=' or the end of the line. The character after the name is read from the whole
                // line, since it may lie at or past the start position.
                int indexAfterName = lastIndexOfName+attributeName.length();
                if ((lastIndexOfName == 0 || Whitespace.isWhitespace(line.charAt(lastIndexOfName-1)))
                        && (indexAfterName >= lines[i].length() || Whitespace.isWhitespace(lines[i].charAt(indexAfterName)) || lines[i].charAt(indexAfterName) == '=')) {
                    break;
                }
                // When lastIndexOfName is 0, fromIndex -1 returns -1 and the loop ends.
                lastIndexOfName = line.lastIndexOf(attributeName, lastIndexOfName-1);
            }
            if (lastIndexOfName > -1) {
                // The opening quote is searched from the name's start, so a quote sitting between
                // the name and '=' would be taken as the opening quote.
                Position startQuotePosition = parseQuoteForward(lines, i+1, lastIndexOfName+1);
                if (startQuotePosition == null) {
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.7"));
                }
                // The closing quote search starts one column past the opening quote. The next
                // quote of the same kind as the opening quote ends the value.
                char quoteChar = lines[startQuotePosition.getLineNumber()-1].charAt(startQuotePosition.getColumnNumber()-1);
                Position endQuotePosition = parseCharForward(lines, startQuotePosition.getLineNumber(), startQuotePosition.getColumnNumber()+1, quoteChar);
                if (endQuotePosition == null) {
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.8"));
                }
                // The span runs from the attribute name to one past the closing quote, an
                // exclusive end.
                return new Span(new Position(i+1, lastIndexOfName+1), new Position(endQuotePosition.getLineNumber(), endQuotePosition.getColumnNumber()+1));
            }

            // Subtract one from i for next iteration.
            i--;
        }

        // If there was not a match, return null.
        return null;
    }

    /**
     * <p>Find the position of the next quotation character, starting at a specified place.
     * This method will do a forward search, line by line. On each line the earliest double
     * or single quote after the start position is returned.</p>
     *
     * @param lines The contents of the XML file, separated into an array of lines.
     * @param oneBasedStartLineNumber The current line number in the XML file, one-based.
     * @param oneBasedStartColumnNumber The current column number in the XML file, one-based.
     *
     * @return A {@link Position}, or null if no quotation character was found.
     */
    private static Position parseQuoteForward(String lines[], int oneBasedStartLineNumber, int oneBasedStartColumnNumber) {
        for (int i=oneBasedStartLineNumber-1; i<lines.length; ) {
            // Get the text after the specified position
            int indexOfQuote = lines[i].indexOf("\"", (i == oneBasedStartLineNumber - 1) ? oneBasedStartColumnNumber - 1 : 0);
            int indexOfSingleQuote = lines[i].indexOf("'", (i == oneBasedStartLineNumber - 1) ? oneBasedStartColumnNumber - 1 : 0);
            if (indexOfQuote == -1 || (indexOfSingleQuote > -1 && indexOfSingleQuote < indexOfQuote)) {
                indexOfQuote = indexOfSingleQuote;
            }
            if (indexOfQuote > -1) {
                    return new Position(i+1, indexOfQuote+1);
            }

            // Add one to i for next iteration.
            i++;
        }

        // If there was not a match, return null.
        return null;
    }

    /**
     * <p>Return whether the specified index in a line ends an element name.</p>
     */
    private static boolean isNameEnd(String line, int index) {
        return index >= line.length() || Whitespace.isWhitespace(line.charAt(index)) || line.charAt(index) == '>' || line.charAt(index) == '/';
    }

    /**
     * <p>Find the position of the next occurrence of a character, starting at a specified place.</p>
     */
    private static Position parseCharForward(String lines[], int oneBasedStartLineNumber, int oneBasedStartColumnNumber, char c) {
        for (int i=oneBasedStartLineNumber-1; i<lines.length; i++) {
            int index = lines[i].indexOf(c, (i == oneBasedStartLineNumber - 1) ? oneBasedStartColumnNumber - 1 : 0);
            if (index > -1) {
                return new Position(i+1, index+1);
            }
        }
        return null;
    }

    /**
     * <p>Get the XML node at the specified position in the specified document.</p>
     *
     * @param position The position in the XML document.
     * @param document The XML document.
     */
    public static Node getNodeAtPosition(Position position, DOMExDocument document) {
        if (position == null || document == null) {
            return null;
        }

        // Retrieve root node, which will be the first element.
        Element documentElement = document.getDocumentElement();
        // The cast needs the document to have been built with position-aware nodes; a plain DOM
        // element throws ClassCastException.
        ITagPosition tagPositionElement = (ITagPosition) documentElement;

        // Check whether position is outside the bounds of the document.
        Span startTagSpan = tagPositionElement.getStartTagSpan();
        // getStartTagSpan is assumed non-null here. The end tag span may be null, which is treated
        // as having no upper bound.
        if (position.isBefore(startTagSpan.getStartPosition())) {
            return null;
        }
        Span endTagSpan = tagPositionElement.getEndTagSpan();
        if (endTagSpan != null && position.isAfter(endTagSpan.getEndPosition())) {
            return null;
        }

        // Initiate recursive function to get node at position.
        return getNodeAtPositionAux(position, documentElement);
    }

    /**
     * <p>Get the XML node at the specified position, within the context of the specified
     * parent element. This method is generally not called directly and should be
     * accessed through {@link XMLPositionParser#getNodeAtPosition(Position,
     * DOMExDocument)}.</p>
     *
     * @param position The position in the XML document or element.
     * @param element The element within which to search.
     */
    private static Node getNodeAtPositionAux(Position position, Element element) {
        // Check whether position corresponds to node.
        ITagPosition tagPositionElement = (ITagPosition) element;
        Span span = tagPositionElement.getStartTagSpan();
        // Attributes lie inside the start tag span, so they are checked only when the position
        // falls in that tag. Otherwise the element itself is returned.
        if (span.contains(position)) {
            // Check attributes first.
            NamedNodeMap namedNodeMap = element.getAttributes();
            for (int i=0; i<namedNodeMap.getLength(); i++) {
                Attr attribute = (Attr) namedNodeMap.item(i);
                INodePosition nodePositionAttr = (INodePosition) attribute;
                span = nodePositionAttr.getSpan();
                if (span.contains(position)) {
                    return attribute;
                }
            }
            return element;
        }
        span = tagPositionElement.getEndTagSpan();
        // A null end span is skipped, so a search there falls through to the children.
        if (span != null && span.contains(position)) {
            return element;
        }

        // Recursively check whether position is within child nodes.
        NodeList childNodeList = element.getChildNodes();
        // Children are searched in document order, and the first match wins. Nodes that are
        // neither elements nor text, such as comments, are never returned.
        for (int i=0; i<childNodeList.getLength(); i++) {
            Node childNode = childNodeList.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                Node result = getNodeAtPositionAux(position, childElement);
                if (result != null) {
                    return result;
                }
            }
            if (childNode instanceof Text) {
                Text childText = (Text) childNode;
                Node result = getNodeAtPositionAux(position, childText);
                if (result != null) {
                    return result;
                }
            }
        }

        // The position fell in no tag, attribute or text of this subtree.
        return null;
    }

    /**
     * <p>Get the XML text node at the specified position. Used in conjunction with {@link
     * XMLPositionParser#getNodeAtPositionAux(Position, Element)}.</p>
     *
     * @param position The position in the XML document or element.
     * @param text The text node within which to search.
     */
    private static Node getNodeAtPositionAux(Position position, Text text) {
        INodePosition nodePositionText = (INodePosition) text;
        Span span = nodePositionText.getSpan();
        if (span.contains(position)) {
            return text;
        }
        return null;
    }

    /**
     * <p>Return the length of a particular line in an array of lines plus one, i.e. the
     * one-based column just past the end of the line.</p>
     *
     * @param lines An array of lines of text.
     * @param oneBasedStartLineNumber The line number (one-based) within the array.
     */
    public static int getLengthOfLine(String lines[], int oneBasedStartLineNumber) {
        if (lines == null) {
            throw new NullPointerException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.2"));
        }
        if (oneBasedStartLineNumber < 1) {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.3"));
        }
        if (oneBasedStartLineNumber > lines.length) {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dom.XMLPositionParser.str.5", lines.length));
        }

        // For example, "abc" gives 4, which is the largest column validate accepts for that line.
        return lines[oneBasedStartLineNumber-1].length() + 1;
    }
}
;
