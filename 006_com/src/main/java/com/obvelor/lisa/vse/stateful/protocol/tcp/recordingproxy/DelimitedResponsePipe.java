/*
 * Splits server bytes into separate responses with a delimiter, keeping each separator in its
 * response body. Each response is timed from when its bytes began or when the previous response
 * was pushed. Flush delivers whatever is delimited and discards the rest.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.google.common.primitives.Bytes;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPTextDelimiter;

class DelimitedResponsePipe extends ResponseDataPipe {

	private final TCPDelimiter delimiter;

	public DelimitedResponsePipe(TCPDelimiter delimiter, TransactionAssembler transactionAssembler, ResponseFactory responseFactory) {
		super(transactionAssembler, responseFactory);
		this.delimiter = delimiter;
		if (delimiter instanceof TCPTextDelimiter) {
			((TCPTextDelimiter) delimiter).setCharset(responseFactory.getCharset());
		}
	}

	@Override
	public void add(byte[] buffer, int bytesRead) {
		super.add(buffer, bytesRead);
		parseResponsesFromData();

	}

	@Override
	public void flush() {
		if (isEmpty()) {
			return;
		}
		parseResponsesFromData();
		data.clear(); // ignore any spurious data
	}

	private void parseResponsesFromData() {
		Response r;
		while ((r = lookForACompleteResponse()) != null) {
			pushResponseToAssembler(r);
			// Bytes left after a push belong to the next response, so its timestamp restarts here.
			if (!isEmpty()) {
				startNewResponse();
			}
		}
	}

	private Response lookForACompleteResponse() {
		boolean locatedRequest;
		int theEnd;
		synchronized (delimiter) {
			locatedRequest = delimiter.locateRequest(data);
			// End plus the separator length, so the separator stays in the body: an end of 5 and a
			// start of 2 cut 7 bytes.
			theEnd = delimiter.getEndOfRequest() + delimiter.getStartOfNextRequest();
		}
		if (!locatedRequest) {
			return null;
		}
		byte[] newResponseBody = Bytes.toArray(data.subList(0, theEnd));
		data.subList(0, theEnd).clear();
		return responseFactory.buildResponse(newResponseBody);
	}
}
