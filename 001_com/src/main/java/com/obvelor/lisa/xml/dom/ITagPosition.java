package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

/**
 * Marks elements whose start and end tags carry separate spans.
 */
public interface ITagPosition {

	/**
	 * Get the <i>start tag</i> Span of this ITagPosition.
	 * @return the Span
	 */
	public Span getStartTagSpan();

	/**
	 * Set the <i>start tag</i> Span of this ITagPosition.
	 * @param span the Span to set.
	 */
	public void setStartTagSpan(Span span);

	/**
	 * Get the <i>end tag</i> Span of this ITagPosition.
	 * @return the Span
	 */
	public Span getEndTagSpan();

	/**
	 * Set the <i>end tag</i> Span of this ITagPosition.
	 * @param span the Span to set.
	 */
	public void setEndTagSpan(Span span);

}
