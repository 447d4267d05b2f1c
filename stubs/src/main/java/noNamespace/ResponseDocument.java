/*
 * Stand-in for noNamespace.ResponseDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * A Response element: its Field children. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import org.w3c.dom.Element;

public class ResponseDocument {
    private ResponseDocument() {
    }

    public static class Response extends XmlNode {
        Response(Element e) {
            super(e);
        }

        public FieldDocument.Field[] getFieldArray() {
            return children("Field", FieldDocument.Field::new).toArray(new FieldDocument.Field[0]);
        }
    }
}
