package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;

/** 
 * Messaging recorder which is also able to perform invocation
 * 
 * @param <M> payload type
 * @param <D> destination type
 * @param <S> specific message sending operation
 * @param <R> specific message receiving operation
 * @param <MS> specific multi-send operation 
 * @param <MR> specific multi-receive operation
 * @param <P> specific passthrough operation
 */
public interface PassthroughMessagingRecorder <M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D> , MS extends AbstractMultiSendOperation<M, D, S>, MR extends AbstractMultiReceiveOperation<M, D, R>, P extends AbstractPassthroughOperation<M, D, S, R>>
  extends MessagingRecorder<M, D, S, R, MS, MR> {
  
  /**
   * Callers should check this before calling buildPassthroughOperation.
   */
  boolean canBuildPassthroughOperation();

  /**
   * Builds the operation that forwards live traffic between client and service.
   */
  P buildPassthroughOperation();

}
