// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

/** A catalog item: the entity (e.g. a vApp template) it offers. */
public class CatalogItem extends VcloudEntity {
    private final ReferenceType entityReference;

    CatalogItem(ReferenceType reference, ReferenceType entityReference) {
        super(reference);
        this.entityReference = entityReference;
    }

    public static CatalogItem getCatalogItemByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read catalog item " + ref.getName());
    }

    public ReferenceType getEntityReference() {
        return entityReference;
    }
}
