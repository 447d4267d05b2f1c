package com.obvelor.lisa.dynexec.corba;

import java.util.ArrayList;
import java.util.List;

/**
 * A naming context in a name service tree, holding bindings and other contexts. The parent is
 * null at the top level.
 */
public class NSContext {
    private String name;
    private NSContext parent;
    private List children = new ArrayList();

    public NSContext(NSContext parent, String name) {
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
     * Example: context "b" under a context with full name "/a" gives "/a/b".
     */
    public String getFullName() {
        return ((this.parent != null ? this.parent.getFullName() : "") + "/" + getName());
    }

    public List getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
