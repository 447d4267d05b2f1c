package com.ca.sv.remote;

import com.ca.devtest.util.collections.FileBackedMap;
import com.ca.devtest.util.collections.PersistentMap;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleProcessorInfo;
import com.ca.sv.recorder.BundleProcessor;
import com.ca.sv.recorder.Recorder;
import com.ca.sv.recorder.Recording;
import com.ca.sv.vsbuilder.VSBuilderSession;
import com.ca.sv.vsbuilder.VSBuilderSessionCatalog;
import com.ca.sv.vsbuilder.VSBuilderSessionMarCreator;
import com.google.common.collect.Maps;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.VSTransaction;

import java.io.IOException;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.unmodifiableList;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toMap;

/**
 * This class implements VSBuilder
 */
public class VSBuilderImpl extends LisaServerObjectImpl implements VSBuilder {

    private static final Logger log = LoggerFactory.getLogger(VSBuilderImpl.class.getName());

    @NonNls
    private static final String RECORDERS_FILENAME = "recorders.vsk";

    private final VSBuilderSessionCatalog builderSessionCatalog;
    private ServiceName serviceName;
    private VSBundleCreator bundleCreator;
    private PersistentMap<String, Recorder> recorders;

    /**
     * Bundle processors live only in memory, unlike recorders, so none of them survive a restart;
     * the concurrent map lets remote calls add, read and remove entries at the same time.
     */
    private Map<String, BundleProcessor> bundleProcessors = new ConcurrentHashMap<String, BundleProcessor>();


    /**
     * VS Builder implementation
     *
     * @param vseServiceName the VSE service name
     * @param bundleCreator  the bundle creator
     * @throws java.rmi.RemoteException if an error occurs while communicating with the RMI interface
     */
    public VSBuilderImpl(ServiceName vseServiceName, VSBundleCreator bundleCreator) throws RemoteException {
        // The builder registers under a child of the VSE service name, so its name always derives
        // from the parent passed in; the parent itself is used for the catalog and the recorders
        // directory.
        this.serviceName = vseServiceName.makeServiceNameFromParent("vsBuilder");
        this.bundleCreator = bundleCreator;

        this.builderSessionCatalog = new VSBuilderSessionCatalog(vseServiceName);

        // Recorders are persisted to a file under the VSE recorders directory and held with soft
        // values, so an entry may be dropped from memory and rebuilt by the value loader on the
        // next access.
        this.recorders = FileBackedMap.<String, Recorder>builder().softValues()
                .valueLoader((k, r) -> {
                    // A reloaded recorder is rebuilt from its stored session key and its map key,
                    // and bound to whatever the catalog currently returns for that session key.
                    VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(r.getSessionKey());
                    return new Recorder(r.getSessionKey(), k, builderSession);
                })
                .build(Paths.get(Rules.getVseRecordersDirectory(vseServiceName).getPath(), RECORDERS_FILENAME));

        // restart recordings
        recorders.values().forEach(Recorder::beginRecording);

        // Registration comes last so the coordinator cannot reach this object before the catalog
        // and recorders are set up and restarted recordings are running.
        startup();
    }

    /**
     * Registers the listener with the coordinator.
     *
     * @throws java.rmi.RemoteException
     */
    private void startup() throws RemoteException {
        register();
    }

    /**
     * Deregisters the listener with the coordinator and shuts down the builder session catalog.
     *
     * @throws java.rmi.RemoteException
     */
    public final void shutdown() throws RemoteException {
        // Deregistering first stops new remote calls from arriving while the recorders store and
        // the session catalog are being shut down.
        deregister();
        recorders.openDataStoreOnDemand();
        builderSessionCatalog.shutdown();
    }

    /**
     * Satisfies the LisaServerObject interface. Returns the service name for
     * this object.
     *
     * @return the service name
     * @throws java.rmi.RemoteException
     */
    public ServiceName getServiceName() throws RemoteException {
        // The host is set on every call, so the returned name always carries the current local
        // host name.
        serviceName.setHost(NetConstants.getOurHostName());
        return serviceName;
    }

    /**
     * Creates a VSBuilderClient wrapper for the end user.
     *
     * @return a default client for this VSBuilder
     */
    @Override
    public VSBuilderClient getClient() throws RemoteException {
        // The client is built from getServiceName, so it always points at this host's builder.
        return new VSBuilderClient(getServiceName());
    }

    /**
     * Details of all of the known Builder Sessions.
     */
    public Map<String, LisaJSON> getBuilderSessions(PagedJsonListSpec spec) throws RemoteException {
        // The catalog returns a sorted map, so entries enter the paging spec in key order.
        SortedMap<String, VSBuilderSession> catalogEntryMap = this.builderSessionCatalog.getBuilderSessions();
        List<Map.Entry<String, LisaJSON>> entries = catalogEntryMap.entrySet().stream()
                .map(e -> Maps.immutableEntry(e.getKey(), e.getValue().getJSONConfig()))
                .collect(Collectors.toList());
        // The spec filters and pages on each session's JSON config, not on its key.
        entries = spec.apply(entries, Map.Entry::getValue);
        // A LinkedHashMap keeps the order the spec produced; the merge function keeps the later
        // value if a key repeats, and the result cannot be modified by the caller.
        return entries.stream()
                .collect(collectingAndThen(
                        toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v2, LinkedHashMap::new),
                        Collections::unmodifiableMap));
    }


    /**
     * Get count of all of the known Builder Sessions.
     */
    public int getBuilderSessionCount() throws RemoteException {
        // Counts every session in the catalog, without any filter or paging spec applied.
        return this.builderSessionCatalog.getBuilderSessions().size();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasBuilderSession(String sessionKey) throws RemoteException {
        return this.builderSessionCatalog.hasBuilderSession(sessionKey);
    }

    /**
     * Information relating to the Builder Session.
     */
    @Override
    public LisaJSON getBuilderSession(String sessionKey) throws RemoteException {
        // An unknown session key gives null rather than an exception.
        if (hasBuilderSession(sessionKey)) {
            VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
            return builderSession.getJSONConfig();
        }
        return null;
    }


    /**
     * Information relating to the Builder Session.
     */
    @Override
    public byte[] getBuilderSessionMAR(String sessionKey, boolean suppressRegen) throws RemoteException {
        // An unknown session key gives null, as does an archive that could not be generated.
        if (!hasBuilderSession(sessionKey)) {
            return null;
        }

        final VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        try {
            // The suppressRegen flag is passed through unchanged to the MAR creator.
            ModelArchive modelArchive = new VSBuilderSessionMarCreator(builderSession, suppressRegen)
                    .generateModelArchive();
            if (modelArchive == null) {
                return null;
            }
            return modelArchive.getBytes();
        } catch (IOException e) {
            log.error("An error occurred while generating MAR file", e);
            // IOException is logged and rethrown as a RemoteException so the remote caller sees
            // the cause.
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * update Service Image
     **/
    @Override
    public void updateServiceImage(String sessionKey, String siXML) throws RemoteException {
        // An unknown session key is ignored without any error.
        if (!hasBuilderSession(sessionKey)) {
            return;
        }
        final VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        try {
            // The MAR creator is built with suppressRegen set to true when only the service image
            // is updated.
            new VSBuilderSessionMarCreator(builderSession, true).updateServiceImage(siXML);
        } catch (IOException e) {
            log.error("An error occurred while update Service Image", e);
            throw new RemoteException(e.getMessage(), e);
        }
    }


    /**
     * Creates (or updates) a Builder Session using the the specified <code>sessionKey</code> and <code>sessionDetail</code>
     * If the session key exists, the session will be updated. Otherwise, the session will be created.
     */
    @Override
    public LisaJSON addOrUpdateBuilderSession(String sessionKey, LisaJSON sessionDetail) throws IOException {
        // The catalog decides whether to create or update; this method only returns the resulting
        // JSON config.
        final VSBuilderSession builderSession = this.builderSessionCatalog.addOrUpdateBuilderSession(sessionKey, sessionDetail);
        return builderSession.getJSONConfig();
    }


    /**
     * Creates a Builder Session for the specified <code>sessionKey</code> using the provided mar.
     */
    @Override
    public LisaJSON addBuilderSession(String sessionKey, byte[] sessionDetailMar) throws IOException {
        final VSBuilderSession builderSession = this.builderSessionCatalog.addBuilderSession(sessionKey, sessionDetailMar);
        return builderSession.getJSONConfig();
    }

    /**
     * Replace the data of a Builder Session with the data in the provided mar data.
     */
    public LisaJSON updateBuilderSession(String sessionKey, byte[] mar) throws IOException {
        final VSBuilderSession builderSession = this.builderSessionCatalog.updateBuilderSession(sessionKey, mar);
        return builderSession.getJSONConfig();
    }


    /**
     * Remove a Builder Session
     */
    @Override
    public void removeBuilderSession(String sessionKey) throws RemoteException {
        try {
            // stop any recorders who are pointing to this session
            this.recorders.entrySet().forEach(
                    (rec) -> {
                        // Recorders and bundle processors bound to the session are stopped before
                        // the session is removed from the catalog; recorders stay in the map, only
                        // stopped.
                        if (sessionKey.equals(rec.getValue().getSessionKey())) {
                            rec.getValue().stopRecording();
                        }
                    }
            );
            // stop any bundle processors who are pointing to this session
            this.bundleProcessors.entrySet().forEach(
                    (bundle) -> {
                        // Bundle processors are stopped but kept in the map, so they still show in
                        // getBundleProcessors after their session is gone.
                        if (sessionKey.equals(bundle.getValue().getStatus().getSessionKey())) {
                            bundle.getValue().stopProcessing();
                        }
                    }
            );
            this.builderSessionCatalog.removeBuilderSession(sessionKey);
        } catch (IOException e) {
            //TODO: return proper error message code
            log.error(e.getMessage(), e);
            // Only IOException is wrapped; the catalog's own failures reach the caller as a
            // RemoteException with a fixed message.
            throw new RemoteException("Failed while removing the Builder Session from the server.", e);
        }
    }

    /**
     * Get a list of Recorders
     */
    public Map<String, Recording> getRecordings() throws RemoteException {
        // Builds a fresh map of status snapshots, so a caller's changes never reach the stored
        // recorders.
        final Map<String, Recording> recorders = new HashMap<>();
        for (String key : this.recorders.keySet()) {
            recorders.put(key, this.recorders.get(key).getStatus());
        }
        return recorders;
    }

    /**
     * Start a recorder instance. Will throw if no Builder Session exists for the sessionKey
     */
    public Recording addRecording(String recordingKey, String sessionKey) throws IOException {
        // The session must exist before the recorder is stored, otherwise IllegalArgumentException
        // is thrown and nothing is stored.
        if (hasBuilderSession(sessionKey)) {
            final Recorder recorder = new Recorder(sessionKey, recordingKey, this.builderSessionCatalog.getBuilderSession(sessionKey));
            // Storing under an existing recording key stops the old recorder before replacing it.
            if (this.recorders.containsKey(recordingKey)) {
                this.recorders.get(recordingKey).stopRecording();
            }
            this.recorders.put(recordingKey, recorder);
            // The recorder is stored before it starts, so it is persisted even if it is never
            // stopped cleanly.
            recorder.beginRecording();
            return recorder.getStatus();
        }
        throw new IllegalArgumentException("No Builder Session exists for the sessionKey: " + sessionKey);
    }

    /**
     * true if the specified key is a running Recording. Running means *NOT* removed.
     *
     * @param recordingKey name of the recording
     */
    public boolean hasRecording(String recordingKey) throws RemoteException {
        // Any key still in the map counts, even a recorder stopped by removeBuilderSession.
        return this.recorders.containsKey(recordingKey);
    }

    /**
     * get the information for the specified Recording. Running means *NOT* removed.
     *
     * @param recordingKey name of the recording
     */
    public Recording getRecording(String recordingKey) throws RemoteException {
        // An unknown recording key gives null.
        if (this.recorders.containsKey(recordingKey)) {
            final Recorder recorder = this.recorders.get(recordingKey);
            return recorder.getStatus();
        }
        return null;
    }

    /**
     * Stops and removes the specified key. It does nothing if the specified key does not exist.
     *
     * @param recordingKey name of the recording
     */
    public void removeRecording(String recordingKey) throws RemoteException {
        if (this.recorders.containsKey(recordingKey)) {
            final Recorder recorder = this.recorders.get(recordingKey);
            // The recorder is stopped before removal so it is not left running after it leaves the
            // map.
            recorder.stopRecording();
            this.recorders.remove(recordingKey);
        }
    }


    /**
     * get a list of all of the running bundle processor instances.
     */
    public Map<String, BundleProcessorInfo> getBundleProcessors() throws RemoteException {
        // Returns status snapshots for every stored processor, including ones already stopped.
        return this.bundleProcessors.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getStatus()));
    }


    /**
     * Start a bundle processor instance. Will throw if no Builder Session exists for the sessionKey
     */
    @Override
    public BundleProcessorInfo addBundleProcessor(String processorKey, String sessionKey, String bundleKey) throws IOException {
        if (hasBuilderSession(sessionKey)) {
            VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
            // The session is bound to the bundle key before the processor is created, and this
            // binding stays even if loading the bundle fails.
            builderSession.setBundleId(bundleKey);
            Bundle bundle = this.bundleCreator.getBundle(bundleKey);
            final BundleProcessor processor = new BundleProcessor(processorKey, builderSession, bundle, sessionKey);
            // Storing under an existing processor key replaces the old processor without stopping
            // it.
            this.bundleProcessors.put(processorKey, processor);
            processor.startProcessing();
            return processor.getStatus();
        }
        throw new IllegalArgumentException("No Builder Session exists for the sessionKey: " + sessionKey);
    }

    /**
     * true if the specified key is a running bundle processor. Running means *NOT* removed.
     */
    public boolean hasBundleProcessor(String processorKey) throws RemoteException {
        return this.bundleProcessors.containsKey(processorKey);
    }

    /**
     * get the information for the specified BundleProcessor. Running means *NOT* removed.
     */
    @Override
    public BundleProcessorInfo getBundleProcessor(String processorKey) throws RemoteException {
        // An unknown processor key gives null.
        if (this.bundleProcessors.containsKey(processorKey)) {
            final BundleProcessor processor = this.bundleProcessors.get(processorKey);
            return processor.getStatus();
        }
        return null;
    }

    /**
     * Stops and removes the specified key. It does nothing if the specified key does not exist.
     */
    public void removeBundleProcessor(String processorKey) throws RemoteException {
        if (this.bundleProcessors.containsKey(processorKey)) {
            final BundleProcessor processor = this.bundleProcessors.get(processorKey);
            // The processor is stopped before removal so none keep running after they leave the
            // map.
            processor.stopProcessing();
            this.bundleProcessors.remove(processorKey);
        }
    }


    /**
     * Gets a list of transport protocols which have been created for a particular Session in the VS Builder.
     */
    @Override
    public List<VSProtocolJSON> getTransportProtocols(String sessionKey, PagedJsonListSpec spec) throws RemoteException {
        // From here on, a missing session is reported as IllegalArgumentException, not a null
        // result.
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        List<VSProtocolJSON> tphList = builderSession.getTransportProtocols();
        // The spec filters and pages on each protocol's JSON, and the result cannot be modified.
        return unmodifiableList(spec.apply(tphList, VSProtocolJSON::getJSON));
    }

    /**
     * Gets the number of transport protocols which have been created for a particular Session in the VS Builder.
     */
    @Override
    public int getTransportProtocolCount(String sessionKey) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        return builderSession.getTransportProtocolCount();
    }

    /**
     * Adds an VS Builder transport protocol for a particular Session in the VS Builder.
     *
     * @param transportProtocolToAdd The transport protocol to add.
     */
    @Override
    public int addTransportProtocol(String sessionKey, VSProtocolJSON transportProtocolToAdd) throws IOException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        return builderSession.addTransportProtocol(transportProtocolToAdd);
    }

    /**
     * Gets the VS Builder transport protocol for a particular Session in the VS Builder.
     */
    @Override
    public VSProtocolJSON getTransportProtocol(String sessionKey, int index) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        // The index is passed on without a range check here.
        return builderSession.getTransportProtocol(index);
    }

    /**
     * modify a transport protocol in this session.
     */
    @Override
    public VSProtocolJSON updateTransportProtocol(String sessionKey, int index, VSProtocolJSON transportProtocol)
            throws IOException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found " + sessionKey);
        }
        // checkElementIndex throws IndexOutOfBoundsException unless 0 <= index < count; with 3
        // protocols, index 3 fails.
        checkElementIndex(index, builderSession.getTransportProtocolCount());

        return builderSession.updateTransportProtocol(index, transportProtocol);
    }

    /**
     * Deletes an VS Builder transport protocol for a particular Session in the VS Builder.
     */
    @Override
    public void deleteTransportProtocol(String sessionKey, int index) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        // The index is passed on without a range check here.
        builderSession.removeTransportProtocol(index);
    }


    /**
     * Gets the raw transactions for a particular transport protocol.
     */
    public List<VSTransaction> getRawTransactions(String sessionKey, int tpIndex, PagedJsonListSpec spec) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());

        // only paging is applied to the transactions
        PagedJsonListSpec pager = PagedJsonListSpec.builder().forPage(spec.getOffset(), spec.getLimit()).build();
        List<VSTransaction> returnedTransactions = builderSession.getRawTransactions(tpIndex);
        // A null JSON extractor is passed since only paging is applied.
        return unmodifiableList(pager.apply(returnedTransactions, null));
    }

    /**
     * Gets the number of raw transactions for a particular transport protocol.
     */
    @Override
    public int getRawTransactionCount(String sessionKey, int tpIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());
        return builderSession.getRawTransactionCount(tpIndex);
    }

    public void clearTransactions(String sessionKey, int tpIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());
        // The transport protocol index is checked before the session's transactions are cleared.
        builderSession.clearTransactions(tpIndex);
    }

    /**
     * Gets a raw transaction for a particular transport protocol.
     */
    @Override
    public VSTransaction getRawTransaction(String sessionKey, int tpIndex, int transactionIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());

        // Only the transport protocol index is checked; the transaction index is passed on
        // unchecked.
        return builderSession.getRawTransaction(tpIndex, transactionIndex);
    }

    /**
     * Deletes a raw transaction
     */
    public void deleteRawTransaction(String sessionKey, int tpIndex, int transactionIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());

        // Only the transport protocol index is checked; the transaction index is passed on
        // unchecked.
        builderSession.deleteTransaction(tpIndex, transactionIndex);
    }


    /**
     * Gets a list of data protocols for a particular transport protocol.
     *
     * @param sessionKey The key to the Session in the VS Builder.
     */
    public List<VSProtocolJSON> getDataProtocols(String sessionKey,
                                                 int transportProtocolIndex,
                                                 PagedJsonListSpec spec) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }

        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());
        // The transport protocol index is checked before data protocols are read for it.
        List<VSProtocolJSON> dpList = builderSession.getDataProtocols(transportProtocolIndex);
        return unmodifiableList(spec.apply(dpList, VSProtocolJSON::getJSON));
    }

    /**
     * Gets a count of data protocols for a particular transport protocol.
     *
     * @param sessionKey The key to the Session in the VS Builder.
     */
    @Override
    public int getDataProtocolCount(String sessionKey, int transportProtocolIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }

        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());
        return builderSession.getDataProtocolCount(transportProtocolIndex);
    }

    /**
     * Adds a data protocol to the VS Builder for a particular transport protocol
     */
    @Override
    public int addDataProtocol(String sessionKey, int transportProtocolIndex, VSProtocolJSON dataProtocolToAdd)
            throws IOException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());

        // Only the transport protocol index is checked; the data protocol is added to that
        // protocol's list.
        return builderSession.addDataProtocol(transportProtocolIndex, dataProtocolToAdd);
    }

    /**
     * Update an existing data protocol.
     */
    @Override
    public VSProtocolJSON updateDataProtocol(String sessionKey, int transportProtocolIndex,
                                             int dataProtocolIndex, VSProtocolJSON updatedDataProtocol)
            throws IOException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }

        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());
        // The data protocol index is checked against the count for the selected transport
        // protocol, so the two checks must stay in this order.
        checkElementIndex(dataProtocolIndex, builderSession.getDataProtocolCount(transportProtocolIndex));

        return builderSession.updateDataProtocol(transportProtocolIndex, dataProtocolIndex, updatedDataProtocol);
    }

    /**
     * batch Update existing data protocols.
     */
    @Override
    public void updateDataProtocols(
            String sessionKey,
            int transportProtocolIndex,
            List<VSProtocolJSON> dataProtocols) throws IOException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }

        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());
        // checkNotNull throws NullPointerException for a null list; an empty list is passed on.
        checkNotNull(dataProtocols);

        builderSession.updateDataProtocols(transportProtocolIndex, dataProtocols);
    }

    /**
     * Gets a data protocol from the VS Builder for a particular transport protocol
     */
    @Override
    public VSProtocolJSON getDataProtocol(String sessionKey, int transportProtocolIndex, int dataProtocolIndex)
            throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());
        checkElementIndex(dataProtocolIndex, builderSession.getDataProtocolCount(transportProtocolIndex));

        return builderSession.getDataProtocol(transportProtocolIndex, dataProtocolIndex);
    }

    /**
     * Deletes a data protocol from the VS Builder for a particular transport protocol
     */
    @Override
    public void deleteDataProtocol(String sessionKey, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(transportProtocolIndex, builderSession.getTransportProtocolCount());
        checkElementIndex(dataProtocolIndex, builderSession.getDataProtocolCount(transportProtocolIndex));

        builderSession.removeDataProtocol(transportProtocolIndex, dataProtocolIndex);
    }


    public List<VSTransaction> getTransactionsFromDPH(String sessionKey, int tpIndex, int dpIndex, PagedJsonListSpec spec) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());
        checkElementIndex(dpIndex, builderSession.getDataProtocolCount(tpIndex));

        // only paging is applied to the transactions
        PagedJsonListSpec pager = PagedJsonListSpec.builder().forPage(spec.getOffset(), spec.getLimit()).build();
        List<VSTransaction> returnedTransactions = builderSession.getTransactionsFromDPH(tpIndex, dpIndex);
        return unmodifiableList(pager.apply(returnedTransactions, null));
    }

    public int getTransactionCountFromDPH(String sessionKey, int tpIndex, int dpIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found");
        }

        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());
        checkElementIndex(dpIndex, builderSession.getDataProtocolCount(tpIndex));
        // Returns the raw transaction count of the transport protocol; the data protocol index is
        // only range-checked.
        return builderSession.getRawTransactionCount(tpIndex);


    }

    /**
     * Gets a transaction as seen by a data protocol of a particular transport protocol
     */
    @Override
    public VSTransaction getTransactionFromDPH(String sessionKey, int tpIndex, int dpIndex, int transactionIndex) throws RemoteException {
        VSBuilderSession builderSession = this.builderSessionCatalog.getBuilderSession(sessionKey);
        if (builderSession == null) {
            throw new IllegalArgumentException("Session key not found" + sessionKey);
        }
        checkElementIndex(tpIndex, builderSession.getTransportProtocolCount());
        checkElementIndex(dpIndex, builderSession.getDataProtocolCount(tpIndex));

        // The transaction index is passed on unchecked; only the protocol indexes are
        // range-checked.
        return builderSession.getTransactionFromDPH(tpIndex, dpIndex, transactionIndex);
    }


}
