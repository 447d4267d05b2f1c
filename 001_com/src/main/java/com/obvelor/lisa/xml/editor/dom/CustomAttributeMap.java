/*
 * Keeps an element's attributes in one list in the order they were added, and every lookup, index
 * and removal scans that list. Adding a CustomAttribute points it at the owning element and marks
 * it owned. Removal through removeItem points it back at the document and clears that mark. Name
 * lookups compare node names, and namespace lookups compare each attribute's resolved namespace
 * URI and local name.
 */
package com.obvelor.lisa.xml.editor.dom;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.AttributeMap;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class CustomAttributeMap extends AttributeMap
{
    /**
     * Insertion order here is the order item and getLength expose.
     */
    private List<Attr> attributeList;


    protected CustomAttributeMap(CustomElement ownerNode)
    {
        super(ownerNode, null);
        attributeList = new ArrayList<Attr>();
    }


    public int getLength()
    {
        return attributeList.size();
    }

    public Node getNamedItem(String name)
    {
        if (name == null)
            return null;
        // Returns the first match, so when two attributes share a name the earlier-added one is
        // found.
        for (Attr attribute : attributeList)
        {
            if (name.equals(attribute.getNodeName()))
                return attribute;
        }
        return null;
    }

    public Node setNamedItem(Node arg) throws DOMException
    {
        return setNamedItemNS(arg);
    }

    public Node removeNamedItem(String name) throws DOMException
    {
        Node attribute = getNamedItem(name);
        if (attribute != null)
            attributeList.remove(attribute);
        return attribute;
    }

    public Node item(int index)
    {
        // Indexes out of range, negatives included, give null instead of an exception.
        return index >= 0 && index < attributeList.size() ? attributeList.get(index) : null;
    }


    public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        if (localName == null)
            return null;
        for (Attr attribute : attributeList)
        {
            String ns = attribute.getNamespaceURI();
            String ln = attribute.getLocalName();
            // With no namespace requested, an attribute without a namespace matches by local name,
            // or by node name when it has no local name; for example (null, "id") finds an
            // unprefixed id attribute.
            if (namespaceURI == null)
            {
                if (ns == null &&
                        (localName.equals(ln) || (ln == null && localName.equals(attribute.getNodeName()))))
                    return attribute;
            }
            else
            {
                if (namespaceURI.equals(ns) && localName.equals(ln))
                    return attribute;
            }
        }
        return null;
    }

    public Node setNamedItemNS(Node node) throws DOMException
    {
        // Only CustomAttribute nodes are stored; any other node is returned without being added.
        // An attribute whose name is already present is added next to it, not in its place, and
        // the same node comes back.
        if (node instanceof CustomAttribute)
        {
            CustomAttribute attribute = (CustomAttribute) node;
            attribute.setOwnerNode(ownerNode);
            attribute.isOwned(true);
            attributeList.add(attribute);
        }
        return node;
    }


    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        Attr attribute = (Attr) getNamedItemNS(namespaceURI, localName);
        if (attribute != null)
        {
            attributeList.remove(attribute);
            return attribute;
        }
        return null;
    }

    @Override
    protected Node removeItem(Node item, boolean addDefault) throws DOMException
    {
        // The item must be a CustomAttribute, or this cast throws.
        CustomAttribute attribute = (CustomAttribute) item;
        // When the list held the attribute, it is detached by making the document its owner node
        // again; otherwise the base map handles it.
        if (attributeList.remove(attribute))
        {
            attribute.setOwnerNode((NodeImpl) ownerNode.getOwnerDocument());
            attribute.isOwned(false);
            return attribute;
        }
        return super.removeItem(item, addDefault);
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("CustomAttributeMap");
        sb.append("{attributeList=").append(attributeList);
        sb.append('}');
        return sb.toString();
    }
}
