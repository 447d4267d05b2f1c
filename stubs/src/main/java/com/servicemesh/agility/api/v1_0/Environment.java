// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

/** An environment: a topology that belongs to a project (its parent). */
public class Environment extends Topology {
    private Link parent;

    public Link getParent() { return parent; }

    public void setParent(Link parent) { this.parent = parent; }
}
