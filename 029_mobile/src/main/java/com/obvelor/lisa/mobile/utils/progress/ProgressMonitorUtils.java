package com.obvelor.lisa.mobile.utils.progress;

/**
 * Static helpers that forward task start, worked amount and sub-task to a progress monitor, and do
 * nothing when the monitor is null, so callers need not check.
 */
public class ProgressMonitorUtils {
    
    public static void beginTask(ProgressMonitor progressMonitor, String taskName, int totalWork) {
        if (progressMonitor != null) {
            progressMonitor.beginTask(taskName, totalWork);
        }
    }
    
    public static void setWorked(ProgressMonitor progressMonitor, int value) {
        if (progressMonitor != null) {
            progressMonitor.worked(value);
        }
    }
    
    public static void subTask(ProgressMonitor progressMonitor, String subTask) {
        if (progressMonitor != null) {
            progressMonitor.subTask(subTask);
        }
    }
}
