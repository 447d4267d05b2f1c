package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.xml.dom.DOMExCDATASection;

import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * Adds no behaviour of its own beyond marking CDATA as an IXMLDiffText, so appendChild files it in
 * the parent's text list.
 */
public class XMLDiffCDATASection extends DOMExCDATASection implements IXMLDiffText {

    //
    // Constructors
    //

    /**
     * Constructor.
     * 
     * @param ownerDocument The owner document.
     * @param data The data.
     */
    public XMLDiffCDATASection(CoreDocumentImpl ownerDocument, String data) {
        super(ownerDocument, data);
    } // <init>(CoreDocumentImpl,String)

} // class XMLDiffCDATASection
