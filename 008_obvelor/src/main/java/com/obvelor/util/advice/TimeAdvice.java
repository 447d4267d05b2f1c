package com.obvelor.util.advice;

/**
 * Advice about the share of time spent in some work. {@link TimeAdvisor} measures the work and
 * reports each minute in which the share went over the threshold.
 */
public abstract class TimeAdvice extends Advice {

    private static final long serialVersionUID = 1L;

    public TimeAdvice(String descriptor) {
        super(descriptor);
    }

    /**
     * Called after a minute in which the measured work took more than the threshold share of the
     * time.
     *
     * @param percent the share of that minute spent in the work, 0 to 100 (more when the work ran
     *        on several threads at once)
     */
    public abstract void oneMinuteObservation(float percent);
}
