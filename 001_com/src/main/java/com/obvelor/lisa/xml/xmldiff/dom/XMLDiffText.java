package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.xml.dom.DOMExText;

import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * Value equality lets two separate text nodes with the same data match in hash-based collections.
 */
public class XMLDiffText extends DOMExText implements IXMLDiffText {

    //
    // Constructors
    //

    /**
     * Constructor.
     * 
     * @param ownerDocument The owner document.
     * @param data The text data.
     */
    public XMLDiffText(CoreDocumentImpl ownerDocument, String data) {
        super(ownerDocument, data);
    } // <init>(CoreDocumentImpl,String)

    //
    // Object methods
    //

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // Exact class match: an XMLDiffCDATASection never equals an XMLDiffText, even with the
        // same data.
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final XMLDiffText other = (XMLDiffText)obj;
        return getData().equals(other.getData());
    } // equals(Object):boolean

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Kept in step with equals; editing the data changes the hash of a node already stored in
        // a hash collection.
        return getData().hashCode();
    } // hashCode():int

} // class XMLDiffText
