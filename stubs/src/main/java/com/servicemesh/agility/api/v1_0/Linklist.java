// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

import java.util.ArrayList;
import java.util.List;

/** A list of links, as the server answers a listing. */
public class Linklist {
    private final List<Link> links = new ArrayList<Link>();

    public List<Link> getLinks() { return links; }
}
