/*
 * Adapts the progress monitor to an asset ProgressCallback: each call first updates the inherited
 * state and events, then pushes a determinate fraction or a finished signal to the callback.
 */
package com.obvelor.lisa.mobile.utils.progress.impl;

import com.obvelor.lisa.asset.ProgressCallback;

public class AssetProgressCallbackWrapper extends ProgressMonitorWithPropertyChangeSupport {

    private ProgressCallback progressCallback;
    
    public AssetProgressCallbackWrapper(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
    
    public synchronized void beginTask(String taskName, int totalWork) {
        super.beginTask(taskName, totalWork);
        progressCallback.setDeterminate(0);
    }
    
    /**
     * Must be the last call, because the other methods use the callback without a null check.
     */
    public synchronized void dispose() {
        progressCallback = null;
    }
    
    public synchronized void done() {
        super.done();
        progressCallback.setDeterminate(1);
        progressCallback.setFinished();
    }
    
    public synchronized ProgressCallback getProgressCallback() {
        return progressCallback;
    }
    
    public synchronized void setCanceled(boolean value) {
        super.setCanceled(value);
        if (value) {
            progressCallback.setFinished();
        }
    }
    
    public void worked(int worked) {
        super.worked(worked);
        
        // Fraction of work done, clamped: a total of 200 with 50 worked gives 0.25, 250 worked
        // gives 1, and a total of zero or less gives 0 instead of dividing.
        int totalWork = getTotalWork();
        if (totalWork <= 0) {
            progressCallback.setDeterminate(0);
        } else if (worked <= totalWork) {
            progressCallback.setDeterminate((double) worked / (double) totalWork);
        } else {
            progressCallback.setDeterminate(1);
        }
    }
}
