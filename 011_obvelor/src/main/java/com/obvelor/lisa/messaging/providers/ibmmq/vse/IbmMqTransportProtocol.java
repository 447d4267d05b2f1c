/*
 * Plugs IBM MQ into the generic messaging transport protocol. A recorder spec flagged as needing a
 * value is passed to the base, and factory methods give it the MQ import and proxy recorders plus
 * the listen, respond and live-invocation steps. Wizard panel text comes from the module's
 * resource bundle. Recorded responses are turned back into MQ message payloads by
 * rrPairResponseToPayload, which keeps either a binary or a text body.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqPutOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.IbmMqMessagePayload;
import com.obvelor.lisa.messaging.vse.AbstractMessagingTransportProtocol;
import com.obvelor.lisa.messaging.vse.AbstractVseListenStep;
import com.obvelor.lisa.messaging.vse.AbstractVseLiveInvocationStep;
import com.obvelor.lisa.messaging.vse.AbstractVseRespondStep;
import com.obvelor.lisa.messaging.vse.recorder.ImportMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.MessagingRecorder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Response;

import java.util.Collections;

public class IbmMqTransportProtocol
   extends AbstractMessagingTransportProtocol<MQMessage, MQQueue, IbmMqPutOperation,
   IbmMqGetOperation, IbmMqMultiSendOperation, IbmMqMultiReceiveOperation, IbmMqPassthroughOperation> {

   /**
    * Recorder spec tagged Recorder, accepting the MQ message type and typed to MessagingRecorder.
    */
   private static final SpecOperation<MQMessage, MessagingRecorder<MQMessage, MQQueue, IbmMqPutOperation,
      IbmMqGetOperation, IbmMqMultiSendOperation, IbmMqMultiReceiveOperation>> SPEC_RECORDER =
         new SpecOperation<MQMessage, MessagingRecorder<MQMessage, MQQueue, IbmMqPutOperation,
      IbmMqGetOperation, IbmMqMultiSendOperation, IbmMqMultiReceiveOperation>>("Recorder",
         Collections.singleton("com.ibm.mq.MQMessage"), //$NON-NLS-1$
         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqTransportProtocol.str.0"), //$NON-NLS-1$
         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqTransportProtocol.str.1"), //$NON-NLS-1$
         Spec.CATEGORY_BASIC, MessagingRecorder.class);

   static {
      // Enabled and flagged as needing a value once, at class load, before the constructor hands
      // the spec to the base.
      SPEC_RECORDER.setDisabled(false);
      SPEC_RECORDER.setRequiresValue(true);
   }

   public IbmMqTransportProtocol() {
      super(SPEC_RECORDER);
   }

   @Override
   protected String getWizardPanelTitle() {
      return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqTransportProtocol.str.2"); // $NON-NLS-1$
   }

   @Override
   protected String getWizardPanelDescription() {
      return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqTransportProtocol.str.3"); // $NON-NLS-1$
   }

   @Override
   protected ImportMessagingRecorder<MQMessage, MQQueue, IbmMqPutOperation, IbmMqGetOperation,
                  IbmMqMultiSendOperation, IbmMqMultiReceiveOperation> createImportMessagingRecorder() {
      // Each factory method returns a new instance per call.
      return new IbmMqImportMessagingRecorder();
   }

   @Override
   protected MessagingRecorder<MQMessage, MQQueue, IbmMqPutOperation, IbmMqGetOperation,
                  IbmMqMultiSendOperation, IbmMqMultiReceiveOperation> createProxyMessagingRecorder() {
      return new IbmMqProxyMessagingRecorder();
   }

   @Override
   protected AbstractVseListenStep<IbmMqMultiReceiveOperation> createListenStep() {
      return new IbmMqVseListenStep();
   }

   @Override
   protected AbstractVseRespondStep<MQMessage, IbmMqMultiSendOperation> createRespondStep() {
      return new IbmMqVseRespondStep();
   }

   @Override
   protected AbstractVseLiveInvocationStep<MQMessage, IbmMqPassthroughOperation> createPassthroughStep() {
      return new IbmMqVseLiveInvocationStep();
   }

   @Override
   protected Payload<?> rrPairResponseToPayload(AssetContext ctx, Response r) throws LisaException {
      // The payload is created from the context's registry by type name, so it may be of a class
      // other than IbmMqMessagePayload.
      Payload<?> payload = ctx.getPayloadClassRegistry().createPayload(ctx, "com.ibm.mq.MQMessage");
      // A payload of any other class is returned as created, without defaults or a body.
      if (payload instanceof IbmMqMessagePayload) {
         IbmMqMessagePayload ibmMqPayload = (IbmMqMessagePayload) payload;
         // Field defaults are applied before the body is set, so only the inner payload comes from
         // the recorded response.
         ibmMqPayload.getFieldMap().setDefaults(ctx);
         // Binary responses keep their raw bytes, and all others are passed as a string, so the
         // inner payload follows the response's form.
         if (r.isBinary()) {
            ibmMqPayload.setInnerPayload(ctx, r.getBodyAsByteArray());
         } else {
            ibmMqPayload.setInnerPayload(ctx, r.getBodyAsString());
         }
      }
      return payload;
   }
}
