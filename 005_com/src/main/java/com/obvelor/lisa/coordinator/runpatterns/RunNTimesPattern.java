package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fixed number of users, each running the test a number of times (0: until the run is stopped).
 */
public class RunNTimesPattern extends LoadPattern {

    private static final long serialVersionUID = 1L;

    public static final int FOREVER = 0;

    private int instances;
    private int cycles;
    private long startedAt;

    public RunNTimesPattern(int instances, int cycles) {
        this.instances = instances;
        this.cycles = cycles;
    }

    @Override
    public void initRun(TestCoordinatorClient client) throws RemoteException, LisaException {
        RunInfo ri = getRunInfo() != null ? getRunInfo() : client.getRunInfo();
        DistributionPattern dp = ri == null ? null : ri.getDistributionPattern();
        client.addSimulator(dp == null ? DistributionPattern.AUTO : dp.getSimulatorName(), instances, cycles);
    }

    @Override
    public void startRun() {
        startedAt = System.currentTimeMillis();
    }

    public long getStartedAt() {
        return startedAt;
    }

    @Override
    public int getEstimatedLengthOfTest() {
        return -1;
    }

    @Override
    public int getSteadStateInstances() {
        return instances;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public int getCycles() {
        return cycles;
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    @Override
    public void writeXML(PrintWriter ps) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(INSTANCES_ATTR, String.valueOf(instances));
        attrs.put(CYCLES_ATTR, String.valueOf(cycles));
        XMLUtils.streamOpenTag(ps, TAG, attrs, false);
        ps.println();
    }

    @Override
    public String toString() {
        return "RunNTimes instances=" + instances + " cycles=" + (cycles == FOREVER ? "forever" : String.valueOf(cycles));
    }
}
