// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** A reference to an entity of the server: its name and address. */
public class ReferenceType {
    private String href;
    private String name;

    public String getHref() { return href; }

    public void setHref(String href) { this.href = href; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
