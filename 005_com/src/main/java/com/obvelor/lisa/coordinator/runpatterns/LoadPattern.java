package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;

import org.w3c.dom.Element;

/**
 * How many virtual users a run starts and how often each runs the test (&lt;LoadPattern&gt; of a
 * run doc).
 */
public abstract class LoadPattern implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "LoadPattern";
    static final String INSTANCES_ATTR = "instances";
    static final String CYCLES_ATTR = "cycles";

    private volatile boolean testEnding;
    private transient RunInfo runInfo;

    /** One run of the test by each of the users. */
    public static LoadPattern makeSimpleRunOnceLoadPattern(int instances) {
        return new RunNTimesPattern(instances, 1);
    }

    /** The users run the test again and again until the run is stopped. */
    public static LoadPattern makeSimpleRunForeverLoadPattern(int instances) {
        return new RunNTimesPattern(instances, RunNTimesPattern.FOREVER);
    }

    public static LoadPattern factory(Element runRoot) {
        Element e = XMLUtils.findChildElement(runRoot, TAG);
        if (e == null) {
            return makeSimpleRunOnceLoadPattern(1);
        }
        return new RunNTimesPattern(StrUtil.safeIntValue(e.getAttribute(INSTANCES_ATTR), 1),
            StrUtil.safeIntValue(e.getAttribute(CYCLES_ATTR), 1));
    }

    /** Starts the users on the simulators of the coordinator. */
    public abstract void initRun(TestCoordinatorClient client) throws RemoteException, LisaException;

    public abstract void startRun();

    /** @return the length of the run in seconds, or -1 when it is not known */
    public abstract int getEstimatedLengthOfTest();

    public abstract int getSteadStateInstances();

    public abstract void writeXML(PrintWriter ps);

    /** The run doc the pattern belongs to; its distribution pattern places the users. */
    public void setRunInfo(RunInfo runInfo) {
        this.runInfo = runInfo;
    }

    public RunInfo getRunInfo() {
        return runInfo;
    }

    public boolean isTestEnding() {
        return testEnding;
    }

    public void setTestEnding(boolean testEnding) {
        this.testEnding = testEnding;
    }
}
