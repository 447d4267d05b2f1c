package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.sio.ProtocolHandler;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.tcp.AsTextRequestFormatter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.WholeBufferDelimiter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Per-socket protocol handler. It buffers incoming bytes, cuts them into requests with the
 * delimiter, publishes each request, and later sends back the response set on it.
 */
public class  Transaction extends ProtocolHandler implements TCPTransaction
{

  private static Logger LOG = org.apache.log4j.Logger.getLogger(Transaction.class.getName());

  /** The ID the represents the transaction */
  private String id;

  /** The delimiter for the request */
  private TCPDelimiter requestDelimiter;

  /**
   * Holds the publisher, which is the server that created this handler.
   */
  private RequestTransactionPublisher tcpServer;

  /** The buffer to hold request data that has not been processed. */
  private List<Byte> requestData;

  /** The response */
  protected byte[] response;

  /** Indicates the request format */
  private boolean treatRequestAsText;

  /**
   * Holds the character set that is used to designate a request is in text
   * format
   */
  private Charset requestCharset;

  /** The original request */
  private byte[] originalRequest;

  /** Indicates if all responses have been received */
  private boolean complete;

  /**
   * Constructs an instance of a Transaction
   *
   * @param tcpServer
   *          The publisher that receives the requests
   * @param endOfRequest
   *          The method used to determine if the end of a request has been
   *          detected
   * @param treatRequestAsText
   *          Indicates the request format
   * @param id
   *          The ID the represents the transaction
   */
  public Transaction(RequestTransactionPublisher tcpServer, TCPDelimiter endOfRequest, boolean treatRequestAsText, String id)
  {
    this(tcpServer, endOfRequest, treatRequestAsText, id, Rules.getDefaultCharset());
  }

  /**
   * Constructs an instance of a Transaction
   *
   * @param tcpServer
   *          The publisher that receives the requests
   * @param requestDelimiter
   *          The method used to determine if the end of a request has been
   *          detected
   * @param treatRequestAsText
   *          Indicates the request format
   * @param id
   *          The ID the represents the transaction
   * @param requestCharset
   *          The character set that is used to designate a request is in text
   *          format
   */
  public Transaction(RequestTransactionPublisher tcpServer, TCPDelimiter requestDelimiter, boolean treatRequestAsText, String id, Charset requestCharset)
  {
    this.tcpServer = tcpServer;
    // A null delimiter falls back to treating each whole buffer as one request instead of failing
    // the connection.
    if (requestDelimiter == null)
    {
      LOG.error("No request delimiter was specified.  The default WholeBufferDelimiter will be used.  Be sure to review the request delimiter and correct it.");
      requestDelimiter = new WholeBufferDelimiter();
    }
    this.requestDelimiter = requestDelimiter;
    this.treatRequestAsText = treatRequestAsText;
    this.requestCharset = requestCharset;
    this.id = id;
    requestData = new LinkedList<Byte>();
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.sio.ProtocolHandler#processInput(java.nio.ByteBuffer)
   */
  @Override
  public boolean processInput(ByteBuffer readBuffer)
  {
    // Drains all readable bytes into the pending list. Any bytes left over from an earlier call
    // stay at its head, so a request split across reads is rejoined.
    while (readBuffer.position() < readBuffer.limit())
      requestData.add(readBuffer.get());

    boolean processedARequest = false;
    // Several complete requests in one read are published in order. The loop stops at the first
    // incomplete request and keeps its bytes for the next read.
    while (!requestData.isEmpty())
    {
      boolean hasCompleteRequest;
      int endOfRequest, theDelimiterSize;
      // The delimiter object may be shared by every Transaction of one server, so locating a
      // request and reading its two results must happen atomically.
      synchronized (requestDelimiter)
      {
        hasCompleteRequest = requestDelimiter.locateRequest(requestData);
        endOfRequest = requestDelimiter.getEndOfRequest();
        theDelimiterSize = requestDelimiter.getStartOfNextRequest();
      }
      // look for an eot
      if (hasCompleteRequest)
        processedARequest = processTheRequest(endOfRequest, theDelimiterSize);
      else
        break;
    }
    // Returns true when the final delimited request had a non-empty body.
    return processedARequest;
  }

  /**
   * Processes the request
   *
   * @param endOfRequest
   *          The index within the request buffer that must be processed
   * @param theDelimiterSize
   *          The size of the delimiter
   * @return <code>true</code> if a request was processed, otherwise
   *         <code>false</code>
   */
  private boolean processTheRequest(int endOfRequest, int theDelimiterSize)
  {
    boolean processedARequest;
    // The body excludes the delimiter, while requestCopy keeps the exact wire bytes. For example,
    // an end of 5 and a delimiter size of 2 give a 5-byte body and a 7-byte copy.
    byte newRequestBody[] = new byte[endOfRequest];
    // A negative delimiter size is treated as zero for sizing.
    byte requestCopy[] = new byte[endOfRequest + (theDelimiterSize > 0 ? theDelimiterSize : 0)];
    int i = 0;
    // get the request data
    while (i < endOfRequest && !requestData.isEmpty())
      requestCopy[i] = newRequestBody[i++] = requestData.remove(0);
    // remove the delimiter
    i = 0;
    while (i < theDelimiterSize && !requestData.isEmpty())
      requestCopy[endOfRequest + i++] = requestData.remove(0);
    // A zero-length body, such as a bare delimiter, is consumed but not published.
    if (endOfRequest > 0)
    {
      Request aRequest = new Request();
      aRequest.setBody(newRequestBody, requestCharset.toString());
      aRequest.setBinary(!this.treatRequestAsText);
      aRequest.setCharset(requestCharset.toString());

      if (this.treatRequestAsText)
        AsTextRequestFormatter.updateRequest(aRequest);
      else
        aRequest.setOperation("REQUEST"); //$NON-NLS-1$

      // Only the most recent request's raw bytes are kept. A later request on the same connection
      // overwrites it before the earlier one is answered.
      originalRequest = requestCopy;

      tcpServer.handleRequest(aRequest, this);
      processedARequest = true;
    }
    else
      processedARequest = false;
    return processedARequest;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPTransaction#addResponse(byte[])
   */
  public void addResponse(byte[] responseBytes)
  {
    // Replaces, rather than appends to, any earlier response; send writes only the latest one.
    this.response = responseBytes;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPTransaction#send()
   */
  public void send()
  {
    sendResponse(response);
  }

  /**
   * Set if all responses have been received
   * @param complete <code>true</code> if no more responses will be received,
   * otherwise <code>false</code>
   */
  public void setComplete(boolean complete)
  {
    this.complete = complete;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.sio.ProtocolHandler#sendComplete()
   */
  @Override
  protected boolean sendComplete()
  {
    // The ProtocolHandler base consults this flag to decide whether sending has finished.
    return complete;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPTransaction#getId()
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the original request
   */
  public byte[] getOriginalRequest()
  {
    return originalRequest;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.vse.sio.ProtocolHandler#shouldEncryptionStart(java.nio.ByteBuffer
   * )
   */
  @Override
  protected boolean shouldEncryptionStart(ByteBuffer buffer)
  {
    /*
     * We want to encrypt from the start.
     */
    return tcpServer.isSecure();
  }

}
