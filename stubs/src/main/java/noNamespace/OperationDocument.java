/*
 * Stand-in for noNamespace.OperationDocument, an XMLBeans class generated from the schema of spi.xml (the Voltage SPI
 * backend list, a schema without a namespace; neither the generated jar nor the schema is in the repository).
 * An Operation element: its name, Request and Response. Read with the JDK DOM; a name is matched without regard to case, as an attribute or a child element.
 */
package noNamespace;

import org.w3c.dom.Element;

public class OperationDocument {
    private OperationDocument() {
    }

    public static class Operation extends XmlNode {
        Operation(Element e) {
            super(e);
        }

        public String getOperationName() {
            return value("OperationName");
        }

        public RequestDocument.Request getRequest() {
            Element r = child("Request");
            return r == null ? null : new RequestDocument.Request(r);
        }

        public ResponseDocument.Response getResponse() {
            Element r = child("Response");
            return r == null ? null : new ResponseDocument.Response(r);
        }
    }
}
