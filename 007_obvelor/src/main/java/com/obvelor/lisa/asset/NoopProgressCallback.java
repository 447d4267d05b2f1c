package com.obvelor.lisa.asset;

/**
 * A {@link ProgressCallback} that ignores all progress.
 */
public class NoopProgressCallback implements ProgressCallback {

    public static final NoopProgressCallback instance = new NoopProgressCallback();

    public void setStatus(String status) {
        // progress is not shown
    }

    public void setDeterminate(double progress) {
        // progress is not shown
    }

    public void setIndeterminate() {
        // progress is not shown
    }

    public void setFinished() {
        // progress is not shown
    }
}
