/*
 * Element whose namespace is never stored but looked up on each call from xmlns attributes, first
 * on the element itself and then on each element ancestor. It installs a CustomAttributeMap, which
 * stores only CustomAttribute instances; the lookup relies on this when it casts.
 */
package com.obvelor.lisa.xml.editor.dom;

import com.obvelor.lisa.xml.dom.DOMExElementNS;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CustomElement extends DOMExElementNS
{

    public CustomElement(CustomDocument ownerDocument, String qualifiedName)
    {
        super(ownerDocument, null, qualifiedName);
        attributes = new CustomAttributeMap(this);
    }

    public CustomDocument getOwnerDocument()
    {
        return (CustomDocument) super.getOwnerDocument();
    }

    @Override
    public String getNamespaceURI()
    {
        // An unprefixed element gets the default namespace, because a null prefix matches only a
        // plain xmlns attribute.
        return lookupNamespaceURI(getPrefix());
    }


    public String lookupNamespaceURI(String specifiedPrefix)
    {
        // xml prefix
        if ("xml".equals(specifiedPrefix))
        {
            return "http://www.w3.org/XML/1998/namespace";
        }
        // own attributes
        if (hasAttributes())
        {
            NamedNodeMap nodeMap = getAttributes();
            int length = nodeMap.getLength();
            for (int i = 0; i < length; ++i)
            {
                CustomAttribute attr = (CustomAttribute) nodeMap.item(i);

                String attrPrefix = attr.getPrefix(); // if not prefixed - null
                String value = attr.getNodeValue();
                // The internal URI is used because getNamespaceURI on a prefixed attribute calls
                // back into this lookup on the same element and would recurse without end.
                String attrNSUri = attr.getNamespaceURIInternal();

                // xmlns
                if (attrNSUri != null && "http://www.w3.org/2000/xmlns/".equals(attrNSUri))
                {
                    // For example, with xmlns:a="urn:x" on this element, a lookup of "a" skips
                    // this branch and matches in the next, on prefix xmlns and local name a,
                    // returning urn:x.
                    if (specifiedPrefix == null && attr.getNodeName().equals("xmlns"))
                    {
                        return value;
                    }
                    else if (attrPrefix != null && attrPrefix.equals("xmlns") &&
                            attr.getLocalName().equals(specifiedPrefix))
                    {
                        return value;
                    }
                }
            }
        }

        // recurse on the parent
        Element ancestor = (Element) getElementAncestor(this);
        // When nothing is declared here, the nearest element ancestor decides; once the walk
        // passes the document, the result is null.
        if (ancestor != null)
        {
            return ancestor.lookupNamespaceURI(specifiedPrefix);
        }
        // no luck...
        return null;
    }

    private Node getElementAncestor(Node currentNode)
    {
        // Non-element parents are skipped by climbing further; a node with no parent, such as the
        // document, ends the walk with null.
        Node parent = currentNode.getParentNode();
        if (parent != null)
        {
            short nodeType = parent.getNodeType();
            if (nodeType == ELEMENT_NODE)
            {
                return parent;
            }
            return getElementAncestor(parent);
        }
        return null;
    }
}
