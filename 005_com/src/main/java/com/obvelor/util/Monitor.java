package com.obvelor.util;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks each watched object ({@link MonitoredObject#monitorAlert()}) at its own interval on a
 * daemon timer thread, and tells the {@link MonitorManager} about an object that fails; that
 * object is then no longer watched.
 */
public class Monitor {

    private static final Log log = LogFactory.getLog(Monitor.class);

    private final MonitorManager manager;
    private final Map<MonitoredObject, TimerTask> tasks;
    private final Timer timer = new Timer("Monitor", true);

    /**
     * @param manager receives the failures
     * @param expectedObjects about how many objects will be watched at once
     */
    public Monitor(MonitorManager manager, int expectedObjects) {
        this.manager = manager;
        this.tasks = new IdentityHashMap<MonitoredObject, TimerTask>(Math.max(1, expectedObjects));
    }

    /**
     * Starts watching the object (again, if it was already watched).
     *
     * @param pulseMillis the time between checks, in milliseconds
     */
    public synchronized void monitorObject(final MonitoredObject o, long pulseMillis) {
        unMonitorObject(o);
        final MonitorInfo info = new MonitorInfo(o, pulseMillis);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                check(this, info);
            }
        };
        tasks.put(o, task);
        try {
            long period = Math.max(1, pulseMillis);
            timer.schedule(task, period, period);
        } catch (IllegalStateException e) {
            // the timer thread is gone
            tasks.remove(o);
            log.error("Monitor cannot schedule checks any more", e);
            manager.managerFailed();
        }
    }

    /**
     * Stops watching the object; nothing happens if it was not watched.
     */
    public synchronized void unMonitorObject(MonitoredObject o) {
        TimerTask task = tasks.remove(o);
        if (task != null) {
            task.cancel();
        }
    }

    private void check(TimerTask task, MonitorInfo info) {
        int event;
        try {
            if (info.getObject().monitorAlert()) {
                return;
            }
            event = MonitorInfo.ALERT_FAILED;
        } catch (Throwable t) {
            log.debug("Monitor check failed for " + info, t);
            event = MonitorInfo.NO_PULSE;
        }
        synchronized (this) {
            if (tasks.get(info.getObject()) != task) {
                // no longer watched (or watched again by a newer task)
                return;
            }
            tasks.remove(info.getObject());
            task.cancel();
        }
        try {
            manager.monitorEvent(event, info);
        } catch (RuntimeException e) {
            log.warn("Monitor manager failed to handle event " + event + " for " + info, e);
        }
    }
}
