package com.ca.sv.transbundle;

import com.ca.sv.transbundle.inputcontainer.InputContainer;
import com.ca.sv.transbundle.inputcontainer.InputContainerProvider;
import com.ca.sv.transbundle.inputprocessor.InputProcessor;
import com.ca.sv.transbundle.inputprocessor.InputProcessorProvider;
import com.ca.sv.transbundle.inputprocessor.InputProcessorStatus;
import com.ca.sv.transbundle.strategy.TransSourceInfo;
import com.google.common.base.Throwables;
import com.obvelor.lisa.annotations.NonNls;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the input containers and input processors for each bundle ID in memory; neither map is
 * synchronized.
 */
public class TransactionInputService {
    private static final String BUNDLEID = "BUNDLEID";
    private final InputContainerProvider inputContainerProvider;
    private final InputProcessorProvider inputProcessorProvider;

    @NonNls
    private static final String NULL_ERROR = "ID can not be null";

    @NonNls
    private static final String INVALID_ID_ERROR= "Invalid ID";

    @NonNls
    private static final String INVALID_IC_ID= "Invalid ID for Input Container.";

    @NonNls
    private static final String INVALID_IP_ID= "Invalid ID for Input Processor.";

    /**
     * Keys are "BUNDLEID" followed by the bundle ID, built by createCompKey.
     */
    private Map<String, Set<InputContainer>> sessionIdContainerMap = new HashMap<>();
    private Map<String, Set<InputProcessor>> sessionIdProcessorMap = new HashMap<>();

    public TransactionInputService(final InputContainerProvider inputContainerProvider, final InputProcessorProvider inputProcessorProvider) {
        this.inputContainerProvider = inputContainerProvider;
        this.inputProcessorProvider = inputProcessorProvider;
    }

    /**
     * Create a new input container using the input container provider.
     *
     * @param bundleId for the session id
     * @return InputContainer new input container
     */
    public InputContainer createInputContainer(final String bundleId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");

        // The set is created before the provider call, so a failing provider can still leave an
        // empty entry behind.
        Set<InputContainer> inputContainers = sessionIdContainerMap.computeIfAbsent(createCompKey(bundleId),
                (k) -> new HashSet<>());
        InputContainer inputContainer = inputContainerProvider.createInputContainer(bundleId);
        inputContainers.add(inputContainer);

        return inputContainer;
    }

    /**
     * Gets the input containers for the bundle ID given.
     * TODO: do we care about invalid session ID also
     *
     * @param bundleId for the session id
     * @return the input containers for the ID
     */
    public Set<InputContainer> getInputContainers(final String bundleId) {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");

        // Looking up an unknown bundle ID creates and stores an empty set for it, so this read
        // adds an entry to the map.
        return sessionIdContainerMap.computeIfAbsent(createCompKey(bundleId), (k) -> new HashSet<>());
    }

    /**
     * Gets the input container for the ID given.
     *
     * @param bundleId for the session id
     * @param inputContainerId the id for the input container
     * @return InputContainer the input container for the ID
     */
    public InputContainer getInputContainer(final String bundleId, final String inputContainerId) throws TransBundleException{
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");

        // get, unlike getInputContainers, adds nothing, so an unknown bundle ID leads to an
        // exception.
        Set<InputContainer> inputContainers = sessionIdContainerMap.get(createCompKey(bundleId));

        if (null == inputContainers) {
            throw new TransBundleException(INVALID_IC_ID);
        }

        Iterator<InputContainer> iter = inputContainers.iterator();
        while (iter.hasNext()) {
            InputContainer nextIc = iter.next();
            // Linear search on the container ID; the first match wins.
            if (nextIc.getId().equals(inputContainerId)) {
                return nextIc;
            }
        }


        throw new TransBundleException(INVALID_IC_ID);
    }

    /**
     * Deletes the input containers for the bundle ID.
     *
     * @param bundleId of the bundle.
     */
    public void deleteInputContainers(final String bundleId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");

        Set<InputContainer> inputContainers = sessionIdContainerMap.get(createCompKey(bundleId));
        if (null == inputContainers) {
            return;
        }
        inputContainers.forEach(ic -> {
            try {
                ic.destroy();
            }
            catch (Throwable t) {
                // A failure rethrows unchecked, which stops destroying the rest and leaves the map
                // entry in place.
                Throwables.propagate(t);
            }
        });

        // The entry is removed only after every container has been destroyed.
        sessionIdContainerMap.remove(createCompKey(bundleId));
    }

    /**
     * Deletes the input container for the bundle ID.
     *
     * @param bundleId of the bundle.
     * @param inputContainerId the id for the input container
     */
    public void deleteInputContainer(final String bundleId, final String inputContainerId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");

        // An unknown ID throws here, so nothing is destroyed or removed.
        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        inputContainer.destroy();

        Set<InputContainer> inputContainers = sessionIdContainerMap.get(createCompKey(bundleId));
        if (null == inputContainers) {
            return;
        }
        inputContainers.remove(inputContainer);

    }

    /**
     * Get the set of info about the content in the input container.
     *
     * @param bundleId of the bundle.
     * @param inputContainerId the id for the input container
     * @return set of transport source info in the container.
     */
    public Set<TransSourceInfo> getContentInfos(final String bundleId, final String inputContainerId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");

        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        // Collected into a set, so equal infos collapse into one.
        return inputContainer.getContentObjectAssociations().stream().map(coa -> coa.getContentObject().getContentInfo()).collect(Collectors.toSet());
    }


    /**
     * Add content to the container.
     *
     * @param bundleId         for the session id
     * @param inputContainerId the id for the input container
     * @param source           the byte[] to add
     * @param name             the name for the bytes added
     * @return List<TransSourceInfo> may be more then one if it expands the container
     * @throws TransBundleException
     */
    public List<TransSourceInfo> addContent(final String bundleId, final String inputContainerId, final byte[] source, final String name) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");
        Objects.requireNonNull(name, "must have a name");
        Objects.requireNonNull(source, "must have some bytes");

        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        return inputContainer.add(source, name);
    }

    /**
     * Add content to the container.
     *
     * @param bundleId         for the session id
     * @param inputContainerId the id for the input container
     * @param url              the url for the source of the content
     * @return the transport source info.
     * @throws TransBundleException
     */
    public TransSourceInfo addContent(final String bundleId, final String inputContainerId, final URL url) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");
        Objects.requireNonNull(url, "must have a url");

        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        return inputContainer.add(url);
    }


    /**
     * Delete content from the container.
     *
     * @param bundleId         for the session id
     * @param inputContainerId the id for the input container
     * @param contentId        the id for the content
     * @return the transport source info.
     * @throws TransBundleException
     */
    public TransSourceInfo deleteContent(final String bundleId, final String inputContainerId, final String contentId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");
        Objects.requireNonNull(contentId, "content  ID can not be null");

        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        return inputContainer.delete(contentId);
    }


    /**
     * Get content info from the container.
     *
     * @param bundleId         for the session id
     * @param inputContainerId the id for the input container
     * @param contentId        the id for the content
     * @return the transport source info.
     * @throws TransBundleException
     */
    public TransSourceInfo getContentInfo(final String bundleId, final String inputContainerId, final String contentId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");
        Objects.requireNonNull(contentId, "content  ID can not be null");

        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        return inputContainer.getInfo(contentId);
    }

    /**
     * Set content info in the container.
     *
     * @param bundleId         for the session id
     * @param inputContainerId the id for the input container
     * @param contentId the id of the content to set the info on
     * @param info     the info to set
     * @return the transport source info.
     * @throws TransBundleException
     */
    public TransSourceInfo setContentInfo(final String bundleId, final String inputContainerId, final String contentId, final String info) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");
        Objects.requireNonNull(contentId, "content  ID can not be null");
        Objects.requireNonNull(info, "info cannot be null");

        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        return inputContainer.setInfo(contentId, info);
    }


    /**
     * Creates the input processor.
     *
     * @param bundleId         for the session id
     * @param inputContainerId the id for the input container
     * @return the input processor.
     * @throws TransBundleException
     */
    public InputProcessor createInputProcessor(final String bundleId, final String inputContainerId) throws TransBundleException{
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputContainerId, "input container ID can not be null");

        // The processor set is created before the container is checked, so an invalid container ID
        // still leaves an empty entry.
        Set<InputProcessor> inputProcessors = sessionIdProcessorMap.computeIfAbsent(createCompKey(bundleId),
                (k) -> new HashSet<>());
        InputContainer inputContainer = getInputContainer(bundleId, inputContainerId);
        try {
            InputProcessor inputProcessor = inputProcessorProvider.createInputProcessor(inputContainer, bundleId);
            inputProcessors.add(inputProcessor);
            return inputProcessor;
        }
        catch (RemoteException e) {
            // Only a RemoteException is wrapped; other provider failures pass through.
            throw new TransBundleException("could not access a bundle to add transactions to", e);
        }
    }


    /**
     * Deletes the input processor.
     *
     * @param bundleId         for the session id
     * @param inputProcessorId the id for the input processor
     */
    public void deleteInputProcessor(final String bundleId, final String inputProcessorId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputProcessorId, "input processor ID can not be null");

        InputProcessor inputProcessor = getInputProcessor(bundleId, inputProcessorId);
        // getInputProcessor returns null instead of throwing, so that case is turned into an
        // exception here.
        if (inputProcessor == null) {
           throw new TransBundleException(INVALID_IP_ID);
        }
        Set<InputProcessor> inputProcessors = sessionIdProcessorMap.get(createCompKey(bundleId));
        if (null == inputProcessors) {
            return;
        }
        // The processor is only dropped from the map; nothing is called on it.
        inputProcessors.remove(inputProcessor);
    }


    /**
     * Get status for input processor for this input processor id.
     *
     * @param bundleId         for the session id
     * @param inputProcessorId the id of the input processor
     * @return the input processor status
     */
    public InputProcessorStatus getStatus(final String bundleId, final String inputProcessorId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputProcessorId, "input processor ID can not be null");

        InputProcessor inputProcessor = getInputProcessor(bundleId,inputProcessorId);
        if (null == inputProcessor) {
            throw new TransBundleException(INVALID_IP_ID);
        }

        return inputProcessor.getStatus();
    }

    /**
     * Gets the input processor for the id.
     * TODO: should I care if there is an invalid session
     *
     * @param bundleId         for the session id
     * @param inputProcessorId the id of the input processor
     * @return the input processor or null if the id does not match one.
     */
    InputProcessor getInputProcessor(final String bundleId, final String inputProcessorId) throws TransBundleException {
        Objects.requireNonNull(bundleId, "bundle ID can not be null");
        Objects.requireNonNull(inputProcessorId, "input processor ID can not be null");

        Set<InputProcessor> inputProcessors = sessionIdProcessorMap.get(createCompKey(bundleId));
        if (null == inputProcessors) {
            return null;
        }

        Iterator<InputProcessor> iter = inputProcessors.iterator();
        while (iter.hasNext()){
            InputProcessor nextProcessor = iter.next();
            if (nextProcessor.getId().equals(inputProcessorId)) {
                return nextProcessor;
            }
        }

        return null;
    }

    /**
     * Used by every lookup, so all of them must build the key the same way.
     */
    private String createCompKey(final String bundleId) {
        return BUNDLEID + bundleId;
    }
}
