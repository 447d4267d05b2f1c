// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;

import java.util.ArrayList;
import java.util.List;

/** The network connections of a VM. */
public class NetworkConnectionSectionType extends SectionType {
    private MsgType info;
    private final List<NetworkConnectionType> networkConnection = new ArrayList<NetworkConnectionType>();

    public void setInfo(MsgType info) { this.info = info; }

    public List<NetworkConnectionType> getNetworkConnection() { return networkConnection; }
}
