/*
 * Stand-in for noNamespace.FieldDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * A Field element: the field name and its format (a Voltage format type name). Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import org.w3c.dom.Element;

public class FieldDocument {
    private FieldDocument() {
    }

    public static class Field extends XmlNode {
        Field(Element e) {
            super(e);
        }

        public String getFieldName() {
            return value("FieldName");
        }

        public String getFieldFormat() {
            return value("FieldFormat");
        }
    }
}
