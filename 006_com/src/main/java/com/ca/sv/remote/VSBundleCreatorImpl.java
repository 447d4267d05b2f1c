/*
 * Serves remote calls that manage virtual-service bundles, the live recorders that capture traffic
 * into them, and the input containers and processors that turn uploaded content into bundle
 * transactions. Bundle, transaction and response calls go to a BundleManager that is fetched on
 * each call for the VSE bundles directory, and most of them turn IOException into RemoteException.
 * Recorders live in a file-backed map keyed by recording id and guarded by a read-write lock; the
 * constructor reloads them and either restarts them or, in L2W mode, drops them. Input container
 * and processor calls go through a TransactionInputService whose providers resolve per-bundle
 * directories and bind processors to a bundle. Call startup to register the object; shutdown
 * deregisters it, stops every recorder and releases MapDB resources.
 */
package com.ca.sv.remote;

import com.ca.devtest.util.collections.FileBackedMap;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleManager;
import com.ca.sv.bundle.BundleManagerMapdbImpl;
import com.ca.sv.bundle.BundleRecorderTransport;
import com.ca.sv.bundle.BundleRecording;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.BundleTransportProtocol;
import com.ca.sv.transbundle.BundleTransListener;
import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.TransactionInputService;
import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.inputcontainer.InputContainer;
import com.ca.sv.transbundle.inputcontainer.InputContainerProvider;
import com.ca.sv.transbundle.inputcontainer.file.FileBasedInputContainer;
import com.ca.sv.transbundle.inputprocessor.InputProcessor;
import com.ca.sv.transbundle.inputprocessor.InputProcessorProvider;
import com.ca.sv.transbundle.inputprocessor.InputProcessorStatus;
import com.ca.sv.transbundle.inputprocessor.dto.InputContainerDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputContainerDTOImpl;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorDTOImpl;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusDTOImpl;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusEnumDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTOImpl;
import com.ca.sv.transbundle.inputprocessor.dto.TransactionInfoDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransactionInfoDTOImpl;
import com.ca.sv.transbundle.strategy.DefaultSpecContentFactory;
import com.ca.sv.transbundle.strategy.DefaultSpecStrategy;
import com.ca.sv.transbundle.strategy.StrategyContainer;
import com.ca.sv.transbundle.strategy.StrategyContainerImpl;
import com.ca.sv.transbundle.strategy.TransSourceInfo;
import com.ca.sv.transbundle.strategy.rrpair.RRPairStrategy;
import com.ca.sv.transbundle.strategy.swagger.SwaggerSpecAnalyzer;
import com.ca.sv.transbundle.strategy.wsdl.WsdlSpecAnalyzer;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.GUID;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage paths for the bundle manager, the recorders file and the input containers all come from
 * one directory, getVseBundlesDirectory.
 */
public class VSBundleCreatorImpl extends LisaServerObjectImpl implements VSBundleCreator {


    private static final Logger log = LoggerFactory.getLogger(VSBundleCreatorImpl.class.getName());
    @NonNls
    private static final String INPUT_CONTAINER_DIR = "inputContainer";
    @NonNls
    private static final String RECORDERS_FILENAME = "recorders.vsk";
    private ServiceName parentVseServiceName;
    private ServiceName serviceName;
    private TransactionInputService transactionInputService;
    /**
     * Holds three strategies: RR pairs, WSDL specs and Swagger specs. The same instance is shared
     * by every input container and processor that the providers in getTransactionInputService
     * build. As a field initializer it is set before the constructor body runs.
     */
    private StrategyContainer strategyContainer = new StrategyContainerImpl(new RRPairStrategy(), new DefaultSpecStrategy(new DefaultSpecContentFactory(), new WsdlSpecAnalyzer()), new DefaultSpecStrategy(new DefaultSpecContentFactory(), new SwaggerSpecAnalyzer()));
    /**
     * Maps recording id (a GUID from startRecording, or the persisted key) to its recorder; it is
     * persisted under recorders.vsk, so entries outlive a restart.
     */
    private Map<String, BundleRecorder> recorders;
    /**
     * Guards the read-check-act steps on recorders, so that a recorder is not stopped, looked up
     * and removed by two calls at the same time.
     */
    private final ReadWriteLock recorderLock = new ReentrantReadWriteLock();
    /**
     * Shared by every recorder and by every transport built in getBundleRecorderTransport.
     */
    private TestExec testExec;
    /**
     * Passed unchanged to every BundleRecorder, whether it is restored from disk or new.
     */
    private boolean excludeBinary;

    /**
     * Binary content is kept, because excludeBinary is false.
     */
    public VSBundleCreatorImpl(ServiceName parentVseServiceName) {
        this(parentVseServiceName, false);
    }

    public VSBundleCreatorImpl(ServiceName parentVseServiceName, boolean excludeBinary) {
        this.parentVseServiceName = parentVseServiceName;
        // The creator is exposed under a child name of the parent VSE service; getServiceName
        // later adds the local host to it.
        this.serviceName = parentVseServiceName.makeServiceNameFromParent("vsCreatorFromBundle");

        // Building the service only stores the provider lambdas; they call getVseBundlesDirectory
        // and getBundle later, when a container or processor is requested.
        this.transactionInputService = getTransactionInputService();


        this.excludeBinary = excludeBinary;
        this.testExec = TestExec.makeSimpleTestExec();

        // The write lock is held from building the map until every restored recorder has been
        // started or dropped, so lock-guarded calls never see a half-restored set.
        recorderLock.writeLock().lock();
        try {
            // With soft values, a recorder can be dropped from memory when memory runs low. The
            // value loader then rebuilds it from the persisted entry r: the transport comes from
            // its protocol config and the bundle from its bundle id, under the same key k. If the
            // transport cannot be built, getBundleRecorderTransport throws unchecked.
            recorders = FileBackedMap.<String, BundleRecorder>builder()
                    .softValues()
                    .keepFileHandleClosed().valueLoader((k, r) -> {
                        BundleRecorderTransport t = getBundleRecorderTransport(r.getProtocolConfig());
                        Bundle b = null;
                        try {
                            // If the bundle lookup fails, the loader fails too, rethrowing
                            // unchecked, instead of building a recorder without its bundle.
                            b = getBundle(r.getBundleId());
                        } catch (RemoteException e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        // The rebuilt recorder reuses the map key as its id, so lookups by
                        // recording id still match after a reload.
                        return new BundleRecorder(k, t, b, testExec, excludeBinary);
                    }).build(getVseBundlesDirectory().resolve(RECORDERS_FILENAME));


            // in L2W mode the persisted recordings are dropped instead of being restarted.
            if (Environment.isL2w()) {
                // The values are copied into a set first, so entries are removed from the map
                // without changing the values view while it is being iterated.
                Set<BundleRecorder> toStop = new HashSet<>();
                toStop.addAll(recorders.values());
                for (BundleRecorder recorder : toStop) {
                    recorders.remove(recorder.getId());
                }
            } else {
                // initialize recording.
                recorders.values().forEach(BundleRecorder::start);
            }
        } finally {
            recorderLock.writeLock().unlock();
        }
    }

    /**
     * Container provider: bundle "b1" maps to <bundles dir>/b1/inputContainer. Processor provider:
     * getBundle runs first, so an unknown bundle id fails there before an InputProcessor is built.
     * The processor gets the container's content associations and a listener bound to that bundle.
     */
    private TransactionInputService getTransactionInputService(){
        InputContainerProvider inputContainerProvider = bundleId -> {
            Path inputContainerDir = getVseBundlesDirectory().resolve(bundleId).resolve(INPUT_CONTAINER_DIR);
            return new FileBasedInputContainer(inputContainerDir, strategyContainer);
        };
        InputProcessorProvider inputProcessorProvider = (inputContainer, bundleId) -> {
            Bundle bundle = getBundle(bundleId);
            TransactionListener transactionListener = new BundleTransListener(bundle);
            return new InputProcessor(inputContainer.getContentObjectAssociations(),
                    transactionListener,
                    strategyContainer
            );
        };
        return new TransactionInputService(inputContainerProvider, inputProcessorProvider);
    }

    /**
     * Overriding this in a subclass moves all bundle, recorder and input-container storage at
     * once.
     */
    protected Path getVseBundlesDirectory(){
        return Rules.getVseBundlesDirectory(parentVseServiceName);
    }

    /**
     * Remote clients can reach the object only after it is registered through
     * LisaServerObjectImpl.
     */
    public final void startup() throws RemoteException {
        super.register();
    }

    /**
     * Deregisters first, then stops the recorders and only then releases the bundle manager, so
     * recorders stop before the store behind them is released.
     */
    public final void shutdown() throws RemoteException {
        super.deregister();

        // halt all recordings
        recorders.values().forEach(BundleRecorder::stop);

        // close up db resources
        cleanupBundleManagerIfNeeded();
    }

    /**
     * Only the MapDB-backed manager has releaseResources; any other BundleManager is left as it
     * is.
     */
    private void cleanupBundleManagerIfNeeded() throws RemoteException {
        BundleManager bm = getBundleManager();
        if(bm instanceof BundleManagerMapdbImpl){
            BundleManagerMapdbImpl bmmdbi = (BundleManagerMapdbImpl) bm;
            bmmdbi.releaseResources();
        }
    }

    /**
     * @param serviceName service name to set
     */
    public void setServiceName(ServiceName serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Each call writes the local host name into the stored ServiceName, so the returned name
     * always carries this machine's host, even after setServiceName.
     */
    public ServiceName getServiceName() throws RemoteException {
        this.serviceName.setHost(NetConstants.getOurHostName());
        return this.serviceName;
    }

    @Override
    public VSBundleCreatorClient getClient() throws RemoteException {
        // The client gets the host-qualified name from getServiceName.
        return new VSBundleCreatorClient(getServiceName());
    }

    public ServiceName getParentVseServiceName() throws RemoteException {
        return this.parentVseServiceName;
    }

    @Override
    public List<Bundle> getBundles() throws RemoteException {
        // An IOException is logged and wrapped; a RemoteException from getBundleManager passes
        // through without logging.
        try {
            return getBundleManager().getBundles();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while getting bundles.", e);
        }
    }

    @Override
    public Bundle createBundle() throws RemoteException {
        try {
            return getBundleManager().createBundle();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while creating the bundle.", e);
        }
    }

    /**
     * Any RemoteException or IllegalArgumentException becomes an empty result, including failure
     * to open the bundle manager. That case then reaches the caller of startRecording as "No
     * Bundle exists".
     */
    private Optional<Bundle> getBundleIfExists(String bundleId) throws RemoteException {
        try {
            Bundle bundle = getBundleManager().getBundle(bundleId);
            return Optional.of(bundle);
        } catch (RemoteException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public Bundle getBundle(String bundleId) throws RemoteException {
        return getBundleManager().getBundle(bundleId);
    }


    @Override
    public void deleteBundle(String bundleId) throws RemoteException {
        try {
            // Recorders for the bundle are stopped and removed before the bundle is deleted, so no
            // recorder is left holding a deleted bundle.
            stopRecordersForBundle(bundleId);
            getBundleManager().deleteBundle(bundleId);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while deleting the bundle.", e);
        }
    }

    private void stopRecordersForBundle(String bundleId) {
        recorderLock.writeLock().lock();
        try {
            // Matching is case-insensitive: the bundle id "ABC" selects recorders whose bundle id
            // is "abc". The matches are collected before any removal, so the map is not changed
            // while its values view is iterated.
            Set<BundleRecorder> toStop = new HashSet<>();
            for (BundleRecorder recorder : recorders.values()) {
                if (recorder.getBundleId().equalsIgnoreCase(bundleId)) {
                    toStop.add(recorder);
                }
            }
            for (BundleRecorder recorder : toStop) {
                // Each recorder is stopped before it is removed from the persisted map.
                recorder.stop();
                // key is recorder ID, not the bundle ID.
                recorders.remove(recorder.getId());
            }
        } finally {
            recorderLock.writeLock().unlock();
        }
    }

    public void setBundleDisplayName(String bundleId, String name) throws RemoteException {
        try {
            getBundleManager().setBundleDisplayName(bundleId, name);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while setting bundle display name.", e);
        }
    }

    public String getBundleDisplayName(String bundleId) throws RemoteException {
        try {
            return getBundleManager().getBundleDisplayName(bundleId);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while getting bundle display name.", e);
        }
    }

    public String getLinkedBundle(String bundleId) throws RemoteException {
        try {
            return getBundleManager().getLinkedBundle(bundleId);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while getting bundle link.", e);
        }
    }

    public void setLinkedBundle(String bundleId, String currentBundleId) throws RemoteException {
        try {
            getBundleManager().setLinkedBundle(bundleId, currentBundleId);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RemoteException("Failed while setting bundle link.", e);
        }
    }

    /**
     * This and the calls below pass straight to the bundle manager without logging or wrapping, so
     * its exceptions reach the caller unchanged.
     */
    public List<BundleTransaction> getTransactions(String bundleId) throws RemoteException {
        return getBundleManager().getTransactions(bundleId);
    }

    /**
     * Unlike its neighbours, this method declares IOException rather than RemoteException;
     * reorderResponses does the same.
     */
    public List<BundleTransaction> reorderTransactions(String bundleId, List<BundleTransaction> transactions) throws IOException {
        return getBundleManager().reorderTransactions(bundleId, transactions);
    }

    public BundleTransaction addTransaction(String bundleId, BundleTransaction transaction) throws RemoteException {
        return getBundleManager().addTransaction(bundleId, transaction);
    }

    public List<BundleTransaction> addTransactions(String bundleId, Collection<BundleTransaction> transactions) throws RemoteException {
        return getBundleManager().addTransactions(bundleId, transactions);
    }

    public BundleTransaction getTransaction(String bundleId, String transactionId) throws RemoteException {
        return getBundleManager().getTransaction(bundleId, transactionId);
    }

    public BundleTransaction updateTransaction(String bundleId, BundleTransaction transaction) throws RemoteException {
        return getBundleManager().updateTransaction(bundleId, transaction);
    }

    public BundleTransaction deleteTransaction(String bundleId, String transactionId) throws RemoteException {
        return getBundleManager().deleteTransaction(bundleId, transactionId);
    }

    public Instant getTransactionCreationDate(String bundleId, String transactionId) throws RemoteException {
        return getBundleManager().getTransactionCreationDate(bundleId, transactionId);
    }

    public Instant getTransactionLastModificationDate(String bundleId, String transactionId) throws RemoteException {
        return getBundleManager().getTransactionLastModificationDate(bundleId, transactionId);
    }

    public BundleRequest getRequest(String bundleId, String transactionId) throws RemoteException {
        return getBundleManager().getRequest(bundleId, transactionId);
    }

    public BundleRequest setRequest(String bundleId, String transactionId, BundleRequest request) throws RemoteException {
        return getBundleManager().setRequest(bundleId, transactionId, request);
    }

    /**
     * The full flag is passed on as is; its meaning is decided by the bundle manager.
     */
    public List<BundleResponse> getResponses(String bundleId, String transactionId, boolean full) throws RemoteException {
        return getBundleManager().getResponses(bundleId, transactionId, full);
    }

    public List<BundleResponse> reorderResponses(String bundleId, String transactionId, List<BundleResponse> responses, boolean full) throws IOException {
        return getBundleManager().reorderResponses(bundleId, transactionId, responses, full);
    }

    public BundleResponse addResponse(String bundleId, String transactionId, BundleResponse response) throws RemoteException {
        return getBundleManager().addResponse(bundleId, transactionId, response);
    }

    public BundleResponse getResponse(String bundleId, String transactionId, String responseId) throws RemoteException {
        return getBundleManager().getResponse(bundleId, transactionId, responseId);
    }

    public BundleResponse updateResponse(String bundleId, String transactionId, BundleResponse response) throws RemoteException {
        return getBundleManager().updateResponse(bundleId, transactionId, response);
    }

    public BundleResponse deleteResponse(String bundleId, String transactionId, String responseId) throws RemoteException {
        return getBundleManager().deleteResponse(bundleId, transactionId, responseId);
    }

    public List<BundleTransportProtocol> setCurrentTransactionProtocols(String bundleId, List<BundleTransportProtocol> protocols) throws RemoteException {
        return getBundleManager().setCurrentTransactionProtocols(bundleId, protocols);
    }

    public List<BundleTransportProtocol> getCurrentTransactionProtocols(String bundleId) throws RemoteException {
        return getBundleManager().getCurrentTransactionProtocols(bundleId);
    }

    /**
     * The manager is fetched through the static factory on every call, never cached here; an
     * IOException becomes a RemoteException whose message names the directory.
     */
    private BundleManager getBundleManager() throws RemoteException {
        Path bundleDir = getVseBundlesDirectory();
        try {
            return BundleManagerMapdbImpl.getBundleManager(bundleDir);
        } catch (IOException e) {
            throw new RemoteException(String.format("Could not get BundleManager for bundleDir %s", bundleDir), e);
        }
    }

    @Override
    public BundleRecording startRecording(String bundleId, LisaJSON tphJson) throws RemoteException {
        // The bundle is checked before the lock is taken, so a missing bundle never blocks other
        // recorder calls.
        Optional<Bundle> optBundle = getBundleIfExists(bundleId);
        if(optBundle.isPresent()) {
            recorderLock.writeLock().lock();
            try {
                Bundle b = optBundle.get();
                // A bad transport config throws unchecked here, before anything is put into the
                // map, so no entry is left behind.
                BundleRecorderTransport t = getBundleRecorderTransport(tphJson);
                // Every recording gets a fresh GUID as id, so two recordings on one bundle never
                // share a key.
                String recId = GUID.newGUID();
                BundleRecorder r = new BundleRecorder(recId, t, b, testExec, excludeBinary);
                // The recorder is put into the map before it starts, so a failing start still
                // leaves an entry that stopAndRemoveRecording can remove.
                recorders.put(recId, r);
                r.start();
                return r.getStatus();
            } finally {
                recorderLock.writeLock().unlock();
            }
        }
        // Reached only when the lookup came back empty; this throws unchecked
        // IllegalArgumentException, not RemoteException.
        throw new IllegalArgumentException("No Bundle exists for the bundleId: "+bundleId);
    }

    @Override
    public Set<BundleRecording> getRecordings(String bundleId) throws RemoteException {
        recorderLock.readLock().lock();
        try {
            // The bundle id is matched case-insensitively, as in stopRecordersForBundle. The
            // statuses are gathered into an unmodifiable set, so callers cannot change the result,
            // and statuses that are equal collapse into one entry.
            return recorders.values()
                    .stream()
                    .filter(r -> r.getBundleId().equalsIgnoreCase(bundleId))
                    .map(BundleRecorder::getStatus)
                    .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
        } finally {
            recorderLock.readLock().unlock();
        }
    }


    @Override
    public BundleRecording getRecording(String recordingId) throws RemoteException {
        recorderLock.readLock().lock();
        try {
            // An unknown id gives null rather than an exception. The read lock keeps containsKey
            // and get consistent with each other.
            if(!recorders.containsKey(recordingId)){
                return null;
            }
            return recorders.get(recordingId).getStatus();
        } finally {
            recorderLock.readLock().unlock();
        }
    }


    @Override
    public void stopAndRemoveRecording(String recordingId) throws RemoteException {
        recorderLock.writeLock().lock();
        try{
            // An unknown id does nothing. The recorder is stopped before its persisted entry is
            // removed.
            if(recorders.containsKey(recordingId)){
                BundleRecorder r = recorders.get(recordingId);
                r.stop();
                recorders.remove(recordingId);
            }
        }finally {
            recorderLock.writeLock().unlock();
        }
    }


    /**
     * Wraps IOException in an unchecked exception, so callers such as the value loader and
     * startRecording need not handle checked exceptions.
     */
    private BundleRecorderTransport getBundleRecorderTransport(LisaJSON transportConfig){
        try {
            return BundleRecorderTransport.getFor(transportConfig, testExec);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public InputContainerDTO createInputContainer(String bundleId) throws RemoteException {
        // Fails for an unknown bundle before any container directory is created.
        getBundle(bundleId);//ensures bundle exists
        try {
            InputContainer ic = transactionInputService.createInputContainer(bundleId);
            // Each content association becomes a TransSourceInfoDTO without its info text (null).
            // getContentInfo fills that in.
            return new InputContainerDTOImpl(ic.getId(),
                    ic.getContentObjectAssociations().stream()
                            .map(coa -> {
                                TransSourceInfo info = coa.getContentObject().getContentInfo();
                                return new TransSourceInfoDTOImpl(
                                        info.getId(), info.getSourceType(),
                                        info.getSource(), info.getType(), null);
                            }).collect(Collectors.toSet())
            );
        } catch (TransBundleException e) {
            throw new RemoteException("Could not create input container", e);
        }
    }

    @Override
    public Set<? extends InputContainerDTO> getInputContainers(String bundleId) throws RemoteException {
        getBundle(bundleId);//ensures bundle exists
        return transactionInputService.getInputContainers(bundleId)
                .stream()
                .map(p -> new InputContainerDTOImpl(p.getId(), null)).
                        collect(Collectors.toSet());
    }

    @Override
    public InputContainerDTO getInputContainer(String bundleId, String inputContainerId) throws RemoteException {
        // The bundle check comes first, so an unknown bundle fails with getBundle's exception
        // rather than as a retrieval error.
        getBundle(bundleId);//ensures bundle exists
        try {
            InputContainer ic = transactionInputService.getInputContainer(bundleId, inputContainerId);
            return new InputContainerDTOImpl(ic.getId(),
                    ic.getContentObjectAssociations().stream()
                            .map(coa -> {
                                TransSourceInfo info = coa.getContentObject().getContentInfo();
                                return new TransSourceInfoDTOImpl(
                                        info.getId(), info.getSourceType(),
                                        info.getSource(), info.getType(), null);
                            }).collect(Collectors.toSet())
            );
        } catch (TransBundleException e) {
            log.error("Could not retrieve input container", e);
            throw new RemoteException("Could not retrieve input container", e);
        }
    }

    @Override
    public void deleteInputContainers(String bundleId, String inputContainerId) throws RemoteException {
        try {
            // Unlike create and get, this does not check first that the bundle exists.
            transactionInputService.deleteInputContainer(bundleId,inputContainerId);
        } catch (TransBundleException e) {
            log.error("Could not delete input containers", e);
            throw new RemoteException("Could not delete input containers", e);
        }
    }

    public Set<TransSourceInfoDTO> getContentInfos(String bundleId, String inputContainerId) throws RemoteException {
        try {
            // These DTOs carry a null info, as in the container listings. The single-content calls
            // below copy tsInfo.getInfo().
            return transactionInputService.getContentInfos(bundleId,inputContainerId)
                    .stream()
                    .map(tsInfo -> new TransSourceInfoDTOImpl(tsInfo.getId(), tsInfo.getSourceType(),
                            tsInfo.getSource(), tsInfo.getType(), null))
                    .collect(Collectors.toSet());
        } catch (TransBundleException e) {
            log.error("Could not get content infos", e);
            throw new RemoteException("Could not get content infos", e);
        }
    }

    @Override
    public List<TransSourceInfoDTO> addContent(String bundleId, String inputContainerId, byte[] source, String name) throws RemoteException {
        try {
            // One upload can yield several sources, so a list is returned in the service's order.
            // Every exception, not only TransBundleException, is logged and wrapped.
            return transactionInputService.addContent(bundleId,inputContainerId,source,name)
                    .stream()
                    .map(tsInfo -> new TransSourceInfoDTOImpl(tsInfo.getId(), tsInfo.getSourceType(),
                            tsInfo.getSource(), tsInfo.getType(), tsInfo.getInfo()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Could not add content", e);
            throw new RemoteException("Could not add content", e);
        }
    }

    @Override
    public TransSourceInfoDTO addContent(String bundleId, String inputContainerId, URL url) throws RemoteException {
        try {
            // Every exception from fetching or storing the URL content is logged and turned into
            // RemoteException.
            TransSourceInfo tsInfo = transactionInputService.addContent(bundleId, inputContainerId, url);
            return new TransSourceInfoDTOImpl(tsInfo.getId(), tsInfo.getSourceType(),
                    tsInfo.getSource(), tsInfo.getType(), tsInfo.getInfo());
        }catch (Exception e) {
            log.error("Could not add content", e);
            throw new RemoteException("Could not add content", e);
        }
    }


    @Override
    public TransSourceInfoDTO deleteContent(String bundleId, String inputContainerId, String contentId) throws RemoteException {
        try {
            // Returns the description of the content that was just removed, including its info.
            TransSourceInfo tsInfo = transactionInputService.deleteContent(bundleId, inputContainerId, contentId);
            return new TransSourceInfoDTOImpl(tsInfo.getId(), tsInfo.getSourceType(),
                    tsInfo.getSource(), tsInfo.getType(), tsInfo.getInfo());
        } catch (TransBundleException e) {
            log.error("Could not delete content", e);
            throw new RemoteException("Could not delete content", e);
        }
    }

    @Override
    public TransSourceInfoDTO getContentInfo(String bundleId, String inputContainerId, String contentId) throws RemoteException {
        try{
            TransSourceInfo tsInfo = transactionInputService.getContentInfo(bundleId, inputContainerId, contentId);
            return new TransSourceInfoDTOImpl(tsInfo.getId(), tsInfo.getSourceType(),
                    tsInfo.getSource(), tsInfo.getType(), tsInfo.getInfo());
        } catch (TransBundleException e) {
            log.error("Could not get the content info.", e);
            throw new RemoteException("Could not get the content info.", e);
        }
    }

    @Override
    public TransSourceInfoDTO setContentInfo(String bundleId, String inputContainerId, String contentId, String info) throws RemoteException {
        try {
            // Stores the given info text on the content and returns the updated description.
            TransSourceInfo tsInfo = transactionInputService.setContentInfo(bundleId, inputContainerId, contentId, info);
            return new TransSourceInfoDTOImpl(tsInfo.getId(), tsInfo.getSourceType(),
                    tsInfo.getSource(), tsInfo.getType(), tsInfo.getInfo());
        } catch (TransBundleException e) {
            log.error("Could not set content info.", e);
            throw new RemoteException("Could not set content info.", e);
        }
    }

    @Override
    public InputProcessorDTO createInputProcessor(String bundleId, String inputContainerId) throws RemoteException {
        try {
            // Only the processor id is returned; callers poll getStatus with it for progress and
            // results.
            return new InputProcessorDTOImpl(transactionInputService.createInputProcessor(bundleId, inputContainerId).getId());
        } catch (TransBundleException e) {
            throw new RemoteException("Could not create input processor.", e);
        }
    }

    public void deleteProcessor(String bundleId, String inputProcessorId) throws RemoteException {
        try {
            // Failures are wrapped without logging, unlike the content calls.
            transactionInputService.deleteInputProcessor(bundleId,inputProcessorId);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not delete input processor.", e);
        }
    }

    @Override
    public InputProcessorStatusDTO getStatus(String bundleId, String inputProcessorId) throws RemoteException {
        try {
            InputProcessorStatus status = transactionInputService.getStatus(bundleId,inputProcessorId);

            // A null transactions or ignored list stays null in the DTO instead of becoming empty,
            // so callers must handle null.
            Collection<TransactionInfoDTO> transactionInfos = null;
            if(status.getTransactions() != null) {
                transactionInfos = status.getTransactions()
                        .stream()
                        .map(t -> new TransactionInfoDTOImpl(t.getId()))
                        .collect(Collectors.toList());
            }
            Collection<String> ignored = null;
            if(status.getIgnored() != null) {
                // Ignored content is reported by name only.
                ignored = status.getIgnored()
                        .stream()
                        .map(ContentObject::getName)
                        .collect(Collectors.toList());
            }
            // The status is mapped by constant name: a status constant X becomes the DTO constant
            // X. A status with no same-named DTO constant makes valueOf throw
            // IllegalArgumentException, which is not caught here.
            InputProcessorStatusEnumDTO statusEnum = InputProcessorStatusEnumDTO.valueOf(status.getStatus().name());
            return new InputProcessorStatusDTOImpl(status.getStatusOutput(), transactionInfos,
                    ignored, statusEnum);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not get status for input processor.", e);
        }
    }
}
