/*
 * Stand-in for noNamespace.OperationsDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * An Operations element: its Operation children. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import org.w3c.dom.Element;

public class OperationsDocument {
    private OperationsDocument() {
    }

    public static class Operations extends XmlNode {
        Operations(Element e) {
            super(e);
        }

        public OperationDocument.Operation[] getOperationArray() {
            return children("Operation", OperationDocument.Operation::new).toArray(new OperationDocument.Operation[0]);
        }
    }
}
