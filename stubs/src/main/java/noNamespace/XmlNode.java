/*
 * Stand-in for noNamespace.XmlNode (a helper of these stand-ins, not a generated class), an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * An element and the lookups the generated getters make. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class XmlNode {
    protected final Element element;

    protected XmlNode(Element element) {
        this.element = element;
    }

    static String localName(Node n) {
        String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    protected Element child(String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equalsIgnoreCase(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    protected <T> List<T> children(String name, Function<Element, T> make) {
        List<T> out = new ArrayList<T>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equalsIgnoreCase(localName(n))) {
                out.add(make.apply((Element) n));
            }
        }
        return out;
    }

    /** The attribute, else the child element's text, of this name; null when neither is there. */
    protected String value(String name) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (name.equalsIgnoreCase(localName(a))) {
                return a.getValue();
            }
        }
        Element c = child(name);
        return c == null ? null : c.getTextContent().trim();
    }
}
