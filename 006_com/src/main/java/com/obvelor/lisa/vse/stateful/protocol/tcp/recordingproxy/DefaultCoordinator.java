package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.detectors.DelimiterDetector;
import com.obvelor.util.Parameter;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Records a proxied TCP conversation. A change of direction closes off the other side: request
 * bytes flush pending response bytes and vice versa, so alternating traffic becomes
 * request/response pairs.
 */
public class DefaultCoordinator implements Coordinator
{
  private final TransactionAssembler transactionAssembler;
  private final BufferingTransactionProcessor transactionQueue;
  protected String endpoint;
  private DataPipe requestPipe;
  private DataPipe responsePipe;
  private DelimiterDetector requestDelimiterDetector;
  private DelimiterDetector responseDelimiterDetector;

  /**
   * Serialises the two shutdown paths, which can arrive from the client-side and server-side
   * threads at once.
   */
  private final Lock cleanupLock = new ReentrantLock();

  private DefaultCoordinator(TransactionProcessor transactionProcessor, TransactionAssembler transactionAssembler, String endpoint, boolean treatRequestsAsText, boolean treatResponsesAsText,
                             Charset requestCharset, Charset responseCharset, TCPDelimiter requestDelimiter, TCPDelimiter responseDelimiter)
  {
    this.endpoint = endpoint;
    final RequestFactory requestFactory = new RequestFactory(endpoint, treatRequestsAsText, requestCharset);
    final ResponseFactory responseFactory = new ResponseFactory(treatResponsesAsText, responseCharset);
    this.transactionQueue = new TransactionQueue(transactionProcessor);
    this.transactionAssembler = transactionAssembler;
    this.transactionAssembler.registerTransactionProcessor(transactionQueue);
    // Without a configured delimiter the pipe detects one from the traffic, and the detected
    // delimiter is exposed through getDetectedRequestDelimiter. With a configured delimiter,
    // detection is off and that getter returns null.
    if (requestDelimiter == null)
    {
      final RequestDataPipe requestDataPipe = new RequestDataPipe(this.transactionAssembler, requestFactory);
      this.requestPipe = requestDataPipe;
      this.requestDelimiterDetector = requestDataPipe.getDelimiterDetector();
    }
    else
    {
      this.requestPipe = new DelimitedRequestPipe(requestDelimiter, this.transactionAssembler, requestFactory);
      this.requestDelimiterDetector = null;
    }
    if (responseDelimiter == null)
    {
      final ResponseDataPipe responseDataPipe = new ResponseDataPipe(this.transactionAssembler, responseFactory);
      this.responsePipe = responseDataPipe;
      this.responseDelimiterDetector = responseDataPipe.getDelimiterDetector();
    }
    else
    {
      this.responsePipe = new DelimitedResponsePipe(responseDelimiter, this.transactionAssembler, responseFactory);
      this.responseDelimiterDetector = null;
    }
  }

  public void cleanup()
  {
    cleanupLock.lock();
    try
    {
      // The order matters: pipes feed the assembler, and the assembler feeds the queue, so each
      // stage is flushed before the stage it writes into.
      requestPipe.flush();
      responsePipe.flush();
      transactionAssembler.flush();
      transactionQueue.flush();
    }
    finally
    {
      cleanupLock.unlock();
    }
  }

  public byte[] handleRequestData(byte[] data, int dataLength)
  {
    // New request bytes mean the previous response is complete.
    responsePipe.flush();

    // The data is recorded and returned unchanged to be forwarded.
    requestPipe.add(data, dataLength);

    return data;
  }

  public byte[] handleResponseData(byte[] data, int dataLength)
  {
    // Empty or end-of-stream reads are passed through without flushing the request pipe, so they
    // do not split a request.
    if (dataLength <= 0)
    {
      // keep it simple
      return data;
    }

    // We got a response from the endpoint.. that means that the last full
    // request was seen and we should record it... it is time flush all the
    // pending messages into a Transaction
    requestPipe.flush();

    // Now dump this information into a pipe of its own
    responsePipe.add(data, dataLength);

    return data;
  }

  public void requestConnectionClosed()
  {
    // The client hung up, so capture whatever data is at hand.
    cleanup();
  }

  public void responseConnectionClosed()
  {
    // As the endpoint is hanging up, make sure we capture any data we have at
    // hand
    cleanupLock.lock();
    try
    {
      requestPipe.flush();
      responsePipe.flush();
      // The assembler is flushed before marking so the final transaction already sits in the
      // queue's buffer when markLastResponseAsClose reads it.
      transactionAssembler.flush();

      // Mark the last transaction as one that should be "closed"
      markLastResponseAsClose();
      // And flush it to the next processor.
      transactionQueue.flush();
    }
    finally
    {
      cleanupLock.unlock();
    }
  }

  private void markLastResponseAsClose()
  {
    // Discover the last thing processed
    final Transaction lastTransaction = transactionQueue.getBufferedTransaction();
    if (lastTransaction == null)
    {
      // That is fine... I suppose it is possible we had no traffic... just
      // exit.
      return;
    }

    // Retrieve the last response
    final List<Response> responses = lastTransaction.getResponses();
    Response response;
    // A transaction with no response, or with a null last response, gets an empty response so the
    // close flag has somewhere to live.
    if (responses.size() == 0 || responses.get(responses.size() - 1) == null)
    {

      response = new Response();
      lastTransaction.addResponse(response); // Makes sure we have a response.
    }
    else
    {
      response = responses.get(responses.size() - 1);
    }

    // Flag the response as one that warrants a Close.
    response.getMetaData().addParameter(new Parameter("lisa.vse.close_socket_after_response", "TRUE"));
  }

  public void requestConnectionOpened()
  {
    /*
     * This is where time based assembly may come into play.
     */
  }

  public void responseConnectionOpened()
  {
    /*
     * This is where time based assembly may come into play.
     */
  }

  public String getEndpoint()
  {
    return endpoint;
  }

  public TCPDelimiter getDetectedRequestDelimiter()
  {
    // Returns null while detection is off or before the detector has settled on a delimiter.
    return requestDelimiterDetector == null ? null : requestDelimiterDetector.getDelimiter();
  }

  public TCPDelimiter getDetectedResponseDelimiter()
  {
    return responseDelimiterDetector == null ? null : responseDelimiterDetector.getDelimiter();
  }

  public static class Builder
  {
    private String endpoint;
    private boolean treatRequestsAsText, treatResponsesAsText;
    private TCPDelimiter requestDelimiter, responseDelimiter;
    private TransactionProcessor transactionProcessor;
    /**
     * Defaults to a fresh assembler per builder; charsets default to null and are passed to the
     * factories unchanged.
     */
    private TransactionAssembler transactionAssembler = new DefaultTransactionAssembler();
    private Charset responseCharset, requestCharset;

    public static Builder instance(String endpoint)
    {
      return new Builder(endpoint);
    }

    private Builder(String endpoint)
    {
      this.endpoint = endpoint;
    }

    public Builder treatRequestsAsText(boolean treatRequestsAsText)
    {
      this.treatRequestsAsText = treatRequestsAsText;
      return this;
    }

    public Builder treatResponsesAsText(boolean treatResponsesAsText)
    {
      this.treatResponsesAsText = treatResponsesAsText;
      return this;
    }

    public Builder delimitRequestsWith(TCPDelimiter requestDelimiter)
    {
      this.requestDelimiter = requestDelimiter;
      return this;
    }

    public Builder delimitResponsesWith(TCPDelimiter responseDelimiter)
    {
      this.responseDelimiter = responseDelimiter;
      return this;
    }

    public Builder publishTransactionsTo(TransactionProcessor txnHandler)
    {
      this.transactionProcessor = txnHandler;
      return this;
    }

    public Builder assembleTransactionsWith(TransactionAssembler transactionAssembler)
    {
      this.transactionAssembler = transactionAssembler;
      return this;
    }

    /**
     * Set the character set of the request
     *
     * @param requestCharset  the requestCharset to set
     */
    public Builder requestCharset(Charset requestCharset)
    {
      this.requestCharset = requestCharset;
      return this;
    }

    /**
     * Set the character set of the response
     *
     * @param responseCharset  the responseCharset to set
     */
    public Builder responseCharset(Charset responseCharset)
    {
      this.responseCharset = responseCharset;
      return this;
    }

    /**
     * Each call registers a new TransactionQueue with the same assembler, so building twice from
     * one builder registers two processors on one assembler.
     */
    public DefaultCoordinator build()
    {
      return new DefaultCoordinator(transactionProcessor, transactionAssembler, endpoint, treatRequestsAsText, treatResponsesAsText, requestCharset, responseCharset, requestDelimiter, responseDelimiter);
    }

  }
}
