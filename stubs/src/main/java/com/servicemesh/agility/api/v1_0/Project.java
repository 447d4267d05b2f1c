// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

import java.util.ArrayList;
import java.util.List;

/** A project: its environments besides what it holds by startup order. */
public class Project extends Topology {
    private final List<Link> environments = new ArrayList<Link>();

    public List<Link> getEnvironments() { return environments; }
}
