/*
 * Serves remote calls that manage, per recording session, bundles of transactions with their
 * requests and responses, plus the input containers, content and input processors that feed
 * transactions into a bundle. Every bundle call opens a BundleManager on the session's "bundles"
 * directory and delegates to it. Container, content and processor calls go through one
 * TransactionInputService built in the constructor. Its two providers create file-based containers
 * under the session's "inputContainer" directory, and processors whose listener is bound to the
 * target bundle. Inside the try blocks, TransBundleException is rethrown as RemoteException, and
 * containers, processors and statuses are returned as DTOs.
 */
package com.ca.sv.remote;

import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleManager;
import com.ca.sv.bundle.BundleManagerMapdbImpl;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.transbundle.BundleTransListener;
import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.TransactionInputService;
import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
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
import com.ca.sv.transbundle.inputprocessor.dto.SimpleTransSourceInfoDTOImpl;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransactionInfoDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransactionInfoDTOImpl;
import com.ca.sv.transbundle.strategy.StrategyContainer;
import com.ca.sv.transbundle.strategy.StrategyContainerImpl;
import com.ca.sv.transbundle.strategy.TransSourceInfo;
import com.ca.sv.transbundle.strategy.rrpair.RRPairStrategy;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironmentImpl;
import com.obvelor.lisa.net.NetConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class VirtualServiceCreatorImpl extends LisaServerObjectImpl implements VirtualServiceCreator {

    // Subdirectory of a session's recording directory that getBundleManager opens as the bundle
    // store.
    private static final String BUNDLES_DIR = "bundles";
    // Subdirectory of a session's recording directory; each bundle's input container gets its own
    // child directory, named by bundle id.
    private static final String INPUT_CONTAINER_DIR = "inputContainer";

    // Starts as the parent name derived with "vsCreator". setServiceName can replace it, and
    // getServiceName overwrites its host on every call.
    private ServiceName serviceName;
    private ServiceName parentVseServiceName; //Name of VirtualServiceEnvironmentImpl
    private VirtualServiceEnvironmentImpl parentVseService;
    // One instance is passed to every container and processor the providers build, so all of them
    // work with the same strategy object.
    private StrategyContainer strategyContainer = new StrategyContainerImpl(new RRPairStrategy());

    // Built once in the constructor; every container, content and processor method in this class
    // delegates to it.
    private TransactionInputService transactionInputService;

    public VirtualServiceCreatorImpl(ServiceName parentVseServiceName, VirtualServiceEnvironmentImpl parentVseService) {
        this.parentVseServiceName = parentVseServiceName;
        this.parentVseService = parentVseService;
        this.serviceName = parentVseServiceName.makeServiceNameFromParent("vsCreator");
        // The provider lambdas capture this instance and read parentVseService and
        // strategyContainer only when the service invokes them, so both fields are already set by
        // then.
        this.transactionInputService = getTransactionInputService();
    }

    // Each call builds a new service with fresh provider lambdas; the constructor keeps the one it
    // gets as transactionInputService.
    TransactionInputService getTransactionInputService() {
        InputContainerProvider inputContainerProvider =
                (sessionId, bundleId) -> {
                    // The base is the normalized absolute path of <session recording
                    // directory>/inputContainer.
                    Path inputContainerBase = Paths.get(
                            parentVseService.getRecordingDirectory(sessionId).getAbsolutePath(),
                            INPUT_CONTAINER_DIR).normalize();
                    // Resolving and normalizing before the check means path segments in bundleId
                    // are already collapsed when the prefix test runs.
                    Path inputContainerPath = inputContainerBase.resolve(bundleId).normalize();
                    // Keeps the container strictly inside the base. For example, "abc" gives
                    // base/abc and passes, while "../x" normalizes to a sibling of the base and is
                    // rejected. "." normalizes to the base itself and fails the equality test. An
                    // absolute bundleId resolves to itself and passes only if it lies under the
                    // base.
                    if (!inputContainerPath.startsWith(inputContainerBase)
                            || inputContainerPath.equals(inputContainerBase)) {
                        throw new TransBundleException("Invalid bundle id for InputContainer");
                    }
                    File inputContainerDir = inputContainerPath.toFile();
                    // An existing directory is reused. Otherwise mkdirs also creates missing
                    // parents, and a false result is turned into a TransBundleException.
                    if (!inputContainerDir.isDirectory() && !inputContainerDir.mkdirs()) {
                        throw new TransBundleException("Could not create storage directory for InputContainer");
                    }
                    // The container stores its files in the bundle's own directory and shares
                    // strategyContainer with the processors.
                    return new FileBasedInputContainer(inputContainerDir, strategyContainer);
                };
        InputProcessorProvider inputProcessorProvider =
                (inputContainerAccessor, sessionId, bundleId) -> {
                    // The bundle is looked up through the session's BundleManager when the
                    // processor is created. The listener built from it is bound to that bundle.
                    Bundle bundle = getBundle(sessionId, bundleId);
                    TransactionListener transactionListener = new BundleTransListener(bundle);
                    // The processor reads from the given container accessor and reports to the
                    // bundle-bound listener, using the same strategy container as the containers.
                    return new InputProcessor(inputContainerAccessor, transactionListener, strategyContainer);
                };
        return new TransactionInputService(inputContainerProvider, inputProcessorProvider);
    }

    // Registration and deregistration are done by the LisaServerObjectImpl base class.
    public final void startup() throws RemoteException {
        super.register();
    }

    public final void shutdown() throws RemoteException {
        super.deregister();
    }

    public void setServiceName(ServiceName serviceName) {
        this.serviceName = serviceName;
    }

    // The stored ServiceName is changed in place, so the host it carries is refreshed on every
    // read, including the one getClient makes.
    @Override
    public ServiceName getServiceName() throws RemoteException {
        // Always report the current host name of this machine
        serviceName.setHost(NetConstants.getOurHostName());
        return this.serviceName;
    }

    @Override
    public VirtualServiceCreatorClient getClient() throws RemoteException {
        // The client is built through getServiceName rather than the field, so it carries the
        // refreshed host.
        return new VirtualServiceCreatorClient(getServiceName());
    }

    @Override
    public ServiceName getParentVseServiceName() throws RemoteException {
        return parentVseServiceName;
    }

    @Override
    public List<Bundle> getBundles(String sessionId) throws RemoteException {
        // A BundleManager is looked up per call from the session id, and this class caches nothing
        // between calls; the same holds for every bundle method below.
        BundleManager manager = getBundleManager(sessionId);
        return manager.getBundles();
    }

    @Override
    public Bundle createBundle(String sessionId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.createBundle();
    }

    @Override
    public Bundle getBundle(String sessionId, String bundleId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.getBundle(bundleId);
    }

    @Override
    public List<BundleTransaction> getTransactions(String sessionId, String bundleId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.getTransactions(bundleId);
    }

    @Override
    public List<BundleTransaction> reorderTransactions(String sessionId, String bundleId, List<BundleTransaction> transactions)
            throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        // The list order given by the caller is passed to the manager as is, and the list the
        // manager returns goes straight back to the caller.
        return manager.reorderTransactions(bundleId, transactions);
    }

    @Override
    public BundleTransaction addTransaction(String sessionId, String bundleId, BundleTransaction transaction)
            throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        // The bundle id and the transaction are handed to the manager unchanged, and its return
        // value is the result.
        return manager.addTransaction(bundleId, transaction);
    }

    @Override
    public BundleTransaction getTransaction(String sessionId, String bundleId, String transactionId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.getTransaction(bundleId, transactionId);
    }

    @Override
    public BundleTransaction updateTransaction(String sessionId, String bundleId, BundleTransaction transaction)
            throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.updateTransaction(bundleId, transaction);
    }

    @Override
    public BundleTransaction deleteTransaction(String sessionId, String bundleId, String transactionId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.deleteTransaction(bundleId, transactionId);
    }

    @Override
    public BundleRequest getRequest(String sessionId, String bundleId, String transactionId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.getRequest(bundleId, transactionId);
    }

    @Override
    public BundleRequest setRequest(String sessionId, String bundleId, String transactionId,
                                    BundleRequest request) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.setRequest(bundleId, transactionId, request);
    }

    @Override
    public List<BundleResponse> getResponses(String sessionId, String bundleId, String transactionId, boolean full)
            throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        // The full flag goes to the manager unchanged; this class does not read it.
        return manager.getResponses(bundleId, transactionId, full);
    }

    @Override
    public List<BundleResponse> reorderResponses(String sessionId, String bundleId, String transactionId,
                                                 List<BundleResponse> responses, boolean full)
            throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        // As with transactions, the caller's order and the full flag are forwarded and the
        // manager's result is returned.
        return manager.reorderResponses(bundleId, transactionId, responses, full);
    }

    @Override
    public BundleResponse addResponse(String sessionId, String bundleId, String transactionId, BundleResponse response)
            throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.addResponse(bundleId, transactionId, response);
    }

    @Override
    public BundleResponse getResponse(String sessionId, String bundleId, String transactionId,
                                      String responseId) throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.getResponse(bundleId, transactionId, responseId);
    }

    @Override
    public BundleResponse updateResponse(String sessionId, String bundleId, String transactionId,
                                         BundleResponse response)  throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.updateResponse(bundleId, transactionId, response);
    }

    @Override
    public BundleResponse deleteResponse(String sessionId, String bundleId, String transactionId,
                                         String responseId)  throws RemoteException {
        BundleManager manager = getBundleManager(sessionId);
        return manager.deleteResponse(bundleId, transactionId, responseId);
    }

    // Maps a session to <recording directory>/bundles. An IOException from opening the store
    // becomes a RemoteException whose message names the directory.
    private BundleManager getBundleManager(String sessionId) throws RemoteException {
        File bundleDir = new File(parentVseService.getRecordingDirectory(sessionId), BUNDLES_DIR);
        try {
            return BundleManagerMapdbImpl.getBundleManager(bundleDir);
        } catch (IOException e) {
            throw new RemoteException(String.format("Could not get BundleManager for bundleDir %s", bundleDir), e);
        }
    }

    @Override
    public InputContainerDTO createInputContainer(String sessionId, String bundleId) throws RemoteException {
        getBundle(sessionId, bundleId); //Throw exception if bundleId does not exist
        try {
            // Only the new container's id is returned to the remote caller, wrapped in a DTO.
            return new InputContainerDTOImpl(transactionInputService.createInputContainer(sessionId, bundleId).getId());
        } catch (TransBundleException e) {
            throw new RemoteException("Could not create input container", e);
        }
    }

    @Override
    public Set<? extends InputContainerDTO> getInputContainers(String sessionId, String bundleId) throws RemoteException {
        getBundle(sessionId, bundleId); //Throw exception if bundleId does not exist
        // Each container is reduced to a DTO holding its id and collected into a set. This method
        // has no try block, unlike the single-container calls.
        return transactionInputService.getInputContainers(sessionId, bundleId).stream()
                .map(p -> new InputContainerDTOImpl(p.getId()))
                .collect(Collectors.toSet());
    }

    @Override
    public InputContainerDTO getInputContainer(String sessionId, String bundleId, String inputContainerId)
            throws RemoteException {
        // After the bundle lookup, the container is fetched and only its id is returned in the
        // DTO.
        getBundle(sessionId, bundleId); //Throw exception if bundleId does not exist
        try {
            return new InputContainerDTOImpl(
                    transactionInputService.getInputContainer(sessionId, bundleId, inputContainerId).getId());
        } catch (TransBundleException e) {
            throw new RemoteException("Could not retrieve input container", e);
        }
    }

    @Override
    public void deleteInputContainers(String sessionId, String bundleId, String inputContainerId) throws RemoteException {
        // Unlike create and get, delete does not look up the bundle first; any check on the ids is
        // left to the service.
        try {
            transactionInputService.deleteInputContainer(sessionId, bundleId, inputContainerId);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not delete input containers", e);
        }
    }

    @Override
    public String addContent(String sessionId, String bundleId, String inputContainerId,
                             byte[] source, String name) throws RemoteException {
        try {
            // The bundle is not looked up here either. The string the service returns for the
            // added content goes back to the caller unchanged.
            return transactionInputService.addContent(sessionId, bundleId, inputContainerId, source, name);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not add content", e);
        }
    }

    @Override
    public void deleteContent(String sessionId, String bundleId, String inputContainerId, String contentId)
            throws RemoteException {
        try {
            transactionInputService.deleteContent(sessionId, bundleId, inputContainerId, contentId);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not delete content.", e);
        }
    }

    @Override
    public TransSourceInfoDTO getContentInfo(String sessionId, String bundleId, String inputContainerId,
                                          String contentId) throws RemoteException {
        try {
            // Only the id and the info value are copied into the DTO that is returned.
            TransSourceInfo transSourceInfo = transactionInputService
                    .getContentInfo(sessionId, bundleId, inputContainerId, contentId);
            return new SimpleTransSourceInfoDTOImpl(transSourceInfo.getId(), transSourceInfo.getInfo());
        } catch (TransBundleException e) {
            throw new RemoteException("Could not get the content info.", e);
        }
    }

    @Override
    public void setContentInfo(String sessionId, String bundleId, String inputContainerId, String contentId,
                                  TransSourceInfoDTO dtoTransSourceInfo) throws RemoteException {
        try {
            // Read, modify, write: the stored info object is fetched, only its info value is
            // replaced from the DTO, and it is written back. The DTO's own id is not read, so
            // contentId alone picks the target.
            TransSourceInfo transSourceInfo = transactionInputService
                    .getContentInfo(sessionId, bundleId, inputContainerId, contentId);
            transSourceInfo.setInfo(dtoTransSourceInfo.getInfo());
            transactionInputService.setContentInfo(sessionId, bundleId, inputContainerId, contentId, transSourceInfo);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not set content info.", e);
        }
    }

    @Override
    public InputProcessorDTO createInputProcessor(String sessionId, String bundleId, String inputContainerId)
            throws RemoteException {
        try {
            // Only the new processor's id goes back, wrapped in a DTO.
            return new InputProcessorDTOImpl(transactionInputService.createInputProcessor(sessionId, bundleId, inputContainerId).getId());
        } catch (TransBundleException e) {
            throw new RemoteException("Could not create input processor.", e);
        }
    }

    @Override
    public void deleteProcessor(String sessionId, String bundleId, String inputProcessorId) throws RemoteException {
        try {
            // As with container deletion, no bundle lookup comes first; the ids go straight to the
            // service.
            transactionInputService.deleteInputProcessor(sessionId, bundleId, inputProcessorId);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not delete input processor.", e);
        }
    }

    @Override
    public InputProcessorStatusDTO getStatus(String sessionId, String bundleId, String inputProcessorId)
            throws RemoteException {
        try {
            InputProcessorStatus status = transactionInputService.getStatus(sessionId, bundleId, inputProcessorId);
            // A null transaction list stays null in the DTO and is not turned into an empty
            // collection; the ignored list is handled the same way.
            Collection<TransactionInfoDTO> transactionInfos = null;
            if (status.getTransactions() != null) {
                transactionInfos = status.getTransactions().stream()
                        .map(t -> new TransactionInfoDTOImpl(t.getId()))
                        .collect(Collectors.toList());
            }
            Collection<String> ignored = null;
            if (status.getIgnored() != null) {
                // Ignored content is reported by name only.
                ignored = status.getIgnored().stream().map(ContentObject::getName).collect(Collectors.toList());
            }
            // The status is mapped by constant name. Enum valueOf throws IllegalArgumentException
            // if the DTO enum has no constant with that name, and the catch below does not handle
            // it.
            InputProcessorStatusEnumDTO statusEnum = InputProcessorStatusEnumDTO.valueOf(status.getStatus().name());
            // The DTO holds the processor's status output, the transaction DTOs, the ignored names
            // and the mapped status.
            return new InputProcessorStatusDTOImpl(status.getStatusOutput(), transactionInfos, ignored, statusEnum);
        } catch (TransBundleException e) {
            throw new RemoteException("Could not get status for input processor.", e);
        }
    }
}
