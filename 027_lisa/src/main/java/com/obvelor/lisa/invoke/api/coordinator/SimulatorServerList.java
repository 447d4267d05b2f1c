/*
 * Wraps a collection of simulator responses so it can be serialized under the SimulatorServerList
 * schema. Both constructors set the same namespace and schema location. The collection is held by
 * reference, so later changes the caller makes to it show through here.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * 
 * Class encapsulating list of simulator response objects.
 */
 public class SimulatorServerList extends CommonAttributes
{

    private Collection<SimulatorResponse> simulatorServerList;

    /**
     * Leaves the collection null until setSimulatorServerList is called.
     */
    public SimulatorServerList()
    {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 SimulatorServerList.xsd",
                null, null);
    }

    public SimulatorServerList(Collection<SimulatorResponse> simulatorServerList)
    {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 SimulatorServerList.xsd",
                null, null);
        this.simulatorServerList = simulatorServerList;
    }

    public Collection<SimulatorResponse> getSimulatorServerList()
    {
        return simulatorServerList;
    }

    public void setSimulatorServerList(
            Collection<SimulatorResponse> simulatorServerList)
    {
        this.simulatorServerList = simulatorServerList;
    }

}
