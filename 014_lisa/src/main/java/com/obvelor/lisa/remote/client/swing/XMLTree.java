package com.obvelor.lisa.remote.client.swing;

import java.io.StringReader;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A tree of an XML text: a node per element (its tag), with its attributes ("name = value") and
 * its text as leaves. Text longer than {@link #MAX_TEXT} characters is cut and ends with "...".
 */
public class XMLTree extends JTree {

    private static final long serialVersionUID = 1L;

    public static final int MAX_TEXT = 256;

    public XMLTree() {
        super(new DefaultTreeModel(null));
    }

    /**
     * Shows the given XML text; text that does not parse is shown as a single node.
     */
    public void load(String xml) {
        DefaultMutableTreeNode root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element e = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            root = toNode(e);
        } catch (Exception ex) {
            root = new DefaultMutableTreeNode(cut(xml));
        }
        setModel(new DefaultTreeModel(root));
    }

    /**
     * Removes all nodes.
     */
    public void clear() {
        setModel(new DefaultTreeModel(null));
    }

    public void expandAll() {
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    private static DefaultMutableTreeNode toNode(Element e) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            node.add(new DefaultMutableTreeNode(a.getNodeName() + " = " + cut(a.getNodeValue())));
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c instanceof Element) {
                node.add(toNode((Element) c));
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = c.getNodeValue().trim();
                if (text.length() > 0) {
                    node.add(new DefaultMutableTreeNode(cut(text)));
                }
            }
        }
        return node;
    }

    private static String cut(String text) {
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "..." : text;
    }
}
