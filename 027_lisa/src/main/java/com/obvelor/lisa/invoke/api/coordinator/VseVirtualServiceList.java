/*
 * Wraps a collection of VseVirtualServiceResponse entries together with the inherited
 * CommonAttributes. The collection field stays null until a caller sets it.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

public class VseVirtualServiceList extends CommonAttributes
{
    private Collection<VseVirtualServiceResponse> virtualServiceList;

    public Collection<VseVirtualServiceResponse> getVirtualServiceList() {
        return virtualServiceList;
    }

    public void setVirtualServiceList(Collection<VseVirtualServiceResponse> virtualServiceList) {
        this.virtualServiceList = virtualServiceList;
    }

}
