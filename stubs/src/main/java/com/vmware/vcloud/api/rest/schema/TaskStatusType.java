// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** How a task ended. */
public enum TaskStatusType {
    SUCCESS, ERROR, CANCELED
}
