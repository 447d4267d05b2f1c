/*
 * Xerces DOM parser that builds a CustomDocument tree without validation, namespace processing or
 * loading of external DTDs and entities. parseFragment wraps text that may hold several top-level
 * nodes in a temporary wrapper element and parses it. It then moves the wrapper's children up to
 * the document and drops the wrapper. reset restores this setup and clears the XML-declaration
 * flag, which xmlDecl sets.
 */
package com.obvelor.lisa.xml.editor.parser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.xml.editor.dom.CustomDocument;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser extends DOMParser
{
    private static final Logger logger = Logger.getLogger(XMLParser.class);

    @NonNls
    private static final String WRAPPER_NS_URI = "http://vxe.example/vxe";

    @NonNls
    private static final String WRAPPER_NS_PREFIX = "wrp";

    @NonNls
    private static final String WRAPPER_LOCAL_NAME = "wrapper";

    /**
     * Qualified name wrp:wrapper, matched by tag name since namespace processing is off.
     */
    private static final String WRAPPER_TAG_NAME =
            WRAPPER_NS_PREFIX + ":" + WRAPPER_LOCAL_NAME;


    /**
     * Set by xmlDecl and cleared by reset.
     */
    private boolean xmlDeclarationExists;

    private void disableDeferredNodeExpansion()
    {
        try
        {
            // Without deferred expansion the parser builds the tree directly in the configured
            // document class.
            setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        }
        catch (Exception exc)
        {
            logger.error("Error setting feature: http://apache.org/xml/features/dom/defer-node-expansion");
        }
    }

    public void reset() throws XNIException
    {
        super.reset();
        // Parsed nodes are then created by CustomDocument, whose factory methods return the custom
        // element and attribute types.
        setDocumentClassName(CustomDocument.class.getName());

        disableDeferredNodeExpansion();

        xmlDeclarationExists = false;

        try
        {
            setFeature("http://xml.org/sax/features/validation", false);
            // With namespaces off, xmlns declarations stay plain attributes, and CustomElement
            // resolves prefixes from them.
            setFeature("http://xml.org/sax/features/namespaces", false);
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            setFeature("http://xml.org/sax/features/external-general-entities", false);
            setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception exc)
        {
            logger.error("Error setting features.", exc);
        }
    }

    /**
     * Parses XML fragment.
     *
     * @param xmlFragment XML fragment to parse.
     */
    public void parseFragment(String xmlFragment) throws IOException, SAXException
    {
        StringBuilder source = new StringBuilder();
        // For example, "<a/><b/>" becomes a wrp:wrapper element declaring the wrp prefix with a
        // and b as children, so any number of top-level nodes or bare text parses as one
        // well-formed document.
        source.append("<").append(WRAPPER_TAG_NAME).append(" ")
                .append("xmlns:").append(WRAPPER_NS_PREFIX)
                .append("=\"").append(WRAPPER_NS_URI).append("\">");
        source.append(xmlFragment);
        source.append("</").append(WRAPPER_TAG_NAME).append(">");
        parse(new InputSource(new StringReader(source.toString())));

        removeWrapperElement();
    }

    private void removeWrapperElement()
    {
        Document document = getDocument();
        // Relaxed checking lets the document take several top-level elements or text nodes, which
        // strict checking refuses.
        document.setStrictErrorChecking(false);
        NodeList treeRoots = document.getChildNodes();
        Element wrapperElement;
        // Unwrapping happens only when the document's sole child is the wrapper element; otherwise
        // the tree stays as parsed.
        if (treeRoots.getLength() == 1)
        {
            Node node = treeRoots.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                wrapperElement = (Element) node;
                if (isWrapperElement(wrapperElement))
                {
                    document.removeChild(wrapperElement);
                    // the wrapper's children become the document's top-level nodes
                    treeRoots = wrapperElement.getChildNodes();
                    int nodeListLength = treeRoots.getLength();
                    // Children are copied out first because appendChild moves each one out of the
                    // wrapper, shrinking the live list being walked.
                    List<Node> childrenToRemove = new ArrayList<Node>(nodeListLength);
                    for (int j = 0; j < nodeListLength; ++j)
                    {
                        node = treeRoots.item(j);
                        childrenToRemove.add(node);
                    }
                    for (Node aChildrenToRemove : childrenToRemove)
                    {
                        document.appendChild(aChildrenToRemove);
                    }
                }
            }
        }
    }

    private boolean isWrapperElement(Element element)
    {
        // getNamespaceURI resolves the wrp prefix through the wrapper's own xmlns:wrp attribute,
        // so both the tag name and the declared URI must match.
        return element != null && WRAPPER_TAG_NAME.equals(element.getTagName()) &&
                WRAPPER_NS_URI.equals(element.getNamespaceURI());
    }

    @Override
    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs)
    {
        super.xmlDecl(version, encoding, standalone, augs);
        xmlDeclarationExists = true;
    }


    public boolean isXMLDeclarationExists()
    {
        return xmlDeclarationExists;
    }
}
