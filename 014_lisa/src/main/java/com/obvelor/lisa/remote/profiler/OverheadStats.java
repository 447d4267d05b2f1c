package com.obvelor.lisa.remote.profiler;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cost the agent adds to the application: call counts and CPU times (ns) of a dispatcher or
 * interceptor, with the stats of its parts by class name.
 */
public class OverheadStats implements Serializable {
    private static final long serialVersionUID = 1L;

    public long ProcessTime;
    public long BlockCount;
    public long BlockTime;
    public long PreInvocationCount;
    public long PreInvocationTime;
    public long PostInvocationCount;
    public long PostInvocationTime;
    public Map Stats = new LinkedHashMap();

    public String toString() {
        return "pre=" + PreInvocationCount + "/" + PreInvocationTime + "ns post=" + PostInvocationCount + "/"
            + PostInvocationTime + "ns block=" + BlockCount + "/" + BlockTime + "ns " + Stats;
    }
}
