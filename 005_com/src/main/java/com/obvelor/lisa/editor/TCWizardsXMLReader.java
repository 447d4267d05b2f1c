package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.processors.persistence.AssertionInfo;
import com.obvelor.lisa.annotations.processors.persistence.DataSetInfo;
import com.obvelor.lisa.annotations.processors.persistence.FilterInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.extensions.ExtensionMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The favourite types offered first in the choosers of the test case editor, per kind
 * ("assert", "filter") and group ("html", "xml", ...). They are listed in the type map
 * (see {@link Intersections}) under the category "kind.group" as a comma list of class names, and
 * the annotated plug-ins of that kind name the group in their category as "group" or "group_favorites".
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
		List<String> listed = Arrays.asList(Intersections.getNodesInCategory(kind + "." + group));
		for (String type : listed)
			l.add(new FullTypeExplain(type, ints.getTypeNameForTypeClassName(type), ""));
		Class<? extends TestObjectInfo> infoType = "assert".equals(kind) ? AssertionInfo.class
				: "filter".equals(kind) ? FilterInfo.class : DataSetInfo.class;
		for (TestObjectInfo info : ExtensionMetaData.getExtensionMetaData().getInfosForType(infoType)) {
			String type = info.getAnnotatedClass();
			List<String> cats = Arrays.asList(info.getCategory());
			if ((cats.contains(group) || cats.contains(group + "_favorites")) && !listed.contains(type))
				l.add(new FullTypeExplain(type, ints.getTypeNameForTypeClassName(type), ""));
		}
		return l;
	}
}
