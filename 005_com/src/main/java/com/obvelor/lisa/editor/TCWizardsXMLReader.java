package com.obvelor.lisa.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite types offered first in the choosers of the test case editor, per kind
 * ("assert", "filter") and group ("html", "xml", ...). They are listed in the type map
 * (see {@link Intersections}) under the category "kind.group" as a comma list of class names.
 */
public class TCWizardsXMLReader {

	private TCWizardsXMLReader() {
	}

	/**
	 * @param kind "assert" or "filter"
	 * @param group group of favourites
	 * @return the favourites, in map order (empty if none listed)
	 */
	public static List<FullTypeExplain> getFTExplainDetails(String kind, String group) {
		Intersections ints = new Intersections(kind);
		List<FullTypeExplain> l = new ArrayList<FullTypeExplain>();
		for (String type : Intersections.getNodesInCategory(kind + "." + group))
			l.add(new FullTypeExplain(type, ints.getTypeNameForTypeClassName(type), ""));
		return l;
	}
}
