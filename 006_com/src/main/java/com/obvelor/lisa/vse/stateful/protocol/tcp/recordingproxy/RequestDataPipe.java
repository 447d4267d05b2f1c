/*
 * Buffers raw client bytes. Flush turns everything buffered into one Request stamped with the
 * current time and also feeds the bytes to a DelimiterDetector. Subclasses read data and
 * requestFactory to split requests themselves.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors.DelimiterDetector;

import java.util.Date;
import java.util.LinkedList;

class RequestDataPipe implements DataPipe {

	protected final LinkedList<Byte> data = new LinkedList<>();
	protected final RequestFactory requestFactory;
	private final TransactionAssembler transactionAssembler;
	private DelimiterDetector delimiterDetector;

	public RequestDataPipe(TransactionAssembler transactionAssembler, RequestFactory requestFactory) {
		this.transactionAssembler = Preconditions.checkNotNull(transactionAssembler);
		this.requestFactory = Preconditions.checkNotNull(requestFactory);
		delimiterDetector = new DelimiterDetector();
	}

	@Override
	public void flush() {
		// An empty buffer produces no request.
		if (data.isEmpty()) {
			return;
		}
		byte[] asBytes = Bytes.toArray(data);
		delimiterDetector.add(asBytes);
		Request r = requestFactory.buildRequest(asBytes);
		pushRequestToAssembler(r);
		data.clear();
	}

	@Override
	public void add(byte[] buffer, int bytesRead) {
		if (bytesRead <= 0) {
			// if we get zero, there was nothing in the input stream;
			return;
		}
		// More bytes arriving while some are still buffered means a request spans reads, which the
		// detector records as chunked.
		if (!data.isEmpty()) {
			delimiterDetector.setChunked();
		}
		// Only the first bytesRead bytes of the buffer are copied.
		data.addAll(Bytes.asList(buffer).subList(0, bytesRead));
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}

	public DelimiterDetector getDelimiterDetector() {
		return delimiterDetector;
	}

	protected void pushRequestToAssembler(Request r) {
		transactionAssembler.addRequest(r, new Date());
	}

}
