// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** What to start from a vApp template: the template, the new vApp's name, power-on and EULA acceptance. */
public class InstantiateVAppTemplateParamsType {
    private ReferenceType source;
    private String name;
    private boolean powerOn;
    private boolean allEULAsAccepted;

    public void setSource(ReferenceType source) { this.source = source; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setPowerOn(boolean powerOn) { this.powerOn = powerOn; }

    public void setAllEULAsAccepted(boolean allEULAsAccepted) { this.allEULAsAccepted = allEULAsAccepted; }
}
