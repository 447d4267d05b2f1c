package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client object that mimics a Coordinator of LISA. This can be used just
 * like a normal coordinator but may be cast to a CoordinatorClient to get
 * access to valuable remote methods.
 **/
public abstract class CoordinatorClient extends ClientBase implements Coordinator {
    private static final long serialVersionUID = 1L;

    /**
     * Used to periodically refresh status data from the server. Value should be
     * higher than the normal loop time of the test itself otherwise checks will
     * be off.
     */
    public static final int STATUS_VALUE_REFRESH = StrUtil.safeIntValue(System.getProperty("lisa.net.coordstatrefresh"), 1000);

    private int refreshStatusInterval = STATUS_VALUE_REFRESH;

    /**
     * Tells if the status fetches from the server are cached or not. Default is
     * false.
     */
    private boolean cacheStatus;

    private String locator;

    /**
     * Stays null until it is known, either from the constructor or from the first getUniqueId
     * call.
     */
    private String stgUnique = null;

    /**
     * Cached status information. This allows more efficient calls locally.
     **/
    private transient AutoRefreshObject statusCache;

    /**
     * Again like status but caches the errorfired
     */
    private transient AutoRefreshObject hasErrorFiredCache;

    /**
     * Again like status but caches the error list size
     */
    private transient AutoRefreshObject errorListSizeCache;

    /**
     * This map contains the remote listener to event support object mapping.
     **/
    private transient HashMap<TestEventListener, RemoteEventConsumerSupport> listeners;

    public CoordinatorClient(BaseCoordinator forMe) throws RemoteException {
        setServiceName(forMe.getServiceName());
    }

    public CoordinatorClient(ServiceName parent, String stgUnique, String locator) {
        super();
        this.stgUnique = stgUnique;
        if (parent == null) {
            // Without a parent the unique id itself is taken as the full service URL. Otherwise
            // the name is derived from the parent's.
            setServiceName(stgUnique);
        } else {
            setServiceName(parent.makeServiceNameFromParent(stgUnique));
        }

        this.locator = locator;
    }

    public String getLocator() throws RemoteException {
        // The locator is fetched remotely once and then reused. A null remote answer triggers a
        // fetch again next time.
        if (locator == null) {
            locator = (String) invokeMethod("getLocator");
        }
        return locator;
    }

    public synchronized int getRefreshStatusInterval() {
        return refreshStatusInterval;
    }

    /**
     * Set how often we should refresh the status cache. This should be at a
     * period slightly higher than the parent test so the ui can share the same
     * data points. Values that are too low will cause inefficiencies in the
     * coordinators, especially when there are a lot of clients.
     **/
    public synchronized void setRefreshStatusInterval(int refreshStatusInterval) {
        this.refreshStatusInterval = refreshStatusInterval;
    }

    public boolean isCacheStatus() {
        return cacheStatus;
    }

    public void setCacheStatus(boolean cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    @Override
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    /**
     * Arranges to have a test event listener notified of test events the method
     * is listening for based on what TestEvents it filters on. A colocated
     * coordinator is used directly when available; otherwise a
     * RemoteEventConsumerSupport is created for the listener.
     * 
     * @param tel
     * @param eventsList The events that this TEL will receive events for
     **/
    @Override
    public synchronized void addTestEventListener(TestEventListener tel, int[] eventsList) throws RemoteException {
        // Look for colocated server to avoid making a proxy
        LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(getServiceName());
        // The map is transient and created lazily, so a deserialized client starts with no remote
        // listener bookkeeping.
        if (listeners == null) {
            listeners = new HashMap<TestEventListener, RemoteEventConsumerSupport>();
        }
        // A colocated coordinator receives the listener directly with no map entry, so a later
        // removeTestEventListener for it only logs a warning. ClientBase listeners are excluded
        // and always go through RemoteEventConsumerSupport.
        if (!(tel instanceof ClientBase) && colocatedServer != null) {
            if (cat.isDebugEnabled()) {
                cat.debug("Found a colocated server on " + this + " to handle TEL " + tel + " filter " + Arrays.toString(eventsList));
            }
            Coordinator c = (Coordinator) colocatedServer;
            c.addTestEventListener(tel, eventsList);
            return;
        }

        // Otherwise do remote calls w/ RemoteEventConsumerSupport
        RemoteEventConsumerSupport previous = listeners.get(tel);
        if (previous != null) {
            previous.destroy();
        }
        RemoteEventConsumerSupport recs = new RemoteEventConsumerSupport(this, eventsList, tel);
        // Adding the same listener again destroys the earlier support object and replaces its
        // entry.
        listeners.put(tel, recs);
    }

    /**
     * Remove the listener from treating the listener host this object is linked
     * to as a listener. If no such listener exists in this coordinator client,
     * a warning is logged and nothing else is done.
     **/
    @Override
    public synchronized void removeTestEventListener(TestEventListener tel) throws RemoteException {
        RemoteEventConsumerSupport recs = listeners == null ? null : listeners.get(tel);
        if (recs == null) {
            cat.warn("We didn't find a listener for remote events based on what we were given, possible memory or message leak: " + tel.toString());
            return;
        }
        // The support object is destroyed before the entry is removed, so remote deregistration
        // happens while the mapping still exists.
        recs.destroy();
        if (listeners != null) {
            listeners.remove(tel);
        }
    }

    /**
     * Sometimes a locator url will cause a listener to proxy itself from one
     * address to another. When we hook for a remote listener below, reg needs
     * to be talking to the right address, which may not be known on the other
     * end. So we let it tell us which url we should proxy with in order to make
     * this work more efficiently.
     **/
    @Override
    public String notifyOfRemoteEventListener(String listenerId, int[] eventsList) throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("notifyOfRemoteEventListener", //
                new String[] { String.class.getName(), int[].class.getName() }, //
                new Serializable[] { listenerId, eventsList } //
        );
        // A TestRunException returned by the coordinator is rethrown; any other result is cast to
        // String.
        throwTestRunException(o);
        return (String) o;
    }

    @Override
    public void updateRemoteEventListener(String listenerId, int[] eventsList) throws RemoteException {
        invokeMethod("updateRemoteEventListener", //
                new String[] { String.class.getName(), int[].class.getName() }, //
                new Serializable[] { listenerId, eventsList } //
        );
    }

    @Override
    public void removeRemoteEventListener(String listenerId) throws RemoteException {
        invokeMethod("removeRemoteEventListener", //
                new String[] { String.class.getName() }, //
                new Serializable[] { listenerId } //
        );
    }

    @Override
    public CoordinatorClient getParent() throws RemoteException {
        return (CoordinatorClient) invokeMethod("getParent");
    }

    public void setParent(CoordinatorClient parent) throws RemoteException {
        invokeMethod("setParent", //
                new String[] { CoordinatorClient.class.getName() }, //
                new Serializable[] { parent } //
        );
    }

    public void stageModelArchive(ModelArchive mar) throws RemoteException, com.obvelor.lisa.test.LisaException {
        Object o = invokeMethod("stageModelArchive", //
                new String[] { ModelArchive.class.getName() }, //
                new Serializable[] { mar } //
        );
        throwLisaException(o);
    }

    @Override
    public String getRunName() throws RemoteException {
        return (String) invokeMethod("getRunName");
    }

    @Override
    public synchronized String getUniqueId() throws RemoteException {
        if (stgUnique == null) {
            // Cached after the first fetch, under the instance lock so concurrent callers do not
            // both fetch it.
            stgUnique = (String) invokeMethod("getUniqueId");
        }
        return stgUnique;
    }

    public synchronized int getStatus() throws RemoteException {
        // When caching is off, every call is a remote round trip.
        if (!cacheStatus) {
            return ((Integer) invokeMethod("getStatus")).intValue();
        }
        if (statusCache == null) {
            // The factory captures the refresh interval at creation, so later calls to
            // setRefreshStatusInterval do not affect an existing cache. Failures are stored as
            // values so they can be rethrown to the caller.
            statusCache = new AutoRefreshObject(refreshStatusInterval, new AutoRefreshObject.Factory() {
                @Override
                public Object makeObject() {
                    try {
                        return invokeMethod("getStatus");
                    } catch (RemoteException rex) {
                        return rex;
                    }
                }
            });

        }
        // throw remote exception if we got one...

        Object o = statusCache.getObject();
        // A cached RemoteException is rethrown until the cache refreshes, so one failure can
        // repeat for up to one interval.
        if (o instanceof RemoteException) {
            throw (RemoteException) o;
        }
        return ((Integer) o).intValue();
    }

    public RunInfo getRunInfo() throws RemoteException {
        return (RunInfo) invokeMethod("getRunInfo");
    }

    @Override
    public CoordinatorServerClient getCoordinatorServer() throws RemoteException {
        return (CoordinatorServerClient) invokeMethod("getCoordinatorServer");
    }

    @Override
    public ParameterList getDefaultReportHistoryParameters() throws RemoteException {
        return (ParameterList) invokeMethod("getDefaultReportHistoryParameters");
    }

    @Override
    public MetricControllerClient getMetricController() throws RemoteException {
        return (MetricControllerClient) invokeMethod("getMetricController");
    }

    public void startTest() throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("startTest");
        throwTestRunException(o);
    }

    public long getStartTime() throws RemoteException {
        Object o = invokeMethod("getStartTime");
        return ((Long) o).longValue();
    }

    public long getEstimatedEndTime() throws RemoteException {
        Object o = invokeMethod("getEstimatedEndTime");
        return ((Long) o).longValue();
    }

    @Override
    public long getActualTestTime() throws RemoteException {
        Object o = invokeMethod("getActualTestTime");
        return ((Long) o).longValue();
    }

    @Override
    public TestRunInfo getTestStats() throws RemoteException {
        return (TestRunInfo) invokeMethod("getTestStats");
    }

    public StatKeeper getStats() throws RemoteException {
        return (StatKeeper) invokeMethod("getStats");
    }

    public StatKeeper getFinalStats(String uid) throws RemoteException {
        return (StatKeeper) invokeMethod("getFinalStats", //
                new String[] { String.class.getName() }, //
                new Serializable[] { uid } //
        );
    }

    public synchronized boolean hasTestErrorFired() throws RemoteException {
        if (hasErrorFiredCache == null) {
            // Unlike getStatus, this value is always cached whatever cacheStatus is set to.
            hasErrorFiredCache = new AutoRefreshObject(refreshStatusInterval, new AutoRefreshObject.Factory() {
                @Override
                public Object makeObject() {
                    try {
                        return invokeMethod("hasTestErrorFired");
                    } catch (RemoteException rex) {
                        return rex;
                    }
                }
            });

        }
        // throw remote exception if we got one...

        Object o = hasErrorFiredCache.getObject();
        if (o instanceof RemoteException) {
            throw (RemoteException) o;
        }
        return ((Boolean) o).booleanValue();
    }

    public List<TestEvent> getErrorEvents() throws RemoteException {
        return (List<TestEvent>) invokeMethod("getErrorEvents");
    }

    public synchronized int getErrorEventListSize() throws RemoteException {
        if (errorListSizeCache == null) {
            // Always cached, the same as hasTestErrorFired, with failures held as values until the
            // next refresh.
            errorListSizeCache = new AutoRefreshObject(refreshStatusInterval, new AutoRefreshObject.Factory() {
                @Override
                public Object makeObject() {
                    try {
                        return invokeMethod("getErrorEventListSize");
                    } catch (RemoteException rex) {
                        return rex;
                    }
                }
            });

        }
        // throw remote exception if we got one...

        Object o = errorListSizeCache.getObject();
        if (o instanceof RemoteException) {
            throw (RemoteException) o;
        }
        return ((Integer) o).intValue();
    }

    public String makeMessageFromErrorEvents() throws RemoteException {
        return (String) invokeMethod("makeMessageFromErrorEvents");
    }

    @Override
    public void endTest(boolean immediately) throws RemoteException {
        // Sent without waiting, so the test may still be running when this returns, and ordering
        // with other async events is not guaranteed.
        invokeMethodAsync("endTest", //
                new String[] { Boolean.TYPE.getName() }, //
                new Serializable[] { Boolean.valueOf(immediately) } //
        );
    }

    public void endTest(boolean force, boolean waitForData) throws RemoteException {
        invokeMethodAsync("endTest", //
                new String[] { Boolean.TYPE.getName(), Boolean.TYPE.getName() }, //
                new Serializable[] { Boolean.valueOf(force), Boolean.valueOf(waitForData) } //
        );
    }

    public void setRunName(String runName) throws RemoteException {
        invokeMethod("setRunName", //
                new String[] { String.class.getName() }, //
                new Serializable[] { runName } //
        );
    }

    public void fireTestEvent(TestEvent ev) throws RemoteException {
        invokeMethodAsync("fireTestEvent", //
                new String[] { TestEvent.class.getName() }, //
                new Serializable[] { ev } //
        );
    }

    /**
     * Fire off multiple test events at once. The more of these we group
     * together, the more efficiency there will be on the network. Use this when
     * rapidly firing multiple events that can be grouped together, if
     * appropriate.
     **/
    @Override
    public void fireTestEvents(TestEvent[] ev) throws RemoteException {
        invokeMethodAsync("fireTestEvents", //
                new String[] { TestEvent[].class.getName() }, //
                new Serializable[] { ev } //
        );
    }

    public void raiseException(com.obvelor.lisa.test.TestRunException ex) throws RemoteException {
        invokeMethodAsync("raiseException", //
                new String[] { com.obvelor.lisa.test.TestRunException.class.getName() }, //
                new Serializable[] { ex } //
        );
    }

    /**
     * This needs to be called when the stub is no longer needed. This can be
     * caused by end of test, connection loss, shutdown of UI or any other time
     * it is decided that the test is no longer being watched. Without this, the
     * server may keep attempting updates to a client that isn't there. Once
     * destroyed, the only way to get a stub that is usable again is to ask the
     * coordinator for one again.
     **/
    @Override
    public void destroy() throws RemoteException {
        // Async, so a failure to reach the server is not reported to the caller; on the colocated
        // path it is only logged.
        invokeMethodAsync("destroy");
    }

    public List<?> getCurrentTests() throws RemoteException {
        return (List<?>) invokeMethod("getCurrentTests");
    }

    public List<?> getAllTests() throws RemoteException {
        return (List<?>) invokeMethod("getAllTests");
    }

    @Override
    public com.obvelor.lisa.test.IDataSetManager getDataSetManager() throws RemoteException {
        return (com.obvelor.lisa.test.IDataSetManager) invokeMethod("getDataSetManager");
    }

    @Override
    public Map<String, com.obvelor.lisa.test.DataSet> getDataSets() throws RemoteException {
        return (Map<String, com.obvelor.lisa.test.DataSet>) invokeMethod("getDataSets");
    }

    public void registerSyncPoint(String name) throws RemoteException {
        invokeMethodAsync("registerSyncPoint", //
                new String[] { String.class.getName() }, //
                new Serializable[] { name } //
        );
    }

    public void waitForSyncPoint(String name, long howLongMillis) throws RemoteException {
        long savedTimeout = getTimeout();
        try {
            // The RPC timeout must outlast the server-side wait. One extra second gives the reply
            // time to arrive, and a non-positive wait means waiting with no client timeout.
            if (howLongMillis > 0) {
                setTimeout(howLongMillis + 1000);
            } else {
                setTimeout(Long.MAX_VALUE);
            }
            invokeMethod("waitForSyncPoint", //
                    new String[] { String.class.getName(), Long.TYPE.getName() }, //
                    new Serializable[] { name, Long.valueOf(howLongMillis) } //
            );
        } finally {
            // Restored in finally so a failed or timed-out wait does not leave the long timeout on
            // this shared client. Concurrent callers still see each other's temporary value.
            setTimeout(savedTimeout);
        }
    }

    public ModelArchive getModelArchive() throws RemoteException {
        return (ModelArchive) invokeMethod("getModelArchive");
    }

    public void configureForLoadTest() throws RemoteException {
        invokeMethod("configureForLoadTest");
    }

    @Override
    public boolean isLoadTesting() throws RemoteException {
        return ((Boolean) invokeMethod("isLoadTesting")).booleanValue();
    }
}
