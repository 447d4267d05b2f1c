package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Lisa ModelConverter utilities class.
 */
public final class ConverterUtil {
	
	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";

	/**
	 * Another convenience method to add a node and the node value
	 * 
	 * @param writer
	 * @param nodeName
	 * @param nodeValue
	 */
	public static void addNode(HierarchicalStreamWriter writer, String nodeName,
			String nodeValue) {
		// Null values are skipped, so no empty element is written; readers must treat a missing
		// node as null.
		if (nodeValue != null) {
			writer.startNode(nodeName);
			writer.setValue(nodeValue);
			writer.endNode();
		}
	}

	/**
	 * Convenience method to declare a new node, handover object beneath the node to
	 * another converter, and close the node.
	 * 
	 * @param context
	 * @param writer
	 * @param nodeName
	 * @param theObject
	 */
	public static void addNodeAndConvertAnother(MarshallingContext context,
			HierarchicalStreamWriter writer, String nodeName, Object theObject) {
		// Same null rule as addNode: a null object produces no wrapper element at all.
		if (theObject != null) {
			writer.startNode(nodeName);
			context.convertAnother(theObject);
			writer.endNode();
		}
	}
}
