/*
 * Builds a PackageBrowser's package data on a background thread that the constructor itself
 * starts, so callers need only create an instance.
 */
package com.obvelor.util.cpdlg;

/**
 * Class to parse classpath entries in a background thread
 *
 */
public final class ThreadedParser implements Runnable {

    private boolean force;
    private PackageBrowser packageBrowser;

    public ThreadedParser(boolean force, PackageBrowser packageBrowser) {
        if (packageBrowser == null) {
            throw new NullPointerException("packageBrowser");
        }

        // Both fields are set before the thread starts, so run sees them.
        this.packageBrowser = packageBrowser;
        this.force = force;

        Thread t = new Thread(this);
        t.setName("Background package browser thread");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start(); // let the thing run!
    }

    public void run() {
        // refresh rescans even when data is already parsed, while parse returns at once in that
        // case.
        if (force) {
            packageBrowser.refresh();
        } else {
            packageBrowser.parse();
        }
    }
}
