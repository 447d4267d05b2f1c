/*
 * The label names the node's XPath; performing removes the context XPath and the descendant XPath
 * that IgnoreNodeAction builds for the node, then writes the shortened array back to the options.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

import org.w3c.dom.Node;

/**
 * Removes the XPath expressions that would have selected the node that this action represents.
 * 
 */

public class UnIgnoreNodeAction extends AbstractAction {
	private Node           node;

	private XMLDiffOptions xmlDiffOptions;

	public UnIgnoreNodeAction(Node node, XMLDiffOptions xmlDiffOptions) {
		super(ModuleXML.resources.get("autogen.xml.xmldiff.ui.UnIgnoreNodeAction.str.0",new String[] { IgnoreNodeAction.computeContextNodeXPath(node) }));
		this.node = node;
		this.xmlDiffOptions = xmlDiffOptions;
	}

	@Override
    public void actionPerformed(ActionEvent actionEvent) {
		List<String> ignoredNodeXPathsList = new ArrayList<String>();
		ignoredNodeXPathsList.addAll(Arrays.asList(xmlDiffOptions.getIgnoredNodeXPaths()));
		// List.remove(Object) drops only the first match; for a non-element node both XPaths are
		// the same string, so up to two entries of it are removed.
		ignoredNodeXPathsList.remove(IgnoreNodeAction.computeContextNodeXPath(node));
		ignoredNodeXPathsList.remove(IgnoreNodeAction.computeDescendantNodesXPath(node));
		
		xmlDiffOptions.setIgnoredNodeXPaths(ignoredNodeXPathsList.toArray(new String[ignoredNodeXPathsList.size()]));
	}
}
