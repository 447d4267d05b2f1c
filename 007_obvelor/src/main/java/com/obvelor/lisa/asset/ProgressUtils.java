package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * Helpers that split a {@link ProgressCallback} into parts. Every helper accepts a null callback and
 * then returns null, so callers check for null before reporting.
 */
public final class ProgressUtils {

    private ProgressUtils() {
    }

    /**
     * Returns a callback whose 0..1 range maps onto {@code start..end} of the given callback.
     */
    public static ProgressCallback wrap(@Nullable ProgressCallback progress, double start, double end) {
        if (progress == null) {
            return null;
        }
        return new RangeProgressCallback(progress, start, end);
    }

    /**
     * Returns a callback for part {@code index} of {@code count} equal parts of the given callback.
     */
    public static ProgressCallback wrap(@Nullable ProgressCallback progress, int index, int count) {
        if (count <= 0) {
            return wrap(progress, 0.0, 1.0);
        }
        return wrap(progress, ((double) index) / count, ((double) index + 1) / count);
    }

    /**
     * Returns a callback that shows the given callback as indeterminate: the status texts are passed
     * on, fractions are not.
     */
    public static ProgressCallback wrapIndeterminate(@Nullable ProgressCallback progress) {
        if (progress == null) {
            return null;
        }
        progress.setIndeterminate();
        return new StatusProgressCallback(progress, true);
    }

    /**
     * Returns a callback that passes on the status texts only.
     */
    public static ProgressCallback wrapJustStatus(@Nullable ProgressCallback progress) {
        if (progress == null) {
            return null;
        }
        return new StatusProgressCallback(progress, false);
    }

    /**
     * Returns a counter over {@code count} equal parts of the given callback; each
     * {@link #nextCounter(ProgressCallback)} hands out the next part.
     */
    public static ProgressCallback wrapCounter(@Nullable ProgressCallback progress, int count) {
        if (progress == null) {
            return null;
        }
        return new CounterProgressCallback(progress, count);
    }

    /**
     * Returns the next part of a counter made by {@link #wrapCounter(ProgressCallback, int)}. A
     * callback that is no counter is returned as it is.
     */
    public static ProgressCallback nextCounter(@Nullable ProgressCallback counter) {
        if (counter instanceof CounterProgressCallback) {
            return ((CounterProgressCallback) counter).next();
        }
        return counter;
    }

    /**
     * Returns the callback that reports the progress of a test run: the status texts go to the run's
     * log.
     */
    public static ProgressCallback getProgressCallback(@Nullable final TestExec testExec) {
        if (testExec == null) {
            return NoopProgressCallback.instance;
        }
        return new NoopProgressCallback() {
            @Override
            public void setStatus(String status) {
                if (status != null) {
                    testExec.log(status);
                }
            }
        };
    }

    /**
     * Creates (does not start) a thread that moves the given callback from {@code start} to
     * {@code end} over {@code timeout} milliseconds, for a wait whose only measure is time. The
     * thread ends when the time is up or when it is interrupted.
     */
    public static Thread createProgressTimerThread(@Nullable final ProgressCallback progress, final double start, final double end,
            final long timeout) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (progress == null) {
                    return;
                }
                if (timeout <= 0) {
                    progress.setIndeterminate();
                    return;
                }
                long begin = System.currentTimeMillis();
                try {
                    while (true) {
                        long elapsed = System.currentTimeMillis() - begin;
                        if (elapsed >= timeout) {
                            progress.setDeterminate(end);
                            return;
                        }
                        progress.setDeterminate(start + (end - start) * elapsed / timeout);
                        Thread.sleep(Math.max(10, Math.min(250, timeout / 100)));
                    }
                } catch (InterruptedException e) {
                    // the wait is over
                }
            }
        }, "Progress timer");
        thread.setDaemon(true);
        return thread;
    }

    private static class RangeProgressCallback implements ProgressCallback {
        private final ProgressCallback parent;
        private final double start;
        private final double end;

        RangeProgressCallback(ProgressCallback parent, double start, double end) {
            this.parent = parent;
            this.start = start;
            this.end = end;
        }

        public void setStatus(String status) {
            parent.setStatus(status);
        }

        public void setDeterminate(double progress) {
            parent.setDeterminate(start + (end - start) * Math.max(0.0, Math.min(1.0, progress)));
        }

        public void setIndeterminate() {
            parent.setIndeterminate();
        }

        public void setFinished() {
            // the part is done: the parent reaches the end of the part
            parent.setDeterminate(end);
        }
    }

    private static class StatusProgressCallback implements ProgressCallback {
        private final ProgressCallback parent;
        private final boolean indeterminate;

        StatusProgressCallback(ProgressCallback parent, boolean indeterminate) {
            this.parent = parent;
            this.indeterminate = indeterminate;
        }

        public void setStatus(String status) {
            parent.setStatus(status);
        }

        public void setDeterminate(double progress) {
            // fractions are not shown
        }

        public void setIndeterminate() {
            if (indeterminate) {
                parent.setIndeterminate();
            }
        }

        public void setFinished() {
            // the parent finishes on its own
        }
    }

    private static class CounterProgressCallback extends RangeProgressCallback {
        private final ProgressCallback parent;
        private final int count;
        private int index;

        CounterProgressCallback(ProgressCallback parent, int count) {
            super(parent, 0.0, 1.0);
            this.parent = parent;
            this.count = count;
        }

        synchronized ProgressCallback next() {
            return wrap(parent, index++, count);
        }
    }
}
