/*
 * Holds a tree of DataNode objects under a single root and flattens it into a list by a recursive
 * depth-first walk; toString prints that flattened list. The integer constants are type codes for
 * data definitions.
 */
package com.obvelor.lisa.esb.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataTree implements Serializable
{
	public static final int DATA_DEF_TYPE_STRING = 1;
	public static final int DATA_DEF_TYPE_INT = 2;
	public static final int DATA_DEF_TYPE_LONG = 3;
	public static final int DATA_DEF_TYPE_DOUBLE = 4;
	public static final int DATA_DEF_TYPE_FLOAT = 5;
	public static final int DATA_DEF_TYPE_SHORT = 6;
	public static final int DATA_DEF_TYPE_BOOLEAN = 7;
	public static final int DATA_DEF_TYPE_BYTE = 8;
	public static final int DATA_DEF_TYPE_OBJECT = 9;
	public static final int DATA_DEF_TYPE_ARRAY = 10;
	private DataNode rootElement;

	public DataNode getRootElement()
	{
		return rootElement;
	}

	public void setRootElement(DataNode rootElement)
	{
		this.rootElement = rootElement;
	}

	public List<DataNode> toList()
	{
		List<DataNode> list = new ArrayList<DataNode>();
		// Pre-order: a root with children A and B, where A has child C, gives [root, A, C, B].
		walk(this.rootElement, list);
		return list;
	}

	public String toString()
	{
		return toList().toString();
	}

	private void walk(DataNode element, List<DataNode> list)
	{
		// A null root yields an empty list.
		if (element == null) {
			return;
		}
		list.add(element);

		for (Iterator it = element.getChildren().iterator(); it.hasNext(); ) {
			DataNode data = (DataNode)it.next();
			walk(data, list);
		}
	}
}
