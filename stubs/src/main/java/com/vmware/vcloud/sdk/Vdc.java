// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.InstantiateVAppTemplateParamsType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceReferenceType;

import java.util.ArrayList;
import java.util.Collection;

/** A virtual data center: the vApps and vApp templates it holds. */
public class Vdc extends VcloudEntity {
    private final Collection<ReferenceType> vappTemplateRefs = new ArrayList<ReferenceType>();
    private final Collection<ResourceReferenceType> vappRefs = new ArrayList<ResourceReferenceType>();

    Vdc(ReferenceType reference) {
        super(reference);
    }

    public static Vdc getVdcByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read virtual data center " + ref.getName());
    }

    public Collection<ReferenceType> getVappTemplateRefs() {
        return vappTemplateRefs;
    }

    public Collection<ResourceReferenceType> getVappRefs() {
        return vappRefs;
    }

    public Vapp instantiateVappTemplate(InstantiateVAppTemplateParamsType params) throws VCloudException {
        throw VCloudException.noServer("start vApp template " + params.getName());
    }
}
