/*
 * Describes one VSE: console URL, status, host, its virtual service list, lifetime and rolling
 * transaction counts, and a name. setConsoleURL turns a bare host value into a full URL, and the
 * five-argument constructor goes through that setter. copy assigns the stored URL directly, so it
 * is not wrapped a second time. Neither constructor sets schema attributes.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * This class will serialize a vse object
 * 
 * 
 */
 public class Vse extends CommonAttributes implements BaseOperation {

    /**
     * Holds the wrapped form built by setConsoleURL, or the value copied from another Vse.
     */
    private String ConsoleURL;
    private String status;
    private String host;
    private VseVirtualServiceList VirtualServiceList;
    private int lifetimeTransactionCount;
    private int rollingTransactionCount;
    private String name;

    
    public String getName() {
        return name;
    }

    
    public void setName(String name) {
        this.name = name;
    }

    public Vse() {

    }

    
    public int getLifetimeTransactionCount() {
        return lifetimeTransactionCount;
    }

    
    public void setLifetimeTransactionCount(int lifetimeTransactionCount) {
        this.lifetimeTransactionCount = lifetimeTransactionCount;
    }

    
    public String getConsoleURL() {
        return ConsoleURL;
    }

    
    public void setConsoleURL(String consoleURL) {
        this.ConsoleURL = new StringBuilder().append("http://").append(
                consoleURL).append(":1505").toString();
    }

    
    public int getRollingTransactionCount() {
        return rollingTransactionCount;
    }

    public void setRollingTrnasactionCount(int rollingTrnasactionCount) {
        this.rollingTransactionCount = rollingTrnasactionCount;
    }

    /**
     * Constructor representing VSE class that encapsulates serialization. Some
     * of the attributes of the class can be null.
     * 
     */
    public Vse(String consoleURL, String host, int lifetimeTransactionCount,
            int rollingTrnasactionCount, VseVirtualServiceList vsList) {
        // Status and name are not parameters and stay null. The consoleURL argument should be a
        // bare host value because setConsoleURL wraps it.
        this.setConsoleURL(consoleURL);
        this.setHost(host);
        this.setLifetimeTransactionCount(lifetimeTransactionCount);
        this.setRollingTrnasactionCount(rollingTrnasactionCount);
        this.setVirtualServiceList(vsList);
    }

    public void setStatus(String serviceStatus) {
        this.status = serviceStatus;
    }

    public void setHost(String locatedHost) {
        this.host = locatedHost;
    }

    public void setVirtualServiceList(VseVirtualServiceList vsList) {
        this.VirtualServiceList = vsList;
    }

    public String getStatus() {
        return this.status;
    }

    public String getHost() {
        return this.host;
    }

    public VseVirtualServiceList getVirtualServiceList() {
        return this.VirtualServiceList;
    }

    
    /**
     * Does nothing for a non-Vse or null argument. Copies the inherited attributes, then every
     * field; the virtual service list object is shared with the source rather than duplicated.
     */
    public void copy(Object vse) {
        if (vse instanceof Vse) {
            super.copy((CommonAttributes)vse);
            this.ConsoleURL = ((Vse) vse).getConsoleURL();
            this.status = ((Vse) vse).getStatus();
            this.host = ((Vse) vse).getHost();
            this.VirtualServiceList = ((Vse) vse).getVirtualServiceList();
            this.lifetimeTransactionCount = ((Vse) vse)
                    .getLifetimeTransactionCount();
            this.rollingTransactionCount = ((Vse) vse)
                    .getRollingTransactionCount();
            this.name=((Vse) vse).getName();
        }

    }

    

}
