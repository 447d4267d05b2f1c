/*
 * Progress monitor that keeps a task name, a sub-task, total and worked amounts, a cancel flag and
 * a monitoring flag, and reports changes to registered property change listeners. Setters fire an
 * event only when the value actually changes. All state access is synchronized on the instance, so
 * listeners run while that lock is held. beginTask opens a monitoring session that done closes,
 * and starting again while one is open is ignored.
 */
package com.obvelor.lisa.mobile.utils.progress.impl;

import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.progress.ProgressMonitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ProgressMonitorWithPropertyChangeSupport implements ProgressMonitor {

    public final static String CANCELED = "canceled";
    public final static String MONITORING = "monitoring";
    public final static String SUB_TASK = "sub-task";
    public final static String TASK = "task";
    public final static String TASK_NAME = "task-name";
    public final static String TOTAL_WORK = "total-work";
    public final static String WORKED = "worked";

    private boolean canceled = false;
    
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private boolean monitoring = false;

    private String subTask = "";

    private String taskName = "";

    private int totalWork = 0;

    private int worked = 0;
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Sets the task name and total and resets worked to 0 without firing their events; only the
     * monitoring switch from false to true is reported. The cancel flag and sub-task carry over
     * from before.
     */
    public synchronized void beginTask(String taskName, int totalWork) {
        if (monitoring) {
            return;
        }
        
        this.taskName = taskName;
        worked = 0;
        this.totalWork = totalWork;
        
        boolean oldMonitoring = monitoring;
        monitoring = true;
        changeSupport.firePropertyChange(MONITORING, oldMonitoring, monitoring);
    }

    /**
     * Calling this while not monitoring fires nothing, since the listener helper drops events
     * whose old and new values are equal.
     */
    public synchronized void done() {
        boolean oldMonitoring = monitoring;
        monitoring = false;
        changeSupport.firePropertyChange(MONITORING, oldMonitoring, monitoring);
    }

    public synchronized String getSubTask() {
        return subTask;
    }

    public synchronized String getTaskName() {
        return taskName;
    }
    
    public synchronized int getTotalWork() {
        return totalWork;
    }

    public synchronized int getWorked() {
        return worked;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Setting the same value is a no-op, so repeated cancel requests notify listeners only once.
     */
    public synchronized void setCanceled(boolean newCanceled) {
        if (canceled == newCanceled) {
            return;
        }

        boolean oldCanceled = canceled;
        canceled = newCanceled;
        changeSupport.firePropertyChange(CANCELED, oldCanceled, newCanceled);
    }

    /**
     * Compares with StringUtils.equal before assigning, so an unchanged name produces no event.
     */
    public synchronized void setTaskName(String newTaskName) {
        if (StringUtils.equal(taskName, newTaskName)) {
            return;
        }
        
        String oldTaskName = taskName;
        taskName = newTaskName;
        changeSupport.firePropertyChange(TASK_NAME, oldTaskName, newTaskName);
    }
    
    public synchronized void subTask(String newSubTask) {
        if (StringUtils.equal(subTask, newSubTask)) {
            return;
        }
        
        String oldSubTask = subTask;
        subTask = newSubTask;
        changeSupport.firePropertyChange(SUB_TASK, oldSubTask, newSubTask);
    }

    /**
     * Takes an absolute amount, not an increment: worked(30) followed by worked(30) leaves 30 and
     * fires one event.
     */
    public synchronized void worked(int newWorked) {
        if (worked == newWorked) {
            return;
        }
        
        int oldWorked = worked;
        worked = newWorked;
        changeSupport.firePropertyChange(WORKED, oldWorked, newWorked);
    }
}
