package com.obvelor.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Facts about the processes of this machine.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * @return the id of this process, null when it cannot be known
     */
    public static String getPid() {
        try {
            return String.valueOf(ProcessHandle.current().pid());
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * @return the ids of the processes running, null when they cannot be known
     */
    public static Set<String> getRunningPids() {
        try {
            Set<String> pids = new HashSet<String>();
            ProcessHandle.allProcesses().forEach(p -> pids.add(String.valueOf(p.pid())));
            return pids;
        } catch (UnsupportedOperationException | SecurityException e) {
            return null;
        }
    }
}
