/*
 * Declares remote operations for building virtual services from bundles. These cover creating,
 * naming, linking and deleting bundles, then editing a bundle's transactions, the request and
 * responses of each transaction, its current transport protocols and its recordings. Items are
 * addressed by String ids rather than int positions, so a caller passes bundleId, then
 * transactionId, then responseId to go deeper. A second group manages input containers inside a
 * bundle, the content added to them from a URL or raw bytes, and input processors created for a
 * container. Only the two reorder methods declare IOException; all others declare RemoteException.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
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

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface VSBundleCreator {

	/**
	 * Fixed name for this service, distinct from VSBuilder.SERVICE_NAME.
	 */
	public static final String SERVICE_NAME = "vsCreatorFromBundle";

	/**
	 * Returns a ServiceName, the same type that VSBuilderClient's constructor takes.
	 */
	public ServiceName getParentVseServiceName() throws RemoteException;

	public List<Bundle> getBundles() throws RemoteException;

	public Bundle createBundle() throws RemoteException;

	public Bundle getBundle(String bundleId) throws RemoteException;

	public void deleteBundle(String bundleId) throws RemoteException;

	public void setBundleDisplayName(String bundleId, String name) throws RemoteException;

	public String getBundleDisplayName(String bundleId) throws RemoteException;

	public String getLinkedBundle(String bundleId) throws RemoteException;

	public void setLinkedBundle(String bundleId, String linkedBundleId) throws RemoteException;

	public List<BundleTransaction> getTransactions(String bundleId) throws RemoteException;

	/**
	 * Takes the whole transaction list in its new order and returns a list, rather than moving a
	 * single item.
	 */
	public List<BundleTransaction> reorderTransactions(String bundleId, List<BundleTransaction> transactions) throws IOException;

	public BundleTransaction addTransaction(String bundleId, BundleTransaction newTransaction) throws RemoteException;

	public List<BundleTransaction> addTransactions(String bundleId, Collection<BundleTransaction> newTransactions) throws RemoteException;

	public BundleTransaction getTransaction(String bundleId, String transactionId) throws RemoteException;

	public BundleTransaction updateTransaction(String bundleId, BundleTransaction transaction) throws RemoteException;

	public BundleTransaction deleteTransaction(String bundleId, String transactionId) throws RemoteException;

	public Instant getTransactionCreationDate(String bundleId, String transactionId) throws RemoteException;

	public Instant getTransactionLastModificationDate(String bundleId, String transactionId) throws RemoteException;

	public BundleRequest getRequest(String bundleId, String transactionId) throws RemoteException;

	public BundleRequest setRequest(String bundleId, String transactionId, BundleRequest request) throws RemoteException;

	/**
	 * Both this method and reorderResponses take includeDisabled, so the list a caller reorders
	 * can be fetched with the same flag.
	 */
	public List<BundleResponse> getResponses(String bundleId, String transactionId, boolean includeDisabled) throws RemoteException;

	public List<BundleResponse> reorderResponses(
			String bundleId,
			String transactionId,
			List<BundleResponse> newResponsesList,
			boolean includeDisabled
	) throws IOException;

	public BundleResponse addResponse(String bundleId, String transactionId, BundleResponse newResponse) throws RemoteException;

	public BundleResponse getResponse(String bundleId, String transactionId, String responseId) throws RemoteException;

	public BundleResponse updateResponse(String bundleId, String transactionId, BundleResponse updatedResponse) throws RemoteException;

	public BundleResponse deleteResponse(String bundleId, String transactionId, String responseId) throws RemoteException;

	public List<BundleTransportProtocol> setCurrentTransactionProtocols(
			String bundleId,
			List<BundleTransportProtocol> tproList
	) throws RemoteException;

	public List<BundleTransportProtocol> getCurrentTransactionProtocols(String bundleId) throws RemoteException;

	/**
	 * Recordings are started and listed per bundle, with LisaJSON detail at start, but are fetched
	 * and stopped by recordingId alone.
	 */
	public BundleRecording startRecording(String bundleId, LisaJSON indexDetail) throws RemoteException;

	public Set<BundleRecording> getRecordings(String bundleId) throws RemoteException;

	public BundleRecording getRecording(String recordingId) throws RemoteException;

	public void stopAndRemoveRecording(String recordingId) throws RemoteException;

	//input processor
	InputContainerDTO createInputContainer(String bundleId) throws RemoteException;
	/**
	 * Members written without modifiers are still public and abstract, as are all such interface
	 * methods in Java.
	 */
	Set<? extends InputContainerDTO> getInputContainers(String bundleId) throws RemoteException;
	InputContainerDTO getInputContainer(String bundleId, String containerId) throws RemoteException;
	void deleteInputContainers(String bundleId, String containerId) throws RemoteException;

	Set<TransSourceInfoDTO> getContentInfos(String bundleId, String containerId) throws RemoteException;
	/**
	 * addContent is overloaded: a URL yields one TransSourceInfoDTO, while raw bytes with a
	 * content type yield a list.
	 */
	TransSourceInfoDTO addContent(String bundleId, String containerId, URL url) throws RemoteException;
	List<TransSourceInfoDTO> addContent(String bundleId, String containerId, byte[] content, String contentType) throws RemoteException;
	TransSourceInfoDTO deleteContent(String bundleId, String containerId, String contentId) throws RemoteException;
	TransSourceInfoDTO getContentInfo(String bundleId, String containerId, String contentId) throws RemoteException;
	TransSourceInfoDTO setContentInfo(String bundleId, String containerId, String contentId, String newContentType) throws RemoteException;

	/**
	 * A processor is created within a bundle and container, but deleteProcessor and getStatus
	 * locate it by bundleId and processor id only.
	 */
	InputProcessorDTO createInputProcessor(String bundleId, String containerId) throws RemoteException;
	void deleteProcessor(String bundleId, String processId) throws RemoteException;
	InputProcessorStatusDTO getStatus(String bundleId, String processorId) throws RemoteException;
}
