package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GUI only<br>
 * Tracks the run and the metric controller(s)<br>
 * Pulses looking for new information from the server<br>
 * Client is to look to here for access to run and metric controller<br>
 */
public class MetricsInfoCache implements PulseCallback {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricsInfoCache");

    //
    // arguments to the constructor
    //
    private Coordinator c = null;

    //
    // the latest state fetched from the server
    //
    private int runStatus = 0;
    private MetricController mc = null;
    private List<MetricStatusInfo> msiList = null;
    private MetricData md = null;
    /**
     * Per-metric GUI data keyed by collector short name, so it outlives the replacement of
     * MetricStatusInfo objects on each merge.
     */
    private Map<String, Map<Object, Object>> msiAttribs = new HashMap<String, Map<Object, Object>>();
    private Pulse.PulseItem pi = null;
    private Set<MICListChangeListener> listChangeListeners = new HashSet<MICListChangeListener>();

    //
    // members to better handle dropped connections and control collection time
    //
    // 0 = no cutoff => leave us alone
    private long dataLatencyCutoff = 0;

    public MetricsInfoCache(Coordinator c) throws RemoteException {
        this(c, 1);
    }

    public MetricsInfoCache(Coordinator c, int initRefreshRate) throws RemoteException {
        this.c = c;
        this.mc = c.getMetricController();

        // Registered before the first refresh so the pulse item exists when refresh calls
        // updateSampleRate.
        pi = Pulse.addObject(this, initRefreshRate);
        refresh();
    }

    /**
     * change the refresh rate for this object
     */
    public void updateSampleRate(int sampleRate) {
        // Values below 1 are raised to 1 second so the pulse never gets a zero or negative
        // interval.
        if (sampleRate < 1) {
            sampleRate = 1;
        }
        pi.setInterval(sampleRate); // seconds
    }

    /**
     * Stub to match the Callback from the Pulse
     */
    public void pulse() {
        refresh();
    }

    /**
     * -1 means the controller rate has not been read yet; it is fetched and applied to the pulse
     * only on the first successful refresh.
     */
    private int sampleRate = -1;

    /**
     * External method to refresh the cached data.
     * This is how it changes from null to not null
     */
    public synchronized void refresh() {

        if (mc == null) {
            return;
        }

        // Example: status 3 seen at time T sets the cutoff to T + 4000, so pulses keep fetching
        // data for about four seconds and the first refresh after that removes this object from
        // the pulse.
        if (dataLatencyCutoff > 0 && dataLatencyCutoff < System.currentTimeMillis()) {
            // cutoff passed after the run finished
            stopMonitoring();
            return;
        }

        try {
            runStatus = c.getStatus();

            boolean updateSampleRate = false;

            if (mc != null) {

                if (sampleRate == -1) {
                    sampleRate = mc.getSampleRate();
                    updateSampleRate(sampleRate);
                }

                if (msiList == null) {
                    msiList = getMSIListWithContextClassLoader();
                } else {
                    mergeMetricStatusInfos(getMSIListWithContextClassLoader());
                }
                md = mc.getMetricData();

            }

            // handle dropped connections better
            if (runStatus == 3 && dataLatencyCutoff == 0) {
                // keep collecting for a short while so the final data can load
                dataLatencyCutoff = DATA_LATENCY_CUTOFF + System.currentTimeMillis();
            }

        } catch (RemoteException rex) {
            cat.debug("Looks like metric collection is done: " + rex.getMessage(), rex);
            Pulse.removeObject(this);
        } catch (Exception ex) {
            cat.info(Strings.get("stats.mic.ex"), ex);
            Pulse.removeObject(this);
        }
    }

    // ms latency after test stops
    // allow for final data load (graceful mode)
    private static final long DATA_LATENCY_CUTOFF = 4000;

    /**
     * Stops the monitoring of a run.
     */
    public void stopMonitoring() {
        Pulse.removeObject(this);
    }

    /**
     * Merge this collection with the existing collection to preserve the configuration of
     * each metric. This will add MetricStatusInfo object to the msiList if
     * it is not found and replace the old object (retaining graphing/collecting attributes).
     */
    private void mergeMetricStatusInfos(List<MetricStatusInfo> newMSIs) {

        for (MetricStatusInfo nmsi : newMSIs) {
            MetricStatusInfo old = findMatchingMSI(msiList, nmsi);
            if (old == null) { // we haven't seen this collector yet.
                msiList.add(nmsi);
            } else {
                nmsi.setCollecting(old.isCollecting());
                nmsi.setGraphing(old.isGraphing());
                nmsi.setInSummary(old.isInSummary());
                int index = msiList.indexOf(old);
                msiList.set(index, nmsi);
                mciListChanged();
            }
        }
    }

    /**
     * Searches the given list for the first MetricStatusInfo that matches the passed in lookFor object.
     * The matching occurs using MetricStatusInfo.equals(Object) method.
     * Returns null if no match is found.
     */
    public static MetricStatusInfo findMatchingMSI(List<MetricStatusInfo> msiList, MetricStatusInfo lookFor) {

        for (MetricStatusInfo msi : msiList) {
            if (msi.equals(lookFor)) {
                return msi;
            }
        }
        return null;
    }

    /**
     * Get the controller
     */
    public MetricController getController() {
        return mc;
    }

    /**
     * Get the MetricStatusInfo list if available, otherwise null
     */
    public List<MetricStatusInfo> getMSIList() {
        return msiList;
    }

    /**
     * The remote call deserializes MetricStatusInfo objects, so the environment class loader is
     * set as context loader for the call and the caller's loader is always restored afterwards.
     */
    private List<MetricStatusInfo> getMSIListWithContextClassLoader() throws RemoteException {
        Thread currentThread = Thread.currentThread();
        ClassLoader classLoader = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader(Environment.getClassLoader());
            return mc.getMSIList();
        } finally {
            currentThread.setContextClassLoader(classLoader);
        }
    }

    /**
     * Get the data object if available, otherwise null
     */
    public MetricData getMetricData() {
        return md;
    }

    /**
     * keep this a method call
     */
    public int getRunStatus() {
        return runStatus;
    }

    /**
     * Get the coordinator
     */
    public Coordinator getCoordinator() {
        return c;
    }

    /**
     * Save metric specific data
     */
    public void putMetricAttrib(MetricStatusInfo msi, Object key, Object value) {
        Map<Object, Object> map = getMSIMap(msi);
        map.put(key, value);
    }

    /**
     * Get metric specific data
     */
    public Object getMetricAttrib(MetricStatusInfo msi, Object key) {
        Map m = getMSIMap(msi);
        return m.get(key);
    }

    private Map<Object, Object> getMSIMap(MetricStatusInfo msi) {
        // Entries are never removed, so attributes stay with a short name even after its metric is
        // gone.
        String shortName = msi.getMetricCollector().getShortName();
        Map<Object, Object> map = msiAttribs.get(shortName);
        if (map != null) {
            return map;
        }

        map = new HashMap<Object, Object>();
        msiAttribs.put(shortName, map);
        return map;
    }

    public void addListChangeListener(MICListChangeListener listener) {
        listChangeListeners.add(listener);
    }

    private void mciListChanged() {
        for (MICListChangeListener listener : listChangeListeners) {
            listener.listChanged(this);
        }
    }
}
