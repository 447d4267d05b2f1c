/*
 * Implements VSBuilder as a client-side proxy. Each method packs its arguments into a Serializable
 * array, names their types in a parallel String array, passes both with the method name to
 * ClientBase.invokeMethod, and casts the returned Object to the interface's return type. The only
 * state set here is the ServiceName passed to setServiceName in the constructor. Every method that
 * declares IOException first passes the returned Object to throwIOException and casts only if that
 * call returns, whereas the RemoteException methods cast directly. Parameterless methods use the
 * single-argument form of invokeMethod.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.BundleProcessorInfo;
import com.ca.sv.recorder.Recording;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.vse.VSTransaction;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VSBuilderClient extends ClientBase implements VSBuilder {

	/**
	 * Type names are computed once with Class.getName and reused in the type arrays, whose entries
	 * must stay in the same order as the argument array they describe.
	 */
	private static final String STRING_CLASS_NAME = String.class.getName();
	/**
	 * int.class.getName() yields the primitive name int, not java.lang.Integer, so an index is
	 * described as int even though autoboxing puts an Integer in the argument array;
	 * getTransportProtocol(s, 3) sends types {java.lang.String, int} and arguments {s, Integer 3}.
	 */
	private static final String INT_CLASS_NAME = int.class.getName();
	private static final String JSON_WRAPPER_CLASS_NAME = LisaJSON.class.getName();
	private static final String PROTOCOL_JSON_CLASS_NAME = VSProtocolJSON.class.getName();
	private static final String PAGED_SPEC_CLASS_NAME = PagedJsonListSpec.class.getName();

	/**
	 * Stores the target service through ClientBase.setServiceName; no other state is set.
	 */
	public VSBuilderClient(final ServiceName sn) {
		setServiceName(sn);
	}

	public int getBuilderSessionCount() throws RemoteException {
		// Uses the no-argument form of invokeMethod; the (Integer) cast unboxes, so a null result
		// throws NullPointerException rather than returning 0.
		return (Integer) invokeMethod("getBuilderSessionCount");
	}

	@SuppressWarnings("unchecked")
	public Map<String, LisaJSON> getBuilderSessions(PagedJsonListSpec spec) throws RemoteException {
		// The cast to a parameterised Map is unchecked at run time, so a map holding other value
		// types fails only when an entry is read as LisaJSON.
		return (Map<String, LisaJSON>) invokeMethod("getBuilderSessions", new String[] {PAGED_SPEC_CLASS_NAME}, new Serializable[] { spec });
	}

	public boolean hasBuilderSession(String sessionId) throws RemoteException {
		// Casting the Object result to boolean casts to Boolean and then unboxes, so a non-Boolean
		// result throws ClassCastException and a null one throws NullPointerException.
		return (boolean) invokeMethod("hasBuilderSession", new String[] { STRING_CLASS_NAME } , new Serializable[] { sessionId });
	}

	public LisaJSON getBuilderSession(String sessionId) throws RemoteException {
		return (LisaJSON) invokeMethod("getBuilderSession", new String[] { STRING_CLASS_NAME } , new Serializable[] { sessionId });
	}

	public byte[] getBuilderSessionMAR(String sessionId, boolean userDataOnly) throws RemoteException {
		// The flag is autoboxed to Boolean for the argument array, while boolean.class.getName()
		// describes it by its primitive name.
		return (byte[]) invokeMethod("getBuilderSessionMAR", new String[] { STRING_CLASS_NAME, boolean.class.getName() } , new Serializable[] { sessionId, userDataOnly });
	}

	public void updateServiceImage(String sessionId, String si) throws RemoteException {
		// The interface method is void, so whatever invokeMethod returns is dropped.
		invokeMethod("updateServiceImage", new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME } , new Serializable[] { sessionId, si });
	}

	public LisaJSON addOrUpdateBuilderSession(String sessionId, LisaJSON sessionDetail) throws IOException {
		final Object o = invokeMethod(
				"addOrUpdateBuilderSession",
				new String[] {STRING_CLASS_NAME, JSON_WRAPPER_CLASS_NAME},
				new Serializable[] {sessionId, sessionDetail}
		);
		// The check precedes the cast; reversing them would make a non-LisaJSON result fail with
		// ClassCastException before throwIOException could inspect it.
		throwIOException(o);
		return (LisaJSON) o;
	}

	public LisaJSON addBuilderSession(final String sessionId, final byte[] sessionDetailMAR) throws IOException {
		// byte[].class.getName() is the JVM array name [B, and the MAR array fits in
		// Serializable[] because Java arrays implement Serializable.
		final Object o = invokeMethod(
				"addBuilderSession",
				new String[] {STRING_CLASS_NAME, byte[].class.getName()} ,
				new Serializable[] { sessionId, sessionDetailMAR }
		);
		throwIOException(o);
		return (LisaJSON) o;
	}

	public LisaJSON updateBuilderSession(String sessionId, byte[] MAR) throws IOException {
		final Object o = invokeMethod(
				"updateBuilderSession",
				new String[] {STRING_CLASS_NAME, byte[].class.getName()} ,
				new Serializable[] { sessionId, MAR }
		);
		throwIOException(o);
		return (LisaJSON) o;
	}

	public void removeBuilderSession(String sessionId) throws RemoteException {
		invokeMethod("removeBuilderSession", new String[] { STRING_CLASS_NAME } , new Serializable[] { sessionId });
	}

	@SuppressWarnings("unchecked")
	public Map<String, Recording> getRecordings() throws RemoteException {
		// Parameterless like getBuilderSessionCount; the Map cast is unchecked, so wrong value
		// types surface only when an entry is used as a Recording.
		return (Map<String, Recording>) invokeMethod("getRecordings");
	}

	public Recording addRecording(String recordingId, String sessionId) throws IOException {
		final Object o = invokeMethod(
				"addRecording",
				new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME},
				new Serializable[] {recordingId, sessionId}
		);
		throwIOException(o);
		return (Recording) o;
	}

	public boolean hasRecording(String recordingId) throws RemoteException {
		return (boolean) invokeMethod("hasRecording", new String[] { STRING_CLASS_NAME } , new Serializable[] { recordingId });
	}

	public Recording getRecording(String recordingId) throws RemoteException {
		return (Recording) invokeMethod("getRecording", new String[] { STRING_CLASS_NAME } , new Serializable[] { recordingId });
	}

	public void removeRecording(String recordingId) throws RemoteException {
		invokeMethod("removeRecording", new String[] { STRING_CLASS_NAME } , new Serializable[] { recordingId });
	}

	@SuppressWarnings("unchecked")
	public Map<String, BundleProcessorInfo> getBundleProcessors() throws RemoteException {
		return (Map<String, BundleProcessorInfo>) invokeMethod("getBundleProcessors");
	}

	public BundleProcessorInfo addBundleProcessor(String processorId, String bundleId, String bundleName) throws IOException {
		final Object o = invokeMethod(
				"addBundleProcessor",
				new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME},
				new Serializable[] {processorId, bundleId, bundleName}
		);
		throwIOException(o);
		return (BundleProcessorInfo) o;
	}

	public boolean hasBundleProcessor(String processorId) throws RemoteException {
		return (boolean) invokeMethod("hasBundleProcessor", new String[] { STRING_CLASS_NAME } , new Serializable[] { processorId });
	}

	public BundleProcessorInfo getBundleProcessor(String processorId) throws RemoteException {
		return (BundleProcessorInfo) invokeMethod("getBundleProcessor", new String[] { STRING_CLASS_NAME } , new Serializable[] { processorId });
	}

	public void removeBundleProcessor(String processorId) throws RemoteException {
		invokeMethod("removeBundleProcessor", new String[] { STRING_CLASS_NAME } , new Serializable[] { processorId });
	}

	@SuppressWarnings("unchecked")
	public List<VSProtocolJSON> getTransportProtocols(String sessionId, PagedJsonListSpec spec) throws RemoteException {
		return (List<VSProtocolJSON>) invokeMethod("getTransportProtocols", new String[] {STRING_CLASS_NAME, PAGED_SPEC_CLASS_NAME} , new Serializable[] { sessionId, spec });
	}

	public int getTransportProtocolCount(String sessionId) throws RemoteException {
		// Casting the Object to int casts to Integer and unboxes, so only a non-null Integer
		// result is accepted.
		return (int) invokeMethod("getTransportProtocolCount", new String[] {STRING_CLASS_NAME} , new Serializable[] { sessionId });
	}

	public int addTransportProtocol(String sessionId, VSProtocolJSON proto) throws IOException {
		final Object o = invokeMethod(
				"addTransportProtocol",
				new String[] {STRING_CLASS_NAME, PROTOCOL_JSON_CLASS_NAME},
				new Serializable[] {sessionId, proto}
		);
		throwIOException(o);
		// Returns the int reported for the added protocol after throwIOException has seen it, with
		// the same Integer unboxing as getTransportProtocolCount.
		return (int) o;
	}

	public VSProtocolJSON getTransportProtocol(String sessionId, int index) throws RemoteException {
		return (VSProtocolJSON) invokeMethod("getTransportProtocol", new String[] {STRING_CLASS_NAME, INT_CLASS_NAME} , new Serializable[] { sessionId, index });
	}

	public VSProtocolJSON updateTransportProtocol(String sessionId, int index, VSProtocolJSON proto) throws IOException {
		final Object o = invokeMethod(
				"updateTransportProtocol",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, PROTOCOL_JSON_CLASS_NAME},
				new Serializable[] {sessionId, index, proto}
		);
		throwIOException(o);
		return (VSProtocolJSON) o;
	}

	public void deleteTransportProtocol(String sessionId, int index) throws RemoteException {
		invokeMethod("deleteTransportProtocol", new String[] { STRING_CLASS_NAME, INT_CLASS_NAME } , new Serializable[] { sessionId, index });
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSTransaction> getRawTransactions(
			String sessionId,
			int transportProtocolIndex,
			PagedJsonListSpec pagedSpec
	) throws RemoteException {
		// Three arguments in fixed order: session id, transport protocol position and page spec;
		// the type array mirrors that order.
		return (List<VSTransaction>) invokeMethod(
				"getRawTransactions",
				new String[] { STRING_CLASS_NAME, INT_CLASS_NAME, PAGED_SPEC_CLASS_NAME } ,
				new Serializable[] { sessionId, transportProtocolIndex, pagedSpec }
		);
	}

	@Override
	public int getRawTransactionCount(String sessionId, int transportProtocolIndex) throws RemoteException {
		return (int) invokeMethod(
				"getRawTransactionCount",
				new String[] { STRING_CLASS_NAME, INT_CLASS_NAME } ,
				new Serializable[] { sessionId, transportProtocolIndex }
		);
	}

	@Override
	public void clearTransactions(String sessionId, int transportProtocolIndex) throws RemoteException {
		// clearTransactions is void, so the result is ignored and, as with the delete methods, no
		// throwIOException check is made.
		invokeMethod(
				"clearTransactions",
				new String[] { STRING_CLASS_NAME, INT_CLASS_NAME } ,
				new Serializable[] { sessionId, transportProtocolIndex }
		);
	}

	@Override
	public VSTransaction getRawTransaction(String sessionId, int transportProtocolIndex, int transactionIndex) throws RemoteException {
		// A single raw transaction needs two positions, the transport protocol's and the
		// transaction's, each described as int.
		return (VSTransaction) invokeMethod(
				"getRawTransaction",
				new String[] { STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME } ,
				new Serializable[] { sessionId, transportProtocolIndex, transactionIndex }
		);
	}

	@Override
	public void deleteRawTransaction(String sessionId, int transportProtocolIndex, int transactionIndex) throws RemoteException {
		invokeMethod(
				"deleteRawTransaction",
				new String[] { STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME } ,
				new Serializable[] { sessionId, transportProtocolIndex, transactionIndex }
		);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSProtocolJSON> getDataProtocols(
			String sessionId,
			int transportProtocolIndex,
			PagedJsonListSpec pagedSpec
	) throws RemoteException {
		return (List<VSProtocolJSON>) invokeMethod(
				"getDataProtocols",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, PAGED_SPEC_CLASS_NAME} ,
				new Serializable[] { sessionId, transportProtocolIndex, pagedSpec }
		);
	}

	@Override
	public int getDataProtocolCount(String sessionId, int transportProtocolIndex) throws RemoteException {
		return (int) invokeMethod(
				"getDataProtocolCount",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME} ,
				new Serializable[] { sessionId, transportProtocolIndex }
		);
	}

	@Override
	public int addDataProtocol(String sessionId, int transportProtocolIndex, VSProtocolJSON dataProtocolToAdd) throws IOException {
		final Object o = invokeMethod(
				"addDataProtocol",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, PROTOCOL_JSON_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolToAdd}
		);
		throwIOException(o);
		return (int) o;
	}

	@Override
	public void updateDataProtocols(String sessionId, int transportProtocolIndex, List<VSProtocolJSON> updateDataProtocols)
			throws IOException {
		// The caller's List is copied into an ArrayList because List itself is not Serializable
		// but ArrayList is, which lets it sit in the Serializable[] array. The type array still
		// names java.util.List to match the interface signature. A null list fails here with
		// NullPointerException before any remote call.
		ArrayList<VSProtocolJSON> dphs = new ArrayList<>(updateDataProtocols);
		// Like the other IOException methods, this one passes its result to
		// throwIOException.
		final Object o = invokeMethod(
				"updateDataProtocols",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, List.class.getName()},
				new Serializable[] {sessionId, transportProtocolIndex, dphs}
		);
		// The method is void, so the result is used only for this check.
		throwIOException(o);
	}

	@Override
	public VSProtocolJSON getDataProtocol(String sessionId, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException {
		// Data protocols sit under a transport protocol, so both positions follow the session id.
		return (VSProtocolJSON) invokeMethod(
				"getDataProtocol",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolIndex}
		);
	}

	@Override
	public VSProtocolJSON updateDataProtocol(
			String sessionId,
			int transportProtocolIndex,
			int dataProtocolIndex,
			VSProtocolJSON updatedDataProtocol
	) throws IOException {
		// Four parameters in order: session id, transport position, data protocol position and
		// replacement JSON; the check precedes the cast, as in the other update methods.
		final Object o = invokeMethod(
				"updateDataProtocol",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME, PROTOCOL_JSON_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolIndex, updatedDataProtocol}
		);
		throwIOException(o);
		return (VSProtocolJSON) o;
	}

	@Override
	public void deleteDataProtocol(String sessionId, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException {
		invokeMethod(
				"deleteDataProtocol",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolIndex}
		);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSTransaction> getTransactionsFromDPH(
			String sessionId,
			int transportProtocolIndex,
			int dataProtocolIndex,
			PagedJsonListSpec pagedSpec
	) throws RemoteException {
		// Pages through the transactions of one data protocol; getTransactionCountFromDPH takes
		// the same first three arguments and is the matching count.
		return (List<VSTransaction>) invokeMethod(
				"getTransactionsFromDPH",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME, PAGED_SPEC_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolIndex, pagedSpec}
		);
	}

	@Override
	public int getTransactionCountFromDPH(String sessionId, int transportProtocolIndex, int dataProtocolIndex) throws RemoteException {
		return (int) invokeMethod(
				"getTransactionCountFromDPH",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolIndex}
		);
	}

	@Override
	public VSTransaction getTransactionFromDPH(
			String sessionId,
			int transportProtocolIndex,
			int dataProtocolIndex,
			int transactionIndex
	) throws RemoteException {
		// The deepest lookup: the session id plus three int positions, each described by
		// INT_CLASS_NAME and boxed to Integer in the argument array.
		return (VSTransaction) invokeMethod(
				"getTransactionFromDPH",
				new String[] {STRING_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME, INT_CLASS_NAME},
				new Serializable[] {sessionId, transportProtocolIndex, dataProtocolIndex, transactionIndex}
		);
	}
}
