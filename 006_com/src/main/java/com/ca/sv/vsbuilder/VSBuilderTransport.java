/*
 * Defines how a builder session reaches a transport: building one from JSON, and reading its
 * recorder, traffic handler, data protocol lists and raw or parsed transactions. Implementations
 * must also be TransportProtocol instances, as toTransportProtocol checks when it is called.
 */
package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.json.JSONIdentifiableResource;
import com.ca.sv.json.JSONIdentifiableResourceBuilder;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.io.IOException;
import java.util.List;

/**
 * A transport used within a Virtual Service Builder session, holding its data
 * protocols and transactions.
 */
public interface VSBuilderTransport extends JSONIdentifiableResource {
	
	/**
	 * Builds a transport subtype from its identifiable JSON. When exec is non-null, it is pushed
	 * as the thread's current test exec for the duration of the build. The finally block pops it
	 * even if the build throws, so the thread context is restored either way.
	 */
	public static VSBuilderTransport getFor(LisaJSON json, TestExec exec) throws IOException {
		if(exec!=null) {
			TestExecHelper.pushCurrentThreadContextTestExec( exec );
		}
		try {
			return (VSBuilderTransport) JSONIdentifiableResourceBuilder.get(json)
					.defaultSubtypeConfigurer(VSBuilderTransport.class).build();
		}finally {
			if(exec!=null) {
				TestExecHelper.popCurrentThreadContextTestExec();
			}
		}
	}

	/**
	 * @return the recorder for this transport
	 */
	public VSTransportRecorder getTransportRecorder();

	/**
	 * 
	 * @return the currently associated traffic handler
	 */
	public VSTrafficHandler getTrafficHandler();

	public List<DataProtocol> getRequestDataProtocols();

	public void addRequestDataProtocol(DataProtocol dataProtocol);

	public List<DataProtocol> getResponseDataProtocols();

	public void addResponseDataProtocol(DataProtocol dataProtocol);

	public List<Transaction> getRawTransactions();

	public int getTransactionCount();

    public Transaction getRawTransaction(int index);

	/**
	 * Request deletion of a transaction with the given index.
	 */
	public void deleteTransaction(int index);

	
	public void clearTransactions();

	/**
	 * Takes the request and response data protocol indexes that select which parsing applies to
	 * the transactions.
	 */
	public List<Transaction> getParsedTransactionsForDps(int requestDpIndex, int responseDpIndex);

	public Transaction getParsedTransactionForDps( int txOrSegIndex, int requestDpIndex, int responseDpIndex);

	/**
	 * Throws IllegalStateException for an implementation that is not a TransportProtocol;
	 * otherwise it returns this object cast, not a copy.
	 */
	default TransportProtocol toTransportProtocol() {
		if (!TransportProtocol.class.isInstance(this)) {
			throw new IllegalStateException(getClass().getName()
					+ " is marked as a VSBuilderTransport, but isn't a TransportProtocol at all.");
		}
		return (TransportProtocol) this;
	}
}
