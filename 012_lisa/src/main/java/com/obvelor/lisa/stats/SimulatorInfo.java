package com.obvelor.lisa.stats;

import java.io.Serializable;

/**
 * The statistics a PerfmonStatKeeper publishes for one simulator: its name, its number of
 * running instances, and the key the keeper gave it when it was added.
 */
public class SimulatorInfo implements Serializable {

    public String simName;

    private int instances;

    private transient Serializable pskKey;

    public SimulatorInfo(String simName) {
        this.simName = simName;
    }

    public synchronized int getInstances() {
        return instances;
    }

    public synchronized void setInstances(int instances) {
        this.instances = instances;
    }

    public synchronized Serializable getPSKKey() {
        return pskKey;
    }

    public synchronized void setPSKKey(Serializable k) {
        pskKey = k;
    }

    public String toString() {
        return "SimulatorInfo[" + simName + ", instances=" + instances + "]";
    }

    private static final long serialVersionUID = 1L;
}
