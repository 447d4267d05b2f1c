package com.obvelor.util;

/**
 * A watched object of a {@link Monitor}, as passed to its {@link MonitorManager}.
 */
public class MonitorInfo {

    /** Event: the object's check answered false. */
    public static final int ALERT_FAILED = 0;

    /** Event: the object's check threw, so there was no answer. */
    public static final int NO_PULSE = 1;

    private final MonitoredObject object;
    private final long pulseMillis;

    public MonitorInfo(MonitoredObject object, long pulseMillis) {
        this.object = object;
        this.pulseMillis = pulseMillis;
    }

    public MonitoredObject getObject() {
        return object;
    }

    /**
     * @return the time between checks, in milliseconds
     */
    public long getPulseMillis() {
        return pulseMillis;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
