/*
 * Stand-in for noNamespace.SPIBackendsDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * The document: its SPIBackends root. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SPIBackendsDocument {
    private final SPIBackends root;

    private SPIBackendsDocument(Element root) {
        this.root = new SPIBackends(root);
    }

    public SPIBackends getSPIBackends() {
        return root;
    }

    /** The SPIBackends element: its Backend children. */
    public static class SPIBackends extends XmlNode {
        SPIBackends(Element e) {
            super(e);
        }

        public BackendDocument.Backend[] getBackendArray() {
            return children("Backend", BackendDocument.Backend::new).toArray(new BackendDocument.Backend[0]);
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public static SPIBackendsDocument parse(File file) throws IOException {
            Element root;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = f.newDocumentBuilder().parse(file).getDocumentElement();
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException("Cannot parse " + file + ": " + e.getMessage(), e);
            }
            if (!"SPIBackends".equalsIgnoreCase(XmlNode.localName(root))) {
                throw new IOException(file + ": the root element is " + root.getNodeName() + ", not SPIBackends");
            }
            return new SPIBackendsDocument(root);
        }
    }
}
