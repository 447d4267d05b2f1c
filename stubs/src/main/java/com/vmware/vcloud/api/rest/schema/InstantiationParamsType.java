// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/** The settings sections to apply to an item being instantiated. */
public class InstantiationParamsType {
    private final List<JAXBElement<? extends SectionType>> section = new ArrayList<JAXBElement<? extends SectionType>>();

    public List<JAXBElement<? extends SectionType>> getSection() { return section; }
}
