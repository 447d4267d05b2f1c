// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

import java.util.ArrayList;
import java.util.List;

/** A topology: what it holds, by startup order (fixed, any, manual). */
public class Topology {
    private int id;
    private String name;
    private String description;
    private final List<Link> fixedOrders = new ArrayList<Link>();
    private final List<Link> anyOrders = new ArrayList<Link>();
    private final List<Link> manualStartups = new ArrayList<Link>();

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public List<Link> getFixedOrders() { return fixedOrders; }

    public List<Link> getAnyOrders() { return anyOrders; }

    public List<Link> getManualStartups() { return manualStartups; }
}
