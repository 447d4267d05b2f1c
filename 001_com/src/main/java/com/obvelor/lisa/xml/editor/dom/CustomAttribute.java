package com.obvelor.lisa.xml.editor.dom;

import com.obvelor.lisa.util.Span;
import com.obvelor.lisa.xml.dom.DOMExAttrNS;
import com.obvelor.lisa.xml.editor.DOMUtils;
import com.obvelor.util.StrUtil;

import org.apache.xerces.dom.NodeImpl;

/**
 * Attribute node whose namespace is resolved on demand through the owner element's xmlns
 * declarations, since namespace processing is turned off during parsing.
 */
public class CustomAttribute extends DOMExAttrNS implements IAttributePosition
{
    private Span nameSpan;
    private Span valueSpan;

    public CustomAttribute(CustomDocument ownerDocument, String name)
    {
        super(ownerDocument, null, name);
    }

    /**
     * Resolves the namespace of a prefixed attribute through its owner element.
     */
    @Override
    public String getNamespaceURI()
    {
        String prefix = getPrefix();
        if (!DOMUtils.isNamespaceAttribute(this) && !StrUtil.isEmpty(prefix) && getOwnerElement() != null)
        {
            // A prefixed attribute outside any element has no owner, so only an attached attribute
            // is resolved through its owner element.
            return getOwnerElement().lookupNamespaceURI(prefix);
        }
        return getNamespaceURIInternal();
    }

    /**
     * Reports only the fixed namespace of xmlns declarations, without consulting ancestors;
     * element lookups use this to avoid recursing back into getNamespaceURI.
     */
    public String getNamespaceURIInternal()
    {
        if (DOMUtils.isNamespaceAttribute(this))
        {
            return "http://www.w3.org/2000/xmlns/";
        }
        return null;
    }


    public Span getNameSpan()
    {
        return nameSpan;
    }

    public void setNameSpan(Span aNameSpan)
    {
        nameSpan = aNameSpan;
    }

    public Span getValueSpan()
    {
        return valueSpan;
    }

    public void setValueSpan(Span aValueSpan)
    {
        valueSpan = aValueSpan;
    }


    /**
     * Sets or clears the inherited OWNED flag; the attribute map calls it when attaching or
     * detaching the attribute.
     */
    void isOwned(boolean value)
    {
        // set the aggregate boolean properties
        if (value)
            flags |= OWNED;
        else
            flags &= ~OWNED;
    }

    /**
     * Lets the attribute map reassign the owner, which is the element while attached and the
     * document after removal.
     */
    void setOwnerNode(NodeImpl anOwner)
    {
        ownerNode = anOwner;
    }

}
