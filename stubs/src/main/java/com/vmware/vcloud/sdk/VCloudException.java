// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

/** A failed exchange with the vCloud Director server. */
public class VCloudException extends Exception {
    private static final long serialVersionUID = 1L;

    public VCloudException(String message) {
        super(message);
    }

    static VCloudException noServer(String what) {
        return new VCloudException("No vCloud Director server is present: cannot " + what);
    }
}
