package com.obvelor.lisa.vse.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.sio.ProtocolHandler;
import com.obvelor.util.ByteUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protocol handler that reads an HTTP request (or a plain text record) from a client connection and
 * sends back the response.
 */
public final class Transaction extends ProtocolHandler {
   private static final Logger log = LoggerFactory.getLogger(Transaction.class);
   /**
    * Sentinel instance with no server or buffers, presumably handed to waiters to signal shutdown;
    * it must not process input.
    */
   static final Transaction SHUTDOWN_SIGNAL = new Transaction();

   private static final String BAD_REQUEST_RESPONSE =
         ModuleVSE.resources.get("autogen.vse.http.Transaction.str.0"); //$NON-NLS-1$
   @NonNls
   private static final String BAD_REQUEST_RESPONSE_TRAILER = "</pre></body></html>"; //$NON-NLS-1$

   private static final byte[] EMPTY_RESPONSE = new byte[0];
   private static final byte[] HEADER_END_MARKER = "\r\n\r\n".getBytes(); //$NON-NLS-1$

   private TextHTTPServer server;
   private String clientId;
   private ReadState readState;
   private boolean workingOnBody = false;
   private StringBuilder lineBuffer;
   private boolean ignoreNextNewLine;
   private HTTPTransaction httpTransaction;
   private String request;
   private boolean shouldCloseSocket;
   private String protocolAndHostForNextUri;
   private String transactionId;
   // set when an "Expect: 100-continue" header is received
   private boolean foundExpect100 = false;

   private static int VSE_TRUNCATE_AT = 0;

   static {
      if (log.isTraceEnabled()) {
         // A missing or non-positive property means no truncation; outside trace logging the limit
         // stays 0 and is never read.
         VSE_TRUNCATE_AT = StrUtil.safeIntValue(System.getProperty("vse.log.trace.truncate.response.at", "0"), 0); //$NON-NLS-1$ //$NON-NLS-2$
         if (VSE_TRUNCATE_AT <= 0) {
            VSE_TRUNCATE_AT = Integer.MAX_VALUE;
         }
      }
   }

   // used for SHUTDOWN_SIGNAL
   private Transaction() {
   }

   Transaction(TextHTTPServer server, String clientId) {
      super();
      this.server = server;
      this.clientId = clientId;
      this.readState = ReadState.UNKNOWN;
      this.lineBuffer = new StringBuilder();
      this.shouldCloseSocket = false;
      this.transactionId = GUID.newGUID();
      // Starts from a cleared per-request state, the same reset done after each response.
      sendComplete();
   }

   /**
    * Creates a transaction that is not bound to a server or client.
    */
   public static Transaction createTransaction() {
      // With a null server, any input reading would fail on getRecordTerminator, so this instance
      // is only usable for setting responses.
      Transaction tx = new Transaction(null, null);
      return tx;
   }

   public String getClientId() {
      return clientId;
   }

   /**
    * On "connect", uses HttpsProxyUtils
    *
    * @param readBuffer
    *           the bytes recvd from the client
    * 
    * @return true if done reading HTTP header/etc (meaning ready for sending from NIO selector
    *         thread)
    */
   @Override
   protected boolean processInput(ByteBuffer readBuffer) {
      boolean complete = false;
      byte[] inputData = readBuffer.array();
      if (log.isTraceEnabled()) {
         log.trace("processInput, inputData:\n" + ByteUtils.getPrettyPrintBytesToHexString(Arrays.copyOfRange(inputData, 0, readBuffer.limit()), "cp1252")); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // mark so that in case we don't have enough input we can advance again, without
      // redoing all the parsing, once we have more data to consider
      readBuffer.mark();
      complete = processInputBytes(complete, readBuffer);

      // The 100 Continue reply is sent only after the headers are finished and before any body
      // bytes have been read in this call.
      if (!complete && foundExpect100 && !workingOnBody) {
         // respond with 100 Continue command, and continue reading
         String continueResponse = "HTTP/" + httpTransaction.getHTTPVersion() + " 100 Continue" +
               "\r\n\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         if (log.isTraceEnabled()) {
            log.trace("processInput, setting 100 Dummy Response:\n" + continueResponse); //$NON-NLS-1$
         }
         send100ContinueResponse(continueResponse.getBytes());

         // subsequent input from client will be data only (binary, gzipped, etc)
         readState = ReadState.HTTP_CONTENT;
         // reset so that we don't loop getting 100 Continue response repeatedly
         foundExpect100 = false;
      }

      // a bad request line already got its response; it is not published
      if (complete && httpTransaction == null && readState == ReadState.HTTP_REQUEST) {
         return true;
      }

      // we've gotten http protocol, uri, and the version
      if (complete && justGotAConnectCommand()) {

         // After a CONNECT the next bytes start a new request, and later relative URIs get this
         // protocol and host prefixed.
         readState = ReadState.UNKNOWN;
         protocolAndHostForNextUri = HttpsProxyUtils.getProtocolAndHostFromUri(httpTransaction.getRequestedURI());

         respondImmediately(buildGoodResponseForConnectCommand().getBytes());
         return true;
      }
      if (complete) {
         // A null protocolAndHostForNextUri would be passed through when no CONNECT was seen.
         if (httpTransaction != null &&
               !httpTransaction.getRequestedURI().startsWith("http://") && //$NON-NLS-1$
               !httpTransaction.getRequestedURI().startsWith("https://")) { //$NON-NLS-1$
            httpTransaction.prependToRequestedURI(protocolAndHostForNextUri);
         }
         publish();
      }
      return complete;
   }

   private boolean processInputBytes(boolean inoutComplete, ByteBuffer inputByteBuffer)
         throws InternalError {
      boolean localComplete = inoutComplete;

      // Loops until one state reports a complete request or the buffer runs out; leftover bytes
      // stay for the next call.
      while (!localComplete && inputByteBuffer.hasRemaining()) {
         switch (readState) {
         case UNKNOWN:
            // localComplete should only ever be false in
            // this case
            localComplete = handleUnknownReadState(inputByteBuffer);
            break;

         case HTTP_REQUEST:
            localComplete = handleHTTPRequest(inputByteBuffer);
            break;

         case HTTP_HEADER: // localComplete will be false
            localComplete = handleHTTPHeaders(inputByteBuffer);
            break;

         case HTTP_CONTENT: {
            localComplete = handleHTTPContent(inputByteBuffer);
            break;
         }

         case LINE:
            localComplete = handleLineRead(inputByteBuffer);
            break;

         default:
            throw new InternalError(ModuleVSE.resources.get("autogen.vse.http.Transaction.str.2", readState)); //$NON-NLS-1$
         }
      }
      return localComplete;
   }

   private String buildGoodResponseForConnectCommand() {
      StringBuilder response = new StringBuilder();
      response.append("HTTP/");
      response.append(httpTransaction.getHTTPVersion());
      response.append(" 200 OK\r\n");
      response.append("Host: ");
      response.append(httpTransaction.getRequestedURI());
      response.append("\r\n");
      response.append("Proxy-agent: iTKO VSE/");
      response.append("1.0000000");
      response.append("\r\n");
      response.append("\r\n");
      return response.toString();
   }

   private boolean justGotAConnectCommand() {
      return httpTransaction != null &&
            "CONNECT".equals(httpTransaction.getRequestMethod()); //$NON-NLS-1$
   }

   /**
    * Read the input for the first time. If it looks like an HTTP record, switch to HTTP request
    * mode. Otherwise read as a line and pass off to the indicated endpoint.
    */
   private boolean handleUnknownReadState(ByteBuffer readBuffer) {
      workingOnBody = false;
      String line = readLine(readBuffer);
      boolean complete = false;
      if (!StrUtil.isEmpty(line)) {
         // HTTP parsing is only tried when the record terminator is NULL_CHAR; any other
         // terminator means plain line records.
         httpTransaction =
               (server.getRecordTerminator() == TextHTTPServer.NULL_CHAR ? HTTPTransaction
                     .createHTTPTransaction(this, line) : null);
         if (httpTransaction == null) {
            request = line;
            readState = ReadState.LINE;
            // In line mode the first line is already a complete request.
            complete = true;
         } else {
            readState = ReadState.HTTP_HEADER;
         }
      }
      return complete;
   }

   /**
    * Find the request line of the HTTP record.
    */
   private boolean handleHTTPRequest(ByteBuffer readBuffer) {
      // not working on the content
      workingOnBody = false;
      String line = readLine(readBuffer);
      boolean complete = false;
      if (!StrUtil.isEmpty(line)) {
         httpTransaction = HTTPTransaction.createHTTPTransaction(this, line);
         if (httpTransaction == null) {
            // not a valid request line: reject it and close the connection
            shouldCloseSocket = true;
            try {
               setResponse(
                  BAD_REQUEST_RESPONSE + HtmlUtils.cleanHTMLProps(line)
                     + BAD_REQUEST_RESPONSE_TRAILER, "US-ASCII"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
               // Won't happen
            }
            complete = true;
         } else {
            readState = ReadState.HTTP_HEADER;
         }
      }
      return complete;
   }

   private boolean handleHTTPHeaders(ByteBuffer readBuffer) {
      workingOnBody = false;
      String line = readLine(readBuffer);
      boolean complete = false;
      // An empty line is passed on too, since addRequestHeader returning true presumably marks the
      // blank line that ends the headers.
      if (line != null) {
         if (line.toUpperCase().contains("EXPECT") &&   //$NON-NLS-1$
               line.toUpperCase().contains("100-CONTINUE")) { //$NON-NLS-1$
            foundExpect100 = true;
            // The Expect header itself is not added to the request headers.
            return complete;
         } else if (httpTransaction.addRequestHeader(line)) {
            if (httpTransaction.needsRequestContent()) {
               readState = ReadState.HTTP_CONTENT;
            } else {
               // Returning to HTTP_REQUEST lets the next request on a kept-alive connection start
               // with its request line.
               readState = ReadState.HTTP_REQUEST;
               complete = true;
            }
         }
      }
      return complete;
   }

   private boolean handleHTTPContent(ByteBuffer readBuffer) {
      workingOnBody = true;
      // Skips the LF of a CRLF split across reads before the body bytes are counted.
      if (ignoreNextNewLine) {
         if (peek(readBuffer) == '\n') {
            readBuffer.get();
         }
         ignoreNextNewLine = false;
      }
      boolean complete = httpTransaction.addRequestContent(readBuffer);
      if (complete) {
         readState = ReadState.HTTP_REQUEST;
      }

      return complete;
   }

   private boolean handleLineRead(ByteBuffer readBuffer) {
      request = readLine(readBuffer);
      return request != null;
   }

   String readLine(ByteBuffer readBuffer) {
      String line = null;
      char terminator = server.getRecordTerminator();
      // Returns null when the buffer ends before a terminator; the partial text stays in
      // lineBuffer for the next call.
      while (readBuffer.hasRemaining() && line == null) {
         char ch = (char) readBuffer.get();
         if (terminator == TextHTTPServer.NULL_CHAR && ch == '\r') {
            // HTTP style CRLF, or a lone CR.
            line = lineBuffer.toString();
            ch = peek(readBuffer);
            if (ch == '\n') {
               // consume the LF of the CRLF
               readBuffer.get();
            } else {
               // at the end of the buffer the LF may arrive with the next read
               ignoreNextNewLine = (ch == (char) -1);
            }
         } else if (terminator == TextHTTPServer.NULL_CHAR && ch == '\n') {
            // alone LF
            if (ignoreNextNewLine) {
               // LF belonging to a CR from the previous read
               ignoreNextNewLine = false;
            } else {
               line = lineBuffer.toString();
            }
         } else {
            lineBuffer.append(ch);
            ignoreNextNewLine = false;
            // Any byte that is not the terminator is appended, so with a custom terminator CR and
            // LF become part of the line.
            if (ch == terminator) {
               // the record terminator is kept as part of the line
               line = lineBuffer.toString();
            }
         }
      }
      if (line != null) {
         lineBuffer.setLength(0);
      }
      return line;
   }

   /** Return the next character to be read without updating the read position. */
   private char peek(ByteBuffer readBuffer) {
      // Returns (char) -1, that is 0xFFFF, when nothing is left; bytes are widened sign-extended,
      // so a 0xFF byte peeks the same way.
      return readBuffer.hasRemaining() ? (char) readBuffer.get(readBuffer.position()) : (char) -1;
   }

   private void publish() {
      server.handleRequest(this, httpTransaction == null ? "/" : httpTransaction.getRequestedURI()); //$NON-NLS-1$
   }

   @Override
   protected boolean shouldEncryptionStart(ByteBuffer buffer) {
      byte[] asBytes = "CONNECT".getBytes(); //$NON-NLS-1$
      boolean matches = true;

      // While fewer than seven bytes have arrived this says encryption should start, but
      // canEncryptionStartBeDetermined returns false for a matching prefix of that length.
      if (buffer.position() < asBytes.length) {
         return true;
      }

      // Compares from absolute index 0, so the buffer must hold the connection's first bytes.
      for (int loop = 0; loop < asBytes.length && matches; loop++) {
         matches = buffer.get(loop) == asBytes[loop];
      }
      return !matches;
   }

   @Override
   protected boolean canEncryptionStartBeDetermined(ByteBuffer buffer) {
      if (buffer.position() >= "CONNECT".getBytes().length) { //$NON-NLS-1$
         return true;
      }

      byte[] asBytes = "CONNECT".getBytes(); //$NON-NLS-1$
      int maxLoopCount = Math.min(asBytes.length, buffer.position());
      for (int loop = 0; loop < maxLoopCount; loop++) {
         if (buffer.get(loop) != asBytes[loop]) {
            return true;
         }
      }

      return false;
   }

   public String getRequest() {
      return httpTransaction == null ? request : httpTransaction.getRequestHeaderBlock()
            + httpTransaction.getRequestContentAsString();
   }

   public HTTPTransaction getHTTPTransaction() {
      return httpTransaction;
   }

   @Deprecated
   public void setResponse(String response) {
      try {
         setResponse(response, Rules.getDefaultCharset().name());
      } catch (UnsupportedEncodingException e) {
         // ignored
      }
   }

   public void setResponse(String response, String charset) throws UnsupportedEncodingException {
      if (httpTransaction != null && response != null) {
         shouldCloseSocket |= httpTransaction.shouldConnectionClose(response);
      } else if (response != null && response.toUpperCase().startsWith("HTTP/1.1")) { //$NON-NLS-1$
         int connectionIdx = response.toLowerCase().indexOf("connection:"); //$NON-NLS-1$
         // Requires index greater than 0; a match at the start could not be a header anyway.
         if (connectionIdx > 0) {
            int connectionLineEndIdx = response.indexOf("\r\n", connectionIdx); //$NON-NLS-1$
            if (connectionLineEndIdx > connectionIdx) {
               String connectionLineSubstring = response.substring(connectionIdx,
                     connectionLineEndIdx + 1);
               boolean shouldClose = connectionLineSubstring.toLowerCase().contains("close"); //$NON-NLS-1$
               shouldCloseSocket |= shouldClose;
            }
         }
      }

      // only evaluate this if the loglevel is trace
      if (log.isTraceEnabled() && response != null) {
         int limit = Math.min(VSE_TRUNCATE_AT, response.length());
         // Also reports truncated when the response is exactly VSE_TRUNCATE_AT long.
         boolean truncated = (limit == VSE_TRUNCATE_AT);

         log.trace(System.lineSeparator() + "Raw playback response" + //$NON-NLS-1$
               (truncated ? " (truncated): " : ": ") + response.substring(0, limit));
      }

      sendResponse((response == null ? "" : response).getBytes(charset)); //$NON-NLS-1$
   }

   public void setResponse(byte[] response) {

      // only evaluate this if the loglevel is trace
      if (log.isTraceEnabled() && response != null) {
         String uriForTracing = (httpTransaction == null) ? "<not available>" :
               (httpTransaction.getRequestedURI() == null) ? "<not available>" :
                     httpTransaction.getRequestedURI();
         int limit = Math.min(VSE_TRUNCATE_AT, response.length);
         boolean truncated = (limit == VSE_TRUNCATE_AT);

         log.trace(System.lineSeparator() + "Raw playback response start" +
               (truncated ? " (truncated)"  : "") + ", URI='" + uriForTracing + "'" +
               System.lineSeparator() + new String(response, 0, limit) +
               System.lineSeparator() + "Raw playback response end, URI='" + uriForTracing + "'");
      }

      if (httpTransaction != null && response != null) {
         int index = -1;
         // Only the header block up to and including the first blank line is checked for
         // Connection handling; without that marker the flag is left unchanged.
         for (int outer = 0; outer <= response.length - HEADER_END_MARKER.length; outer++) {
            // look for the sequence
            boolean match = true;
            for (int inner = 0; inner < HEADER_END_MARKER.length && match; inner++) {
               match = HEADER_END_MARKER[inner] == response[outer + inner];
            }
            if (match) {
               index = outer + HEADER_END_MARKER.length;
               break;
            }
         }
         if (index >= 0) {
            shouldCloseSocket |= httpTransaction.shouldConnectionClose(new String(response, 0,
                  index));
         }
      }

      sendResponse(response == null ? EMPTY_RESPONSE : response);
   }

   /**
    * Resets the per-request state; returns whether the socket should be closed.
    */
   @Override
   protected boolean sendComplete() {
      ignoreNextNewLine = false;
      httpTransaction = null;
      request = null;
      // shouldCloseSocket is not reset, so once set it stays set for every later response on this
      // connection.
      return shouldCloseSocket;
   }

   enum ReadState {
      UNKNOWN, HTTP_REQUEST, HTTP_HEADER, HTTP_CONTENT, LINE
   }

   public String getTransactionId() {
      return transactionId;
   }
}
