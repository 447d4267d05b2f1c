/*
 * Runs each submitted task on one shared daemon worker thread and blocks the caller until that
 * task finishes, so tasks from many callers run one at a time in submission order; destroy stops
 * the worker, and the daemon flag keeps it from holding the JVM open.
 */
package com.obvelor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class SingleThreadedExec {
    ExecutorService execService;
    String name;

    class DaemonThreadFactory implements ThreadFactory {
	public Thread newThread(Runnable r) {
	    Thread t = new Thread(r);
	    t.setDaemon(true);
	    t.setName("(" + name + ") daemon thread for SingleThreadedExec");
	    return t;
	}
    }

    public SingleThreadedExec(String name) {
	this.name = name;
	execService = Executors
		.newSingleThreadExecutor(new DaemonThreadFactory());
    }

    public void call(Runnable runMe) throws Exception {
	Future<?> future = execService.submit(runMe);
	// get rethrows a task's failure wrapped in ExecutionException; after destroy, submit rejects
	// new tasks with RejectedExecutionException.
	future.get();
    }

    public void destroy() {
	execService.shutdownNow();
    }
}
