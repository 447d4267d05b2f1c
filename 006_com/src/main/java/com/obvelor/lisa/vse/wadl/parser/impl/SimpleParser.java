package com.obvelor.lisa.vse.wadl.parser.impl;

import com.obvelor.lisa.vse.wadl.parser.core.ApplicationNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a WADL document into a DOM (buildDoc) and then wraps its {@code application} element
 * (parse). Each stage returns false on failure and leaves the reason in getLastError().
 */
public class SimpleParser {

    private Document mDoc;
    private ApplicationNode mApplication;
    private String mLastError;
    private final Map<String, Element> mIds = new HashMap<>();

    public String getLastError() {
        return mLastError;
    }

    /**
     * Parses the stream as namespace-aware XML; the stream is closed afterwards.
     */
    public boolean buildDoc(InputStream inputStream) {
        mDoc = null;
        mLastError = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            mDoc = builder.parse(inputStream);
            return true;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            mLastError = e.getMessage();
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    /**
     * Requires a successful buildDoc; the root element must be a WADL {@code application}.
     */
    public boolean parse() {
        mApplication = null;
        if (mDoc == null) {
            mLastError = "No XML document";
            return false;
        }
        Element root = mDoc.getDocumentElement();
        if (root == null || !"application".equals(ElementNode.localName(root))) {
            mLastError = "Root element is not a WADL application";
            return false;
        }
        mIds.clear();
        collectIds(root);
        mApplication = new ApplicationNodeImpl(this, root);
        mLastError = null;
        return true;
    }

    public ApplicationNode getApplication() {
        return mApplication;
    }

    /**
     * The element that a local reference ("#id") names, or null when it is not local or unknown.
     */
    Element resolve(String href) {
        if (href == null) {
            return null;
        }
        String ref = href.trim();
        if (!ref.startsWith("#")) {
            return null;
        }
        return mIds.get(ref.substring(1));
    }

    private void collectIds(Element el) {
        String id = el.getAttribute("id");
        if (!id.isEmpty() && !mIds.containsKey(id)) {
            mIds.put(id, el);
        }
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element) {
                collectIds((Element) n);
            }
        }
    }
}
