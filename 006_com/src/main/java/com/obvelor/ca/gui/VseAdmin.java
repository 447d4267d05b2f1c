package com.obvelor.ca.gui;

import com.ca.sv.remote.VSBuilder;
import com.ca.sv.remote.VSBundleCreator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VSCatalogEntry;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceCoordinator;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingImportResult;
import com.obvelor.lisa.vse.VSRecordingStatus;
import com.obvelor.lisa.vse.VSRecordingTransportProtocol;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.lisa.vse.dashboard.TrackingSource;
import com.obvelor.lisa.vse.dashboard.TrackingSourceImpl;
import com.obvelor.lisa.vse.stateful.tracking.TrackingStorage;
import com.obvelor.util.ConcurrentReferenceHashMap;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class giving low-level access to VSMs running locally without the need for VSE
 */
public class VseAdmin {

    /** Logger for exceptions thrown by this class */
    private static final Log LOGGER = LogFactory.getLog(VseAdmin.class);

    /** Stub for VSE so that VSMs can be registered */
    private static final VirtualServiceEnvironmentStub stub = new VirtualServiceEnvironmentStub();



    /**
     * Stage the VSM and wait for it to be in a ready state<br/> Use this method sparingly, as it contains a blocking lock up on the AWT event queue.
     *
     * @param tr the scenario's test registry
     * @param mar the VSM to stage
     * @return a Coordinator object used to access the newly started VSM
     *
     * @throws RemoteException if something goes wrong while communication with the VSM
     * @throws com.obvelor.lisa.test.TestDefException if something goes wrong while communication with the VSM
     * @throws java.lang.Exception if something goes wrong while communication with the VSM
     */
    public static Coordinator stageLocalVse(final TestRegistry tr, final ModelArchive mar) throws RemoteException,
                                                                                                  TestDefException,
                                                                                                  Exception {
        // A null execution mode is passed on unchanged to the service.
        return stageLocalVse(tr, mar, null);
    }

    /**
     * Stage the VSM and wait for it to be in a ready state<br/> Use this method sparingly, as it contains a blocking lock up on the AWT event queue.
     *
     * @param tr the scenario's test registry
     * @param mar the VSM to stage
     * @param executionMode the mode to execute the vsm
     * @return a Coordinator object used to access the newly started VSM
     *
     * @throws RemoteException if something goes wrong while communication with the VSM
     * @throws com.obvelor.lisa.test.TestDefException if something goes wrong while communication with the VSM
     * @throws java.lang.Exception if something goes wrong while communication with the VSM
     */
    public static Coordinator stageLocalVse(final TestRegistry tr,
                                            final ModelArchive mar,
                                            final ExecutionMode executionMode) throws RemoteException,
                                                                                      TestDefException, Exception {
        // Only archives of the virtual-service type can be staged. Any other type is rejected
        // before the dialog opens.
        ModelArchiveInfo marInfo = mar.getMARInfo();
        if (marInfo.getType() != ModelArchiveInfoType.VIRTUAL_SERVICE) {
            throw new IllegalArgumentException(ModuleVSE.resources
                                                              .get("autogen.coordinator.VirtualServiceEnvironmentImpl.str.22"));
        }
        // Capacity one is enough because the callback adds exactly one coordinator per call.
        // take() below blocks until that coordinator has been added.
        final BlockingQueue<Coordinator> result = new LinkedBlockingQueue<Coordinator>(1);
        try {
            LisaGuiPanel.doProcessingDialog(LisaFrame.title, LisaFrame.getMe(),
                "Staging Virtual Service",
                new ProcessingCallback() {
                    // Runs the staging through the processing dialog, so the GUI stays blocked
                    // until the VSM has been staged or staging has failed.
                    public void doCallback(Object o) throws Throwable {
                        Coordinator c = stageVsmLocally(mar, executionMode);
                        result.add(c);
                    }
                });
        } catch (Exception ex) {
            // Exceptions are rethrown unchanged so that RemoteException and TestDefException reach
            // the caller with their own types.
            throw ex;
        } catch (Throwable tw) {
            // Only non-Exception throwables, such as Errors raised inside the callback, reach
            // here. They are wrapped so the caller sees a TestDefException with the original as
            // its cause.
            throw new TestDefException(tw.getMessage(), tw);
        }
        // Blocks until the staging callback has put its coordinator in the queue. If the callback
        // never adds one, this call does not return.
        return result.take();
    }

    /** Map from Coordinator to the underlying Virtual Service that it is communicating with */
    private static final ConcurrentReferenceHashMap<Coordinator, VirtualServiceImpl> coordinatorToService =
                                                                                                            new ConcurrentReferenceHashMap<Coordinator, VirtualServiceImpl>();

    /** Map from Coordinator to the corresponding TrackingSource (for displaying dashboard) */
    private static final ConcurrentReferenceHashMap<Coordinator, TrackingSource> coordinatorToTrackingSource =
                                                                                                                    new ConcurrentReferenceHashMap<Coordinator, TrackingSource>();

    /**
     * Start a VSM and return the Coordinator object with which to monitor it
     *
     * @param mar the VSM object to start
     * @return the coordinator object used to access the VSM
     * @throws com.obvelor.lisa.test.LisaException if the VSM did not stage correctly
     * @throws java.rmi.RemoteException if something goes wrong with RMI
     */
    public static Coordinator stageVsmLocally(ModelArchive mar) throws LisaException, RemoteException {
        // A null execution mode is passed on unchanged to the service.
        return stageVsmLocally(mar, null);
    }

    /**
     * Start a VSM and return the Coordinator object with which to monitor it
     *
     * @param executionMode the mode to execute the vsm
     * @param mar the VSM object to start
     * @return the coordinator object used to access the VSM
     * @throws com.obvelor.lisa.test.LisaException if the VSM did not stage correctly
     * @throws java.rmi.RemoteException if something goes wrong with RMI
     */
    public static Coordinator stageVsmLocally(ModelArchive mar,
                                              ExecutionMode executionMode) throws LisaException, RemoteException {
        ModelArchiveInfo marInfo = mar.getMARInfo();
        String name = marInfo.getDisplayName();
        VSCatalogEntry entry = new VSCatalogEntry(name, mar);
        // Auto restart is turned off for a locally staged VSM.
        entry.setAutoRestartEnabled(false);
        // The stub service is bound to the shared environment stub and does not register metrics.
        VirtualServiceImpl service = new VirtualServiceStub(name, entry);
        service.setExecutionMode(executionMode);
        // Prepares the service before its raw coordinator is taken, so the coordinator returned
        // belongs to the service as prepared for this run.
        service.prepareToRunAgain();
        VirtualServiceCoordinator coordinator = service.getRawCoordinator();
        // Registering the service here is what lets getTrackingSourceForVse and shutDownLocalVsm
        // find it. A coordinator that is not in this map gets no tracking source and is only
        // destroyed on shutdown.
        coordinatorToService.put(coordinator, service);
        return coordinator;
    }

    /**
     * Get the tracking source object for accessing stateful information. If one has already been created, return it, otherwise create one newly.
     * @param coordinator the coordinator for the service of interest
     * @return the tracking source object for accessing the stateful information for the VSM
     */
    public static TrackingSource getTrackingSourceForVse(Coordinator coordinator) {
        // Check and insert run under one lock so that concurrent callers for the same coordinator
        // share a single tracking source instead of each creating one.
        synchronized (coordinatorToTrackingSource) {
            TrackingSource trackingSource = coordinatorToTrackingSource.get(coordinator);
            if (trackingSource != null)
                return trackingSource; // already created, return it
            VirtualServiceImpl service = coordinatorToService.get(coordinator);
            if (service != null) {
                try {
                    // The register and deregister overrides do nothing, so the tracking source
                    // never registers anywhere remotely. This is why the RemoteException below is
                    // not expected in practice.
                    trackingSource = new TrackingSourceImpl(service) {
                        @Override
                        protected void register() throws RemoteException {
                        }

                        @Override
                        protected void deregister() throws RemoteException {
                        }

                        @Override
                        protected void deregister(boolean doItNow) throws RemoteException {
                        }
                    };
                } catch (RemoteException e1) {
                    // wont happen with the overridden methods
                }
                // Caches the source so that later calls return the same instance and
                // shutDownLocalVsm can destroy it.
                coordinatorToTrackingSource.put(coordinator, trackingSource);
                return trackingSource;
            }
            // no service for that coordinator
            return null;
        }
    }

    /**
     * Shutdown the (local) VSM represented by the provided Coordinator.  <strong>If no local VSM is known for this Coordinator then the Coordinator itself is destroyed</strong>
     *
     * @param coordinator the coordinator of the VSM to shut down
     * @throws java.rmi.RemoteException if something goes wrong when attempting to shutdown the VSM
     */
    public static void shutDownLocalVsm(Coordinator coordinator) throws RemoteException {
        // Removing the entry first means a second shutdown of the same coordinator takes the null
        // branch and destroys only the coordinator.
        VirtualServiceImpl service = coordinatorToService.remove(coordinator);
        if (service == null) {
            // Reached when the coordinator was not staged through this class, or has already been
            // shut down.
            coordinator.destroy();
            return;
        }
        try {
            service.destroy();
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            // Other exceptions are wrapped so that callers only need to handle RemoteException.
            throw new RemoteException(e.getMessage(), e);
        } finally {
            // Tracking cleanup runs whether or not destroying the service succeeded.
            try {
                TrackingSource trackingSource = coordinatorToTrackingSource.remove(coordinator);
                if (trackingSource != null)
                    trackingSource.destroy();
                // On the stub, getTrackingStorage creates the storage if none exists yet, so this
                // call can create a tracking file only to destroy it straight away.
                TrackingStorage storage = service.getTrackingStorage();
                if (storage != null)
                    storage.destroy();
            } catch (RemoteException ignored) {
            }
        }
    }






    /**
     * VirtualService stub. We override the getTrackingStorage() method so that we can provide access to the stateful server information of the VSM running locally. No other remote methods
     * should be executed on this object (hence the call to registerMetrics() has also been overridden).
     */
    private static class VirtualServiceStub extends VirtualServiceImpl {

        /** The object for accessing the stateful server information */
        private TrackingStorage trackingStorage;

        /**
         * Constructor matching VirtualServiceImpl to provide access to protected constructor
         * @param name the name for the VirtualService
         * @param entry the catalog entry for getting to the actual VSM
         * @throws com.obvelor.lisa.test.LisaException if this component could not be constructed
         * @throws java.rmi.RemoteException if there is an issue with serving as an RMI object
         */
        public VirtualServiceStub(String name, VSCatalogEntry entry) throws LisaException, RemoteException {
            // Every stub service shares the same environment stub, which answers only getName,
            // getServiceName and getLabName.
            super(name, stub, entry);
        }

        /**
         * Do nothing instead of registering with the parent VSE
         * @throws java.rmi.RemoteException if there is an issue with serving as an RMI object
         */
        @Override protected void registerMetrics() throws RemoteException {
            // do nothing
        }

        /**
         * Get the object for getting stateful server information, creating it if necessary
         * {@inheritDoc}
         */
        @Override public synchronized TrackingStorage getTrackingStorage() {
            if (trackingStorage == null) {
                try {
                    File tempDir = Environment.getTempDir();
                    File trackingDir = new File(tempDir, "tracking");
                    // If the tracking directory neither exists nor can be created, no storage is
                    // built and null is returned.
                    if (trackingDir.exists() || trackingDir.mkdirs()) {
                        String name = getName();
                        // Picks the first file name not already taken. For example, with name
                        // "Orders", the candidates are Orders.tracking, then Orders1.tracking,
                        // then Orders2.tracking, and so on. The loop ends only when it finds a
                        // free name.
                        for (int i = 0;; i++) {
                            File trackingFile = new File(trackingDir, (i == 0 ? name : name + i) + ".tracking");
                            if (!trackingFile.exists()) {
                                trackingStorage = new TrackingStorage(trackingFile);
                                break;
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // A failure to create the storage is logged, trackingStorage stays null, and
                    // the next call tries again.
                    LOGGER.error(e.getMessage(), e);
                }
            }
            // May be null when the directory could not be created or the storage could not be
            // built.
            return trackingStorage;
        }
    }

    /**
     * VirtualServiceEnvironment stub.  The majority of methods are irrelevant for a local VSM and should not be called.  It also throws an unsupported exception for the same reason.
     */
    private static class VirtualServiceEnvironmentStub implements VirtualServiceEnvironment {
        /** {@inheritDoc} */
        @Override
        public String getName() throws RemoteException {
            // Fixed name, since no real environment stands behind the stub.
            return "VSE";
        }

        /** {@inheritDoc} */
        @Override
        public ServiceName getServiceName() throws RemoteException {
            // Fixed service name reported for the local stub environment.
            return new ServiceName("tcp", "localhost", 2011, "VSE");
        }

        /** {@inheritDoc} */
        @Override
        public Set<String> getServiceNames() throws RemoteException {
            // This and the other unsupported methods fail at once, so any path that needs a real
            // environment surfaces immediately and never quietly gets empty data.
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Set<String> getGroupTags() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Map<String, VirtualServiceCoordClient> getServices() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Map<String, VSRecordingStatus> getRecordingInfo() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSRecordingDetails getRecordingDetails(String recordingName) throws IOException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Collection<VSRecordingDetails> getRecordingDetails() throws IOException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void setRecordingDetails(String recordingName, VSRecordingDetails details) throws IllegalArgumentException, IOException,
                                                                                                 RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public VirtualService getService(String name) throws IllegalArgumentException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public ModelArchive getModelArchive(String name) throws RemoteException, IllegalArgumentException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public void addService(ModelArchive archive) throws Exception {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public void updateService(ModelArchive archive) throws IllegalArgumentException, RemoteException, Exception {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public void removeService(String name) throws IllegalArgumentException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public String addRecording(VSRecordingDetails details) throws IllegalArgumentException, RemoteException, Exception {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSRecordingDetails addRecording(ModelArchive mar) throws RemoteException, IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSRecordingDetails removeRecording(String name) throws IllegalStateException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public void startService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public void stopService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void stopEnvironment() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public long getRollingTransactionCount() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public long getLifetimeTransactionCount() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void setExecutionMode(String name, ExecutionMode mode) throws IllegalArgumentException, IllegalStateException,
                                                                             TestDefException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public long getDeleteCyclePeriod() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public long getDeleteDataAge() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void configureDeleteSweepThread(long deleteCyclePeriod, long deleteDataAge) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public int getStatus() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public String getStatusDescription() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public boolean canDeployResource(URI resourceUri) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Collection<VSRecordingTransportProtocol> getRecordingTransportProtocols() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void startRecordingSession(String vrsName) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public List<DataProtocolConfig> getRecordingRequestDataProtocols(boolean forEditor) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public List<DataProtocolConfig> getRecordingResponseDataProtocols(boolean forEditor) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void stopRecordingSession(String vrsName) throws RemoteException, FileNotFoundException, Exception {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Collection<PeriodicMetricDTO> getPeriodicMetric(String vseName, String serviceName, String metricName, Date startDate,
                                                               Date endDate) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public Collection<TransactionCountsDTO> getTransactionCounts(String vseName, String serviceName, String metricName, Date startDate,
                                                                     Date endDate) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public int getPort() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public String getLabName() throws RemoteException {
            // Fixed lab name reported for locally staged services.
            return "local";
        }

        /** {@inheritDoc} */
        public List<InetAddress> getInetAddresses() throws RemoteException, SocketException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public List<VSRecordedTransaction> getTransactionList(String recordingId, Integer startTxn, Integer txnCount,
                                                              boolean applyDPH) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public List<VSRecordedTransaction> getTransactionList(String recordingId, Integer startTxn, Integer txnCount,
                                                              boolean applyDPH, Integer numRequestDPHToApply,
                                                              Integer numResponseDPHToApply) throws IOException {
            throw new UnsupportedOperationException();
        }


        /** {@inheritDoc} */
        public VSRecordedTransaction getTransaction(String recordingId,
                                                    Integer transactionId,
                                                    boolean applyDPH) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSRecordedTransaction getTransaction(String recordingId, Integer transactionId, Integer numRequestDPHToApply,
                                                    Integer numResponseDPHToApply) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public List<VSRecordedTransaction> clearTransactionList(String recordingId) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public ModelArchive finishRecordingSession(String recordingId, boolean preserveImage) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        @Override
        public void setPerformanceVSE(boolean performance) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public boolean isPerformanceVSE() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public DataProtocolConfig getAppliedDataProtocol(String recordingId, String dpId) throws IOException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public DataProtocolConfig updateAppliedDataProtocol(String recordingId, String dpId,
                                                            DataProtocolConfig updatedConfig) throws IOException, RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public DataProtocolConfig lookupDataProtocolConfig(String recordingId, String dpId) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public List<VSRecordedTransaction> getODPTransactionList(String sessionId, Integer offset, Integer limit) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public List<VSRecordedTransaction> getODPClusterList(String sessionId, Integer numClusters) throws IOException {
            throw new UnsupportedOperationException();
        }

        public List<VSRecordedTransaction> getODPClusterTransactionList(String sessionId, String clusterId, Integer offset,
                                                                        Integer limit) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSRecordedTransaction getODPTransaction(String sessionId, String transactionId) throws IOException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSBundleCreator getVSBundleCreator() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSBuilder getVSBuilder() throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public VSRecordingImportResult addBundleTransactionsToRecordingSession(String recordingId, String bundleId) throws IllegalArgumentException,
                                                                                                                          RemoteException,
                                                                                                                          FileNotFoundException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public void addBundleToRecordingSession(String recordingId, String bundleId) throws RemoteException {
            throw new UnsupportedOperationException();
        }

        /** {@inheritDoc} */
        public <T> T adaptTo(Class<T> adapterType) {
            throw new UnsupportedOperationException();
        }


        public ClientBase getClient() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public Map<String, Number> getMetrics() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public Map<String, Number> getMetrics(int lastx_minutes) throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public boolean monitorAlert() throws Exception {
            throw new UnsupportedOperationException();
        }


        public void serviceStop() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public void serviceReset() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public String serviceStatus() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public StatisticsData getPerformanceStats() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public String dumpThreads(String tag) throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public String dumpHeap(String tag) throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public String gc() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public byte[] getDiagnosticZip() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public ServiceName getRegistry() throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public void pushLogging(String newlog4jLogLevel) throws RemoteException {
            throw new UnsupportedOperationException();
        }


        public void popLogging() throws RemoteException, EmptyStackException {
            throw new UnsupportedOperationException();
        }


        public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException, UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }
}
