/*
 * Swing panel that shows a running test's metrics, backed by a MetricsInfoCache created from the
 * Coordinator, which fetches server data on its own pulse. The panel registers on Pulse for
 * Swing-side callbacks every 5 time units. Each pulse reads the cached run status: at status 2 it
 * refreshes the table values, charts and elapsed time, and at status 3 it stops both pulses and
 * shows the final elapsed time. Edits in the metrics table arrive through the
 * MSITableModelCallback methods and queue chart regeneration on the event thread. The pause flag
 * is shared by all of these; once set, pulse does nothing.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.ITKODialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Design by contract:<br>
 * Create this and when it is up to spec, it has a valid handle to the mic.
 */
public class MetricsPanel extends JPanel
        implements MSITableModelCallback, PulseCallback {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricsPanel");

    private Frame f;
    /**
     * Package-visible so classes in this package can reach the cache. If the MetricsInfoCache
     * constructor throws, the panel constructor logs it and neither setup nor the Pulse
     * registration happens.
     */
    MetricsInfoCache mic = null;
    private GraphsPanel graphs;
    private SummaryGraphsPanel summary;
    private SampleRateSliderPanel srslider;
    /**
     * Starts at -1 so the first status-2 pulse differs from any non-negative interval count and
     * regenerates the summary charts.
     */
    private int lastIntervalsCount = -1;
    private MetricStatusInfoPanel metrics;

    /**
     * Reads the system property lisa.cam.uglySSS, with false as the fallback, to decide whether
     * the steps-per-second panel is built.
     */
    private static final boolean SHOW_SSSP
            = StrUtil.safeBooleanValue(System.getProperty("lisa.cam.uglySSS"), false);
    /**
     * Null unless SHOW_SSSP is set and the panel is built without IllegalArgumentException; pulse
     * checks for null before refreshing it.
     */
    private StepsPerSecondPanel stepsPerSecondPanel = null;

    private static final String tit = Strings.get("stats.mpan.title");
    /**
     * pause the collection
     */
    private boolean pause = false;

    /**
     * When did this test start?
     */
    private Date startTime;

    /**
     * Create and setup with current data
     */
    public MetricsPanel(Frame f, Coordinator c) {
        try {
            this.f = f;
            mic = new MetricsInfoCache(c);
            setup();
            // Registered only after setup so that the first pulse finds graphs, summary, metrics
            // and srslider built.
            Pulse.addSwingObject(this, 5); // watch for test end ASAP
        } catch (Exception ex) {
            cat.error(Strings.get("stats.mpan.ex"), ex);
        }
    }

    /**
     * return our frame
     */
    public Frame getFrame() {
        return f;
    }

    public boolean isPaused() {
        return pause;
    }

    /**
     * Only this panel's pulse checks the flag; the MetricsInfoCache keeps fetching on its own
     * pulse while paused.
     */
    public void pauseCollection() {
        pause = true;
    }

    public void reStartCollection() {
        pause = false;
    }

    /**
     * standard setup
     */
    private void setup() {
        setLayout(new BorderLayout());
        graphs = new GraphsPanel(mic);
        srslider = new SampleRateSliderPanel(mic);
        graphs.addSlider(srslider);

        try {
            metrics = new MetricStatusInfoPanel(this, mic);
        } catch (Exception ex) {
            cat.error(Strings.get("stats.mpan.badget"), ex);
        }

        // This panel receives the table's edit callbacks below, which decide which charts to
        // regenerate.
        metrics.getTableModel().setMSITableModelCallback(this);

        metrics.getAddButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addMetric();
            }
        });

        summary = new SummaryGraphsPanel(mic);

        JSplitPane metricsAndTacho = null;
        if (SHOW_SSSP) {
            try {
                stepsPerSecondPanel = new StepsPerSecondPanel(mic);
                // The table and the steps-per-second panel share a horizontal split. An
                // IllegalArgumentException leaves metricsAndTacho null, and the table is then
                // placed alone below.
                metricsAndTacho = new JSplitPane(
                        JSplitPane.HORIZONTAL_SPLIT,
                        metrics, stepsPerSecondPanel);
                metricsAndTacho.addComponentListener(new DividerSetter(0.75));
            } catch (IllegalArgumentException iae) {
                // no-op: we'll have a null metricsAndTacho at this point.
            }
        }

        // Right side: the table, or the table split, above the summary graphs, with the divider at
        // 280 pixels.
        JSplitPane right = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                metricsAndTacho != null ? metricsAndTacho : metrics,
                summary);
        right.setDividerLocation(280);

        // The graphs panel goes on the left, with the divider 500 pixels from the left edge.
        JSplitPane jsp = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT,
                graphs,
                right);
        jsp.setDividerLocation(500);
        add(jsp, BorderLayout.CENTER);
    }

    public GraphsPanel getGraphsPanel() {
        return graphs;
    }

    // metrics table callback section
    public void enableChanged(MetricStatusInfo msi, boolean old, boolean newVal) {
        // Enable, graph, name and row-delete changes regenerate only the current graphs; summary
        // changes regenerate only the summary; rate and count changes refresh the cache and then
        // regenerate both.
        doRegens(true, false);
    }

    public void graphChanged(MetricStatusInfo msi) {
        doRegens(true, false);
    }

    public void summaryChanged(MetricStatusInfo msi, boolean old, boolean newVal) {
        doRegens(false, true);
    }

    public void scaleChanged(MetricStatusInfo msi, double old, double newVal) {
        try {
            // The new scale is applied on the server by the collector's short name, and the local
            // cached scale is cleared before regeneration. On failure the change is only logged at
            // info, and nothing is regenerated.
            mic.getController().modifyScaleLive(msi.getMetricCollector().getShortName(), newVal);
            msi.clearCurrentScale();
            doRegens(true, false);
        } catch (Exception ex) {
            cat.info("Unable to update the scale of that metric live.");
        }
    }

    public void nameChanged(MetricStatusInfo msi, String old, String newVal) {
        doRegens(true, false);
    }

    public void rowAdded(MetricStatusInfo msi) {
    }

    public void rowDeleted(MetricStatusInfo msi) {
        doRegens(true, false);
    }

    public void sampleRateChanged(int old, int newVal) {
        // alert cache
        mic.refresh();
        // The cache refresh is synchronous, so the queued regeneration reads data fetched with the
        // new setting.
        doRegens(true, true);
    }

    public void intervalCountChanged(int old, int newVal) {
        // alert cache
        mic.refresh();
        doRegens(true, true);
    }

    /**
     * Callbacks may arrive on any thread, so the chart rebuild is posted with invokeLater; current
     * selects the graphs panel and summ selects the summary panel.
     */
    private void doRegens(final boolean current, final boolean summ) {
        // just the AWT chart rep. from the mdata:
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (current) {
                    graphs.regenCharts();
                }
                if (summ) {
                    summary.regenCharts();
                }
            }
        });
    }

    /**
     * Same type picker as MetricsEditorSupport.addMetric, but each created collector is sent to
     * the live controller, and a collector whose short name is already listed is skipped with a
     * message.
     */
    private void addMetric() {

        String[] metricTypes = MetricsEditorSupport.getIntegratorNames();
        String s = (String) JOptionPane.showInputDialog(
                this,
                Strings.get("stats.mpan.picktype"), // message
                tit, // title
                JOptionPane.QUESTION_MESSAGE,
                null, // icon
                metricTypes, // choices
                ""); // default

        if (s == null || s.length() == 0) {
            return;
        }

        try {
            Map<String, MetricIntegration> metricIntegrators = MetricsEditorSupport.getIntegratorList();
            // An unknown name yields null here, and the resulting exception is logged by the catch
            // below.
            MetricIntegration mi = metricIntegrators.get(s);

            MetricCollector mcs[] = mi.addNewCollectors(this);

            // A cancelled or empty result returns before any refresh or chart rebuild.
            if (mcs == null || mcs.length == 0)
                { return; }
            for (int i = 0; i < mcs.length; i++) {

                MetricCollector mc = mcs[i];
                if (!isEventExist(mc.getShortName())) {
                    // The collector is added on the controller only; the local list picks it up
                    // when mic.refresh merges the server list below.
                    MetricStatusInfo msi = mic.getController().addCollector(mc);
                    if (cat.isDebugEnabled()) {
                        cat.debug("Added " + msi.toString());
                    }
                } else {
                    LisaGuiPanel.infoMsg(this, "Event Checking", mc.getShortName() + " already exists");
                }
            }
            // refresh with the server
            mic.refresh();
            // The table model is refreshed after the cache so it reads the merged list; the charts
            // are then rebuilt directly on the calling thread.
            metrics.getTableModel().refresh();

            graphs.regenCharts();
            summary.regenCharts();
        } catch (Exception ex) {
            cat.error(Strings.get("stats.mpan.badadd"), ex);
        }
    }

    // check event existance in event metric
    public boolean isEventExist(String Eventname) {
        // Linear scan of the cached list, comparing each entry's getName with the given name; the
        // first equal name returns true.
        List addedEvents = mic.getMSIList();
        for (int i = 0; i < addedEvents.size(); i++) {
            MetricStatusInfo mci = (MetricStatusInfo) addedEvents.get(i);
            if (mci.getName().equals(Eventname)) {
                return true;
            }
        }
        return false;
    }

    public void saveMetrics(boolean asXML) {
        StreamHelp.FileWriter fw = null;
        try {
            cat.debug("Save metrics");
            // A null file means the dialog was cancelled. asXML goes both to the dialog and to
            // saveMetrics, so the chosen format matches the written one.
            File f = ITKODialog.getAFile(Strings.get("stats.mpan.savetitle"), true, this, asXML);
            if (f == null)
                { return; }
            fw = new StreamHelp.FileWriter(f, false, null);
            mic.getMetricData().saveMetrics(asXML, fw.getPW(), mic.getMSIList(),
                    mic.getCoordinator().getRunName());
            fw.close();
            // Nulling fw after a successful close leaves the catch block to close the writer only
            // when writing failed.
            fw = null;
            cat.info(Strings.get("stats.mpan.wrote") + " " + f.getAbsolutePath());
        } catch (Exception ex) {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                }
            }
            cat.error(Strings.get("stats.mpan.badwrite"), ex);
        }
    }

    public void saveIntervals(boolean asXML) {
        StreamHelp.FileWriter fw = null;
        try {
            cat.debug("Save intervals");
            // Same flow as saveMetrics, but the interval data of MetricData is written.
            File f = ITKODialog.getAFile(Strings.get("stats.mpan.saveinttitle"), true, this, asXML);
            if (f == null)
                { return; }
            fw = new StreamHelp.FileWriter(f, false, null);
            mic.getMetricData().saveIntervals(asXML, fw.getPW(), mic.getMSIList(),
                    mic.getCoordinator().getRunName());
            fw.close();
            fw = null;
            cat.info(Strings.get("stats.mpan.wroteint") + " " + f.getAbsolutePath());
        } catch (Exception ex) {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                }
            }
            cat.error(Strings.get("stats.mpan.badwrit"), ex);
        }
    }

    /**
     * Stops the monitoring of a run, and cleaning up the metric infrastructure
     */
    public void stopMonitoring() {
        if (cat.isDebugEnabled()) {
            cat.debug("Stopping metric controller, test ended");
        }
        // pause is set first, so any later pulse returns at once, and a NoSuchObjectException in
        // pulse is then treated as expected. Both this panel's and the cache's pulses are removed.
        pause = true;
        Pulse.removeObject(this);
        mic.stopMonitoring();
        graphs.setVisible(false);
    }

    /**
     * @return The test start time as known by the coordinator, or 0 if unavailable
     */
    private long getCoordinatorTestStartTime() {
        // Returns 0 when there is no cache or coordinator, or when getTestStats throws
        // RemoteException; callers treat 0 or less as unknown.
        long ms = 0L;
        if (mic != null) {
            Coordinator c = mic.getCoordinator();
            if (c != null) {
                TestRunInfo tri = null;
                try {
                    tri = c.getTestStats();
                    ms = tri.getStartTime();
                } catch (RemoteException re) {
                    // no-op: on purpose, we'll return 0 at this point.
                }
            }
        }
        return ms;
    }

    /**
     * main method
     */
    public void pulse() {

        try {
            // if paused, return
            if (pause)
                { return; }

            // The status comes from the cache's last fetch, not from a remote call, so it can lag
            // by one cache refresh interval.
            int status = mic.getRunStatus();

            summary.setRunStatus(status);

            if (status == 2) {
                // startTime is set once, at the first status-2 pulse where the coordinator reports
                // a positive start time; until then the elapsed time is not updated.
                if (startTime == null) {
                    // take the start time from the coordinator so the elapsed time is right
                    // even when this panel was opened after the test started
                    long millis = getCoordinatorTestStartTime();
                    if (millis > 0)
                        { startTime = new Date(millis); }
                }
            }

            if (status == 2) {
                // The sample-rate and summary-interval sliders are disabled on every status-2
                // pulse.
                srslider.disableUse();
                summary.getSummaryIntervalSliderPanel().disableUse();

                metrics.getTableModel().refreshValues();
                if (stepsPerSecondPanel != null)
                    { stepsPerSecondPanel.refresh(); }
                graphs.refreshCharts();
                // update the elapsed time, but only if test is running
                if (startTime != null && status == 2) { // update the elapsed time
                    metrics.updateElapsedTime(status, startTime);
                }

                // The summary is rebuilt only when the interval count changes: going from 4 to 5
                // rebuilds it, and staying at 5 on later pulses does not.
                int thisIntervals = mic.getMetricData().getIntervalCount();
                if (thisIntervals != lastIntervalsCount) {
                    summary.regenCharts();
                }
                lastIntervalsCount = thisIntervals;

            } else if (status == 3) {

                // stop only! -- dont return
                stopMonitoring();

                // update the elapsed time
                long millis = getCoordinatorTestStartTime();
                // At status 3, a known startTime is preferred; otherwise the coordinator's time is
                // used, or the current time when that is 0.
                if (millis <= 0) {
                    millis = System.currentTimeMillis(); // we can hope
                }
                metrics.updateElapsedTime(
                        status,
                        (startTime == null ? new Date(millis) : startTime));
            }

        } catch (RemoteException rmie) {
            // the remote objects may already be gone once monitoring has stopped
            if (rmie instanceof NoSuchObjectException && pause) {
                // After stopMonitoring the remote objects may already be unexported, so
                // NoSuchObjectException while paused ends the pulse silently. Any other
                // RemoteException stops monitoring and shows a connection error.
                return;
            }
            try {
                stopMonitoring();
            } catch (Exception ex) {
                cat.error(Strings.get("stats.mpan.cantstop"), ex);
            }
            // Any other Throwable is only logged, and the panel stays registered for later pulses.
            LisaGuiPanel.errorMsg(this, tit, Strings.get("stats.mpan.lostconnectionMsg"), rmie);
        } catch (Throwable tw) {
            // just in case
            cat.error(Strings.get("stats.mpan.pulseprob"), tw);
        }
    }
}
