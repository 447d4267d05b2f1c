package com.ca.sv.remote;

import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.transbundle.inputprocessor.dto.InputContainerDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTO;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.LisaServerObject;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

/**
 * Remote contract of the VSE's virtual service creator: the bundles of a recording session, their
 * transactions and responses, and the input containers, content and processors that fill them.
 * Every call names the session first; bundles, transactions, responses, containers and content
 * are addressed by string ids.
 */
public interface VirtualServiceCreator extends LisaServerObject {

    /**
     * Lets callers reach the VSE service this creator belongs to.
     */
    ServiceName getParentVseServiceName() throws RemoteException;

    List<Bundle> getBundles(String sessionId) throws RemoteException;

    Bundle createBundle(String sessionId) throws RemoteException;

    Bundle getBundle(String sessionId, String bundleId) throws RemoteException;

    List<BundleTransaction> getTransactions(String sessionId, String bundleId) throws RemoteException;

    List<BundleTransaction> reorderTransactions(String sessionId, String bundleId, List<BundleTransaction> transactions) throws RemoteException;

    BundleTransaction addTransaction(String sessionId, String bundleId, BundleTransaction transaction) throws RemoteException;

    BundleTransaction getTransaction(String sessionId, String bundleId, String transactionId) throws RemoteException;

    BundleTransaction updateTransaction(String sessionId, String bundleId, BundleTransaction transaction) throws RemoteException;

    BundleTransaction deleteTransaction(String sessionId, String bundleId, String transactionId) throws RemoteException;

    BundleRequest getRequest(String sessionId, String bundleId, String transactionId) throws RemoteException;

    BundleRequest setRequest(String sessionId, String bundleId, String transactionId, BundleRequest request) throws RemoteException;

    List<BundleResponse> getResponses(String sessionId, String bundleId, String transactionId, boolean full) throws RemoteException;

    List<BundleResponse> reorderResponses(String sessionId, String bundleId, String transactionId, List<BundleResponse> responses, boolean full) throws RemoteException;

    BundleResponse addResponse(String sessionId, String bundleId, String transactionId, BundleResponse response) throws RemoteException;

    BundleResponse getResponse(String sessionId, String bundleId, String transactionId, String responseId) throws RemoteException;

    BundleResponse updateResponse(String sessionId, String bundleId, String transactionId, BundleResponse response) throws RemoteException;

    BundleResponse deleteResponse(String sessionId, String bundleId, String transactionId, String responseId) throws RemoteException;

    InputContainerDTO createInputContainer(String sessionId, String bundleId) throws RemoteException;

    Set<? extends InputContainerDTO> getInputContainers(String sessionId, String bundleId) throws RemoteException;

    InputContainerDTO getInputContainer(String sessionId, String bundleId, String inputContainerId) throws RemoteException;

    void deleteInputContainers(String sessionId, String bundleId, String inputContainerId) throws RemoteException;

    String addContent(String sessionId, String bundleId, String inputContainerId, byte[] source, String name) throws RemoteException;

    void deleteContent(String sessionId, String bundleId, String inputContainerId, String contentId) throws RemoteException;

    TransSourceInfoDTO getContentInfo(String sessionId, String bundleId, String inputContainerId, String contentId) throws RemoteException;

    void setContentInfo(String sessionId, String bundleId, String inputContainerId, String contentId, TransSourceInfoDTO dtoTransSourceInfo) throws RemoteException;

    InputProcessorDTO createInputProcessor(String sessionId, String bundleId, String inputContainerId) throws RemoteException;

    void deleteProcessor(String sessionId, String bundleId, String inputProcessorId) throws RemoteException;

    InputProcessorStatusDTO getStatus(String sessionId, String bundleId, String inputProcessorId) throws RemoteException;
}
