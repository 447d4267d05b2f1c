package com.obvelor.lisa.vse.stateful.protocol.http;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.http.HTTPTransaction;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpRRPairProcessor implements RequestResponseUpdater {

    private static final Logger         log               = LoggerFactory.getLogger(HttpRRPairProcessor.class);

    private static final String         HTTP_VERSION_PREFIX   = "HTTP/";

    private static final String         DEFAULT_HTTP_VERSION  = "HTTP/1.1";

    private final ThreadLocal<Coordinator> coordinator           = new ThreadLocal<>();

    private final HttpProtocolHandler   protocolHandler;

    private final TestExec              testExec;

    HttpRRPairProcessor(HttpProtocolHandler protocolHandler, TestExec testExec) {
        this.protocolHandler = protocolHandler;
        this.testExec = testExec;
    }

    @Override
    public void updateTransactionFromRequestResponsePair(Transaction txn) {

        byte[] request = txn.getRequest().getBodyAsByteArray();
        // Only the first response is checked for full format; with no responses, null counts as
        // condensed.
        byte[] response = txn.getResponses().size() > 0 ? txn.getResponses().get(0).getBodyAsByteArray() : null;

        // When neither part is in full format, no coordinator parsing happens and only the
        // meta-data check below runs.
        if(isFullSyntaxRequest(request) || isFullSyntaxResponse(response)) {
            handleFullFormat(request, response, txn);
        }

        HttpResponseMetaDataUtil.validateResponsesMetaData(txn.getResponses());
    }

    /**
     * Runs the request and response through the coordinator to collect the
     * meta-data of this paired exchange, merges the parsed attributes of the
     * resulting transaction with the given one and replaces the full format
     * request and/or responses of the given transaction.
     *
     * @param request HTTP request bytes in soapUI format
     * @param response HTTP response bytes in soapUI format
     * @param txn Current transaction
     */
    private void handleFullFormat(byte[] request, byte[] response, Transaction txn) {
        //Sanity checks
        Preconditions.checkNotNull(txn);

        //push through the call to get metadata for each request / response in this paired exchange
        final boolean ffReq = handleRequest(request);
        final boolean ffRsp = handleResponse(response);

        // Charsets are copied onto the coordinator's pending transaction before it is completed,
        // so its parsing uses the charsets of the given request and responses.
        Transaction lastTxn = getCoordinator().getLastTransaction();
        //Run some sanity checks before assuming the this last transaction resembles the one passed in to this method
        if (lastTxn != null && lastTxn.getRequest() != null && txn.getRequest() != null) {
            lastTxn.getRequest().setCharset(txn.getRequest().getCharset());
        }
        if (lastTxn != null && lastTxn.getResponses() != null && txn.getResponses() != null) {
            // Only responses present in both transactions receive a charset; extra ones on either
            // side are skipped.
            int maxIdx = Math.min(lastTxn.getResponses().size(), txn.getResponses().size());
            for (int i = 0; i < maxIdx; i++) {
                lastTxn.getResponses().get(i).setCharset(txn.getResponses().get(i).getCharset());
            }
        }

        Transaction newTxn = getCoordinator().completeAndGetTransaction();
        // A null result means the coordinator could not complete an exchange from the chunks just
        // pushed.
        if (newTxn == null) {
        	throw new IllegalStateException("Failed while parsing transaction from RR pairs.  It is likely that something went wrong on an earlier transaction and wasn't caught.");
        }

        // Take the non-payload parts (arguments, attributes, meta-data) of the original
        // request/responses into the new transaction.
        mergeRequestFromTransactions(newTxn, txn);
        mergeResponsesFromTransactions(newTxn, txn);

        // Only the parts that arrived in full format are replaced; condensed parts keep their
        // original content, and the synthetic defaults are discarded.
        if (ffReq) {
            txn.replaceRequestFrom(newTxn);
        }
        if (ffRsp) {
            txn.replaceResponsesFrom(newTxn);
        }
    }

    private boolean handleRequest(byte[] request) {

        boolean fullFormat = isFullSyntaxRequest(request);

        // A condensed or null request is replaced by a minimal GET so the coordinator still sees a
        // request before the response.
        byte[] req = fullFormat ? request : "GET / HTTP/1.1\r\n\r\n".getBytes(Charsets.US_ASCII);

        parseRequestWithCoordinator(req);

        return fullFormat;
    }

    private boolean parseRequestWithCoordinator(byte[] request) {

        byte[] clean = cleanupFullSyntaxRequest(request);

        getCoordinator().handleRequestChunk(clean, false);

        return true;
    }

    /**
     * Request starts with GET, PUT, POST, HEAD, CONNECT, OPTIONS, etc
     *
     * @param reqBytes Request bytes to check
     *
     * @return True if request is given in full format or false if it is in
     * condensed format
     */
    private boolean isFullSyntaxRequest(byte[] reqBytes) {
        if(reqBytes == null) {
            return false;
        }

        String request = new String(reqBytes, Charsets.US_ASCII);
        String firstWord = getFirstWord(request);

        return (firstWord != null && StrUtil.isStringInStrings(firstWord, HTTPTransaction.HTTP_REQUEST_METHODS, false));
    }

    private byte[] cleanupFullSyntaxRequest(byte[] request) {
        List<Byte> reqList = new ArrayList<>(Bytes.asList(request));
        byte[] newlineFormat = determineNewlineFormat(reqList);

        cleanupNewlines(reqList, newlineFormat);
        // Newlines must be fixed before the first line is located, since getFirstLineBytes splits
        // on the detected newline format; without a newline the whole payload counts as the first
        // line.
        cleanupFirstLine(reqList, newlineFormat);

        return Bytes.toArray(reqList);
    }

    private void cleanupFirstLine(List<Byte> reqList, byte[] newlineFormat) {
        byte[] reqLine = getFirstLineBytes(reqList, newlineFormat);
        String firstLine = new String(reqLine, Charsets.US_ASCII);

        // The version fix runs before the verb fix, and both use the original first line; the verb
        // fix only touches the leading bytes, which the version fix leaves unchanged.
        cleanupHttpVersion(reqList, reqLine, firstLine);
        cleanupVerbCase(reqList, firstLine);
    }

    private void cleanupHttpVersion(List<Byte> reqList, byte[] reqLine, String firstLine) {
        if(needsHttpVersion(firstLine)) {
            addHttpVersionToFirstLine(firstLine, reqList, reqLine.length);
        }
    }

    /**
     * HTTP version does not exist as last word of first request/response line
     */
    private boolean needsHttpVersion(String reqLine) {
    	// A line with only one word yields "", which never starts with "HTTP/", so "GET" alone
    	// still gets a version appended.
    	return !getLastWord(reqLine).startsWith(HTTP_VERSION_PREFIX);
    }

    private void addHttpVersionToFirstLine(String line, List<Byte> req, int origFirstLineLength) {
        // Trailing whitespace is trimmed first so "GET /path " becomes "GET /path HTTP/1.1" with a
        // single space.
        String firstLine = trimAndAppend(line, " " + DEFAULT_HTTP_VERSION);

        // The old first line is replaced byte for byte; its newline stays in place because only
        // reqLine.length bytes are removed.
        removeRange(req, 0, origFirstLineLength);
        req.addAll(0, Bytes.asList(firstLine.getBytes(Charsets.US_ASCII)));
    }

    /**
     * Verb (GET, PUT, POST, etc) here must be all uppercase letters
     */
    private void cleanupVerbCase(List<Byte> reqList, String firstLine) {
        String verb = getFirstWord(firstLine);
        if(needsVerbCaseFix(verb)) {
            fixVerbCase(verb, reqList);
        }
    }

    private boolean needsVerbCaseFix(String firstWord) {
        return CharMatcher.JAVA_LOWER_CASE.matchesAnyOf(firstWord);
    }

    private void fixVerbCase(String firstWord, List<Byte> req) {
        String upper = firstWord.toUpperCase();

        // The verb is always at the start of the list, so removing its ASCII length and inserting
        // the upper-case form keeps the rest of the line intact.
        removeRange(req, 0, firstWord.getBytes(Charsets.US_ASCII).length);
        req.addAll(0, Bytes.asList(upper.getBytes(Charsets.US_ASCII)));
    }

    private boolean handleResponse(byte[] response) {
        boolean fullFormat = isFullSyntaxResponse(response);

        // A condensed or null response is replaced by a minimal 200 reply so the coordinator can
        // complete the exchange.
        byte[] rsp = fullFormat ? response : "HTTP/1.1 200 OK\r\n\r\n".getBytes(Charsets.US_ASCII);

        parseResponseWithCoordinator(rsp);

        return fullFormat;
    }

    private boolean parseResponseWithCoordinator(byte[] response) {
        byte[] clean = cleanupFullSyntaxResponse(response);

        getCoordinator().handleResponseChunk(clean);

        return true;
    }

    /**
     * Start with "HTTP/#.#" or separate return code (ex. "200") in condensed
     * format
     *
     * @param rspBytes Response bytes to check
     *
     * @return True if response is given in full format or false if it is in
     * condensed format
     */
    private boolean isFullSyntaxResponse(byte[] rspBytes) {
        if(rspBytes == null) {
            return false;
        }

        String response = new String(rspBytes, Charsets.US_ASCII);
        String firstWord = getFirstWord(response);

        return (firstWord != null && (firstWord.toUpperCase().startsWith(HTTP_VERSION_PREFIX) || isReturnCode(firstWord)));
    }

    private boolean isReturnCode(String word) {
		// Only a three-character word made solely of ASCII digits reaches parseInt, so it cannot
		// throw; the 100..599 range then accepts e.g. "200" or "404" and rejects "099" or "600".
		if (word.length() == 3 && !CharMatcher.DIGIT.and(CharMatcher.ASCII).negate().matchesAnyOf(word)) { // Return code should be a 3 digit number
            int returnCode = Integer.parseInt(word);

            return (returnCode >= 100 && returnCode < 600);
        }

        return false;
    }

    private byte[] cleanupFullSyntaxResponse(byte[] rspBytes) {
        List<Byte> response = new ArrayList<>();
        String responseStr = new String(rspBytes, Charsets.US_ASCII);
        String firstWord = getFirstWord(responseStr);

        // A bare status code such as "200 OK" is turned into "HTTP/1.1 200 OK" before newline
        // cleanup.
        if(isReturnCode(firstWord)) {
            byte[] prepend = (HTTP_VERSION_PREFIX + "1.1 ").getBytes(Charsets.US_ASCII);
            response.addAll(Bytes.asList(prepend));
        }

        response.addAll(Bytes.asList(rspBytes));

        byte[] newlineFormat = determineNewlineFormat(response);
        cleanupNewlines(response, newlineFormat);

        return Bytes.toArray(response);
    }

    /**
     * One Coordinator per processor and thread is created lazily and reused across calls on that
     * thread, so state from an earlier transaction on the same thread carries over.
     */
    private Coordinator getCoordinator() {
        Coordinator coord = coordinator.get();

        if(coord == null) {
            coord = new Coordinator(protocolHandler, testExec, false);
            coordinator.set(coord);
        }

        return coord;
    }

    private String getFirstWord(String payload) {
        if(payload == null) {
            return null;
        }

        int idxWordEnd = CharMatcher.WHITESPACE.indexIn(payload);

        // A payload with no whitespace counts as one word, so "200" alone is still recognised as a
        // return code.
        if(idxWordEnd < 0) { // No whitespace in string.  Return the whole payload as is.
            return payload;
        }

        return payload.substring(0, idxWordEnd);
    }

    /**
     * Handles the possibility that the CRLF sequences have been mangled to only be LF's (or CR's).
     */
    private byte[] determineNewlineFormat(List<Byte> request) {
        int crIdx = request.indexOf((byte)0x0D);
        int lfIdx = request.indexOf((byte)0x0A);

        // An LF seen before any CR, or no CR at all, means lines end in bare LF. Example: "GET
        // /\nHost: x\n" gives {0x0A}.
        if(lfIdx > -1 && (lfIdx < crIdx || crIdx < 0)) { // If a line feed is found before carriage return, or carriage return is not found
            return new byte[]{0x0A};
        } else if(crIdx > -1 && crIdx+1 != lfIdx) { // Line feed should follow carriage return byte immediately
            return new byte[]{0x0D};
        } else {
            return new byte[]{0x0D, 0x0A};
        }
    }

    private void cleanupNewlines(List<Byte> request, byte[] newlinePattern) {
        List<Byte> doubleNewline = Bytes.asList(Bytes.concat(newlinePattern, newlinePattern));

        // A double newline in the detected format already ends the header block, so the payload is
        // left untouched.
        if((-1 < Collections.indexOfSubList(request, doubleNewline))) {
            return; // Not messed up because it contains two new lines in the right format.  Leave it alone.
        }

        // When the payload already ends in one newline a single one completes the blank line; else
        // two are appended. Example: "GET / HTTP/1.1\r\n" gains one CRLF, "GET /" gains two.
        if(isLastThingInList(newlinePattern, request)) {
            // List ends with the correct newline pattern anyway so it is probably cool to leave it alone.
            // Just add one additional newline pattern on as belts and suspenders.
			request.addAll(Bytes.asList(newlinePattern));
        } else {
            request.addAll(doubleNewline); // Messed up.  Terminate the headers with a double newline.
        }
    }

    private boolean isLastThingInList(byte[] pattern, List<Byte> list) {
        int lastIdx = Collections.lastIndexOfSubList(list, Bytes.asList(pattern));

        // Also true for an empty pattern match at the end; lastIndexOfSubList returns -1 when
        // absent, which only equals size-length if the list is shorter than the pattern.
        return (lastIdx == list.size()-pattern.length);
    }

    private byte[] getFirstLineBytes(List<Byte> bytes, byte[] newlineFormat) {
        int firstNewline = Collections.indexOfSubList(bytes, Bytes.asList(newlineFormat));

        if(firstNewline < 0) {
            return Bytes.toArray(bytes);
        }

        return Bytes.toArray(bytes.subList(0, firstNewline));
    }

    private String getLastWord(String line) {
        String trimmed = CharMatcher.WHITESPACE.trimTrailingFrom(line);
        int lastSpace = CharMatcher.WHITESPACE.lastIndexIn(trimmed);

        if(lastSpace < 0) { // Only one word
            return "";
        }

        return trimmed.substring(lastSpace+1, trimmed.length());
    }

    private String trimAndAppend(String line, String append) {
        String trimmed = CharMatcher.WHITESPACE.trimTrailingFrom(line);

        return trimmed + append;
    }

    private void removeRange(List<?> list, int startIdx, int endIdx) {
        // The start must be a real element, so an empty list is rejected here with
        // IndexOutOfBoundsException.
        Preconditions.checkElementIndex(startIdx, list.size()); // Can't remove elements from an empty list
        Preconditions.checkElementIndex(endIdx, list.size()+1); // UpperBound is not inclusive, so it may equal the list size
        Preconditions.checkArgument(startIdx <= endIdx);

        // Each removal shifts later elements left, so removing at startIdx repeatedly deletes the
        // whole range.
        for(int i=0; i < endIdx - startIdx; i++) {
            list.remove(startIdx);
        }
    }

    /**
     * Adds the arguments, attributes and meta-data of the request of the
     * transaction <code>from</code> to the request of the transaction <code>to</code>.
     *
     * @param to Transaction whose request receives the data
     * @param from Transaction whose request supplies the data
     */
    private void mergeRequestFromTransactions(Transaction to, Transaction from) {

        Request _fromRequest = from.getRequest();

        Request _toRequest = to.getRequest();

        // Entries from the original request are appended after those the parser produced, then set
        // back on the request.
        _toRequest.getArguments().addAll(_fromRequest.getArguments());
        _toRequest.setArguments(_toRequest.getArguments());

        _toRequest.getAttributes().addAll(_fromRequest.getAttributes());
        _toRequest.setAttributes(_toRequest.getAttributes());

        _toRequest.getMetaData().addAll(_fromRequest.getMetaData());
        _toRequest.setMetaData(_toRequest.getMetaData());
    }

    private void mergeResponsesFromTransactions(Transaction to, Transaction from) {

        List<Response> fromResponses = from.getResponses();
        List<Response> toResponses = to.getResponses();
        // Copy the meta data of each original response over to the matching new response.
        int index = 0, fromSize = fromResponses.size();
        for (Response _toResponse : toResponses) {
            // Responses are paired by position; new responses beyond the original count keep their
            // parsed meta-data unchanged.
            if (index < fromSize) {
                Response _fromResponse = fromResponses.get(index);
                // Build a fresh meta-data list from both responses.
				ParameterList mergedMetaDataPL = new ParameterList();
                
                // we pass over data in the orig response to not stomp
                // over HTTP headers
                mergedMetaDataPL.addAll(_fromResponse.getMetaData(), false);
                
                // we lay down existing parms
                mergedMetaDataPL.addAll(_toResponse.getMetaData(), false);
                
                _toResponse.setMetaData(mergedMetaDataPL);
            }
            index++;
        }
    }
}
