/*
 * Adds separate source spans for an attribute's name and its value to a node's position.
 */
package com.obvelor.lisa.xml.editor.dom;

import com.obvelor.lisa.util.Span;
import com.obvelor.lisa.xml.dom.INodePosition;

public interface IAttributePosition extends INodePosition
{

    Span getNameSpan();

    void setNameSpan(Span aNameSpan);

    Span getValueSpan();

    void setValueSpan(Span aValueSpan);
}
