/*
 * Changes a virtual service's running think scale over time. initialize() reads a timeline
 * duration, a looped flag and transition points of delay and scale from XML, and rejects bad
 * values or delays whose sum exceeds the duration. writeSubXML() writes the same structure back.
 * When the first of any overlapping tests starts, it takes the service from the test's state and
 * schedules one timer task per point at the running total of the delays, plus a restart task at
 * the end of the duration when looped. The last testEnded() cancels the timer; the use count and
 * synchronized methods let several concurrent tests share one schedule.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

@Companion(nameKey = "com.obvelor.lisa.vse.ThinkScaleCompanion.name", descriptionKey = "com.obvelor.lisa.vse.ThinkScaleCompanion.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", editor = "com.obvelor.lisa.vse.ThinkScaleCompanionEditor", controller = "com.obvelor.lisa.editor.CompanionController", category = "vsecomps")
public final class ThinkScaleCompanion extends CompanionBase {
    private static final String TIMELINE_TAG = "timeline";
    @NonNls
    private static final String DURATION_ATTR = "duration";
    @NonNls
    private static final String LOOPED_ATTR = "looped";
    private static final String TRANSITIONS_TAG = "transitions";
    private static final String POINT_TAG = "point";
    @NonNls
    private static final String DELAY_ATTR = "delay";
    @NonNls
    private static final String SCALE_ATTR = "scale";
    /**
     * Points keep their delay text as written, so writeSubXML reproduces the author's form, for
     * example "30m".
     */
    private List<TransitionPoint> points = new ArrayList<TransitionPoint>();
    private String duration = "1h";
    private boolean looped = false;
    private VirtualServiceImpl service = null;
    /**
     * Counts currently running tests; only the change from 0 to 1 starts the schedule and only the
     * change from 1 to 0 stops it.
     */
    private AtomicInteger useCount = new AtomicInteger(0);
    private Timer timer = null;

    /**
     * Splits the text on commas and spaces and adds up each token's milliseconds. For "1h, 30m"
     * the result is the sum of both tokens. Any token that does not parse makes the whole result
     * null, and text with no tokens gives 0.
     */
    static Long fromTSString(String text) {
        StringTokenizer st = new StringTokenizer(text, ", ");
        long l = 0L;
        while (st.hasMoreTokens()) {
            Long ll = StrDateUtils.stringToMillis(st.nextToken());
            if (ll == null)
                return null;
            l += ll.longValue();
        }
        return new Long(l);
    }

    /**
     * Breaks a millisecond count into weeks, days, hours, minutes, seconds and milliseconds and
     * joins the non-zero parts with spaces. For 3723004: msecs = 4, secs = 3000, mins = 120000,
     * hrs = 3600000, and days and wks = 0. Four parts are formatted; zero yields "0t".
     */
    static String toTSString(long l) {
        StringBuilder sb = new StringBuilder();
        long msecs = l % 1000L;
        l -= msecs;
        long secs = l % 60000L;
        l -= secs;
        long mins = l % 3600000L;
        l -= mins;
        long hrs = l % 86400000L;
        l -= hrs;
        long days = l % 604800000L;
        l -= days;
        long wks = l;
        for (long amt : new long[] { wks, days, hrs, mins, secs, msecs }) {
            if (amt > 0L)
                sb.append(' ').append(StrDateUtils.millisToString(amt));
        }
        return (sb.length() == 0) ? "0t" : sb.substring(1);
    }

    /**
     * Replaces all state from the XML. It resets points and the use count, so it should not be
     * called while a test is using this companion.
     */
    public void initialize(Element companionNode) throws TestDefException {
        Element timeline = XMLUtils.findChildElement(companionNode, "timeline");
        this
                .setDuration(timeline.getAttribute("duration"));
        this
                .setLooped(StrUtil.safeBooleanValue(timeline.getAttribute("looped"), false));
        Long ll = fromTSString(this.getDuration());
        if (ll == null)
            throw new TestDefException(
                    ModuleVSE.resources.get("autogen.vse.ThinkScaleCompanion.str.6",
                            new String[] { this.getDuration() }), null);
        this.points.clear();
        this.useCount.set(0);
        Element transitions = XMLUtils.findChildElement(companionNode, "transitions");
        if (transitions != null) {
            long time = 0L;
            for (Element point : XMLUtils
                    .findChildElements(transitions, "point")) {
                String delayText = point.getAttribute("delay");
                Long delay = fromTSString(delayText);
                String scaleText = point.getAttribute("scale");
                // Unparseable scale text becomes -1 and is rejected below along with negative
                // numbers; 0 is accepted.
                int scale = StrUtil.safeIntValue(scaleText, -1);
                if (delay == null)
                    throw new TestDefException(
                            ModuleVSE.resources.get("autogen.vse.ThinkScaleCompanion.str.7",
                                    new String[] { delayText }), null);
                if (scale < 0)
                    throw new TestDefException(
                            ModuleVSE.resources.get("autogen.vse.ThinkScaleCompanion.str.8",
                                    new String[] { scaleText }), null);
                this.points.add(new TransitionPoint(delayText, scale));
                time += delay.longValue();
            }
            // Checks the sum of all delays against the duration. For example, duration "1h" with
            // delays "30m" and "45m" totals 75 minutes and fails.
            if (time > ll.longValue())
                throw new TestDefException(
                        ModuleVSE.resources.get("autogen.vse.ThinkScaleCompanion.str.9", new String[0]),
                        null);
        }
    }

    /**
     * The attribute map is reused: cleared before each point so no duration or looped attribute
     * leaks into point tags. looped is written only when true, matching the false default used on
     * read.
     */
    public void writeSubXML(PrintWriter pw) {
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("duration", this.duration);
        if (this.looped)
            attrs.put("looped", "true");
        XMLUtils.streamOpenTag(pw, "timeline", attrs, false);
        pw.println();
        if (this.points.size() > 0) {
            XMLUtils.streamOpenTag(pw, "transitions");
            for (TransitionPoint pt : this.points) {
                attrs.clear();
                attrs.put("delay", pt.getDelayText());
                attrs.put("scale", Integer.toString(pt.getThinkScale()));
                pw.print("    ");
                XMLUtils.streamOpenTag(pw, "point", attrs, false);
                pw.println();
            }
            XMLUtils.streamCloseTag(pw, "transitions");
        }
    }

    public List<TransitionPoint> getTransitionPoints() {
        return this.points;
    }

    public String getDuration() {
        return this.duration;
    }

    void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isLooped() {
        return this.looped;
    }

    public void setLooped(boolean looped) {
        this.looped = looped;
    }

    /**
     * If the first point's delay is 0, its timer task sets the starting scale. Otherwise scale 100
     * applies until the first point fires, and also when there are no points at all. The daemon
     * timer does not keep the JVM alive.
     */
    public synchronized void testStarting(TestExec exec) throws TestRunException {
        if (this.useCount.incrementAndGet() == 1) {
            Object o = exec.getStateObject("LISA_VIRTUAL_SERVICE");
            if (o != null && !(o instanceof VirtualServiceImpl))
                throw new TestRunException(
                        ModuleVSE.resources.get("autogen.vse.ThinkScaleCompanion.str.10",
                                new String[0]),
                        null);
            this.service = (VirtualServiceImpl) o;
            if (this.service != null) {
                if (this.points.size() == 0 || this.points.get(0).getDelay() > 0L)
                    this.service.setRunningThinkScale(100);
                if (this.points.size() > 0) {
                    this.timer = new Timer("VSE-Think-Scale-Companion", true);
                    buildTimerSchedule();
                }
            }
        }
        // The status message lists every point as delay and scale and is rebuilt on every start,
        // not only the first.
        StringBuilder sb = new StringBuilder();
        for (TransitionPoint pt : this.points)
            sb.append((sb.length() > 0) ? " | " : "").append("delay").append("=")
                    .append(pt.getDelay())
                    .append(", ")
                    .append("scale")
                    .append("=")
                    .append(pt.getThinkScale());
        setLongMsg(true, sb.toString());
    }

    /**
     * Schedules each point at the running total of delays from now; delays 10m and 20m fire at 10m
     * and 30m. When looped, a ScheduleBuilder fires at the full duration, resets the scale to 100
     * and calls this again, so each cycle repeats from that moment.
     */
    private void buildTimerSchedule() {
        long time = 0L;
        for (TransitionPoint pt : this.points) {
            time += pt.getDelay();
            this.timer.schedule(new ScaleSetter(pt), time);
        }
        if (this.looped) {
            time = fromTSString(this.duration).longValue();
            this.timer.schedule(new ScheduleBuilder(), time);
        }
    }

    /**
     * Only the last concurrent test to end stops the timer and drops the service, which also makes
     * any pending ScheduleBuilder stale.
     */
    public synchronized void testEnded(TestExec exec) {
        if (this.useCount.decrementAndGet() == 0) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            this.service = null;
        }
    }

    /**
     * Runs on the timer thread and applies one point's scale to the service.
     */
    private final class ScaleSetter extends TimerTask {
        private TransitionPoint point;

        ScaleSetter(TransitionPoint pt) {
            this.point = pt;
        }

        public void run() {
            ThinkScaleCompanion.this.service
                    .setRunningThinkScale(this.point.getThinkScale());
        }
    }

    private final class ScheduleBuilder extends TimerTask {
        /**
         * Captures the timer current at construction so a task left over from a cancelled timer
         * can recognise itself.
         */
        private final Timer owner = ThinkScaleCompanion.this.timer;

        public void run() {
            synchronized (ThinkScaleCompanion.this) {
                // Returns without acting if the timer it was created under has since been
                // cancelled or replaced by a later test start.
                if (this.owner != ThinkScaleCompanion.this.timer)
                    return;
                ThinkScaleCompanion.this.service.setRunningThinkScale(100);
                ThinkScaleCompanion.this.buildTimerSchedule();
            }
        }
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("vsthinkscale.companion.name", new String[0]);
    }
}
