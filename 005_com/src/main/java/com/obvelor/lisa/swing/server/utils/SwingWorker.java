package com.obvelor.lisa.swing.server.utils;

import javax.swing.SwingUtilities;

/**
 * Runs construct() in its own thread once started, then finished() in the event dispatch thread;
 * get() waits for the value construct() returned.
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;
    private boolean done;

    public abstract Object construct();

    /**
     * Called in the event dispatch thread after construct() returned.
     */
    public void finished() {
    }

    public synchronized Object getValue() {
        return value;
    }

    public void start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Object result = null;
                try {
                    result = construct();
                } finally {
                    synchronized (SwingWorker.this) {
                        value = result;
                        done = true;
                        SwingWorker.this.notifyAll();
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
        synchronized (this) {
            thread = t;
        }
        t.start();
    }

    public synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Waits until construct() has returned; null if this thread is interrupted first.
     */
    public synchronized Object get() {
        while (thread != null && !done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }
}
