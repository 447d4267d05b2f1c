/*
 * Records live RFC traffic by acting as the JCo server's handler for each incoming function call.
 * The call is turned into a Request, run on a live system through the outbound connector, and
 * timed. The function, now holding that system's results, is then turned into a Response. The two
 * are joined into a Transaction and passed to the TransactionProcessor before the handler returns.
 * The Builder collects the two collaborators, and the constructor rejects null for either one.
 */
package com.ca.sv.protocol.jcorfc;

import com.ca.sv.protocol.jcorfc.connector.JcoOutboundConnector;
import com.ca.sv.protocol.jcorfc.connector.JcoRfcToRequest;
import com.ca.sv.protocol.jcorfc.connector.JcoRfcToResponse;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRecorder implements JCoServerFunctionHandler {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(JcoRecorder.class);

	private final JcoOutboundConnector outbound;
	private final TransactionProcessor transactionProcessor;

	public JcoRecorder(final JcoOutboundConnector outbound, final TransactionProcessor transactionProcessor) {
		this.outbound = Preconditions.checkNotNull(outbound);
		this.transactionProcessor = Preconditions.checkNotNull(transactionProcessor);
	}

	@Override
	public void handleRequest(final JCoServerContext serverCtx, final JCoFunction function) throws AbapException,
			AbapClassException {
		// The request is read from the function as it arrived, before execute, because the same
		// function object is passed to execute and then read again for the response.
		final Request request = JcoRfcToRequest.format(serverCtx, function);

		// The stopwatch spans only the live call, so the time spent formatting the request and
		// response is not counted.
		final Stopwatch stopwatch = Stopwatch.createStarted();

		try {
			outbound.execute(function);
		} catch (JCoException e) {
			AbapException ae = new AbapException("Exception executing request on live system");
			ae.initCause(e);
			throw ae;
		}

		stopwatch.stop();

		final Response response = JcoRfcToResponse.format(serverCtx, function);

		// The measured live duration becomes the response's think time, in milliseconds as text.
		// For example, a 250 ms call gives "250".
		response.setThinkTimeSpec(String.valueOf(stopwatch.elapsed(TimeUnit.MILLISECONDS)));

		final Transaction result = Transaction.promote(request, response);

		// This runs on the thread that is serving the call, so the caller's reply waits until the
		// processor returns.
		transactionProcessor.processTransaction(result);

		if (log.isDebugEnabled()) {
			log.debug("Recorded transaction {}", result);
		}
	}

	/**
	 * Each setter rejects null. If build is called before both setters, the constructor's null
	 * checks throw instead.
	 */
	public static class Builder {
		private JcoOutboundConnector outbound;
		private TransactionProcessor transactionProcessor;

		public Builder executeFunctionsOn(final JcoOutboundConnector outbound) {
			this.outbound = Preconditions.checkNotNull(outbound);
			return this;
		}

		public Builder publishTransactionsTo(final TransactionProcessor transactionProcessor) {
			this.transactionProcessor = Preconditions.checkNotNull(transactionProcessor);
			return this;
		}

		public JcoRecorder build() {
			return new JcoRecorder(outbound, transactionProcessor);
		}
	}
}
