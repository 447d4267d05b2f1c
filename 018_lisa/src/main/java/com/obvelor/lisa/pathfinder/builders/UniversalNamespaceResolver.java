package com.obvelor.lisa.pathfinder.builders;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Collects the namespace prefixes declared in a document. The default namespace is stored under
 * the empty prefix; the first declaration of a prefix wins.
 */
public class UniversalNamespaceResolver {
  private Map<String, String> prefixToUri = new HashMap<String, String>();

  /**
   * @param document the document
   * @param toplevelOnly true to read only the declarations on the document element
   */
  public UniversalNamespaceResolver(Document document, boolean toplevelOnly) {
    examineNode(document.getDocumentElement(), toplevelOnly);
  }

  private void examineNode(Node node, boolean attributesOnly) {
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      String name = attribute.getNodeName();
      if (name.equals("xmlns")) {
        putIfAbsent("", attribute.getNodeValue());
      } else if (name.startsWith("xmlns:")) {
        putIfAbsent(name.substring("xmlns:".length()), attribute.getNodeValue());
      }
    }
    if (!attributesOnly) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          examineNode(child, false);
        }
      }
    }
  }

  private void putIfAbsent(String prefix, String uri) {
    if (!prefixToUri.containsKey(prefix)) {
      prefixToUri.put(prefix, uri);
    }
  }

  public Map<String, String> getPrefixtoUriMap() {
    return prefixToUri;
  }
}
