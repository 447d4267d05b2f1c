// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

import java.util.ArrayList;
import java.util.List;

/** A change of the VMs of a running vApp: its name, whether to power it on, the items to add. */
public class RecomposeVAppParamsType {
    private String name;
    private boolean powerOn;
    private final List<CompositionItemParamType> item = new ArrayList<CompositionItemParamType>();

    public void setName(String name) { this.name = name; }

    public void setPowerOn(boolean powerOn) { this.powerOn = powerOn; }

    public List<CompositionItemParamType> getItem() { return item; }
}
