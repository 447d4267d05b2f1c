package com.obvelor.lisa.asset;

/**
 * Receives the progress of a long task (opening an asset, a search, a run): a status text and either
 * a fraction done (determinate) or "unknown" (indeterminate).
 */
public interface ProgressCallback {

    /**
     * Sets the status text shown for the task.
     */
    void setStatus(String status);

    /**
     * Sets the fraction done, 0.0 to 1.0.
     */
    void setDeterminate(double progress);

    /**
     * Marks the progress as unknown.
     */
    void setIndeterminate();

    /**
     * Marks the task as finished.
     */
    void setFinished();
}
