// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

import java.util.ArrayList;
import java.util.List;

/** A template: how many instances to run from it and the instances it runs. */
public class Template {
    private int id;
    private String name;
    private int numInstances;
    private final List<Link> instances = new ArrayList<Link>();

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getNumInstances() { return numInstances; }

    public void setNumInstances(int numInstances) { this.numInstances = numInstances; }

    public List<Link> getInstances() { return instances; }
}
