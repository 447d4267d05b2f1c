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
import com.obvelor.lisa.net.ClientBase;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Remote client that forwards <code>VirtualServiceCreator</code> calls by method name.
 */
public class VirtualServiceCreatorClient extends ClientBase implements VirtualServiceCreator {

    private static final long serialVersionUID = 1L;

    public VirtualServiceCreatorClient(ServiceName name) {
        setServiceName(name);
    }

    @Override
    public VirtualServiceCreatorClient getClient() throws RemoteException {
        return this;
    }

    @Override
    public ServiceName getParentVseServiceName() throws RemoteException {
        return (ServiceName) invokeMethod("getParentVseServiceName");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Bundle> getBundles(String sessionId) throws RemoteException {
        return (List<Bundle>) invokeMethod("getBundles", new String[] { String.class.getName() }, new Serializable[] { sessionId });
    }

    @Override
    public Bundle createBundle(String sessionId) throws RemoteException {
        return (Bundle) invokeMethod("createBundle", new String[] { String.class.getName() }, new Serializable[] { sessionId });
    }

    @Override
    public Bundle getBundle(String sessionId, String bundleId) throws RemoteException {
        return (Bundle) invokeMethod("getBundle", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId });
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BundleTransaction> getTransactions(String sessionId, String bundleId) throws RemoteException {
        return (List<BundleTransaction>) invokeMethod("getTransactions", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId });
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BundleTransaction> reorderTransactions(String sessionId, String bundleId, List<BundleTransaction> transactions) throws RemoteException {
        return (List<BundleTransaction>) invokeMethod("reorderTransactions", new String[] { String.class.getName(), String.class.getName(), List.class.getName() }, new Serializable[] { sessionId, bundleId, new ArrayList<>(transactions) });
    }

    @Override
    public BundleTransaction addTransaction(String sessionId, String bundleId, BundleTransaction transaction) throws RemoteException {
        return (BundleTransaction) invokeMethod("addTransaction", new String[] { String.class.getName(), String.class.getName(), BundleTransaction.class.getName() }, new Serializable[] { sessionId, bundleId, (Serializable) transaction });
    }

    @Override
    public BundleTransaction getTransaction(String sessionId, String bundleId, String transactionId) throws RemoteException {
        return (BundleTransaction) invokeMethod("getTransaction", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId });
    }

    @Override
    public BundleTransaction updateTransaction(String sessionId, String bundleId, BundleTransaction transaction) throws RemoteException {
        return (BundleTransaction) invokeMethod("updateTransaction", new String[] { String.class.getName(), String.class.getName(), BundleTransaction.class.getName() }, new Serializable[] { sessionId, bundleId, (Serializable) transaction });
    }

    @Override
    public BundleTransaction deleteTransaction(String sessionId, String bundleId, String transactionId) throws RemoteException {
        return (BundleTransaction) invokeMethod("deleteTransaction", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId });
    }

    @Override
    public BundleRequest getRequest(String sessionId, String bundleId, String transactionId) throws RemoteException {
        return (BundleRequest) invokeMethod("getRequest", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId });
    }

    @Override
    public BundleRequest setRequest(String sessionId, String bundleId, String transactionId, BundleRequest request) throws RemoteException {
        return (BundleRequest) invokeMethod("setRequest", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), BundleRequest.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, (Serializable) request });
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BundleResponse> getResponses(String sessionId, String bundleId, String transactionId, boolean full) throws RemoteException {
        return (List<BundleResponse>) invokeMethod("getResponses", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), boolean.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, full });
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BundleResponse> reorderResponses(String sessionId, String bundleId, String transactionId, List<BundleResponse> responses, boolean full) throws RemoteException {
        return (List<BundleResponse>) invokeMethod("reorderResponses", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), List.class.getName(), boolean.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, new ArrayList<>(responses), full });
    }

    @Override
    public BundleResponse addResponse(String sessionId, String bundleId, String transactionId, BundleResponse response) throws RemoteException {
        return (BundleResponse) invokeMethod("addResponse", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), BundleResponse.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, (Serializable) response });
    }

    @Override
    public BundleResponse getResponse(String sessionId, String bundleId, String transactionId, String responseId) throws RemoteException {
        return (BundleResponse) invokeMethod("getResponse", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, responseId });
    }

    @Override
    public BundleResponse updateResponse(String sessionId, String bundleId, String transactionId, BundleResponse response) throws RemoteException {
        return (BundleResponse) invokeMethod("updateResponse", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), BundleResponse.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, (Serializable) response });
    }

    @Override
    public BundleResponse deleteResponse(String sessionId, String bundleId, String transactionId, String responseId) throws RemoteException {
        return (BundleResponse) invokeMethod("deleteResponse", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, transactionId, responseId });
    }

    @Override
    public InputContainerDTO createInputContainer(String sessionId, String bundleId) throws RemoteException {
        return (InputContainerDTO) invokeMethod("createInputContainer", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId });
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<? extends InputContainerDTO> getInputContainers(String sessionId, String bundleId) throws RemoteException {
        return (Set<? extends InputContainerDTO>) invokeMethod("getInputContainers", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId });
    }

    @Override
    public InputContainerDTO getInputContainer(String sessionId, String bundleId, String inputContainerId) throws RemoteException {
        return (InputContainerDTO) invokeMethod("getInputContainer", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId });
    }

    @Override
    public void deleteInputContainers(String sessionId, String bundleId, String inputContainerId) throws RemoteException {
        invokeMethod("deleteInputContainers", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId });
    }

    @Override
    public String addContent(String sessionId, String bundleId, String inputContainerId, byte[] source, String name) throws RemoteException {
        return (String) invokeMethod("addContent", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), byte[].class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId, source, name });
    }

    @Override
    public void deleteContent(String sessionId, String bundleId, String inputContainerId, String contentId) throws RemoteException {
        invokeMethod("deleteContent", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId, contentId });
    }

    @Override
    public TransSourceInfoDTO getContentInfo(String sessionId, String bundleId, String inputContainerId, String contentId) throws RemoteException {
        return (TransSourceInfoDTO) invokeMethod("getContentInfo", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId, contentId });
    }

    @Override
    public void setContentInfo(String sessionId, String bundleId, String inputContainerId, String contentId, TransSourceInfoDTO dtoTransSourceInfo) throws RemoteException {
        invokeMethod("setContentInfo", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), TransSourceInfoDTO.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId, contentId, dtoTransSourceInfo });
    }

    @Override
    public InputProcessorDTO createInputProcessor(String sessionId, String bundleId, String inputContainerId) throws RemoteException {
        return (InputProcessorDTO) invokeMethod("createInputProcessor", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputContainerId });
    }

    @Override
    public void deleteProcessor(String sessionId, String bundleId, String inputProcessorId) throws RemoteException {
        invokeMethod("deleteProcessor", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputProcessorId });
    }

    @Override
    public InputProcessorStatusDTO getStatus(String sessionId, String bundleId, String inputProcessorId) throws RemoteException {
        return (InputProcessorStatusDTO) invokeMethod("getStatus", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { sessionId, bundleId, inputProcessorId });
    }
}
