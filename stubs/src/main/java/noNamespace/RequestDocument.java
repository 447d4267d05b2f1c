/*
 * Stand-in for noNamespace.RequestDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * A Request element: its Field children. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import org.w3c.dom.Element;

public class RequestDocument {
    private RequestDocument() {
    }

    public static class Request extends XmlNode {
        Request(Element e) {
            super(e);
        }

        public FieldDocument.Field[] getFieldArray() {
            return children("Field", FieldDocument.Field::new).toArray(new FieldDocument.Field[0]);
        }
    }
}
