/*
 * UIState records one step of a UI session (verb, subject, screenshot, JSON and XML screen
 * descriptors) and links to the states before and after it. It decides whether its screen matches
 * the previous state's by comparing JSON descriptors. setScreenshotJson starts that comparison on
 * a shared background pool. sameScreenAsPrevious blocks on a latch until the comparison ends,
 * while wasSameScreenAsPrevious reads the stored result at once. The previous state must be linked
 * before setScreenshotJson is called, or the screen is marked as different without any comparison.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.helpers.ImageDifference;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UIState {
    /**
     * One cached pool is shared by every instance; it creates threads as comparisons need them and
     * names each one ImageDifferenceEngine.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("ImageDifferenceEngine");
            return t;
        }
    });

    private static final Log logger = LogFactory.getLog(UIState.class);

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";

    private Verb verb;
    private String subject;
    public UITarget uiTarget;
    private byte[] screenshot;
    private String jsonScreenDescriptor;
    private String xmlScreenDescriptor;
    /**
     * A value at or below ImageDifference.DIFFERENCE_THRESHOLD means the screens match; THRESHOLD
     * + 1 is stored whenever no comparison could be made.
     */
    private int screenDiffComparedToPrevious;

    public UIState() {
    }

    public UIState(Verb verb, String subject) {
        this.verb = verb;
        this.subject = subject;
    }

    public synchronized Verb getVerb() {
        return verb;
    }

    public synchronized void setVerb(Verb verb) {
        this.verb = verb;
    }

    public synchronized String getSubject() {
        return subject;
    }

    public synchronized void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Starts at count 1 and is released once, either by a finished comparison or at once when
     * there is no previous state.
     */
    private CountDownLatch imageDifferLatch = new CountDownLatch(1);

    private UIState previousUIState;
    private UIState nextUIState;

    public synchronized byte[] getScreenshot() {
        return screenshot;
    }

    public synchronized String getScreenshotJson() {
        return jsonScreenDescriptor;
    }

    public synchronized String getScreenshotXml() {
        return xmlScreenDescriptor;
    }

    public synchronized void setScreenshot(byte[] screenshot) {
        this.screenshot = screenshot;
    }

    public synchronized void setScreenXml(String screenXml) {
        xmlScreenDescriptor = screenXml;
    }

    public synchronized void setScreenshotJson(String screenshotJson) {
        jsonScreenDescriptor = screenshotJson;

        // do the image differencing in another thread
        if (getPreviousUIState() == null) {
            // obviously not the same
            screenDiffComparedToPrevious = ImageDifference.DIFFERENCE_THRESHOLD + 1;
            // Releases any waiter immediately, since there is nothing to wait for.
            imageDifferLatch.countDown();
        } else {
            // Each comparison gets its own latch, and the runnable keeps a local reference to it.
            // If a later call replaces the field, this task still releases the latch it was
            // created for.
            imageDifferLatch = new CountDownLatch(1);
            final CountDownLatch latch = imageDifferLatch;
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        detectScreenChangeJson();
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
    }

    /**
     * Call this method blocks until the image differencing is complete, then returns the results whether this screen is the same as the previous one.
     */
    public boolean sameScreenAsPrevious() {
        CountDownLatch latch;
        synchronized (this) {
            // check for 1st screen
            if (getPreviousUIState() == null) {
                return false;
            }

            // check for no screenshot available on previous screen
            if (jsonScreenDescriptor == null) {
                return false;
            }
            // The latch is read under the lock so the wait follows the most recently started
            // comparison.
            latch = imageDifferLatch;
        }

        // wait for image differencing to complete without holding the lock the differencing thread needs
        try {
            latch.await();
        } catch (InterruptedException ie) {
            // After an interrupt the method goes on and reads whatever difference is stored, which
            // may be from before the comparison finished.
            logger.warn("interrupted waiting for imageDifferLatch??", ie);
        }
        synchronized (this) {
            return screenDiffComparedToPrevious <= ImageDifference.DIFFERENCE_THRESHOLD;
        }
    }

    /**
     * Runs the same checks as sameScreenAsPrevious but does not wait, so it can return an earlier
     * result while a comparison is still running.
     */
    public synchronized boolean wasSameScreenAsPrevious() {
        // check for 1st screen
        if (getPreviousUIState() == null) {
            return false;
        }

        // check for no screenshot available on previous screen
        if (jsonScreenDescriptor == null) {
            return false;
        }

        return screenDiffComparedToPrevious <= ImageDifference.DIFFERENCE_THRESHOLD;
    }

    /**
     * Runs on a pool thread and holds this state's lock for the whole comparison. The result is
     * preset to THRESHOLD + 1, so the early return and a missing descriptor both count as
     * different.
     */
    private synchronized void detectScreenChangeJson() {
        screenDiffComparedToPrevious = ImageDifference.DIFFERENCE_THRESHOLD + 1;
        // couldn't compare to anything, auto-different
        if (getPreviousUIState() == null) {
            return;
        }

        // get the previous screen json
        String reference = getPreviousUIState().getScreenshotJson();

        boolean same = false;
        if (reference == null || jsonScreenDescriptor == null) {
            screenDiffComparedToPrevious = ImageDifference.DIFFERENCE_THRESHOLD + 1;
        } else { // compare the screen
            // For example, if the threshold were 5, a difference of 5 counts as SAME and 6 as
            // DIFFERENT.
            screenDiffComparedToPrevious = ScreenJsonDiff.difference(reference, getScreenshotJson());
            same = screenDiffComparedToPrevious <= ImageDifference.DIFFERENCE_THRESHOLD;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Json difference is " + screenDiffComparedToPrevious + (same ? " SAME" : " DIFFERENT"));
        }
    }

    @Override
    public String toString() {
        return "UIState{" + "verb=" + verb + ", subject='" + subject + '\'' + '}';
    }

    public UIState getPreviousUIState() {
        return previousUIState;
    }

    /**
     * setScreenshotJson reads this link to decide whether to start a comparison, so set it first.
     */
    public void setPreviousUIState(UIState previousUIState) {
        this.previousUIState = previousUIState;
    }

    public synchronized UIState getNextUIState() {
        return nextUIState;
    }

    public synchronized void setNextUIState(UIState nextUIState) {
        this.nextUIState = nextUIState;
    }

    /**
     * Uses the gesture's description when the verb and subject parse to a Gesture. Otherwise it
     * joins the verb name and subject with a space, even when the subject is empty.
     */
    public String getActionName() {
        Gesture gs = Gesture.fromVerbAction(getVerb(), getSubject());
        if (gs != null) {
            return gs.getActionDescription();
        }

        return getVerb().getName() + " " + getSubject();
    }

    public static String getActionName(Parameter param) {
        String value = param.getValue();
        String key = param.getKey();
        // Verb.valueOf throws IllegalArgumentException if the key names no Verb constant.
        Gesture gs = Gesture.fromVerbAction(Verb.valueOf(key), value);
        if (gs != null) {
            return gs.getActionDescription();
        }

        // Unlike the instance version, the value is left out when it is empty, so the result is
        // just the key.
        StringBuilder sb = new StringBuilder(key);
        if (StrUtil.isNotEmpty(value)) {
            sb.append(" ").append(value);
        }
        return sb.toString();
    }
}
