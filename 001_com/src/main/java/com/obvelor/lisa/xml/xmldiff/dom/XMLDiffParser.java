/*
 * Parses input into an XMLDiffDocument and attaches the diff options and the set of nodes to
 * ignore. reset tells the base parser which document class to build. startDocument then gives the
 * diff options to that document, so the element and attribute constructors can read them while the
 * tree is built. After parsing finishes, parse runs each configured ignore XPath against the
 * finished document and stores the matched nodes on it. The order matters: the options must be on
 * the document before the first element is created, because XMLDiffElement and XMLDiffAttr read
 * them in their constructors.
 */
package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.xml.dom.DOMExParser;
import com.obvelor.lisa.xml.xmldiff.IdentityHashSet;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xpath.XALANPrefixResolver;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The XMLDiff Xerces-J XNI DOM parser. Builds an XMLDiffDocument and collects the set of nodes
 * to ignore, overriding certain methods to provide custom behavior.
 */
public class XMLDiffParser extends DOMExParser {

    //
    // Constants
    //

    /** Logger instance. */
    private static final Logger logger = Logger.getLogger(XMLDiffParser.class);

    //
    // Data
    //

    /** XMLDiff options. */
    private XMLDiffOptions xmlDiffOptions;

    //
    // Constructors
    //

    /**
     * Constructor.
     * 
     * @param lineData The line data.
     * @param xmlDiffOptions XMLDiff options.
     */
    public XMLDiffParser(String[] lineData, XMLDiffOptions xmlDiffOptions) {

        super(lineData);

        // A null options argument falls back to a default XMLDiffOptions, so startDocument and
        // parse never read null options.
        if (xmlDiffOptions == null) {
            xmlDiffOptions = new XMLDiffOptions();
        }
        this.xmlDiffOptions = xmlDiffOptions;

    } // <init>(String[],XMLDiffOptions)

    //
    // DOMExParser methods
    //

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.xml.dom.DOMExParser#reset()
     */
    public void reset() throws org.apache.xerces.xni.XNIException {
        // The document class name set below makes the builder create XMLDiffDocument, whose
        // factory methods return the diff element, attribute, text and CDATA nodes.
        super.reset();

        // Turn the document object we're using into an instance of XMLDiffDocument
        setDocumentClassName(XMLDiffDocument.class.getName());

        // Set the prefered parser features for building a reasonable DOM.
        try {
            // Namespace processing is on so nodes carry a namespace URI and local part, which the
            // diff-name rules in the element and attribute constructors combine. Validation and
            // external DTD and entity loading are off.
            setFeature("http://xml.org/sax/features/validation", false);
            setFeature("http://xml.org/sax/features/namespaces", true);
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            setFeature("http://xml.org/sax/features/external-general-entities", false);
            setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // All features share one try block, so the first rejected feature skips the rest; it
            // is only logged and parsing goes on.
            logger.error("Error setting features.", e);
        }

    } // reset()

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.xml.dom.DOMExParser#startDocument(org.apache.xerces.xni .XMLLocator, java.lang.String,
     * org.apache.xerces.xni.NamespaceContext, org.apache.xerces.xni .Augmentations)
     */
    public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext,
                              Augmentations augs) throws XNIException {

        // The options are attached right after the base call creates the document and before any
        // element is built, since XMLDiffElement and XMLDiffAttr dereference them from the owner
        // document.
        super.startDocument(locator, encoding, namespaceContext, augs);
        XMLDiffDocument doc = getDocument();
        doc.setXMLDiffOptions(xmlDiffOptions);

    } // startDocument(...)

    /**
     * The ignore XPaths run only after the whole tree exists, so they can match any node in it.
     */
    public void parse(final InputSource inputSource) throws SAXException, IOException {
        super.parse(inputSource);
        XMLDiffDocument document = getDocument();

        // process ignored nodes set
        IdentityHashSet<Node> ignoredNodeSet = new IdentityHashSet<Node>();
        String[] xpathList = xmlDiffOptions.getIgnoredNodeXPaths();

        // A null or empty XPath list skips evaluation, and the stored set stays empty.
        if (xpathList != null && xpathList.length > 0) {
            // Prefixes in the XPaths resolve through the prefix-to-URI map taken from the parsed
            // document; if the resolver can't be built, no XPath is evaluated.
            try {
                // get namespace bindings for context
                XALANPrefixResolver prefixResolver = new XALANPrefixResolver(XMLUtils
                    .getPrefixToNamespaceUriMap(document));
                for (String xpath : xpathList) {
                    try {
                        // A TransformerException from one expression is logged, and the loop moves
                        // on to the next XPath.
                        XObject xObject = XPathAPI.eval(document, xpath, prefixResolver);
                        int objectType = xObject.getType();
                        // A null result adds nothing and a nodeset adds its nodes. Any other type,
                        // such as the number from count(//a), is logged at info level and skipped.
                        if (objectType == XObject.CLASS_NULL) {
                            continue;
                        } else if (xObject.getType() == XObject.CLASS_NODESET) {
                            NodeList nodeList = xObject.nodelist();
                            int nodeCount = nodeList.getLength();
                            for (int i = 0; i < nodeCount; i++) {
                                // Every node in the nodeset is added whatever its kind, so
                                // attributes and text can be ignored as well as elements.
                                ignoredNodeSet.add(nodeList.item(i));
                            }
                        } else {
                            logger.info("Ignore node XPath expression doesn't return a nodeset: \"" + xpath
                                        + "\"");
                        }
                    } catch (TransformerException e) {
                        logger.error("Exception evaluating XPath expression.", e);
                    }
                } // for
            } catch (XPathExpressionException exception) {
                logger.error("Couldn't create XPath prefix resolver.", exception);
            }
        }
        // The set is stored even when it is empty or the resolver failed, so isIgnoredNode has a
        // set after every parse.
        document.setIgnoredNodeSet(ignoredNodeSet);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.xml.dom.DOMExParser#getDocument()
     */
    public XMLDiffDocument getDocument() {
        // The cast holds because reset sets the document class to XMLDiffDocument.
        return (XMLDiffDocument) super.getDocument();
    }

} // class XMLDiffParser
