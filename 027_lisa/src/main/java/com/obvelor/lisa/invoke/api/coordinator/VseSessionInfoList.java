/*
 * Wraps a collection of VSE session info responses for serialization under the VseSessionInfoList
 * schema. Both constructors set the same namespace and schema location and differ only in whether
 * the collection is filled at once.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * 
 * Class encapsulating list of VSE session info objects returned in response
 * 
 */
 public class VseSessionInfoList extends CommonAttributes {

    private Collection<VseSessionInfoResponse> vseSessionInfoList;

    
    /**
     * Leaves the collection null until setVseSessionInfoList is called, so readers must allow for
     * null.
     */
    public VseSessionInfoList() {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 VseSessionInfoList.xsd",
                null, null);

    }

    /**
     * Constructor representing VSE session info  class that encapsulates serialization. 
     * 
     */
    public VseSessionInfoList(
            Collection<VseSessionInfoResponse> vseSessionInfoList) {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 VseSessionInfoList.xsd",
                null, null);
        this.vseSessionInfoList = vseSessionInfoList;
    }

    
    public Collection<VseSessionInfoResponse> getVseSessionInfoList() {
        return vseSessionInfoList;
    }

    
    /**
     * Replaces the held reference with the caller's collection without copying it; null is
     * accepted.
     */
    public void setVseSessionInfoList(
            Collection<VseSessionInfoResponse> vseSessionInfoList) {
        this.vseSessionInfoList = vseSessionInfoList;
    }

  

}
