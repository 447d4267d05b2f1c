package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * This class represents a list of all available VSEs and their status.
 * 
 */
 public class VseList extends CommonAttributes {
    private Collection<VseResponse> vseList;

    /**
     * The list stays null until set, and no namespace attributes are set.
     */
    public VseList() {

    }

    /**
     * Returns the list of VSE responses
     */

    public Collection<VseResponse> getVseList() {
        return vseList;
    }

    
    public void setVseList(Collection<VseResponse> vseList) {
        this.vseList = vseList;
    }

}
