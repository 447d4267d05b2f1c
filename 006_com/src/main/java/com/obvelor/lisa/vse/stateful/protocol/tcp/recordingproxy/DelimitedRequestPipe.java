/*
 * Splits buffered client bytes into separate requests. Each add appends the read, then cuts out
 * every delimited request, drops its separator bytes and pushes the request to the assembler; any
 * undelimited tail stays buffered.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPTextDelimiter;

/**
 * <p>
 * DataPipe implementation that uses a TCPDelimiter to split complete requests
 * out of the input stream; data not yet delimited stays buffered.
 */
class DelimitedRequestPipe extends RequestDataPipe {

	private final TCPDelimiter delimiter;

	public DelimitedRequestPipe(TCPDelimiter delimiter, TransactionAssembler transactionAssembler, RequestFactory requestFactory) {
		super(transactionAssembler, requestFactory);
		this.delimiter = Preconditions.checkNotNull(delimiter);
		// A text delimiter gets the factory's charset so it matches in the same encoding as the
		// request bodies.
		if (delimiter instanceof TCPTextDelimiter) {
			((TCPTextDelimiter) delimiter).setCharset(requestFactory.getCharset());
		}
	}

	@Override
	public void add(byte[] buffer, int bytesRead) {
		super.add(buffer, bytesRead);
		Request r;
		// Loops until no boundary is found, so several requests arriving in one read are all
		// delivered.
		while ((r = lookForACompleteRequest()) != null) {
			pushRequestToAssembler(r);
		}
	}

	private Request lookForACompleteRequest() {
		boolean locatedRequest;
		int theEnd;
		int startOfNextRequest;
		// The locate result and both positions come from one call, so they are read together under
		// the delimiter's lock.
		synchronized (delimiter) {
			locatedRequest = delimiter.locateRequest(data);
			theEnd = delimiter.getEndOfRequest();
			startOfNextRequest = delimiter.getStartOfNextRequest();
		}
		if (!locatedRequest) {
			// request wasn't located
			return null;
		}

		Request request = null;
		if (theEnd > 0) {
			// Example: with theEnd 5, startOfNextRequest 2 and 9 bytes buffered, bytes 0 to 4
			// become the request, the loop below drops bytes 5 and 6, and 2 bytes stay buffered.
			byte[] newRequestBody = Bytes.toArray(data.subList(0, theEnd));
			data.subList(0, theEnd).clear();
			request = requestFactory.buildRequest(newRequestBody);
		}

		// remove any bytes before the next request
		for (int i = 0; i < startOfNextRequest; i++) {
			if (data.isEmpty()) {
				break;
			}
			data.remove(0);
		}

		// A match with no body only strips separator bytes, so search again; if nothing was
		// stripped, the null ends the caller's loop.
		if (request == null && startOfNextRequest > 0) {
			return lookForACompleteRequest();
		}
		return request;
	}
}
