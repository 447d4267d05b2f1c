// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceEntityType;

import java.util.ArrayList;
import java.util.List;

/** A vApp template and the VM templates in it. */
public class VappTemplate extends VcloudEntity {
    private final ResourceEntityType resource;
    private final List<VappTemplate> children = new ArrayList<VappTemplate>();

    VappTemplate(ReferenceType reference, ResourceEntityType resource) {
        super(reference);
        this.resource = resource;
    }

    public static VappTemplate getVappTemplateByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read vApp template " + ref.getName());
    }

    public ResourceEntityType getResource() {
        return resource;
    }

    public List<VappTemplate> getChildren() {
        return children;
    }
}
