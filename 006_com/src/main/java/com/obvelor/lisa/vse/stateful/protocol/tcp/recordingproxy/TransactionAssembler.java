package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;

import java.util.Date;

/**
 * Any thread that delivers requests and responses to a class is expected
 * to call {@link #flush} when it knows it won't be delivering additional
 * transactions to that instance. {@link #flush} will cause any buffered transactions
 * maintained by this instance to be delivered to any registered
 * TransactionProcessors
 */
public interface TransactionAssembler {

	/**
	 * The date given is recorded with the request.
	 */
	void addRequest(Request request, Date addDatehere);

	/**
	 * Force an assembler to deliver all the transactions it has buffered to its
	 * delegate {@code TransactionProcessor}.
	 */
	void flush();

	/**
	 * The date given is when the response began, not when it was added.
	 */
	void addResponse(Response response, Date addDatehere);

	void registerTransactionProcessor(TransactionProcessor transactionProcessor);

	void unregisterTransactionProcessor(TransactionProcessor transactionProcessor);
}
