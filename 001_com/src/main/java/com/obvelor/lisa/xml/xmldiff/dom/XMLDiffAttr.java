package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.xml.dom.DOMExAttrNS;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.XMLDiffString;

import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * A special class to act as an attribute.
 */
public class XMLDiffAttr extends DOMExAttrNS {

    //
    // Constants
    //

    /** Left bracket character. */
    private static final char LEFT_BRACKET = '{';

    /** Right bracket character. */
    private static final char RIGHT_BRACKET = '}';

    //
    // Data
    //

    /** The attribute diff name. */
    private String attributeDiffName;

    //
    // Constructors
    //

    /**
     * Constructor.
     * 
     * @param ownerDocument The owner document.
     * @param namespaceURI The namespace URI.
     * @param qualifiedName The qualified name.
     * @param localpart The local part.
     */
    protected XMLDiffAttr(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName,
                          String localpart) {

        // The owner document must already carry its diff options when this runs, since they are
        // read straight after and are not checked for null.
        super(ownerDocument, namespaceURI, qualifiedName, localpart);

        XMLDiffDocument doc = (XMLDiffDocument) getOwnerDocument();
        XMLDiffOptions options = doc.getXMLDiffOptions();

        if (options.isIgnoreNamespacePrefixes() && !options.isIgnoreNamespaces()) {
            // With prefixes ignored but namespaces kept, the name becomes "{uri}local", so
            // "a:item" and "b:item" bound to the same URI compare equal.
            attributeDiffName = LEFT_BRACKET + namespaceURI + RIGHT_BRACKET + localpart;
        } else if (options.isIgnoreNamespacePrefixes() && options.isIgnoreNamespaces()) {
            attributeDiffName = localpart;
        } else if (!options.isIgnoreNamespacePrefixes() && options.isIgnoreNamespaces()) {
            // Namespaces ignored but prefixes kept: the raw qualified name is used, so "a:item"
            // and "b:item" differ.
            attributeDiffName = qualifiedName;
        } else { // (!options.isIgnoreNamespacePrefixes() && !options.isIgnoreNamespaces())
            // Both kept: "{uri}a:item", so a match needs the same URI and the same prefix.
            attributeDiffName = LEFT_BRACKET + namespaceURI + RIGHT_BRACKET + qualifiedName;
        }

        // process the name according to the diff options
        attributeDiffName = XMLDiffString.processString(attributeDiffName, options).toString();

    } // <init>(CoreDocumentImpl,String,String,String)

    //
    // Public methods
    //

    /**
     * Returns the attribute name used for diffing.
     * 
     * @return Returns the attributeDiffName.
     */
    public String getAttributeDiffName() {
        // Set once in the constructor, after option processing; renaming the attribute later does
        // not change it.
        return attributeDiffName;
    } // getAttributeDiffName():String

} // class XMLDiffAttr
