// Stand-in for the ServiceMesh Agility REST API types (com.servicemesh.agility.api), which no package registry serves: plain data holders with only the members the code calls.
package com.servicemesh.agility.api.v1_0;

/** A task of the server: whether it is done and a link to what it made. */
public class Task {
    private int id;
    private boolean completed;
    private Link result;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public boolean isCompleted() { return completed; }

    public void setCompleted(boolean completed) { this.completed = completed; }

    public Link getResult() { return result; }

    public void setResult(Link result) { this.result = result; }
}
