package com.obvelor.lisa.coordinator;

/**
 * A scheduled task could not be set up, changed or run.
 */
public class ScheduleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScheduleException(String msg) {
        super(msg);
    }

    public ScheduleException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
