// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

/** A running machine: its name and public address. */
public class Instance {
    private String name;
    private String publicAddress;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPublicAddress() { return publicAddress; }

    public void setPublicAddress(String publicAddress) { this.publicAddress = publicAddress; }
}
