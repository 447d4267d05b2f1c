package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Common API shared by the messaging recorder implementations.
 * 
 * @param <M>
 *          payload type
 * @param <D>
 *          destination type
 * @param <S>
 *          specific message sending operation
 * @param <R>
 *          specific message receiving operation
 * @param <MS>
 *          specific multi-send operation
 * @param <MR>
 *          specific multi-receive operation
 */
public interface MessagingRecorder<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>, MS extends AbstractMultiSendOperation<M, D, S>, MR extends AbstractMultiReceiveOperation<M, D, R>>
  extends Operation<M>
{
  /**
   * Starts capturing traffic and reports each request, response, transaction and error through the
   * callback until stopRecording is called.
   */
  void startRecording(TestExec context, MessagingRecordingCallback<M, D> callback) throws LisaException;
  
  void stopRecording();
  
  /**
   * Name used for a recorded response that cannot be matched to a known operation.
   */
  String getUnknownResponseOperationName();
  
  /**
   * Returns extra metadata to store with a recorded request for the given operation name.
   */
  Map<String, Object> getExtraRequestMetaData(AssetContext context, String opName, Payload<? extends M> payload);
  
  Map<String, Object> getExtraResponseMetaData(AssetContext context, String opName, Payload<? extends M> payload);
  
  /**
   * Builds the multi-receive operation that a virtual service listens with when replaying the
   * recording.
   */
  MR buildListenOperation();
  
  /**
   * Builds the multi-send operation that a virtual service replies with.
   */
  MS buildRespondOperation();
  
  public interface MessagingRecordingCallback<M, D> {
    /**
     * Adds this transaction (request/response pair)
     * to the current conversation.
     * @param req the request message
     * @param rsps the response messages
     */
    public void addTransaction(AsyncMessage<? extends M, D> req, List<AsyncMessage<? extends M, D>> rsps);
    
    /**
     * Called by the plug-in whenever a new request is recorded.
     * @param correlationKey id of the recorded request
     */
    public void requestReceived(String correlationKey);
    
    /**
     * Called by the plug-in whenever a new response is recorded.
     * @param correlationKey id of the request this response corresponds to.
     */
    public void responseReceived(String correlationKey);
    
    /**
     *  Called by the plug-in when an error occurs.
     *
     *  @param correlationKey help correlate the error on exit e.g. id of the request this response corresponds to
     *  @param le an instance of a LisaException
     *  @param details extra details to explain the error
     *  @param isInternal true for an internal error, false for an error in the messages received
     */
    public void notifyError(String correlationKey, LisaException le, @Nullable String details, boolean isInternal);
  }
}
