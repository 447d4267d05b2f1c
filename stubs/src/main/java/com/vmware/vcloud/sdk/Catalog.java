// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.ArrayList;
import java.util.Collection;

/** A catalog: its items. */
public class Catalog extends VcloudEntity {
    private final Collection<ReferenceType> catalogItemReferences = new ArrayList<ReferenceType>();

    Catalog(ReferenceType reference) {
        super(reference);
    }

    public static Catalog getCatalogByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read catalog " + ref.getName());
    }

    public Collection<ReferenceType> getCatalogItemReferences() {
        return catalogItemReferences;
    }
}
