/*
 * Declares the remote operations for building virtual services. Builder sessions are keyed by
 * String id, as are recordings and bundle processors. Inside each session, items are found by int
 * position: transport protocols, each holding raw transactions and data protocols, with each data
 * protocol holding its own transactions. Each paged list method has a count method taking the same
 * locating arguments, so a caller can size its PagedJsonListSpec pages. The add methods, and the
 * update methods other than updateServiceImage, declare the wider IOException, of which
 * RemoteException is a subclass; VSBuilderClient implements every method by remote invocation.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.BundleProcessorInfo;
import com.ca.sv.recorder.Recording;
import com.obvelor.lisa.vse.VSTransaction;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface VSBuilder {

	/**
	 * Fixed name for this service; VSBuilderClient does not read it and takes its ServiceName from
	 * the caller instead.
	 */
	public static final String SERVICE_NAME = "vsBuilder";

	public int getBuilderSessionCount() throws RemoteException;

	/**
	 * Returns one page of sessions as a map from session id to its JSON detail; the matching count
	 * method is getBuilderSessionCount.
	 */
	public Map<String, LisaJSON> getBuilderSessions(PagedJsonListSpec spec) throws RemoteException;

	public boolean hasBuilderSession(String sessionId) throws RemoteException;

	public LisaJSON getBuilderSession(String sessionId) throws RemoteException;

	public byte[] getBuilderSessionMAR(String sessionId, boolean userDataOnly) throws RemoteException;

	public void updateServiceImage(String sessionId, String si) throws RemoteException;

	/**
	 * Sessions can be supplied either as JSON detail or as MAR bytes, with separate add and update
	 * calls for the bytes; all three return the session as LisaJSON.
	 */
	public LisaJSON addOrUpdateBuilderSession(String sessionId, LisaJSON sessionDetail) throws IOException;

	public LisaJSON addBuilderSession(String sessionId, byte[] MAR) throws IOException;

	public LisaJSON updateBuilderSession(String sessionId, byte[] MAR) throws IOException;

	public void removeBuilderSession(String sessionId) throws RemoteException;

	public Map<String, Recording> getRecordings()  throws RemoteException;

	public Recording addRecording(String recordingId, String sessionId) throws IOException;

	public boolean hasRecording(String recordingId) throws RemoteException;

	public Recording getRecording(String recordingId) throws RemoteException;

	public void removeRecording(String recordingId) throws RemoteException;

	public Map<String, BundleProcessorInfo> getBundleProcessors() throws RemoteException;

	public BundleProcessorInfo addBundleProcessor(String processorId, String bundleId, String bundleName) throws IOException;

	public boolean hasBundleProcessor(String processorId) throws RemoteException;

	public BundleProcessorInfo getBundleProcessor(String processorId) throws RemoteException;

	public void removeBundleProcessor(String processorId) throws RemoteException;

	/**
	 * A transport protocol is addressed by session id plus an int position, and that pair forms
	 * the first two arguments of every raw-transaction and data-protocol method below.
	 */
	public List<VSProtocolJSON> getTransportProtocols(String sessionId, PagedJsonListSpec spec) throws RemoteException;

	public int getTransportProtocolCount(String sessionId) throws RemoteException;

	public int addTransportProtocol(String sessionId, VSProtocolJSON proto) throws IOException;

	public VSProtocolJSON getTransportProtocol(String sessionId, int index) throws RemoteException;

	public VSProtocolJSON updateTransportProtocol(String sessionId, int index, VSProtocolJSON proto) throws IOException;

	public void deleteTransportProtocol(String sessionId, int index) throws RemoteException;

	public List<VSTransaction> getRawTransactions(
			String sessionId,
			int transportProtocolIndex,
			PagedJsonListSpec pagedSpec
	) throws RemoteException;

	public int getRawTransactionCount(String sessionId, int transportProtocolIndex) throws RemoteException;

	public void clearTransactions(String sessionId, int transportProtocolIndex) throws RemoteException;

	public VSTransaction getRawTransaction(String sessionId, int transportProtocolIndex, int transactionIndex) throws RemoteException;

	public void deleteRawTransaction(String sessionId, int transportProtocolIndex, int transactionIndex) throws RemoteException;

	/**
	 * Here id and transportId take the same places as sessionId and transportProtocolIndex in the
	 * neighbouring methods, and VSBuilderClient names them that way.
	 */
	public List<VSProtocolJSON> getDataProtocols(String id, int transportId, PagedJsonListSpec pagedSpec) throws RemoteException;

	public int getDataProtocolCount(String sessionId, int transportProtocolIndex) throws RemoteException;

	public int addDataProtocol(String id, int transportId, VSProtocolJSON dphJSON) throws IOException;

	public void updateDataProtocols(String id, int transportId, List<VSProtocolJSON> dphJSONList) throws IOException;

	public VSProtocolJSON getDataProtocol(String sessionId, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException;

	public VSProtocolJSON updateDataProtocol(
			String sessionId,
			int transportProtocolIndex,
			int dataProtocolIndex,
			VSProtocolJSON dph
	) throws IOException;

	public void deleteDataProtocol(String sessionId, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException;

	/**
	 * Transactions reached through a data protocol need three coordinates: session id, transport
	 * protocol position and data protocol position, plus a fourth position when fetching a single
	 * transaction.
	 */
	public List<VSTransaction> getTransactionsFromDPH(
			String sessionId,
			int transportProtocolIndex,
			int dataProtocolIndex,
			PagedJsonListSpec pagedSpec
	) throws RemoteException;

	public int getTransactionCountFromDPH(String sessionId, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException;


	public VSTransaction getTransactionFromDPH(
			String sessionId,
			int transportProtocolIndex,
			int dataProtocolIndex,
			int transactionIndex
	) throws RemoteException;
}
