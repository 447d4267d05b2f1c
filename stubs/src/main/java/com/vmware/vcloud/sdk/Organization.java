// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.ArrayList;
import java.util.Collection;

/** An organization: its catalogs and virtual data centers. */
public class Organization extends VcloudEntity {
    private final Collection<ReferenceType> catalogRefs = new ArrayList<ReferenceType>();
    private final Collection<ReferenceType> vdcRefs = new ArrayList<ReferenceType>();

    Organization(ReferenceType reference) {
        super(reference);
    }

    public static Organization getOrganizationByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read organization " + ref.getName());
    }

    public Collection<ReferenceType> getCatalogRefs() {
        return catalogRefs;
    }

    public Collection<ReferenceType> getVdcRefs() {
        return vdcRefs;
    }
}
