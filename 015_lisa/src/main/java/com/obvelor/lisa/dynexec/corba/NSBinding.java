/*
 * Holds one named entry of a name service tree and its parent context, so its path can be rebuilt
 * upward through the parents.
 */
package com.obvelor.lisa.dynexec.corba;

public class NSBinding {
    private String name;
    private NSContext parent;
    
    public NSBinding(NSContext parent, String name) {
        this.name = name;
        this.parent = parent;
    }
    
    public String getName() {
        return this.name;
    }
    
    public NSContext getParent() {
        return this.parent;
    }
    
    /**
     * Prefixes the parent's full name, or an empty string at the top, so a binding without a
     * parent yields "/" plus its name.
     */
    public String getFullName() {
        return ((this.parent != null ? this.parent.getFullName() : "") + "/" + getName());
    }
    
    @Override
    public String toString() {
        return this.name;
    }
}
