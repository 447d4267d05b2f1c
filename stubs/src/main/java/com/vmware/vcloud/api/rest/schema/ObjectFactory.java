// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/** Wraps settings sections as XML elements. */
public class ObjectFactory {

    public JAXBElement<NetworkConnectionSectionType> createNetworkConnectionSection(NetworkConnectionSectionType value) {
        return new JAXBElement<NetworkConnectionSectionType>(new QName("NetworkConnectionSection"),
                NetworkConnectionSectionType.class, value);
    }
}
