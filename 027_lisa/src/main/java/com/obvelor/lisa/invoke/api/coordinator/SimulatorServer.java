/*
 * Holds one simulator's console address, host address, status, available capacity,
 * running-instance count and name, plus the inherited schema attributes, as a value object for
 * serialization. Callers either build it in one step through the six-argument constructor or start
 * empty and fill it through setters. copy overwrites every field from another SimulatorServer,
 * including the inherited ones through the superclass copy, so one object can be refreshed in
 * place from another.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * Serialization of simulator objects
 */
 public class SimulatorServer extends CommonAttributes implements BaseOperation {
    private String consoleURL;
    private String hostAddress;
    private String status;
    private int availableCapacity;
    private int runningInstances;
    protected String name;
   
    /**
     * Leaves every field at its Java default (null strings, zero counts) and runs the superclass
     * no-argument constructor, so no schema location is set here.
     */
    public SimulatorServer() {
    }
    
    public SimulatorServer(String name,String consoleURL, String hostAddress, String status, 
            int availableCapacity, int runningInstances) {
        // Fixes the XML schema instance namespace and the SimulatorServer schema location; the
        // remaining two inherited attributes are passed as null.
        super("http://www.w3.org/2001/XMLSchema-instance", "http://www.ca.com/lisa/invoke/v2.0 SimulatorServer.xsd", null, null);
        this.consoleURL = consoleURL;
        this.hostAddress = hostAddress;
        this.status = status;
        this.availableCapacity = availableCapacity;
        this.runningInstances = runningInstances;
        this.name=name;
    }

    
    public int getAvailableCapacity() {
        return availableCapacity;
    }

   
    public void setAvailableCapacity(int availableCapacity) {
        this.availableCapacity = availableCapacity;
    }

    
    public String getStatus() {
        return status;
    }

    
    public void setStatus(String status) {
        this.status = status;
    }

    
    public String getConsoleURL() {
        return consoleURL;
    }

    
    public void setConsoleURL(String consoleURL) {
        this.consoleURL = consoleURL;
    }

    
    public String getHostAddress() {
        return hostAddress;
    }

    
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

   
    public int getRunningInstances() {
        return runningInstances;
    }

    
    public void setRunningInstances(int runningInstances) {
        this.runningInstances = runningInstances;
    }


    
    public String getName() {
        return name; 
    }


    
    public void setName(String name) {
        this.name=name;
    }

    /**
     * Accepts any Object; when it is not a SimulatorServer, null included, the call changes
     * nothing. Inherited attributes are copied first, then the six fields declared here, each read
     * through the source's getters.
     */
    public void copy(Object simulator) {
        if (simulator instanceof SimulatorServer) {
            super.copy((CommonAttributes)simulator);
            this.consoleURL = ((SimulatorServer) simulator).getConsoleURL();
            this.hostAddress = ((SimulatorServer) simulator).getHostAddress();
            this.status = ((SimulatorServer) simulator).getStatus();
            this.availableCapacity = ((SimulatorServer) simulator).getAvailableCapacity();
            this.runningInstances = ((SimulatorServer) simulator).getRunningInstances();
            this.name=((SimulatorServer) simulator).getName();
        }
    }

    
}
