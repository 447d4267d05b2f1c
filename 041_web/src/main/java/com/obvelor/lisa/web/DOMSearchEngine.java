package com.obvelor.lisa.web;

import com.obvelor.util.StrUtil;
import com.obvelor.util.html.HTML_Tag;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A mini DOM searcher: from a top node, find the element named by a filter
 * spec.
 * 
 * The spec is a series of tag[query] parts, optionally separated by '.', where
 * the query is either an ordinal index or a list of attrib_name="value" pairs.
 * Each part is searched for within the element found by the previous one.
 */
public class DOMSearchEngine {
	protected static Logger log = LoggerFactory.getLogger(DOMSearchEngine.class);

	// basic vars
	private Element verytop;
	private String origspec;
	private Element cursor;

	// search vars
	private String spec;
	private String nodeName;
	private String query;

	public static Element executeSearch(Element top, String spec) {
		DOMSearchEngine eng = new DOMSearchEngine(top, spec);
		Element el = eng.execute();
		return el;
	}

	/**
	 * cursor starts at top, so a spec with no usable part returns top itself.
	 */
	protected DOMSearchEngine(Element top, String spec) {
		this.verytop = top;
		this.cursor = top;
		this.origspec = spec;
		this.spec = spec;
	}

	/**
	 * Runs each part of the spec in turn until the spec is used up or a part
	 * finds nothing. Subclasses may provide a more comprehensive query
	 * executor.
	 * 
	 * @return the element found, or null
	 */
	protected Element execute() {
		// Each part narrows the cursor; when a part finds nothing the result is null, not the last
		// match.
		while (true) {
			boolean found = nextScope();
			if (found) {
				cursor = execQuery();
				if (cursor != null)
					continue;
			}
			break;
		}
		return cursor;
	}

	public Element getResult() {
		return cursor;
	}

	/**
	 * looks up all text up to a '[', tag name, then finds the closing ']' for
	 * query spec
	 * 
	 * @return true if both a tag name and a query were found
	 */
	private boolean nextScope() {
		// Only one leading dot is removed, so "a[0]..b[1]" gives a name of ".b".
		if (spec != null && spec.startsWith(".")) {
			spec = spec.substring(1); // skip .
		}
		if (StrUtil.isEmpty(spec))
			return false;

		// Each call eats the text up to and including the delimiter; "table[0].td[2]" yields
		// "table" and "0", leaving ".td[2]".
		nodeName = slurpToken('[');
		if (nodeName == null)
			return false;
		query = slurpToken(']');
		return query != null;
	}

	private String slurpToken(char delim) {
		// With no delimiter the spec stays unchanged and null ends the search.
		int index = spec.indexOf(delim);
		if (index == -1)
			return null;
		String tok = spec.substring(0, index);
		spec = spec.substring(index + 1);
		return tok;
	}

	private Element execQuery() {
		// Any double quote marks an attribute query, for example td[class="x"]; otherwise the
		// query is read as an index.
		if (query.indexOf('"') == -1) // no double quote marks, let's assume
										// it's a search by ordinal position
			return execOrdinalQuery();
		else
			return execAttribQuery();
	}

	/**
	 * Deep search through all nested children of the cursor for a tag named
	 * nodeName. The first such tag having one of the queried attributes with
	 * the queried value is returned; an attribute missing from the tag ends
	 * the check of that tag.
	 * 
	 * @return the element found, or null
	 */
	private Element execAttribQuery() {
		// Searches all descendants, not just direct children.
		NodeList nl = cursor.getElementsByTagName(nodeName);
		if (nl == null) {
			log.debug("Didn't find any tags of {} in parent tag {}", nodeName, cursor.getNodeName());
			return null;
		}

		Map map = HTML_Tag.makeAttributes(new StringBuffer(query));
		Map.Entry[] mapies = (Map.Entry[]) map.entrySet().toArray(new Map.Entry[0]);
		int i = 0;
		while (true) {
			// item past the end returns null, which ends the loop.
			Element el = (Element) nl.item(i++);
			if (el == null)
				break;

			NamedNodeMap attribs = el.getAttributes();
			// Any one listed attribute with an equal value is enough, but a missing attribute
			// stops the check of that element.
			for (int j = 0; j < mapies.length; j++) {
				Map.Entry mapy = mapies[j];

				Node attrib = attribs.getNamedItem((String) mapy.getKey());
				// if retVal null, we'll fall through and go to next element or
				// null.
				if (attrib == null)
					break;
				String val = attrib.getNodeValue();
				if (val != null && val.equals(mapy.getValue()))
					return el;
			}
		}
		log.debug("We didn't find a tag with the attribs {}", query);
		return null;
	}

	/**
	 * Finds the tag of the current type at the position given by the query,
	 * ie, td[0] finds the first td node under the cursor, td[1] the second,
	 * just like arrays.
	 * 
	 * @return the element found, or null
	 */
	private Element execOrdinalQuery() {
		try {
			// A non-numeric index throws here and gives null; a negative or too-large index also
			// gives null.
			int indexInto = Integer.parseInt(query);

			NodeList nl = cursor.getElementsByTagName(nodeName);
			if (nl == null) {
				log.debug("Didn't find any tags of {} in parent tag {}", nodeName, cursor.getNodeName());
				return null;
			}
			Element n = (Element) nl.item(indexInto);
			if (n == null)
				log.debug("Didn't find {} count of tag {}", Integer.valueOf(indexInto), nodeName);
			return n;
		} catch (Exception e) {
			log.debug("Error in doing ordinal query on spec {}", query);
			return null;
		}
	}
}
