// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.Collection;
import java.util.HashMap;

/** A session with a vCloud Director server. No server is present here: every exchange with it fails. */
public class VcloudClient {
    private final String host;

    public VcloudClient(String host) {
        this.host = host;
    }

    /** The API versions the server offers, by name. */
    public HashMap<String, String> getSupportedVersions() throws VCloudException {
        throw VCloudException.noServer("ask " + host + " for its API versions");
    }

    /** Logs in and returns the organizations the user sees, by name. */
    public HashMap<String, ReferenceType> login(String userId, String password, String version) throws VCloudException {
        throw VCloudException.noServer("log in to " + host);
    }

    public HashMap<String, ReferenceType> getUpdatedOrgList() throws VCloudException {
        throw VCloudException.noServer("list the organizations of " + host);
    }

    public Collection<ReferenceType> getOrgRefs() throws VCloudException {
        throw VCloudException.noServer("list the organizations of " + host);
    }
}
