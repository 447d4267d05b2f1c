/*
 * Forwards each PerfmonStatKeeper call to a static native method from the library whose path is
 * read from lisa.perfmon.dll when the class initializes. A load failure is only printed, and the
 * native methods then throw UnsatisfiedLinkError when called. Each add call stores the native
 * instance id as the PSK key of the TestRunInfo or SimulatorInfo, and the set and remove calls
 * read it back, so add must come first for each object.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestExec;

import java.util.Hashtable;

public class PerfmonStatKeeperWindows implements PerfmonStatKeeper {

    static {
        try {
            String perfDLL = TestExec.getSysProps().getProperty("lisa.perfmon.dll", "");
            System.load(perfDLL);
        } catch (Throwable t) {
            System.out.println(Strings.get("stats.pskw.badload") + " " + t.toString());
        }
    }

    public static native void w_initStats();

    public void initStats(Hashtable tests, Hashtable sims) {
        // Both tables are ignored; the native side initializes on its own.
        w_initStats();
    }

    public static native int w_addTestInstance(String testKey);

    public void addTestInstance(TestRunInfo tr) {
        // The returned id is boxed and kept on the run info for setTestStats and
        // removeTestInstance.
        int i = w_addTestInstance(tr.testKey());
        tr.setPSKKey(new Integer(i));
    }

    public static native void w_setTestStats(int instId, int instances, int avgTime,
                                             int lastTime, int minTime, int maxTime);

    public void setTestStats(TestRunInfo tr) {
        // Auto-unboxing a missing key throws NullPointerException when addTestInstance was never
        // called for this run.
        Integer instId = (Integer) tr.getPSKKey();
        w_setTestStats(instId, tr.getInstances(), tr.getAvgTime(), tr.getLastTime(),
                tr.getMinTime(), tr.getMaxTime());
    }

    public static native void w_removeTestInstance(int instId);

    public void removeTestInstance(TestRunInfo tr) {
        Integer instId = (Integer) tr.getPSKKey();
        w_removeTestInstance(instId);
    }

    public static native int w_addSimulator(String simName);

    public void addSimulator(SimulatorInfo s) {
        int i = w_addSimulator(s.simName);
        s.setPSKKey(new Integer(i));
    }

    public static native void w_setSimStats(int instId, int instances);

    public void setSimStats(SimulatorInfo s) {
        Integer instId = (Integer) s.getPSKKey();
        w_setSimStats(instId, s.getInstances());
    }

    public static native void w_removeSimulator(int instId);

    public void removeSimulator(SimulatorInfo s) {
        Integer instId = (Integer) s.getPSKKey();
        w_removeSimulator(instId);
    }

    public static native void w_closeStats();

    public void closeStats() {
        w_closeStats();
    }
}
