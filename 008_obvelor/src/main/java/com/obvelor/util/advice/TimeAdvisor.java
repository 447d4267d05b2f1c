package com.obvelor.util.advice;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Times one stretch of work for a {@link TimeAdvice}: {@link #register(TimeAdvice, int)} starts
 * it and {@link #end()} ends it. The times are summed per advice over one-minute windows; when a
 * window closes with more than the threshold percent of it spent in the work, the advice hears of
 * it through {@link TimeAdvice#oneMinuteObservation(float)}.
 */
public final class TimeAdvisor {

    private static final class Window {
        long start = System.currentTimeMillis();
        long busy;
        int threshold;
    }

    private static final Map<TimeAdvice, Window> windows = new WeakHashMap<TimeAdvice, Window>();

    private final TimeAdvice advice;
    private final long start;
    private boolean ended;

    private TimeAdvisor(TimeAdvice advice) {
        this.advice = advice;
        this.start = System.currentTimeMillis();
    }

    /**
     * Starts timing a stretch of work.
     *
     * @param advice the advice the time counts for
     * @param thresholdPercent the share of a minute above which the advice is told
     * @return the timer to {@link #end()}, or null when advice is switched off (or no advice given)
     */
    public static TimeAdvisor register(TimeAdvice advice, int thresholdPercent) {
        if (advice == null || !Advice.IS_ON) {
            return null;
        }
        synchronized (windows) {
            Window w = windows.get(advice);
            if (w == null) {
                w = new Window();
                windows.put(advice, w);
            }
            w.threshold = thresholdPercent;
        }
        return new TimeAdvisor(advice);
    }

    /**
     * Forgets the times summed for the advice.
     */
    public static void deregister(TimeAdvice advice) {
        synchronized (windows) {
            windows.remove(advice);
        }
    }

    /**
     * Ends the stretch of work and adds its time; a second call does nothing.
     */
    public void end() {
        float percent = -1;
        synchronized (windows) {
            if (ended) {
                return;
            }
            ended = true;
            Window w = windows.get(advice);
            if (w == null) {
                return;
            }
            long now = System.currentTimeMillis();
            w.busy += now - start;
            long length = now - w.start;
            if (length >= Advice.ONE_MINUTE) {
                float p = w.busy * 100f / length;
                if (p > w.threshold) {
                    percent = p;
                }
                w.start = now;
                w.busy = 0;
            }
        }
        if (percent >= 0) {
            advice.oneMinuteObservation(percent);
        }
    }
}
