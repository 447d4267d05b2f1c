package com.obvelor.lisa.stats;

/**
 * Publishes the statistics of running tests to an operating system performance monitor
 * (PerfmonStatKeeperWindows). A TestRunInfo given a keeper registers itself, reports each change
 * of its statistics, and removes itself at the end.
 */
public interface PerfmonStatKeeper {

    void addTestInstance(TestRunInfo tr);

    void setTestStats(TestRunInfo tr);

    void removeTestInstance(TestRunInfo tr);
}
