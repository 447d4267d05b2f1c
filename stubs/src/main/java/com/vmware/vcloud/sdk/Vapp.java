// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.NetworkConfigSectionType;
import com.vmware.vcloud.api.rest.schema.RecomposeVAppParamsType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceEntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A vApp (or one of its VMs) as last read from the server; changing it goes to the server. */
public class Vapp extends VcloudEntity {
    private final ResourceEntityType resource;
    private final List<Vapp> childrenVms = new ArrayList<Vapp>();
    private final Collection<String> ipAddresses = new ArrayList<String>();
    private final List<Task> tasks = new ArrayList<Task>();
    private final NetworkConfigSectionType networkConfigSection = new NetworkConfigSectionType();
    private int vappStatus;
    private boolean deployed;

    Vapp(ReferenceType reference, ResourceEntityType resource) {
        super(reference);
        this.resource = resource;
    }

    public static Vapp getVappByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read vApp " + ref.getName());
    }

    public ResourceEntityType getResource() {
        return resource;
    }

    public List<Vapp> getChildrenVms() throws VCloudException {
        return childrenVms;
    }

    public Collection<String> getIpAddresses() throws VCloudException {
        return ipAddresses;
    }

    public NetworkConfigSectionType getNetworkConfigSection() throws VCloudException {
        return networkConfigSection;
    }

    public List<Task> getTasks() throws VCloudException {
        return tasks;
    }

    /** The status code of the vApp (4: powered on). */
    public Integer getVappStatus() {
        return vappStatus;
    }

    public boolean isDeployed() throws VCloudException {
        return deployed;
    }

    public Task recomposeVapp(RecomposeVAppParamsType params) throws VCloudException {
        throw VCloudException.noServer("recompose vApp " + getReference().getName());
    }

    public Task undeploy(boolean force) throws VCloudException {
        throw VCloudException.noServer("undeploy vApp " + getReference().getName());
    }

    public Task delete() throws VCloudException {
        throw VCloudException.noServer("delete vApp " + getReference().getName());
    }
}
