package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsMultiSendOperation;
import com.obvelor.lisa.messaging.jms.JmsPassthroughOperation;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsSendOperation;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Import messaging recorder for JMS operations.
 */
public class JmsImportMessagingRecorder extends
                                        AbstractImportMessagingRecorder<Message, Destination, JmsSendOperation,
                                              JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation,
                                              JmsPassthroughOperation> {

   /**
    * Uses the shared default asset context factory.
    */
   public JmsImportMessagingRecorder() {
      this(DefaultAssetContextFactory.getInstance());
   }

   /**
    * Reuses the spec keys defined by the JMS proxy recorder so that imported operations are stored
    * under the same parameters as proxy-recorded ones.
    */
   public JmsImportMessagingRecorder(AssetContextFactory assetContextFactory) {
      super(JmsProxyMessagingRecorder.SPEC_PROXY_REQUEST, JmsProxyMessagingRecorder.SPEC_LIVE_REQUEST,
            JmsProxyMessagingRecorder.SPEC_PROXY_RESPONSE, JmsProxyMessagingRecorder.SPEC_LIVE_RESPONSE,
            JmsProxyMessagingRecorder.SPEC_CLIENT_REPLYTO, JmsProxyMessagingRecorder.SPEC_SERVICE_REPLYTO,
            JmsProxyMessagingRecorder.FIELD_SPEC_CORRELATIONSCHEME, assetContextFactory);
   }

   /**
    * Defers to the JMS asset constants to decide whether a destination is temporary.
    */
   @Override
   protected boolean isTemp(Asset<? extends Destination> dest) {
      return JmsAssetConstants.isTemp(dest);
   }

   @Override
   protected JmsReceiveOperation createReceiveOperation() {
      return new JmsReceiveOperation();
   }

   @Override
   protected JmsSendOperation createSendOperation() {
      return new JmsSendOperation();
   }

   @Override
   protected JmsMultiReceiveOperation createMultiReceiveOperation() {
      return new JmsMultiReceiveOperation();
   }

   @Override
   protected JmsMultiSendOperation createMultiSendOperation() {
      return new JmsMultiSendOperation();
   }

   @Override
   protected JmsPassthroughOperation createPassthroughOperation() {
      return new JmsPassthroughOperation();
   }

   /**
    * Names the JMS destination interface as the destination type; it must agree with the
    * Destination type argument of this class.
    */
   @Override
   protected String getDestinationType() {
      return "javax.jms.Destination";
   }

   /**
    * The copy starts from the default asset context factory, not the one this recorder was built
    * with, and copyTo fills in the copied state.
    */
   @Override
   public Operation<Message> deepClone() {
      return copyTo(new JmsImportMessagingRecorder());
   }

   /**
    * Names the JMS message interface as the type; it must agree with the Message type argument.
    */
   @Override
   public String getType() {
      return "javax.jms.Message";
   }
}
