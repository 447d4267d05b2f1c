// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

import java.util.ArrayList;
import java.util.List;

/** The networks of a vApp. */
public class NetworkConfigSectionType {
    private final List<VAppNetworkConfigurationType> networkConfig = new ArrayList<VAppNetworkConfigurationType>();

    public List<VAppNetworkConfigurationType> getNetworkConfig() { return networkConfig; }
}
