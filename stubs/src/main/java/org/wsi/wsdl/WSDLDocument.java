/*
 * Stand-in for org.wsi.wsdl.WSDLDocument of the WS-I Test Tools (not served by any registry): a WSDL document
 * read with WSDL4J (needs wsdl4j:wsdl4j on the stubs module's class path).
 */
package org.wsi.wsdl;

import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

public class WSDLDocument {
    private final String location;
    private final Definition definitions;

    public WSDLDocument(String location) throws WSDLException {
        this.location = location;
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        this.definitions = reader.readWSDL(location);
    }

    public String getLocation() {
        return location;
    }

    public Definition getDefinitions() {
        return definitions;
    }

    public Service[] getServices() {
        Map services = definitions.getAllServices();
        return (Service[]) services.values().toArray(new Service[0]);
    }
}
