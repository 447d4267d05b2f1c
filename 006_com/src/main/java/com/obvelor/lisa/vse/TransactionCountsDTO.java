package com.obvelor.lisa.vse;

import java.io.Serializable;

/**
 * Data transfer object for the transaction counts recorded for a virtual service request.
 */
public class TransactionCountsDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String vseName;
    private String vsName;
    private Long date;
    private String request;
    private Long misses;
    private Long specificHits;
    private Long nodeHits;
    private Long total;

    public String getVseName() {
        return vseName;
    }

    public void setVseName(String vseName) {
        this.vseName = vseName;
    }

    public String getVsName() {
        return vsName;
    }

    public void setVsName(String vsName) {
        this.vsName = vsName;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public Long getMisses() {
        return misses;
    }

    public void setMisses(Long misses) {
        this.misses = misses;
    }

    public Long getSpecificHits() {
        return specificHits;
    }

    public void setSpecificHits(Long specificHits) {
        this.specificHits = specificHits;
    }

    public Long getNodeHits() {
        return nodeHits;
    }

    public void setNodeHits(Long nodeHits) {
        this.nodeHits = nodeHits;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return vseName + "/" + vsName + " " + date + " " + request + " misses=" + misses + " specificHits=" + specificHits
                + " nodeHits=" + nodeHits + " total=" + total;
    }
}
