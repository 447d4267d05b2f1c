package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.util.Tuple2;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p/>
 * Holds the pending request together with its responses and does not send
 * the request on until a whole new request arrives or the assembler is
 * flushed.
 *
 */
public class DefaultTransactionAssembler implements TransactionAssembler
{
  private final List<TransactionProcessor> txProcessors = new ArrayList<TransactionProcessor>();

  private final ReadWriteLock processorLock = new ReentrantReadWriteLock();

  private Request pendingRequest;

  private List<Tuple2<Response, Date>> pendingResponses = new ArrayList<Tuple2<Response, Date>>();

  private Date requestTime;

  private boolean delegateBuffering = false;

  /**
   * A new request ends the previous exchange: the earlier request and whatever responses it
   * collected are sent as one transaction.
   */
  public void addRequest(Request request, Date requestTime)
  {
    // Flush the current request, leaving any notion that a response is expected
    send(this.pendingRequest, pendingResponses);

    // Now set this up to be our current request.
    pendingRequest = request;
    this.requestTime = requestTime;

    // This should be empty, but it is not guaranteed.
    pendingResponses.clear();

    // With a single buffering processor downstream, the request is pushed on at once as a
    // transaction with no responses; later responses are attached to that buffered transaction
    // instead.
    if (delegateBuffering)
    {
      /*
       * This path is encountered when we have one but only one outgoing queue,
       * and the queue is a buffering queue.
       */
      flush();
    }
  }

  public void addResponse(Response response, Date responseTime)
  {
    /*
     * If we have set up buffering transaction processor to be our "sole"
     * recipient, then we need to process responses individually... lest the
     * transactions be lost. hence this condition.
     */
    BufferingTransactionProcessor btp = getBufferingTxProcessor();
    // After an immediate flush, pendingRequest is null, so responses go straight into the
    // processor's buffered transaction. When there is no buffering processor and no request, the
    // response is dropped.
    if (pendingRequest == null && btp != null)
    {
      addResponseToDelegatedBuffer(response, responseTime, btp);

    }
    else if (pendingRequest != null)
    {
      // Even though there may be a pending Request, we only want to collect
      // responses if there is an active request.

      // add the response to this current queue (ala flush on request condition)
      pendingResponses.add(new Tuple2<Response, Date>(response, responseTime));

      // The flush sends the request with this one response; any later response takes the delegated
      // path above.
      if (delegateBuffering)
      {
        /*
         * This path is encountered when we have one but only one outgoing
         * queue, and the queue is a buffering queue.
         */
        flush();
      }
    }
    // Else, if pending request is null, then there has not been a request,
    // so the response should be dropped.
  }

  private void addResponseToDelegatedBuffer(Response response, Date responseTime, BufferingTransactionProcessor btp)
  {
    final Transaction txn = btp.getBufferedTransaction();
    // A response that arrives before any transaction has been buffered is dropped.
    if (txn != null)
    {
      setThinkTime(response, responseTime);
      txn.addResponse(response);
    }
  }

  private BufferingTransactionProcessor getBufferingTxProcessor()
  {
    processorLock.readLock().lock();
    try
    {
      if (txProcessors.size() <= 0)
      {
        return null;
      }

      // Only the first registered processor is checked, so a buffering processor registered second
      // is never delegated to.
      final TransactionProcessor txp = txProcessors.get(0);
      if (!(txp instanceof BufferingTransactionProcessor))
      {
        return null;
      }

      return (BufferingTransactionProcessor) txp;
    }
    finally
    {
      processorLock.readLock().unlock();
    }
  }

  public void flush()
  {
    // flush this pending transaction
    send(this.pendingRequest, pendingResponses);

    // clean state
    pendingRequest = null;
    pendingResponses.clear();
  }

  private void send(Request request, List<Tuple2<Response, Date>> responses)
  {
    // Responses without a request are discarded.
    if (request == null)
    {
      // No use processing information that does not have a request, as that is
      // the whole point of the exchange
      return;
    }
    final List<Response> rsps = new ArrayList<Response>();
    if (responses != null)
    {
      for (final Tuple2<Response, Date> timedRsp : responses)
      {
        // adjust the Think time.
        setThinkTime(timedRsp.getFirst(), timedRsp.getSecond());

        // Now extract it.
        rsps.add(timedRsp.getFirst());
      }
    }

    // Bind them together and push it to the next component.
    final Transaction t = Transaction.promote(request, rsps.toArray(new Response[rsps.size()]));
    processorLock.readLock().lock();
    try
    {
      for (final TransactionProcessor txProcessor : txProcessors)
      {
        txProcessor.processTransaction(t);
      }
    }
    finally
    {
      processorLock.readLock().unlock();
    }
  }

  private void setThinkTime(Response rsp, Date responseTime)
  {
    if (rsp == null)
    {
      return;
    }

    if (requestTime == null)
    {
      return;
    }

    if (responseTime == null)
    {
      responseTime = new Date(); // Right now.
    }
    // Think time is set only when the response is strictly later than the request. For a request
    // at 1000 ms and a response at 1250 ms the spec is "250". Equal or earlier times leave any
    // existing spec untouched.
    if (!requestTime.before(responseTime))
    {
      return;
    }

    final String thinkTimeSpec = String.valueOf(responseTime.getTime() - requestTime.getTime());
    rsp.setThinkTimeSpec(thinkTimeSpec);
  }

  public void registerTransactionProcessor(TransactionProcessor processor)
  {
    processorLock.writeLock().lock();
    try
    {
      // Registering the same processor twice has no effect, so it is never sent a transaction
      // twice.
      if (!txProcessors.contains(processor))
      {
        txProcessors.add(processor);
      }
      determineIfDelegatingBuffering();
    }
    finally
    {
      processorLock.writeLock().unlock();
    }
  }

  public void unregisterTransactionProcessor(TransactionProcessor processor)
  {
    processorLock.writeLock().lock();
    try
    {
      txProcessors.remove(processor);
      determineIfDelegatingBuffering();
    }
    finally
    {
      processorLock.writeLock().unlock();
    }
  }

  private void determineIfDelegatingBuffering()
  {
    // Taking the read lock while the caller holds the write lock is allowed by
    // ReentrantReadWriteLock, so this does not deadlock.
    processorLock.readLock().lock();
    try
    {
      // Delegation applies only when exactly one processor is registered and it buffers; adding a
      // second processor turns it off.
      delegateBuffering = txProcessors.size() == 1 && txProcessors.get(0) instanceof BufferingTransactionProcessor;
    }
    finally
    {
      processorLock.readLock().unlock();
    }
  }
}
