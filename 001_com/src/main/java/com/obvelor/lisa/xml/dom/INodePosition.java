package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

/**
 * Marks nodes that carry a single content span set by DOMExParser.
 */
public interface INodePosition {

	/**
	 * Get the <i>content</i> Span of this INodePosition.
	 * @return the Span
	 */
	public Span getSpan();

	/**
	 * Set the <i>content</i> Span of this INodePosition.
	 * @param span the Span to set.
	 */
	public void setSpan(Span span);

}
