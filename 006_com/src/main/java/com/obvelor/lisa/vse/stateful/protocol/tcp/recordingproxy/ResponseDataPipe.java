/*
 * Buffers raw server bytes and timestamps each response from when its first bytes arrive. Flush
 * turns all buffered bytes into one Response with that time and also feeds them to a
 * DelimiterDetector.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.google.common.primitives.Bytes;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors.DelimiterDetector;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

class ResponseDataPipe implements DataPipe {

	protected final List<Byte> data = new LinkedList<>();
	protected final ResponseFactory responseFactory;
	private final TransactionAssembler transactionAssembler;
	private DelimiterDetector delimiterDetector;
	/**
	 * Set by startNewResponse and read when a response is pushed, so the assembler gets the start
	 * time rather than the push time.
	 */
	private Date responseTime;

	public ResponseDataPipe(TransactionAssembler transactionAssembler, ResponseFactory responseFactory) {
		this.transactionAssembler = transactionAssembler;
		this.responseFactory = responseFactory;
		delimiterDetector = new DelimiterDetector();
	}

	@Override
	public void flush() {
		if (data.isEmpty()) {
			return;
		}
		byte[] asBytes = Bytes.toArray(data);
		delimiterDetector.add(asBytes);
		Response r = responseFactory.buildResponse(asBytes);
		pushResponseToAssembler(r);
		data.clear();
	}

	@Override
	public void add(byte[] buffer, int bytesRead) {
		// Checked before bytesRead, so even an empty read into an empty buffer restarts the
		// timestamp.
		if (isEmpty()) {
			startNewResponse();
		}
		if (bytesRead <= 0) {
			// if we get zero, there was nothing in the input stream;
			return;
		}
		// Copies only the first bytesRead bytes.
		data.addAll(Bytes.asList(buffer).subList(0, bytesRead));
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}

	public DelimiterDetector getDelimiterDetector() {
		return delimiterDetector;
	}

	protected void startNewResponse() {
		responseTime = new Date();
	}

	protected void pushResponseToAssembler(Response r) {
		transactionAssembler.addResponse(r, responseTime);
	}

}
