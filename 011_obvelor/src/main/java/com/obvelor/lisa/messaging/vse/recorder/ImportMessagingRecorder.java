package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import javax.annotation.Nullable;

/**
 * @param <M>  Message
 * @param <D>  Destination
 * @param <S>  SendOperation
 * @param <R>  ReceiveOperation
 * @param <MS> MultiSendOperation
 * @param <MR> MultiReceiveOperation
 */
public interface ImportMessagingRecorder<M, D, S extends MessagingOperation<M, D>,
      R extends MessagingReceiveOperation<M, D>, MS extends AbstractMultiSendOperation<M, D, S>,
      MR extends AbstractMultiReceiveOperation<M, D, R>>
      extends MessagingRecorder<M, D, S, R, MS, MR> {
   /**
    * Reads operation information from the named traffic file; exec may be null when no test is
    * running.
    */
   public void loadOperationInfoFromTrafficFile(AssetContext assetContext, @Nullable TestExec exec,
                                                String trafficFileName)
         throws LisaException;

   /**
    * Handles one recorded transaction and returns the transaction to keep, which need not be the
    * same object that was passed in.
    */
   Transaction processTransaction(AssetContext assetContext, @Nullable TestExec exec, Transaction txn);
}
