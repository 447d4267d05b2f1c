// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** The state of a task running on the server. */
public class TaskType {
    private String operation;
    private TaskStatusType status;

    public String getOperation() { return operation; }

    public void setOperation(String operation) { this.operation = operation; }

    public TaskStatusType getStatus() { return status; }

    public void setStatus(TaskStatusType status) { this.status = status; }
}
