/*
 * IBM MQ proxy recorder: it supplies the queue-specific specs, factory methods and temporary-queue
 * test that the generic proxy messaging recorder uses to build its recording operations. Four
 * request and response operation specs are flagged as needing a value in a static block, and two
 * advanced reply-to queue specs plus a correlation scheme spec complete the set passed to the base
 * constructor. The create methods hand the base class fresh MQ get, put, multi-send, multi-receive
 * and passthrough operations. Listen operations built by the base are then given their sync or
 * async mode from the live flag and the expected response counts.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqPutOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.vse.recorder.AbstractProxyMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.MessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.PassthroughMessagingRecorder;

@OperationClass(tag = IbmMqProxyMessagingRecorder.TAG, type = "com.ibm.mq.MQMessage",
                pluginTypes = {
                   MessagingRecorder.class,
                   PassthroughMessagingRecorder.class },
                categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
                typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
                classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.11",
                descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.0")
public class IbmMqProxyMessagingRecorder
   extends AbstractProxyMessagingRecorder<MQMessage, MQQueue, IbmMqPutOperation,
   IbmMqGetOperation, IbmMqMultiSendOperation, IbmMqMultiReceiveOperation, IbmMqPassthroughOperation> {

   @NonNls
   public static final String TAG =
      "ProxyMessagingRecorder";

   @NonNls
   public static final String CLASS =
      "com.obvelor.lisa.messaging.providers.ibmmq.vse.ProxyMessagingRecorder";

   // Proxy request and live response are gets, while live request and proxy response are puts,
   // matching the generic type of each spec.
   public static final SpecOperation<MQMessage, IbmMqGetOperation> SPEC_PROXY_REQUEST = new SpecOperation<MQMessage, IbmMqGetOperation>("ProxyRequest", "com.ibm.mq.MQMessage",
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.1"),
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.2"), Spec.CATEGORY_BASIC, IbmMqGetOperation.class);
   // Shares its label key with the passthrough operation's send spec.
   public static final SpecOperation<MQMessage, IbmMqPutOperation> SPEC_LIVE_REQUEST = new SpecOperation<MQMessage, IbmMqPutOperation>("LiveRequest", "com.ibm.mq.MQMessage",
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.3"),
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.3"), Spec.CATEGORY_BASIC, IbmMqPutOperation.class);
   public static final SpecOperation<MQMessage, IbmMqPutOperation> SPEC_PROXY_RESPONSE = new SpecOperation<MQMessage, IbmMqPutOperation>("ProxyResponse", "com.ibm.mq.MQMessage",
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.4"),
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.5"), Spec.CATEGORY_BASIC, IbmMqPutOperation.class);
   // Shares its label key with the passthrough operation's receive spec.
   public static final SpecOperation<MQMessage, IbmMqGetOperation> SPEC_LIVE_RESPONSE = new SpecOperation<MQMessage, IbmMqGetOperation>("LiveResponse", "com.ibm.mq.MQMessage",
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.0"),
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.6"), Spec.CATEGORY_BASIC, IbmMqGetOperation.class);

   static {
      // All four operation specs are flagged once, at class load, before any constructor passes
      // them to the base.
      SPEC_PROXY_REQUEST.setRequiresValue(true);
      SPEC_LIVE_REQUEST.setRequiresValue(true);
      SPEC_PROXY_RESPONSE.setRequiresValue(true);
      SPEC_LIVE_RESPONSE.setRequiresValue(true);
   }

   // Client reply-to queue spec tagged ClientReplyTo, in the advanced category with its boolean
   // argument false, unlike the passthrough's reply-to spec.
   public static final SpecAsset<MQQueue> SPEC_CLIENT_REPLYTO =
            new SpecAsset<MQQueue>("ClientReplyTo",
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.7"),
                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.8"),
                                Spec.CATEGORY_ADVANCED, false, "com.ibm.mq.MQQueue");
   // Same ServiceReplyTo tag as the passthrough's FIELD_SPEC_REPLYTO_DEST, but with different
   // label keys and the advanced category.
   public static final SpecAsset<MQQueue> SPEC_SERVICE_REPLYTO =
             new SpecAsset<MQQueue>("ServiceReplyTo",
                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.9"),
                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqProxyMessagingRecorder.str.10"),
                                 Spec.CATEGORY_ADVANCED, false, "com.ibm.mq.MQQueue");

   // Correlation scheme spec tagged CorrelationScheme, the tag the passthrough send editor hides
   // from its grid.
   public static final SpecOperation<MQMessage, ClientServiceCorrelationScheme<MQMessage>> FIELD_SPEC_CORRELATIONSCHEME =
      new SpecOperation<MQMessage, ClientServiceCorrelationScheme<MQMessage>>("CorrelationScheme",
         "com.ibm.mq.MQMessage",
       ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.0"),
       ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.1"),

       Spec.CATEGORY_BASIC, ClientServiceCorrelationScheme.class);

   public IbmMqProxyMessagingRecorder() {
      // The no-argument constructor uses the shared default context factory; deepClone relies on
      // this constructor.
      this(DefaultAssetContextFactory.getInstance());
   }

   public IbmMqProxyMessagingRecorder(AssetContextFactory factory) {
      // The arguments are positional: the four operation specs, then the two reply-to queues, the
      // correlation scheme and the factory.
      super(SPEC_PROXY_REQUEST,
               SPEC_LIVE_REQUEST,
               SPEC_PROXY_RESPONSE,
               SPEC_LIVE_RESPONSE,
               SPEC_CLIENT_REPLYTO,
               SPEC_SERVICE_REPLYTO,
               FIELD_SPEC_CORRELATIONSCHEME,
               factory);
   }

   @Override
   protected boolean isTemp(Asset<? extends MQQueue> dest) {
      // Temporary-queue detection is delegated to the shared MQ asset constants, so both recorders
      // and other MQ code judge queues the same way.
      return IbmMqAssetConstants.isTemp(dest);
   }

   @Override
   protected IbmMqGetOperation createReceiveOperation() {
      // Each create method returns a new instance per call, so no two calls share a sub-operation.
      return new IbmMqGetOperation();
   }

   @Override
   protected IbmMqPutOperation createSendOperation() {
      return new IbmMqPutOperation();
   }

   @Override
   protected IbmMqMultiReceiveOperation createMultiReceiveOperation() {
      return new IbmMqMultiReceiveOperation();
   }

   @Override
   protected IbmMqMultiSendOperation createMultiSendOperation() {
      return new IbmMqMultiSendOperation();
   }

   @Override
   protected IbmMqPassthroughOperation createPassthroughOperation() {
      return new IbmMqPassthroughOperation();
   }

   @Override
   protected String getDestinationType() {
      // This destination type string matches the type given to both reply-to queue specs above.
      return "com.ibm.mq.MQQueue";
   }

   @Override
   public Operation<MQMessage> deepClone() {
      // The clone is constructed with the default context factory, and copyTo then fills in this
      // instance's state.
      return copyTo(new IbmMqProxyMessagingRecorder());
   }

   @Override
   public String getType() {
      return "com.ibm.mq.MQMessage";
   }

   @Override
   public IbmMqMultiReceiveOperation buildListenOperation(boolean liveVsm) {
      IbmMqMultiReceiveOperation rcvOp = super.buildListenOperation(liveVsm);
      // Live mode, or exactly one expected response with minimum and maximum both 1, selects
      // synchronous receive; for example, minimum 1 and maximum 3 without live mode stays async.
      if ((liveVsm) || ((getMinResponses() == 1) && (getMaxResponses() == 1))) {
         rcvOp.setAsync(false);
      }
      else {
         // Async is set explicitly, so the result does not depend on whatever mode the base
         // builder left.
         rcvOp.setAsync(true);
      }
      return rcvOp;
   }
}
