/*
 * Runs a background loop that keeps fetching the recorder's mobile screen and backs off while the
 * screen stays unchanged. The wait starts at 2000 ms and grows by 500 ms after each unchanged
 * pass; the loop ends once it would exceed 5000 ms, or on cancellation. executeOnEndWhenStable
 * arms a one-time call to the recorder's onEndExecuteGesture on the next unchanged pass, and it
 * interrupts the worker's sleep.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.mobile.utils.MobileSettings;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScreenRefreshWorker extends SwingWorker<Integer, Integer> {
    private static final Log LOGGER = LogFactory.getLog(ScreenRefreshWorker.class);
    private static final long SCREEN_REFRESH_PERIOD_MS = 2000L;
    private static final long SCREEN_REFRESH_PERIOD_MAX_MS = 5000L;
    private final RecorderDialog recorder_;
    /**
     * When true, every pass refreshes and the end-of-gesture call is armed. It starts true, so the
     * first pass refreshes at once.
     */
    private volatile boolean executeOnEnd = true;
    private volatile boolean stop_ = false; // Stop and bail on next stable screen.
    private volatile long refreshPeriod = SCREEN_REFRESH_PERIOD_MS;
    /**
     * Worker thread, kept so executeOnEndWhenStable can interrupt its sleep.
     */
    volatile Thread doer_;

    public ScreenRefreshWorker(RecorderDialog recorder) {
        this.recorder_ = recorder;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Dummy exception to show who called", new Exception());
        }
    }

    protected Integer doInBackground() throws Exception {
        this.doer_ = Thread.currentThread();
        String threadName = this.doer_.getName();

        try {
            // The thread is renamed for the loop and its name restored in finally, because
            // SwingWorker runs on pooled threads.
            this.doer_.setName("ScreenRefreshWorker");

            while (!this.isCancelled()) {
                if (this.executeOnEnd) {
                    this.refreshScreen();
                } else {
                    long idleAge = this.recorder_.timeSinceLastScreenUpdate();
                    // Skips the fetch if the screen was updated recently. With a 2000 ms period,
                    // 1200 ms idle skips and 1600 ms refreshes.
                    if (idleAge > this.refreshPeriod - 500L) {
                        this.refreshScreen();
                    } else {
                        LOGGER.info("Skipped refresh.");
                    }
                }

                // Interrupts from executeOnEndWhenStable end the sleep early. They are swallowed,
                // so the loop goes on with its next check.
                try {
                    Thread.sleep(this.refreshPeriod);
                } catch (Throwable t) {
                    //the thread gets interrupted all the time
                }

                if (!this.recorder_.getCurrentUIState().wasSameScreenAsPrevious()) {
                    this.refreshPeriod = SCREEN_REFRESH_PERIOD_MS;
                } else {
                    // Backoff runs 2000, 2500, up to 5000. The seventh unchanged pass in a row
                    // reaches 5500 and ends the loop.
                    this.refreshPeriod += 500L;
                    if (this.refreshPeriod > SCREEN_REFRESH_PERIOD_MAX_MS) {
                        break;
                    }

                    // The flag is cleared before the call, so the call happens once per arming.
                    // The screen is then fetched again.
                    if (this.executeOnEnd) {
                        this.executeOnEnd = false;
                        if (!MobileSettings.isFastRecorder()) {
                            this.recorder_.onEndExecuteGesture();
                        }

                        this.refreshScreen();
                        // A request made during the callback keeps the worker for another pass.
                        if (this.stop_ && !this.executeOnEnd && !MobileSettings.isFastRecorder()) {
                            break;
                        }
                    }
                }
            }

            LOGGER.debug("Screen refresher cancelled");
        } finally {
            this.doer_.setName(threadName);
        }

        return Integer.valueOf(0);
    }

    public void executeOnEndWhenStable() {
        this.stop_ = true;
        this.refreshPeriod = SCREEN_REFRESH_PERIOD_MS;
        this.executeOnEnd = true;
        // Only a thread in TIMED_WAITING, as during Thread.sleep, is interrupted; the flags set
        // above are read on its next pass.
        if (this.doer_ != null && this.doer_.getState() == Thread.State.TIMED_WAITING) {
            this.doer_.interrupt();
        }

    }

    /**
     * Exceptions are printed and swallowed, so one failed fetch does not end the loop.
     */
    private void refreshScreen() {
        try {
            this.recorder_.getMobileScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
