package com.obvelor.lisa.mobile.utils.xml;

import java.util.List;

/**
 * Represents one segment of an XPath broken into slash, tag, and predicate(s).
 */
public class XPathSegment {

	private final String pathOperator;
	private final String tag;
	private final List<String> predicates;

	/**
	 * predicates may be null or empty; callers must handle both.
	 */
	XPathSegment(String pathOperator, String tag, List<String> predicates) {
		this.pathOperator = pathOperator;
		this.tag = tag;
		this.predicates = predicates;
	}

	/**
	 * Returns the slashes preceding the tag including all, a / or //
	 */
	public String getPathOperator() {
		return pathOperator;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Returns the first predicate for this segment, if any. For "/join/form/section[@isPrimary]" the predicate of the last segment is
	 * "@isPrimary"
	 */
	public String getFirstPredicate() {
		if (predicates != null && predicates.size() > 0) {
			return predicates.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the entire list of predicates
	 */
	public List<String> getPredicates() {
		return predicates;
	}

	/**
	 * Relies on the operator being exactly / or //, which the parser guarantees.
	 */
	public boolean isDoubleSlash() {
		return pathOperator.length() == 2;
	}

	/**
	 * Returns the entire predicate list as a String (if any) with each predicate encloses in []
	 */
	public String getPredicateString() {
		// A null list and an empty list both give an empty string.
		if (predicates == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			for (String predicate : predicates) {
				sb.append("[").append(predicate).append("]");
			}
			return sb.toString();
		}
	}

	/**
	 * Rebuilds the segment text, e.g. "//b[1]".
	 */
	public String toString() {
		return pathOperator + tag + getPredicateString();
	}
}
