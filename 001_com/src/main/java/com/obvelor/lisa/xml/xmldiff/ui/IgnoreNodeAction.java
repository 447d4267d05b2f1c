package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffDocument;
import com.obvelor.lisa.xml.xpath.XPathUtils;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This action adds an XPath expression to the property
 * {@link com.obvelor.lisa.xml.xmldiff.XMLDiffOptions#setIgnoredNodeXPaths(java.lang.String[]) ignoredNodeXPaths}.
 * During the XML diff process, the nodes contained in an entry in this list are not considered.
 * This action adds two entries, one for the selected node itself, and one for its descendants
 * if this selected node is an element. If the node is not an element, for example an attribute
 * node, then the only entry added is for the node itself.
 * 
 *
 */

public class IgnoreNodeAction extends AbstractAction {
    private static final Logger logger = Logger.getLogger(IgnoreNodeAction.class);

    private Node                node;

    private XMLDiffOptions      xmlDiffOptions;

    public IgnoreNodeAction(Node node, XMLDiffOptions xmlDiffOptions) {
        // The menu label shows the context XPath, computed before the fields are assigned.
        super(ModuleXML.resources.get("autogen.xml.xmldiff.ui.IgnoreNodeAction.str.0",new String[] { computeContextNodeXPath(node) }));
        this.node = node;
        this.xmlDiffOptions = xmlDiffOptions;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        List<String> ignoredNodeXPathsList = new ArrayList<String>();
        String[] ignoredNodeXPaths = xmlDiffOptions.getIgnoredNodeXPaths();
        // The options array is copied into a new list so it can grow, and the result is written
        // back as a fresh array.
        ignoredNodeXPathsList.addAll(Arrays.asList(ignoredNodeXPaths));
        String contextNodeXPath = computeContextNodeXPath(node);
        String descendantNodesXPath = computeDescendantNodesXPath(node);
        ignoredNodeXPathsList.add(contextNodeXPath);
        // The descendant entry is added only for elements; for attributes both XPaths match, so
        // only one entry is added.
        if (!StrUtil.safeEquals(contextNodeXPath, descendantNodesXPath)) {
            ignoredNodeXPathsList.add(descendantNodesXPath);
        }
        xmlDiffOptions.setIgnoredNodeXPaths(ignoredNodeXPathsList.toArray(new String[ignoredNodeXPathsList.size()]));
    }

    /**
     * Returns the XPath expression that selects exactly one node. This is the "context" node.
     * 
     * @param node
     *            the node to get the XPath expression that specifies the node
     */
    static String computeContextNodeXPath(Node node) {
        return XPathUtils.computeXPath(node, true);
    }

    /**
     * Returns the XPath expression that selects the descendant elements of the given node. For a
     * node that is not an element, this is the XPath expression of the node itself.
     * 
     * @param node
     *            the node to get the XPath expression that specifies the descendent nodes
     */
    @NonNls static String computeDescendantNodesXPath(Node node) {
        String xPath = XPathUtils.computeXPath(node, true);
        if (node instanceof Element) {
            xPath += "//*";
        }
        return xPath;
    }

    public static boolean customizePopupMenu(JPopupMenu popupMenu,
                                             JEditorPane editorPane,
                                             XMLDiffOptions xmlDiffOptions) {
        boolean menuItemAdded = false;
        // A parse failure yields null, and then no menu item is added.
        XMLDiffDocument xmlDiffDocument = Utils.parse(editorPane.getText(), xmlDiffOptions);

        if (xmlDiffDocument != null) {
            try {
                Node node = Utils.getNodeAtCaretPosition(editorPane, xmlDiffDocument);
                if (node != null) {
                    // Ignored nodes are offered the inverse action, so exactly one item is added
                    // whenever a node is found.
                    if (!xmlDiffDocument.isIgnoredNode(node)) {
                        popupMenu.addSeparator();
                        JMenuItem menuItem = new JMenuItem(new IgnoreNodeAction(node, xmlDiffOptions));
                        popupMenu.add(menuItem);
                        menuItemAdded = true;
                    } else {
                        popupMenu.addSeparator();
                        JMenuItem menuItem = new JMenuItem(new UnIgnoreNodeAction(node, xmlDiffOptions));
                        popupMenu.add(menuItem);
                        menuItemAdded = true;
                    }
                }
            } catch (Exception e) {
                logger.debug("Couldn't determine node at caret position.", e);
            }
        }

        return menuItemAdded;
    }
}
