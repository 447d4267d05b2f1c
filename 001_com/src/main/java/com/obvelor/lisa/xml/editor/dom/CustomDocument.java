/*
 * Makes every element and attribute created in this document a CustomElement or CustomAttribute.
 * Attributes are therefore kept in CustomAttributeMap, and namespaces are worked out on demand
 * from xmlns attributes.
 */
package com.obvelor.lisa.xml.editor.dom;

import com.obvelor.lisa.xml.dom.DOMExDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CustomDocument extends DOMExDocument
{
    public Attr createAttribute(String name) throws DOMException
    {
        return new CustomAttribute(this, name);
    }

    public Element createElement(String tagName) throws DOMException
    {
        return new CustomElement(this, tagName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        // The namespace URI and local part are dropped here; the element's namespace is computed
        // later from its prefix and the xmlns declarations in scope.
        return new CustomElement(this, qualifiedName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName, String localpart)
            throws DOMException
    {
        return new CustomElement(this, qualifiedName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        return new CustomAttribute(this, qualifiedName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localpart) throws DOMException
    {
        return new CustomAttribute(this, qualifiedName);
    }


    @Override
    public String getNamespaceURI()
    {
        // Resolves the document's prefix against declarations on the document element, which must
        // be a CustomElement; with no document element the result is null.
        CustomElement docElement = (CustomElement) getDocumentElement();
        if (docElement != null)
        {
            return docElement.lookupNamespaceURI(getPrefix());
        }
        return null;
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException
    {
        try
        {
            super.replaceChild(newChild, oldChild);
        }
        catch (ClassCastException e)
        {
            // a ClassCastException from the base implementation is ignored
        }
        // oldChild is returned even when the base call ended in a ClassCastException.
        return oldChild;
    }
}
