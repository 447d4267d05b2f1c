/*
 * Implements VSBundleCreator on the client side by turning each interface call into a named remote
 * invocation through the inherited invokeMethod or invokeMethodAsync helpers. Each call passes the
 * remote method name, an array of parameter type names and a matching array of Serializable
 * arguments, so the two arrays must keep the same length and order. Returned bundles and
 * transactions go to BundleManagerClient together with this client before they reach the caller.
 * Responses, requests, recordings, input containers, content infos and processor data are only
 * cast and returned. The service name given to the constructor picks the target, and the class
 * keeps no state of its own beyond one constant type name.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleManagerClient;
import com.ca.sv.bundle.BundleRecording;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.BundleTransportProtocol;
import com.ca.sv.transbundle.inputprocessor.dto.InputContainerDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTO;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Client for VSBundleCreator
 */
public class VSBundleCreatorClient extends ClientBase implements VSBundleCreator {
    /**
     * Type name "java.lang.String", put in the type-name arrays once for each String parameter; it
     * is computed once rather than on every call.
     */
    private static final String STRING_CLASS_NAME = String.class.getName();

    /**
     * Initialize the client with the given service name which identifies an VS/VSE in the ftw grid
     *
     * @param name the service name
     */
    public VSBundleCreatorClient(ServiceName name) {
        // Only records the target service; the constructor makes no remote call.
        setServiceName(name);
    }

    @Override
    public ServiceName getParentVseServiceName() throws RemoteException{
        // No-argument form of invokeMethod: only the method name is sent, and the result is cast
        // to ServiceName.
        return (ServiceName)invokeMethod("getParentVseServiceName");
    }

    @Override
    public List<Bundle> getBundles() throws RemoteException {
        List<Bundle> bundles = (List<Bundle>)invokeMethod("getBundles");
        // Each bundle in the returned list is passed to BundleManagerClient with this client
        // before the list is returned; createBundle and getBundle do the same for a single bundle.
        for(Bundle b : bundles) {
            BundleManagerClient.setBundleManager(this, b);
        }
        return bundles;
    }

    @Override
    public Bundle createBundle() throws RemoteException {
        Bundle b = (Bundle)invokeMethod("createBundle");
        BundleManagerClient.setBundleManager(this, b);
        return b;
    }

    @Override
    public Bundle getBundle(String id) throws RemoteException {
        // Single-argument form: one type name and one argument, in matching positions.
        Bundle bundle = (Bundle)invokeMethod("getBundle", new String[] {STRING_CLASS_NAME}, new Serializable[]{id});
        BundleManagerClient.setBundleManager(this, bundle);
        return bundle;
    }

    @Override
    public void deleteBundle(String bundleId) throws RemoteException {
        // Goes through invokeMethodAsync and reads no result, unlike the delete methods further
        // down, which call invokeMethod and discard what it returns.
        invokeMethodAsync("deleteBundle", new String[]{STRING_CLASS_NAME}, new Serializable[]{bundleId});
    }

    @Override
    public void setBundleDisplayName(String bundleId, String displayName) throws RemoteException {
        // Two String parameters, so STRING_CLASS_NAME appears twice, in the same order as bundleId
        // and displayName.
        invokeMethodAsync("setBundleDisplayName", new String[]{STRING_CLASS_NAME, STRING_CLASS_NAME}, new Serializable[] {bundleId,displayName});
    }

    @Override
    public String getBundleDisplayName(String bundleId) throws RemoteException {
        return (String)invokeMethod("getBundleDisplayName", new String[]{STRING_CLASS_NAME}, new Serializable[] {bundleId});
    }

    @Override
    public String getLinkedBundle(String bundleId) throws RemoteException {
        return (String)invokeMethod("getLinkedBundle", new String[]{STRING_CLASS_NAME}, new Serializable[] {bundleId});
    }

    @Override
    public void setLinkedBundle(String bundleId, String linkedBundleId) throws RemoteException {
        invokeMethodAsync("setLinkedBundle", new String[]{STRING_CLASS_NAME, STRING_CLASS_NAME}, new Serializable[] {bundleId,linkedBundleId});
    }

    @Override
    public List<BundleTransaction> getTransactions(String bundleId) throws RemoteException {
        List<BundleTransaction> transactions = (List<BundleTransaction>) invokeMethod(
            "getTransactions", new String[] { STRING_CLASS_NAME },  new Serializable[]{bundleId});
        // Each transaction is registered under the bundleId the caller asked for, not under an id
        // read from the transaction itself.
        for (BundleTransaction transaction : transactions) {
            BundleManagerClient.setBundle(this, bundleId, transaction);
        }
        return transactions;
    }

    @Override
    public List<BundleTransaction> reorderTransactions(String bundleId, List<BundleTransaction> transactions) throws IOException {
        // The parameter type is sent as java.util.List, the declared interface, whatever the
        // list's runtime class; the (Serializable) cast throws ClassCastException here if that
        // class is not Serializable.
        Object ret = invokeMethod(
            "reorderTransactions", 
            new String[] { STRING_CLASS_NAME, List.class.getName() },
            new Serializable[]{bundleId, (Serializable)transactions});
        // The raw result goes through the inherited throwIOException before the cast to a list;
        // reorderTransactions and reorderResponses are the only methods here that do this, which
        // matches their IOException clause.
        throwIOException( ret );
        List<BundleTransaction> retTransactions = (List<BundleTransaction>) ret;
        // As in getTransactions, each reordered transaction is passed to BundleManagerClient with
        // the requested bundleId.
        for (BundleTransaction transaction : retTransactions) {
            BundleManagerClient.setBundle(this, bundleId, transaction);
        }
        return retTransactions;
    }

    @Override
    public BundleTransaction addTransaction(String bundleId, BundleTransaction transaction) throws RemoteException {
        BundleTransaction retTransaction = (BundleTransaction) invokeMethod(
            "addTransaction",
            new String[] { STRING_CLASS_NAME, BundleTransaction.class.getName() },
            new Serializable[]{ bundleId, (Serializable)transaction});
        
        
        // The transaction returned by the remote side is registered and returned, not the
        // argument, so callers must use the return value.
        BundleManagerClient.setBundle(this, bundleId, retTransaction);
        return retTransaction;
    }

    @Override
    public List<BundleTransaction> addTransactions(String bundleId, Collection<BundleTransaction> transactions)
        throws RemoteException {
        // The type name sent is java.util.Collection, whatever the runtime class of transactions
        // is.
        List<BundleTransaction> retTransactions = (List<BundleTransaction>) invokeMethod("addTransactions",
            new String[] { STRING_CLASS_NAME, Collection.class.getName() }, new Serializable[] { bundleId,
                (Serializable) transactions });
        // A null or empty result skips registration and is returned unchanged; otherwise every
        // returned transaction is registered under bundleId.
        if (retTransactions != null && !retTransactions.isEmpty()) {
            retTransactions.forEach(retTransaction -> {
                BundleManagerClient.setBundle(this, bundleId, retTransaction);
            });
        }
        return retTransactions;
    }

    @Override
    public BundleTransaction getTransaction(String bundleId, String transactionName) throws RemoteException {
        BundleTransaction transaction = (BundleTransaction) invokeMethod("getTransaction", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME }, new Serializable[] { bundleId, transactionName });
        // The fetched transaction is registered before it is returned, the same as added and
        // updated ones.
        BundleManagerClient.setBundle(this, bundleId, transaction);
        return transaction;
    }

    @Override
    public BundleTransaction updateTransaction(String bundleId, BundleTransaction transaction) throws RemoteException {
        BundleTransaction retTransaction = (BundleTransaction) invokeMethod("updateTransaction",
            new String[] { STRING_CLASS_NAME, BundleTransaction.class.getName() }, new Serializable[]{ bundleId,
                (Serializable) transaction });

        BundleManagerClient.setBundle(this, bundleId, retTransaction);
        return retTransaction;
    }

    @Override
    public BundleTransaction deleteTransaction(String bundleId, String transactionId) throws RemoteException {
        // Unlike the other transaction methods, this returns the transaction that comes back
        // without passing it through BundleManagerClient.
        BundleTransaction transaction = (BundleTransaction) invokeMethod("deleteTransaction",
            new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME }, new Serializable[] { bundleId, transactionId });
        return transaction;
    }

    @Override
    public Instant getTransactionCreationDate(String bundleId, String transactionId) throws RemoteException {
        // Instant is Serializable, so the timestamp is cast straight from the result.
        return (Instant) invokeMethod("getTransactionCreationDate", new String[] { STRING_CLASS_NAME,
            STRING_CLASS_NAME }, new Serializable[]{ bundleId, transactionId });
    }

    @Override
    public Instant getTransactionLastModificationDate(String bundleId, String transactionId) throws RemoteException {
        return (Instant) invokeMethod("getTransactionLastModificationDate", new String[] { STRING_CLASS_NAME,
            STRING_CLASS_NAME }, new Serializable[]{ bundleId, transactionId });
    }

    @Override
    public BundleRequest getRequest(String bundleId, String protocolId) throws RemoteException {
        // Requests are keyed by bundleId and protocolId rather than by a transaction id. Like
        // every request and response method below, the result is returned without
        // BundleManagerClient registration.
        return (BundleRequest) invokeMethod("getRequest", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME },
            new Serializable[] { bundleId, protocolId });
    }

    @Override
    public BundleRequest setRequest(String bundleId, String protocolId, BundleRequest request) throws RemoteException {
        return (BundleRequest) invokeMethod("setRequest", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME,
                                                                         BundleRequest.class.getName() },
            new Serializable[] { bundleId, protocolId, (Serializable) request });
    }

    @Override
    public List<BundleResponse> getResponses(String bundleId, String transactionId, boolean useReferencedTransaction)
        throws RemoteException {
        // boolean.class.getName() gives the primitive name "boolean", while
        // useReferencedTransaction is autoboxed to Boolean so it fits the Serializable array.
        return (List<BundleResponse>) invokeMethod("getResponses", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME,
            boolean.class.getName() }, new Serializable[] { bundleId, transactionId, useReferencedTransaction });
    }

    @Override
    public List<BundleResponse> reorderResponses(String bundleId, String transactionId,
                                                 List<BundleResponse> bundleResponses, boolean useReferencedTransaction) throws IOException {
        Object ret = invokeMethod("reorderResponses", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME,
                                                                     List.class.getName(), boolean.class.getName() },
            new Serializable[] { bundleId, transactionId, (Serializable) bundleResponses, useReferencedTransaction });
        // Same order as in reorderTransactions: the raw result is checked first and cast second.
        throwIOException( ret );
        return (List<BundleResponse>) ret;
    }

    @Override
    public BundleResponse addResponse(String bundleId, String transactionId, BundleResponse response)
        throws RemoteException {
        return (BundleResponse) invokeMethod("addResponse", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME,
                                                                           BundleResponse.class.getName() },
            new Serializable[] { bundleId, transactionId, (Serializable) response });
    }

    @Override
    public BundleResponse getResponse(String bundleId, String transactionId, String responseName)
        throws RemoteException {
        return (BundleResponse) invokeMethod("getResponse", new String[] {
            STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME },
            new Serializable[] { bundleId, transactionId, responseName });
    }

    @Override
    public BundleResponse updateResponse(String bundleId, String transactionId, BundleResponse response)
        throws RemoteException {
        return (BundleResponse) invokeMethod("updateResponse", 
            new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME, BundleResponse.class.getName() },
            new Serializable[] { bundleId, transactionId, (Serializable) response });
    }

    @Override
    public BundleResponse deleteResponse(String bundleId, String transactionId, String responseId)
        throws RemoteException {
        return (BundleResponse) invokeMethod("deleteResponse", new String[] {
            STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME }, 
            new Serializable[] { bundleId, transactionId, responseId });
    }

    @Override
    public List<BundleTransportProtocol> setCurrentTransactionProtocols(String bundleId,
                                                                        List<BundleTransportProtocol> protocols) throws RemoteException {
        // protocols is sent as java.util.List, and the list the remote side returns is handed
        // back, not the argument.
        return (List<BundleTransportProtocol>) invokeMethod("setCurrentTransactionProtocols", new String[] {
            STRING_CLASS_NAME, List.class.getName() }, 
            new Serializable[] { bundleId, (Serializable) protocols });
    }

    @Override
    public List<BundleTransportProtocol> getCurrentTransactionProtocols(String bundleId) throws RemoteException {
        return (List<BundleTransportProtocol>) invokeMethod("getCurrentTransactionProtocols", new String[] { STRING_CLASS_NAME },
            new Serializable[] { bundleId });
    }

    @Override
    public BundleRecording startRecording(String bundleId, LisaJSON tphJson) throws RemoteException {
        // tphJson goes straight into the Serializable array, which compiles only because LisaJSON
        // is Serializable.
        return (BundleRecording) invokeMethod("startRecording", new String[] { STRING_CLASS_NAME,
                                                                               LisaJSON.class.getName() }, new Serializable[] { bundleId, tphJson });
    }

    @Override
    public Set<BundleRecording> getRecordings(String bundleId) throws RemoteException  {
        return (Set<BundleRecording>) invokeMethod("getRecordings", new String[] { STRING_CLASS_NAME },
            new Serializable[] { bundleId } );
    }

    @Override
    public BundleRecording getRecording(String recordingId) throws RemoteException {
        return (BundleRecording) invokeMethod("getRecording", new String[] { STRING_CLASS_NAME },
            new Serializable[] { recordingId } );
    }

    @Override
    public void stopAndRemoveRecording(String recordingId) throws RemoteException {
        // Runs synchronously through invokeMethod and discards its result; deleteInputContainers
        // and deleteProcessor follow the same pattern.
        invokeMethod("stopAndRemoveRecording", new String[] { STRING_CLASS_NAME },
            new Serializable[] { recordingId } );
    }
    
    @Override
    public InputContainerDTO createInputContainer(String bundleId) throws RemoteException {
        return (InputContainerDTO) invokeMethod("createInputContainer", new String[] { STRING_CLASS_NAME },
            new Serializable[] { bundleId });
    }

    @Override
    public Set<? extends InputContainerDTO> getInputContainers(String bundleId) throws RemoteException {
        // The cast to a wildcard Set is unchecked, so element types are checked only when the
        // caller reads elements.
        return (Set<? extends InputContainerDTO>) invokeMethod("getInputContainers",
            new String[] {STRING_CLASS_NAME}, new Serializable[] {bundleId});
    }

    @Override
    public InputContainerDTO getInputContainer(String bundleId, String inputContainerId)
        throws RemoteException {
        return (InputContainerDTO) invokeMethod("getInputContainer", new String[] { STRING_CLASS_NAME,
                                                                           STRING_CLASS_NAME }, new Serializable[] {
                                                                               bundleId,
                                                                               inputContainerId });
    }

    @Override
    public void deleteInputContainers(String bundleId, String inputContainerId) throws RemoteException {
        invokeMethod("deleteInputContainers", new String[] { STRING_CLASS_NAME,
                                                             STRING_CLASS_NAME }, new Serializable[] { bundleId,
                                                                 inputContainerId });
    }

    @Override
    public Set<TransSourceInfoDTO> getContentInfos(String bundleId, String inputContainerId)
        throws RemoteException {
        return (Set<TransSourceInfoDTO>) invokeMethod("getContentInfos", new String[] { STRING_CLASS_NAME,
                                                                                        STRING_CLASS_NAME }, new Serializable[] { bundleId,
                                                                                            inputContainerId });
    }

    @Override
    public List<TransSourceInfoDTO> addContent(String bundleId, String inputContainerId,
                                               byte[] content, String fileName) throws RemoteException {
        // Both addContent overloads send the same method name, and only the type-name arrays tell
        // them apart. This one sends "[B", the name byte[].class.getName() yields, followed by a
        // String for the file name, and gets a list of infos back.
        return (List<TransSourceInfoDTO>) invokeMethod("addContent", 
            new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME, byte[].class.getName(), STRING_CLASS_NAME },
            new Serializable[] { bundleId, inputContainerId, content, fileName });
    }

    @Override
    public TransSourceInfoDTO addContent(String bundleId, String inputContainerId, URL url)
        throws RemoteException {
        // URL overload: it sends the type name java.net.URL and casts the result to a single info.
        // URL is Serializable, so it goes into the argument array unchanged.
        return (TransSourceInfoDTO) invokeMethod("addContent", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME,
                                                     URL.class.getName() },
            new Serializable[] {bundleId, inputContainerId, url});
    }

    @Override
    public TransSourceInfoDTO deleteContent(String bundleId, String inputContainerId, String contentId)
        throws RemoteException {
        return (TransSourceInfoDTO) invokeMethod("deleteContent", new String[] { STRING_CLASS_NAME,
                                                                     STRING_CLASS_NAME, STRING_CLASS_NAME },
            new Serializable[] { bundleId, inputContainerId, contentId });
    }

    @Override
    public TransSourceInfoDTO getContentInfo(String bundleId, String inputContainerId, String contentId)
        throws RemoteException {
        return (TransSourceInfoDTO) invokeMethod("getContentInfo",
            new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME },
            new Serializable[] { bundleId, inputContainerId, contentId });
    }

    @Override
    public TransSourceInfoDTO setContentInfo(String bundleId, String inputContainerId,
                                             String contentId, String info) throws RemoteException {
        // Four String parameters, so four STRING_CLASS_NAME entries line up with bundleId,
        // inputContainerId, contentId and info.
        return (TransSourceInfoDTO) invokeMethod("setContentInfo", new String[] { STRING_CLASS_NAME,
                                                                    STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME },
            new Serializable[] { bundleId, inputContainerId, contentId, info });

    }

    @Override
    public InputProcessorDTO createInputProcessor(String bundleId, String inputContainerId)
        throws RemoteException {
        // Takes an input container id, where getStatus and deleteProcessor take a processor id.
        return (InputProcessorDTO) invokeMethod("createInputProcessor", new String[] { STRING_CLASS_NAME,
                                                    STRING_CLASS_NAME },
            new Serializable[] { bundleId, inputContainerId });
    }

    @Override
    public void deleteProcessor(String bundleId, String processorId) throws RemoteException {
        invokeMethod("deleteProcessor", new String[] { STRING_CLASS_NAME,
                                                                  STRING_CLASS_NAME }, new Serializable[] {
                                                                      bundleId, processorId });
    }

    @Override
    public InputProcessorStatusDTO getStatus(String bundleId, String inputProcessorId)
        throws RemoteException {
        return (InputProcessorStatusDTO) invokeMethod("getStatus", new String[] { STRING_CLASS_NAME,
                                                                       STRING_CLASS_NAME },
            new Serializable[] { bundleId, inputProcessorId });
    }
}
