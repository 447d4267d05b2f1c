/*
 * Rebuilds HTTP transactions from log lines that carry a timestamp, a bracketed tag and a request
 * or response marker, and writes each finished transaction as one text block through the inherited
 * stream. A caller classifies each line with the is… methods and passes it to the matching write
 * method: first the request method line, then request headers and body, then the response status
 * and headers, ending with a line that closes in a quote. A state field records the last part
 * seen, so a line arriving in the wrong order raises IOException. Lines collect in a
 * StringBuilder, each followed by LINE_SEPARATOR, and a stored response body is added just before
 * the block is written and flushed.
 */
package com.obvelor.lisa.light.agent.splunk;

import com.obvelor.lisa.invoke.client.LisaInvokeClient;
import com.obvelor.lisa.light.agent.PFDataStream;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PFDataSplunkWebMethodsStream extends PFDataStream {
	private static final Log log = LogFactory.getLog(PFDataSplunkWebMethodsStream.class);
	/**
	 * Markers are found with indexOf, so the first occurrence in a line wins; the text before " ["
	 * is read as the timestamp.
	 */
	private static final String TIME_END_INDEX = " [";
	private static final String REQUEST_METHOD_INDEX = "] ";
	private static final String REQUEST_DATA_INDEX = "] <-- ";
	private static final String RESPONSE_DATA_INDEX = "] --> ";
	private static final String HEADER_INDEX = ": ";
	private static final String HEADER_REQUEST_TIME = "Request-Time: ";
	private static final String HEADER_RESPONSE_TIME = "Response-Time: ";
	private static final String REQUEST_BODY_INDEX = " SOAP Request:";
	private static final String RESPONSE_BODY_INDEX = " SOAP Response:";
	/**
	 * BOT means no transaction has started yet and EOT means the last one was committed; the write
	 * methods check this state before adding lines.
	 */
	enum HTTPTransactionState {
		BOT,
		REQUEST_METHOD,
		REQUEST_HEADER,
		REQUEST_BODY,
		RESPONSE_STATUS,
		RESPONSE_HEADER,
		RESPONSE_BODY,
		EOT,
	}
	
	/**
	 * Matched exactly against the first word of the request line, so case matters.
	 */
	private static final String[] m_httpMethods = { "GET", "PUT", "POST", "DELETE", "OPTIONS", "HEAD", "TRACE", "CONNECT" };
	
	private HTTPTransactionState m_lastState;
	private StringBuilder m_transactionBuffer;
	private SimpleDateFormat m_dateFormat;
	private Date m_requestDate;
	/**
	 * Holds the raw body line set by the public writeHttpResponseBody; an empty string means there
	 * is no body to add.
	 */
	private String m_responseBody = "";

	public PFDataSplunkWebMethodsStream(LisaInvokeClient restClient, String protocol) throws IOException {
		super(restClient, protocol);
		m_lastState = HTTPTransactionState.BOT;
		m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	}
	
	/**
	 * For a line like `<time> [tag] POST /path HTTP/1.1`, the text after "] " is "POST /path
	 * HTTP/1.1", which splits into "POST" and "/path" and passes the checks. The state is reset to
	 * BOT first, so a rejected line leaves no transaction open. Any unfinished earlier buffer is
	 * replaced.
	 */
	public void writeHttpRequestMethod(String requestMessage) throws IOException {
		m_lastState = HTTPTransactionState.BOT;
		int idx = requestMessage.indexOf(REQUEST_METHOD_INDEX);
		if (idx == -1)
			throw new IOException("Invalid HTTP request: " + requestMessage);
		String req = requestMessage.substring(idx + REQUEST_METHOD_INDEX.length());
		String splits[] = req.split(" ");
		if (splits.length < 2 || !Arrays.asList(m_httpMethods).contains(splits[0]) || !splits[1].startsWith("/"))
			throw new IOException("Invalid HTTP request: " + requestMessage);
		startTransactionData(req);
		m_lastState = HTTPTransactionState.REQUEST_METHOD;
		m_requestDate = null;
		idx = requestMessage.indexOf(TIME_END_INDEX);
		if (idx != -1) {
			try {
				// A leading quote that opens the record is skipped. If parsing fails, only a
				// warning is logged and m_requestDate stays null, which later stops a
				// Response-Time line from being added.
				m_requestDate = m_dateFormat.parse(requestMessage.substring(requestMessage.charAt(0) == '\"' ? 1 : 0, idx));
				addTransactionData(HEADER_REQUEST_TIME + Long.toString(m_requestDate.getTime()));
			} catch (ParseException e) {
				log.warn("Invalid date format: " + e.toString());
			}
		}
	}
	
	public void writeHttpRequestData (String requestData) throws IOException {
		int idx = requestData.indexOf(REQUEST_DATA_INDEX);
		if (idx == -1)
			throw new IOException("Invalid HTTP request: " + requestData);
		String reqData = requestData.substring(idx + REQUEST_DATA_INDEX.length());
		int headerIdx = reqData.indexOf(HEADER_INDEX);
		// A closing quote on request data (other than a quoted header value)
		// ends the transaction before any response data was seen
		if (reqData.endsWith("\"") && (headerIdx == -1 || reqData.charAt(headerIdx + HEADER_INDEX.length()) != '\"'))
			throw new IOException("Invalid HTTP transaction: no response data");
		
		// A line without ": " is logged and dropped, and the state does not change.
		if (headerIdx == -1) {
			log.info("Invalid HTTP request data: " + reqData);
		} else {
			if (m_lastState != HTTPTransactionState.REQUEST_METHOD && m_lastState != HTTPTransactionState.REQUEST_HEADER)
				throw new IOException("HTTP request header: invalid last state " + m_lastState.toString());
			addTransactionData(reqData);
			m_lastState = HTTPTransactionState.REQUEST_HEADER;
		}
	}
	
	public void writeHttpRequestBody (String data) throws IOException {
		int idx = data.indexOf(REQUEST_BODY_INDEX);
		if (m_lastState != HTTPTransactionState.REQUEST_METHOD
				&& m_lastState != HTTPTransactionState.REQUEST_HEADER
				&&  m_lastState != HTTPTransactionState.REQUEST_BODY)
			throw new IOException("HTTP request body: invalid last state " + m_lastState.toString());
		// A blank line is added once, before the first body line, to separate the headers from the
		// body as HTTP does. Further body lines arrive in state REQUEST_BODY and are appended
		// directly.
		if (m_lastState == HTTPTransactionState.REQUEST_METHOD || m_lastState == HTTPTransactionState.REQUEST_HEADER)
			addTransactionData("");
		addTransactionData(data.substring(idx + REQUEST_BODY_INDEX.length()));
		m_lastState = HTTPTransactionState.REQUEST_BODY;
	}

	/**
	 * Returns true only when the line ended the record and the transaction was committed. The
	 * closing quote is stripped before the line is parsed.
	 */
	public boolean writeHttpResponseData (String responseData) throws IOException {
		int idx = responseData.indexOf(RESPONSE_DATA_INDEX);
		if (idx == -1)
			throw new IOException("Invalid HTTP response status: " + responseData);
		String respData = responseData.substring(idx + RESPONSE_DATA_INDEX.length());
		boolean isEnd = false;
		if (respData.endsWith("\"")) {
			isEnd = true;
			respData = respData.substring(0, respData.length() - 1);
		}
		
		int headerIdx = respData.indexOf(HEADER_INDEX);
		if (headerIdx == -1) {
			// A line with no ": " counts as a status line only when it starts with "HTTP/1."; any
			// other such line is dropped without changing state unless it is the last line.
			if (respData.startsWith("HTTP/1.")) {
				if (m_lastState != HTTPTransactionState.REQUEST_METHOD
						&& m_lastState != HTTPTransactionState.REQUEST_HEADER
						&&  m_lastState != HTTPTransactionState.REQUEST_BODY)
					throw new IOException("HTTP response status: invalid last state " + m_lastState.toString());
				if (m_lastState == HTTPTransactionState.REQUEST_METHOD
						|| m_lastState == HTTPTransactionState.REQUEST_HEADER)
					addTransactionData("");
				addTransactionData(respData);
				// The response time is recorded only when the request time was parsed. A response
				// stamped earlier than its request throws.
				if (m_requestDate != null) {
					idx = responseData.indexOf(TIME_END_INDEX);
					if (idx != -1) {
						try {
							Date responseDate = m_dateFormat.parse(responseData.substring(0, idx));
							if (responseDate.compareTo(m_requestDate) < 0)
								throw new IOException("Invalid HTTP response time: " + responseData);
							addTransactionData(HEADER_RESPONSE_TIME + Long.toString(responseDate.getTime()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				// Each branch that sees the closing quote adds the stored body and sets EOT before
				// the commit below.
				if (isEnd) {
					writeHttpResponseBody();
					m_lastState = HTTPTransactionState.EOT;
				} else
					m_lastState = HTTPTransactionState.RESPONSE_STATUS;
			} else if (isEnd) {
				if (m_lastState != HTTPTransactionState.RESPONSE_STATUS
						&& m_lastState != HTTPTransactionState.RESPONSE_HEADER)
					throw new IOException("HTTP response end: invalid last state " + m_lastState.toString());
				writeHttpResponseBody();
				m_lastState = HTTPTransactionState.EOT;
			}
		} else {
			if (m_lastState != HTTPTransactionState.RESPONSE_STATUS
					&&  m_lastState != HTTPTransactionState.RESPONSE_HEADER)
				throw new IOException("HTTP response header: invalid last state " + m_lastState.toString());
			addTransactionData(respData);
			if (isEnd) {
				writeHttpResponseBody();
				m_lastState = HTTPTransactionState.EOT;
			} else
				m_lastState = HTTPTransactionState.RESPONSE_HEADER;
		}

		// The buffer is not cleared here; the next writeHttpRequestMethod replaces it.
		if (isEnd)
			commitTransactionData();
		return isEnd;
	}

	/**
	 * Only stores the line. It is used when the response ends, so a later call overwrites an
	 * earlier one.
	 */
	public void writeHttpResponseBody (String data) {
		m_responseBody = data;
	}

	/**
	 * The state check reads the state the caller held before it updated m_lastState. An empty body
	 * adds only a blank line.
	 */
	private void writeHttpResponseBody () throws IOException {
		if (m_responseBody.isEmpty()) {
			addTransactionData("");
			return;
		}
		
		int idx = m_responseBody.indexOf(RESPONSE_BODY_INDEX);
		if (m_lastState != HTTPTransactionState.RESPONSE_STATUS
				&& m_lastState != HTTPTransactionState.RESPONSE_HEADER
				&&  m_lastState != HTTPTransactionState.RESPONSE_BODY)
			throw new IOException("Http response body: invalid last state " + m_lastState.toString());
		if (m_lastState == HTTPTransactionState.RESPONSE_STATUS
				|| m_lastState == HTTPTransactionState.RESPONSE_HEADER)
			addTransactionData("");
		addTransactionData(m_responseBody.substring(idx + RESPONSE_BODY_INDEX.length()));
		m_responseBody = "";
		m_lastState = HTTPTransactionState.REQUEST_BODY;
	}

	/**
	 * These tests only check that a marker is present. A line can contain more than one marker, so
	 * the order in which the caller tests them decides how the line is routed.
	 */
	public boolean isHttpRequestData(String data) {
		int idx = data.indexOf(REQUEST_DATA_INDEX);
		if (idx == -1)
			return false;
		return true;
	}

	public boolean isHttpRequestBody(String data) {
		int idx = data.indexOf(REQUEST_BODY_INDEX);
		if (idx == -1)
			return false;
		return true;
	}

	public boolean isHttpResponseData(String data) {
		int idx = data.indexOf(RESPONSE_DATA_INDEX);
		if (idx == -1)
			return false;
		return true;
	}

	public boolean isHttpResponseBody(String data) {
		int idx = data.indexOf(RESPONSE_BODY_INDEX);
		if (idx == -1)
			return false;
		return true;
	}

	/**
	 * Starts the block with the request line, for example "POST /path HTTP/1.1", plus a separator.
	 * addTransactionData and commitTransactionData depend on this buffer existing.
	 */
	private void startTransactionData (String data) {
		m_transactionBuffer = new StringBuilder(data);
		m_transactionBuffer.append(LINE_SEPARATOR);
	}
	
	private void addTransactionData (String data) {
		m_transactionBuffer.append(data).append(LINE_SEPARATOR);
	}

	/**
	 * Sends the whole block in one write and flushes, so each transaction goes out as a single
	 * unit.
	 */
	private void commitTransactionData() throws IOException {
		write(m_transactionBuffer.toString());
		flush();
	}
}
