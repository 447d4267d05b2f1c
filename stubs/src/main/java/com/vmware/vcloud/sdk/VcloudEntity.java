// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

/** An entity read from the server, known by its reference. */
public abstract class VcloudEntity {
    private final ReferenceType reference;

    protected VcloudEntity(ReferenceType reference) {
        this.reference = reference;
    }

    public ReferenceType getReference() {
        return reference;
    }
}
