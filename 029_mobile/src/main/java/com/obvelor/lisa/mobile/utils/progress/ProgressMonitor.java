package com.obvelor.lisa.mobile.utils.progress;

/**
 * Receives progress for one task: its name and total work, how much is done, the current sub-task,
 * and a cancel flag.
 */
public interface ProgressMonitor {
    
    public void beginTask(String taskName, int totalWork);
    public void done();
    public String getSubTask();
    public String getTaskName();
    public int getTotalWork();
    public int getWorked();
    public boolean isCanceled();
    public void setCanceled(boolean value);
    public void setTaskName(String taskName);
    public void subTask(String subTask);
    public void worked(int worked);
}
