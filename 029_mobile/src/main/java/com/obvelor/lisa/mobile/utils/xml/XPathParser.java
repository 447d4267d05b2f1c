package com.obvelor.lisa.mobile.utils.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an XPath inserting each segment into a List of XPathSegments. The segment is divided into its path operator (' / ' or ' // ') and tag
 * with one or many predicates for a total of three properties.
 */
public class XPathParser implements Iterable<XPathSegment> {

	private static final String TEXT_ATTRIBUTE = "text()";
	/**
	 * Group 1 is / or //, group 2 the tag up to the next slash or bracket, group 3 everything
	 * after it.
	 */
	private static final Pattern SEGMENT_PATTERN = Pattern.compile("(/{1,2})([^/\\[]+)(.*)", Pattern.DOTALL);
	/**
	 * The lazy match ends at the first ], so a predicate that contains ] is split there.
	 */
	private static final Pattern PREDICATE_PATTERN = Pattern.compile("\\[(.*?)\\](.*)", Pattern.DOTALL);
	private static final Pattern PREDICATE_ATTR = Pattern.compile(".*@([\\w\\-]+).*", Pattern.DOTALL);

	private final String xpath;
	private final List<XPathSegment> segments = new ArrayList<>();

	public XPathParser(String xpath) {
		this.xpath = xpath;
		parse(xpath);
	}

	public List<XPathSegment> getSegements() {
		return segments;
	}

	/**
	 * Each call consumes one segment and recurses on the rest. The input must start with a slash,
	 * otherwise IllegalArgumentException. E.g. "/a[1]//b" gives "/a" with ["1"], then "//b".
	 */
	private void parse(String path) {
		Matcher match = SEGMENT_PATTERN.matcher(path);
		if (match.matches()) {
			String pathOp = match.group(1);
			String tag = match.group(2);
			String remainder = match.group(3);
			// When more path follows directly, predicates stay null; a segment with nothing after
			// it gets an empty list.
			if (remainder.startsWith("/")) {
				segments.add(new XPathSegment(pathOp, tag, null));
			} else {
				List<String> predicates = new ArrayList<>();
				while (remainder.startsWith("[")) {
					Matcher predicateMatch = PREDICATE_PATTERN.matcher(remainder);
					if (predicateMatch.matches()) {
						String predicate = predicateMatch.group(1);
						remainder = predicateMatch.group(2);
						predicates.add(predicate);
					} else {
						// unclosed predicate; left for the recursive parse to reject
						break;
					}
				}
				segments.add(new XPathSegment(pathOp, tag, predicates));
			}
			if (remainder.trim().length() > 0) {
				parse(remainder);
			}
		} else {
			throw new IllegalArgumentException("Invalid XPath " + xpath);
		}
	}

	/**
	 * Extracts the text inside of an XPath predicate that is an attribute predicate. e.g. "half-object[@class]" returns "class"
	 */
	public static String getPredicateAttribute(String predicate) {
		// An @name anywhere in the predicate wins over text().
		String result = null;
		Matcher matcher = PREDICATE_ATTR.matcher(predicate);
		if (matcher.matches()) {
			result = matcher.group(1);
		} else if (predicate.contains(TEXT_ATTRIBUTE)) {
			result = TEXT_ATTRIBUTE;
		}
		return result;
	}

	public Iterator<XPathSegment> iterator() {
		return segments.iterator();
	}
}
