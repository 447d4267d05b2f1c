/*
 * Turns mouse activity on the recorder's screen image into recorded mobile gestures while the
 * recorder is recording. A left press stores its point and time. A release at another point
 * records a swipe. A click at the press point records a tap, or a long tap when held over a
 * second. A release with Control held records a gesture built from the panel's start and end
 * marks. Each gesture is sent in panel JSON coordinates, wrapped in a Parameter keyed by its verb,
 * to the recorder's execute; while processingClick is set, press, release and click handlers
 * return early.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.appium.gestures.GestureMark;
import com.obvelor.lisa.mobile.appium.gestures.LongTap;
import com.obvelor.lisa.mobile.appium.gestures.SwipeElement;
import com.obvelor.lisa.mobile.appium.gestures.SwipeScreen;
import com.obvelor.lisa.mobile.appium.gestures.Tap;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.ui.mouse.MouseConstants;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class RecorderMouseListener extends MouseAdapter implements MouseConstants {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Log LOGGER = LogFactory.getLog(RecorderMouseListener.class);
    /**
     * Point and time of the last left press made while recording with a current target;
     * mouseReleased uses them for drags and mouseClicked for hold time. Null until the first such
     * press.
     */
    private Point mousePressed;
    private long mousePressedMs;
    /**
     * Volatile because recordMouseClick sets and clears it on the SwingWorker thread while the
     * event thread reads it.
     */
    private volatile boolean processingClick;
    private final RecorderComponent recorder;

    public RecorderMouseListener(RecorderComponent recorder) {
        this.recorder = recorder;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        LOGGER.debug("mouseClicked: begin");
        if (this.processingClick) {
            LOGGER.debug("mouseClicked: end, ignoring");
            return;
        }
        this.processingClick = true;
        try {
            // Only left clicks made while recording with a current target are handled; any other
            // click does nothing here.
            if (this.recorder.isRecording() && e.getButton() == 1 && this.recorder.getCurrentUiTarget() != null) {
                // Hold time is taken on the event thread, from the press recorded before this
                // click.
                final long ms = System.currentTimeMillis() - this.mousePressedMs;
                // Element lookup and recording run in doInBackground on a worker thread, not on
                // the event dispatch thread.
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        RecorderMouseListener.LOGGER.debug("mouseClicked.background: begin");
                        ImagePanel imagePanel = RecorderMouseListener.this.recorder.getImagePanel();
                        // Long tap: Control is up, no popup menu is shown, the click is at the
                        // exact press point and the hold exceeds 1000 ms. Example: press and click
                        // at (40,60) 1500 ms apart record a long tap of 1.5 seconds; 800 ms apart
                        // falls through to a tap.
                        if (!imagePanel.isControlKeyDown() && !RecorderMouseListener.this.recorder
                                .isPopupMenuVisible() && e
                                .getPoint().equals(RecorderMouseListener.this.mousePressed) && ms > 1000L) {
                            RecorderMouseListener.this.recordLongTap(RecorderMouseListener.this.recorder
                                            .getCurrentUiTarget(),
                                    imagePanel.convertMouseToJson(e.getPoint()), ms);
                            RecorderMouseListener.LOGGER.debug("mouseClicked.background: end, abort");
                            return null;
                        }
                        boolean recordClick = true;
                        UITarget target = RecorderMouseListener.this.recorder.getCurrentUiTarget();
                        // In fast-recorder mode the target's XPath is first looked up on the
                        // device; if no element matches, the tap is only logged, not recorded.
                        if (MobileSettings.isFastRecorder()) {
                            String xpath = ActionUtils.stripXPathWrapper(target.getTarget());
                            List<WebElement> elements = RecorderMouseListener.this.recorder.getDriver()
                                    .findElements(By.xpath(xpath));
                            recordClick = !elements.isEmpty();
                        }
                        if (recordClick) {
                            RecorderMouseListener.this.recordMouseClick(e, target);
                        } else {
                            RecorderMouseListener.LOGGER.info("recordMouseClick aborted, xpath not found");
                        }
                        RecorderMouseListener.LOGGER.debug("mouseClicked.background: end");
                        return null;
                    }

                    @Override
                    protected void done() {
                        // get() rethrows any exception from doInBackground wrapped in an
                        // ExecutionException, so background failures are logged here.
                        try {
                            get();
                        } catch (Exception ex) {
                            RecorderMouseListener.LOGGER.error("mouseClicked.background: failed", ex);
                        }
                    }
                };
                worker.execute();
            }
        } finally {
            // Cleared once the worker has been started, not when it finishes; recordMouseClick
            // sets it again on the worker thread while the tap executes.
            this.processingClick = false;
        }
        LOGGER.debug("mouseClicked: end");
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        ImagePanel imagePanel = this.recorder.getImagePanel();
        // Asked for on every entry, so the panel receives key events without being clicked first.
        imagePanel.getComponent().requestFocus();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        LOGGER.debug("Mouse pressed");
        if (this.processingClick) {
            return;
        }
        ImagePanel imagePanel = this.recorder.getImagePanel();
        // Pressed-state feedback is updated for any left press, whether recording or not.
        if (e.getButton() == 1) {
            imagePanel.setMousePressed(true);
            imagePanel.getComponent().repaint();
        }
        // The press point and time are kept here for mouseReleased and mouseClicked to compare
        // against.
        if (this.recorder.isRecording() && e.getButton() == 1 && this.recorder.getCurrentUiTarget() != null) {
            this.mousePressed = e.getPoint();
            this.mousePressedMs = System.currentTimeMillis();
            imagePanel.showMouseClickFeedback(e.getPoint(), e.getClickCount());
        } else if (this.recorder.isRecording() && (e.isPopupTrigger() || e.getButton() == 3)) {
            Point location = new Point(e.getPoint());
            location.x += RIGHT_CLICK_OFFSET.x;
            location.y += RIGHT_CLICK_OFFSET.y;
            this.recorder.showPopupMenu(e.getComponent(), location);
        }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        LOGGER.debug("Mouse released");
        if (this.processingClick) {
            return;
        }
        ImagePanel imagePanel = this.recorder.getImagePanel();
        // Drag marks are cleared on every release, before any gesture is built.
        imagePanel.clearMouseDrags();
        if (e.getButton() == 1) {
            imagePanel.setMousePressed(false);
            imagePanel.getComponent().repaint();
            // With Control held, the release records a complex gesture from the panel's marks; the
            // drag branch below requires Control up, so it is skipped.
            if (imagePanel.isControlKeyDown() && this.recorder.isRecording()) {
                recordComplexGesture(e);
            }
        }
        if (this.recorder.isRecording() && e.getButton() == 1 && !imagePanel
                .isControlKeyDown() && !this.recorder.isPopupMenuVisible()) {
            long ms = System.currentTimeMillis() - this.mousePressedMs;
            // A release away from the press point is a swipe; a release at the same point is left
            // to mouseClicked. Both points are converted to JSON coordinates before recording.
            if (this.mousePressed != null && !e.getPoint().equals(this.mousePressed)) {
                recordMouseDrag(imagePanel
                        .convertMouseToJson(this.mousePressed), imagePanel
                        .convertMouseToJson(e.getPoint()), ms);
                imagePanel.getComponent().repaint();
            }
        }
        // Outside recording, any release opens the popup menu 4 pixels right of and below the
        // pointer.
        if (!this.recorder.isRecording()) {
            Point location = new Point(e.getPoint());
            location.x += 4;
            location.y += 4;
            this.recorder.showPopupMenu(e.getComponent(), location);
        }
    }

    public boolean isProcessingClick() {
        return this.processingClick;
    }

    /**
     * Uses the panel's start mark and, when no end mark is set, a mark at the release point within
     * the panel bounds. GestureMark.computeGesture derives the gesture from the pair.
     */
    private void recordComplexGesture(MouseEvent e) {
        ImagePanel imagePanel = this.recorder.getImagePanel();
        GestureMark start = imagePanel.getStartMark();
        GestureMark finish = imagePanel.getEndMark();
        if (finish == null) {
            finish = new GestureMark(imagePanel.getComponent().getBounds(), imagePanel
                    .convertMouseToJson(e
                            .getPoint()), null);
        }
        Gesture gesture = GestureMark.computeGesture(start, finish);
        this.recorder.recordComplexGesture(gesture);
    }

    /**
     * The hold time is passed in seconds, e.g. 1500 ms becomes 1.5. A null target gives the screen
     * form with verb LongTapScreen; otherwise the element form with LongTapElement is used.
     */
    private void recordLongTap(UITarget uiTarget, Point press, long tapTimeMillis) {
        ImagePanel imagePanel = this.recorder.getImagePanel();
        LongTap longTap = null;
        if (uiTarget != null) {
            longTap = new LongTap(uiTarget, press, imagePanel.getScreenMidpoint(), tapTimeMillis / 1000.0D);
        } else {
            longTap = new LongTap(press, imagePanel.getScreenMidpoint(), tapTimeMillis / 1000.0D);
        }
        String actionVerb = uiTarget == null ? Verb.LongTapScreen.toString() : Verb.LongTapElement.toString();
        Parameter param = new Parameter(actionVerb, longTap.getActionString());
        this.recorder.execute(param);
    }

    private void recordMouseClick(MouseEvent e, UITarget uiTarget) {
        // Set while the tap executes, so press, release and click events arriving meanwhile are
        // ignored.
        this.processingClick = true;
        ImagePanel imagePanel = this.recorder.getImagePanel();
        try {
            Point midpoint = imagePanel.getScreenMidpoint();
            // The click point is converted to JSON coordinates and sent along with the target and
            // the screen midpoint.
            Tap mouseTap = new Tap(imagePanel.convertMouseToJson(e.getPoint()), uiTarget, midpoint);
            Parameter param = new Parameter(Verb.TapElement.toString(), mouseTap.getActionString());
            this.recorder.execute(param);
        } finally {
            this.processingClick = false;
        }
    }

    private void recordMouseDrag(Point begin, Point end, long dragTimeMillis) {
        try {
            Parameter param;
            UITarget localTarget = this.recorder.getCurrentUiTarget();
            // Without a current target nothing is recorded, not even a screen swipe.
            if (localTarget == null) {
                return;
            }
            ImagePanel imagePanel = this.recorder.getImagePanel();
            MobileSession driver = this.recorder.getDriver();
            Rectangle rect = localTarget.getRect();
            String targetType = localTarget.getType();
            boolean isSlider = "slider".equals(targetType);
            boolean ios7 = driver.isAtLeastIOS7();
            param = null;
            // Element swipe only on iOS 7 or later, for a target that is not a table view, when
            // the drag starts inside the target rectangle and either ends inside it or the target
            // is a slider. Example: with rect (0,0,100,50), a drag from (10,10) to (200,10) is a
            // screen swipe, unless the target is a slider.
            if (ios7 && !"tableview".equals(targetType) && rect.contains(begin) && (isSlider || rect.contains(end))) {
                SwipeElement swipe = new SwipeElement(localTarget, begin, end, dragTimeMillis / 1000.0D);
                param = new Parameter(Verb.SwipeElement.toString(), swipe.getActionString());
            } else {
                Point endadj;
                SwipeScreen swipe;
                // In mixed mode the swipe is bound to the browser target if there is one.
                // Otherwise the inner driver's screen tracker maps both points from frame to
                // screen coordinates.
                if (driver.isMixedMode()) {
                    UITarget browserTarget = this.recorder.getBrowser();
                    if (browserTarget != null) {
                        SwipeElement swipe2 = new SwipeElement(browserTarget, begin, end, dragTimeMillis / 1000.0D);
                        param = new Parameter(Verb.SwipeElement.toString(), swipe2.getActionString());
                    } else {
                        Point beginadj = ((MobileWebDriver) driver.getInnerWebDriver()).getScreenTracker()
                                .convertFrameToScreen(begin);
                        endadj = ((MobileWebDriver) driver.getInnerWebDriver()).getScreenTracker()
                                .convertFrameToScreen(end);
                        swipe = new SwipeScreen(beginadj, endadj, imagePanel.getScreenMidpoint(),
                                dragTimeMillis / 1000.0D);
                        param = new Parameter(Verb.SwipeScreen.toString(), swipe.getActionString());
                    }
                } else {
                    swipe = new SwipeScreen(begin, end, imagePanel.getScreenMidpoint(), dragTimeMillis / 1000.0D);
                    param = new Parameter(Verb.SwipeScreen.toString(), swipe.getActionString());
                }
            }
            this.recorder.execute(param);
        } catch (LisaException e) {
            LisaGuiPanel.errorMsg(null, ModuleMobile.resources
                            .get("autogen.mobile.appium.WebElementEditor.str.9", new String[0]),
                    ModuleMobile.resources
                            .get("autogen.mobile.appium.WebElementEditor.str.9", new String[0]), e);
        }
    }
}
