// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

/** A reference to an object of the Agility server: its id, name, type and address. */
public class Link {
    private int id;
    private String name;
    private String type;
    private String href;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getHref() { return href; }

    public void setHref(String href) { this.href = href; }
}
