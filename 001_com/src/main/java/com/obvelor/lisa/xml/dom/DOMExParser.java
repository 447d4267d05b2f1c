package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.util.Position;
import com.obvelor.lisa.util.Span;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A DOMParser for location enabled nodes.
 */
public class DOMExParser extends DOMParser {
    private static final Logger logger = Logger.getLogger(DOMExParser.class);
    @NonNls
    private static final int CDATA_END_TAG_LENGTH = "]]>".length();
    private String[] lineData;
    private XMLLocator xmlLocator;
    /**
     * The position where the last event ended, used as the start of the next text span.
     */
    private int lastLineNumber;
    private int lastColumnNumber;
    private int startElementLineNumber;
    private int startElementColumnNumber;
    private int endElementLineNumber;
    private int endElementColumnNumber;
    private int startCDATASectionLineNumber;
    private int startCDATASectionColumnNumber;
    private int endCDATASectionLineNumber;
    private int endCDATASectionColumnNumber;

    /**
     * Constructor
     *
     * @param lineData the raw lines of XML data to parse.
     */
    public DOMExParser(String[] lineData) {
        // The lines must match the parsed input, because every span is found by searching them.
        setLineData(lineData);
    }

    /**
     * Disable deferred node expansion.
     */
    private void disableDeferredNodeExpansion() {
        try {
            // Nodes must be built at once rather than deferred, or the current element node would
            // not be a real DOMEx node during callbacks.
            setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        } catch (Exception e) {
            logger.error("Error setting feature: http://apache.org/xml/features/dom/defer-node-expansion");
        }
    }


    /**
     * @see DOMParser#reset()
     */
    public void reset() throws XNIException {
        super.reset();
        // reset restores the defaults, so the document class and feature have to be applied again
        // after each reset.
        setDocumentClassName(DOMExDocument.class.getName()); // THIS IS WHAT WE WANT FROM ALL OF THIS :)
        disableDeferredNodeExpansion();
    }

    /**
     * @see DOMParser#startDocument(XMLLocator, String, NamespaceContext, Augmentations)
     */
    public void startDocument(XMLLocator xmlLocator, String encoding, NamespaceContext namespaceContext, Augmentations augmentations) throws XNIException {
        // Kept so later callbacks can read the current line and column.
        this.xmlLocator = xmlLocator;    // SAVE XMLLOCATOR SO WE CAN GET AT IT LATER
        super.startDocument(xmlLocator, encoding, namespaceContext, augmentations);
    }

    /**
     * Get the current document node.
     *
     * @return the Document node
     */
    public DOMExDocument getDocument() {
        DOMExDocument document = (DOMExDocument) super.getDocument();
        // This copies the lines into the document each time it is fetched.
        document.setLineData(getLineData());    //  So that we can access line data externally.
        return document;
    }

    /**
     * Every time XML begins parsing a new Element this method will be called.
     *
     * @see DOMParser#startElement(QName, XMLAttributes, Augmentations)
     */
    public void startElement(QName element, XMLAttributes attrs, Augmentations augs) throws XNIException {
        // The superclass must create the element first, so that the current element node refers to
        // it.
        super.startElement(element, attrs, augs);

        Element domExElement = getCurrentElementNode();

        // The locator sits just after the start tag, so the search runs backward from there.
        Span domExElementStartTagSpan = parseElementStartTagSpan(domExElement);
        ((ITagPosition) domExElement).setStartTagSpan(domExElementStartTagSpan);

        NamedNodeMap namedNodeMap = domExElement.getAttributes();
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Attr attr = (Attr) namedNodeMap.item(i);

            // Attributes are searched backward from the end of the start tag, which requires the
            // start tag span.
            Span domExAttrSpan = parseAttributeSpan(attr, domExElementStartTagSpan);
            ((INodePosition) attr).setSpan(domExAttrSpan);
        }

        // Read after the start tag is consumed, so endElement can tell whether it reports the same
        // spot.
        startElementLineNumber = xmlLocator.getLineNumber();        //  SAVE STARTING LINE NUMBER
        startElementColumnNumber = xmlLocator.getColumnNumber();    //  AND STARTING COLUMN NUMBER

        // THESE VARS ARE USED BY OTHER PROCESSES AS WE PARSE THE XML
        lastLineNumber = startElementLineNumber;
        lastColumnNumber = startElementColumnNumber;
    }

    /**
     * @see DOMParser#endElement(QName, Augmentations)
     */
    public void endElement(QName element, Augmentations augs) throws XNIException {
        endElementLineNumber = xmlLocator.getLineNumber();          //  GET ENDING LINE NUMBER
        endElementColumnNumber = xmlLocator.getColumnNumber();      //  AND ENDING COLUMN NUMBER

        // IF THE START AND END LINE AND COLUMN NUMBERS ARE EQUAL, IT MEANS THIS IS AN EMPTY ELEMENT
        // (ELEMENT TAG IS LIKE <blah /> RATHER THAN <blah></blah>)
        if (endElementLineNumber != startElementLineNumber || endElementColumnNumber != startElementColumnNumber) {
            Element domExElement = getCurrentElementNode();

            Span domExEndElementTagSpan = parseElementEndTagSpan(domExElement);
            ((ITagPosition) domExElement).setEndTagSpan(domExEndElementTagSpan);
        }

        lastLineNumber = endElementLineNumber;          //  THESE VARS ARE USED BY OTHER
        lastColumnNumber = endElementColumnNumber;  //  PROCESSES AS WE PARSE THE XML

        // Called last so the current element node is still this element while its span is set.
        super.endElement(element, augs); // SUPER WILL DO RELEVANT THINGS HERE
    }

    /**
     * @see DOMParser#characters(XMLString, Augmentations)
     */
    public void characters(XMLString text, Augmentations augs) throws XNIException {
        super.characters(text, augs); // SUPER WILL DO RELEVANT THINGS HERE

        // deferNodeExpansion IS FALSE SO WE GET THE CURRENT ELEMENT NODE RATHER THAN CURRENT PARENT NODE
        Element element = getCurrentElementNode();

        if (element != null) {
            // The last child is taken to be the text node the superclass just appended.
            DOMExText domExText = (DOMExText) element.getLastChild();

            if (domExText != null) {
                // The text runs from the end of the previous event to the locator's current
                // position.
                Span domExTextSpan = new Span(new Position(lastLineNumber, lastColumnNumber),
                        new Position(xmlLocator.getLineNumber(), xmlLocator.getColumnNumber()));
                domExText.setSpan(domExTextSpan);
            }
        }
    }

    /**
     * @see DOMParser#comment(XMLString, Augmentations)
     */
    public void comment(XMLString text, Augmentations augs) throws XNIException {
        super.comment(text, augs);

        lastLineNumber = xmlLocator.getLineNumber();
        lastColumnNumber = xmlLocator.getColumnNumber();
    }

    /**
     * @see DOMParser#processingInstruction(String, XMLString, Augmentations)
     */
    public void processingInstruction(String target, XMLString data, Augmentations augs) throws XNIException {
        super.processingInstruction(target, data, augs);

        lastLineNumber = xmlLocator.getLineNumber();
        lastColumnNumber = xmlLocator.getColumnNumber();
    }

    /**
     * @see DOMParser#startCDATA(Augmentations)
     */
    public void startCDATA(Augmentations augs) throws XNIException {
        super.startCDATA(augs);

        startCDATASectionLineNumber = xmlLocator.getLineNumber();       //  SAVE STARTING LINE NUMBER
        startCDATASectionColumnNumber = xmlLocator.getColumnNumber();   //  AND STARTING COLUMN NUMBER

        // THESE VARS ARE USED BY OTHER PROCESSES AS WE PARSE THE XML
        lastLineNumber = startCDATASectionLineNumber;
        lastColumnNumber = startCDATASectionColumnNumber;
    }

    /**
     * @see DOMParser#endCDATA(Augmentations)
     */
    public void endCDATA(Augmentations augs) throws XNIException {
        endCDATASectionLineNumber = xmlLocator.getLineNumber();                 //  GET ENDING LINE NUMBER
        // For example, a locator column of 20 gives 17, which is the column where "]]>" begins.
        endCDATASectionColumnNumber = xmlLocator.getColumnNumber()
                - CDATA_END_TAG_LENGTH;    //  AND ENDING COLUMN NUMBER

        // THE SPAN DOES NOT INCLUDE THE CDATA END TAG "]]>"
        INodePosition nodePositionCDATASection = (INodePosition) getCurrentCDATASection();
        if (nodePositionCDATASection != null) {
            Span domExCDATASectionSpan = new Span(new Position(startCDATASectionLineNumber, startCDATASectionColumnNumber),
                    new Position(endCDATASectionLineNumber, endCDATASectionColumnNumber));
            nodePositionCDATASection.setSpan(domExCDATASectionSpan);
        }

        lastLineNumber = endCDATASectionLineNumber;         //  THESE VARS ARE USED BY OTHER
        lastColumnNumber = endCDATASectionColumnNumber + CDATA_END_TAG_LENGTH;     //  PROCESSES AS WE PARSE THE XML

        // Must stay last, because the current CDATA section is null after the superclass runs.
        super.endCDATA(augs); // SUPER WILL NULL OUT THE CURRENT CDATA SECTION NODE
    }

    /**
     * Find the Span of the starting tag of an Element.
     *
     * @param domExElement the Element
     * @return the Span
     */
    private Span parseElementStartTagSpan(Element domExElement) {
        return XMLPositionParser.parseElementStartTagSpanReverse(getLineData(), domExElement.getTagName(),
                xmlLocator.getLineNumber(), xmlLocator.getColumnNumber());
    }

    /**
     * Find the Span of the ending tag of an Element.
     *
     * @param domExElement the Element
     * @return the Span
     */
    private Span parseElementEndTagSpan(Element domExElement) {
        String[] lineData = getLineData();

        int oneBasedLineNumber = xmlLocator.getLineNumber();

        // THE REPORTED COLUMN NUMBER IS CLAMPED TO THE LENGTH OF THE LINE
        int oneBasedColumnNumber = Math.min(xmlLocator.getColumnNumber(),
                XMLPositionParser.getLengthOfLine(lineData, oneBasedLineNumber));

        return XMLPositionParser.parseElementEndTagSpanReverse(lineData, domExElement.getTagName(),
                oneBasedLineNumber, oneBasedColumnNumber);
    }

    /**
     * Find the Span of an Attr associated with the parent Element.
     *
     * @param domExAttr               the Attr
     * @param domExElementStartTagSpan the Span of the parent Element
     * @return the Attr Span
     */
    private Span parseAttributeSpan(Attr domExAttr, Span domExElementStartTagSpan) {
        return XMLPositionParser.parseAttributeSpanReverse(getLineData(), domExAttr.getName(),
                domExElementStartTagSpan.getEndPosition().getLineNumber(),
                domExElementStartTagSpan.getEndPosition().getColumnNumber());
    }

    /**
     * Get the current element.
     *
     * @return the Element
     */
    private Element getCurrentElementNode() {
        try {
            // Returns null, after logging, when the property cannot be read.
            return (Element) getProperty("http://apache.org/xml/properties/dom/current-element-node");
        } catch (Exception e) {
            logger.error("Couldn't get current element node.", e);
            return null;
        }
    }

    /**
     * Get the current CDATASection.
     *
     * @return the CDATASection
     */
    private CDATASection getCurrentCDATASection() {
        // Reads the protected field of the Xerces parser directly.
        return fCurrentCDATASection;
    }

    /**
     * Get the raw lines of XML data used to create this DOM document.
     *
     * @return the String lines
     */
    public String[] getLineData() {
        return lineData;
    }

    /**
     * Set the raw lines of XML data used to create this DOM document.
     *
     * @param lineData the String lines
     */
    public void setLineData(String[] lineData) {
        this.lineData = lineData;
    }
}
