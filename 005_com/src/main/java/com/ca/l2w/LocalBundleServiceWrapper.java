/*
 * Declares what a local client can do with bundles, recordings and builder sessions, and exposes
 * lookup maps of data and transport protocols. A bundle yields input containers, each listing
 * content sources that exchange their content info as JSON strings. A builder session lists Tph
 * wrappers, and each Tph lists Dph wrappers and transactions. Session methods address these by
 * tphIndex, dphIndex and txIndex, while Dph and transaction wrappers link back to their Tph.
 * Nearly every operation can throw LisaException, and both processing steps can also throw
 * InterruptedException.
 */
package com.ca.l2w;

import com.ca.l2w.gui.TransactionProtocolEditor;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleRecording;
import com.ca.sv.bundle.BundleTransportProtocol;
import com.ca.sv.remote.VSProtocolJSON;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTO;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.VSTransaction;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for the bundle service when running on the local device.
 * The purpose of this wrapper is that the bundle service will itself actually
 * running on a VSE and not the local device so when we run things on the
 * local device it is necessary to wrap certain things.
 */
public interface LocalBundleServiceWrapper {

    /**
     * Simple description of a protocol
     */
    class SimpleProtocolInfo {
        /**
         * All fields are final and set only by the constructor, so an instance never changes once
         * built.
         */
        private final String id;
        private final String name;
        private final String description;
        /**
         * The two side flags are independent, so a protocol may report request side, response
         * side, both or neither.
         */
        private final boolean requestSide;
        private final boolean responseSide;

        public SimpleProtocolInfo(String id, String name, String description, boolean requestSide, boolean responseSide) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.requestSide = requestSide;
            this.responseSide = responseSide;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isRequestSide() {
            return requestSide;
        }

        public boolean isResponseSide() {
            return responseSide;
        }
    }

    /**
     * One content source of an input container; its content info is read and replaced as a JSON
     * string rather than as an object.
     */
    interface ContentWrapper {
        TransSourceInfoDTO getSourceInfo() throws LisaException;

        String getContentInfoJson() throws LisaException;

        void setContentInfoJson(String value) throws LisaException;

        void delete() throws LisaException;
    }

    /**
     * Returned by the add methods of LocalBundleWrapper and identified by getInputContainerId.
     */
    interface InputContainerWrapper{
        String getInputContainerId();

        List<ContentWrapper> getTransSources() throws LisaException;

        void delete() throws LisaException;

        boolean isPending();

        /**
         * Declares InterruptedException, so callers must handle interruption while the container
         * is being processed.
         */
        void process() throws LisaException, InterruptedException;
    }

    interface LocalBundleRecordingWrapper {
        BundleRecording getBundleRecording();

        String getBundleRecordingId();
    }

    interface LocalBundleWrapper {
        Bundle getBundle();

        String getBundleId();

        /**
         * Each add call, whether for one file, a list of paths or a URL, returns a single input
         * container wrapper.
         */
        InputContainerWrapper addFile(Path filePath) throws LisaException;

        InputContainerWrapper addFiles(List<Path> filePaths) throws LisaException;

        InputContainerWrapper addUrl(URL url) throws LisaException;

        List<InputContainerWrapper> getAllInputContainers() throws LisaException;

        List<InputContainerWrapper> getPendingInputContainers() throws LisaException;

        /**
         * Declares InterruptedException like InputContainerWrapper.process, so an interrupted
         * thread must be handled here too.
         */
        void processPendingInputContainers() throws LisaException, InterruptedException;
    }

    /**
     * DPH Wrapper
     */
    interface DphWrapper {

        TphWrapper getTphWrapper();

        int getDphIndex();

        /**
         * The index can be reassigned, so the position returned by getDphIndex may change over the
         * wrapper's life.
         */
        void setDphIndex(int dphIndex);

        VSProtocolJSON getVsProtocolJSON();

        String getTypeId();

        String getTypeName();

        boolean isForRequest();

        /**
         * Save incoming JSON
         *
         * @param jsonConfig json string
         */
        void saveDph(String jsonConfig) throws LisaException;

        Object getConfigObject() throws LisaException;

        void updateConfigObject(Object newConfig) throws LisaException;

        void deleteDph() throws LisaException;
    }

    /**
     * Wrapper for Transactions
     */
    interface TxWrapper {
        TphWrapper getTphWrapper();

        int getTxIndex();

        /**
         * The raw transaction, alongside its index and the Tph it belongs to.
         */
        VSTransaction getTx();

        String getName ();
    }

    interface TphWrapper {

        int getTphIndex();

        VSProtocolJSON getVsProtocolJson();

        String getTypeId();

        String getTypeName();

        void saveTph(String jsonConfig) throws LisaException;

        Object getConfigObject() throws LisaException;

        void updateConfigObject(Object newConfig) throws LisaException;

        List<TxWrapper> getTransactions() throws LisaException;

        List<DphWrapper> getDphs() throws LisaException;

        int getDphCount() throws LisaException;

        /**
         * Takes a Dph index and a transaction index within this Tph; the session-level method of
         * the same name also takes the Tph index.
         */
        VSTransaction getTransactionFromDPH(int dphIndex, int txIndex) throws LisaException;

        VSProtocolJSON addDph(String dataType) throws LisaException;

        /**
         * Takes the complete new list of protocol descriptions and returns the resulting Dph
         * wrappers.
         */
        List<DphWrapper> updateDphs(List<VSProtocolJSON> newDphs) throws LisaException;

    }

    /**
     * Wrapper for the builder session
     */
    interface LocalBuilderSessionWrapper {
        void setHttpTph() throws LisaException;

        void setTph(List<BundleTransportProtocol> vspList) throws LisaException;

        void setDph(String dataType) throws LisaException;

        VSProtocolJSON addDph(int tphIndex, String dataType) throws LisaException;

        /**
         * Index triple runs from outermost to innermost: Tph, then Dph within it, then
         * transaction.
         */
        VSTransaction getTransactionFromDPH(int tphIndex, int dphIndex, int txIndex) throws LisaException;

        void deleteDph(int tphIndex, int dphIndex) throws LisaException;

        void processBundle(LocalBundleWrapper bundleWrapper) throws LisaException;

        /**
         * The method name is spelled geTphs, and callers must use that spelling.
         */
        List<TphWrapper> geTphs() throws LisaException;

        /**
         * Save the dph data at the given indices
         */
        void saveDph(int tphIndex, int dphIndex, String dataFormat, String dphConfigJson) throws LisaException;

        /**
         * Returns the content as raw bytes, with the flag choosing between the recording and
         * non-recording form.
         */
        byte[] getMar(boolean forRecording) throws LisaException;

        /**
         * Unlike most session methods, dispose declares no checked exception.
         */
        void dispose();

        String getName();

        String getDisplayName();

        void setDisplayName(String displayName) throws LisaException;

        String getDescription();

        void setDescription(String description) throws LisaException;

        String getBundleId();

        List<TransactionProtocolEditor> getTransactionProtocolEditors() throws LisaException;

        void updateServiceImage(String jsonImage) throws LisaException;
    }

    LocalBundleWrapper createBundle() throws LisaException;

    void deleteBundle(String id) throws LisaException;

    LocalBundleWrapper getBundle(String bundleId) throws LisaException;

    List<LocalBundleWrapper> listBundles() throws LisaException;

    List<LocalBundleWrapper> listBundles(String registeredServiceNameRegex) throws LisaException;

    /**
     * Takes the remote VSE server name and a LisaJSON start configuration, and returns a wrapper
     * exposing the recording and its id.
     */
    LocalBundleRecordingWrapper startRecording(String remoteVseServer, LisaJSON remoteVSStartConfig)
            throws LisaException;

    Set<LocalBundleRecordingWrapper> getRecordings(String id) throws LisaException;

    LocalBundleRecordingWrapper getRecording(String id) throws LisaException;

    void stopAndRemoveRecording(String id) throws LisaException;


    /**
     * Create a new builder for an existing mar file
     */
    LocalBuilderSessionWrapper createBuilder(String marFileId) throws LisaException;

    /**
     * Create a new builder for a new mar file
     *
     * @param builderMarFile the mar file
     * @return the builder
     * @throws LisaException on error
     */
    LocalBuilderSessionWrapper createBuilder(File builderMarFile) throws LisaException;

    /**
     * These two map getters are the only top-level methods here that declare no LisaException;
     * both maps take String keys and SimpleProtocolInfo values.
     */
    Map<String,SimpleProtocolInfo> getDataProtocolMap() ;

    Map<String,SimpleProtocolInfo> getTransportProtocolMap() ;

    /**
     * Takes a Tph id and a Dph id as strings, not the integer indices the session methods use.
     */
    void setCurrentTPHtoHttp(String tphId, String dphId) throws LisaException;

    List<TransactionProtocolEditor> getCurrentTransactionProtocolEditors(String bundleId) throws LisaException;
}
