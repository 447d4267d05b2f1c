// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.TaskType;

/** A task running on the server. */
public class Task extends VcloudEntity {
    private final TaskType resource;

    Task(ReferenceType reference, TaskType resource) {
        super(reference);
        this.resource = resource;
    }

    public static Task getTaskByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
        throw VCloudException.noServer("read task " + ref.getName());
    }

    public TaskType getResource() {
        return resource;
    }
}
