/*
 * Stand-in for noNamespace.BackendDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * A Backend element: its name and its Operations. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import org.w3c.dom.Element;

public class BackendDocument {
    private BackendDocument() {
    }

    public static class Backend extends XmlNode {
        Backend(Element e) {
            super(e);
        }

        public String getName() {
            return value("Name");
        }

        public OperationsDocument.Operations getOperations() {
            Element o = child("Operations");
            return o == null ? null : new OperationsDocument.Operations(o);
        }
    }
}
