/*
 * Defines an IBM MQ passthrough operation that pairs a multi-send sub-operation with a
 * multi-receive sub-operation and a reply-to queue asset, handing all three specs to the generic
 * passthrough base through the constructor. The send spec supplies its own editor plugin, which
 * hides the correlation scheme and sender-ignore-reply-to fields in the grid while every other
 * field keeps the display mode the grid would pick. Before evaluation, the receive side may be
 * switched to synchronous mode, and only then does the base class pre-evaluation run.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.editor.VariableOperationEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqPutOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

@OperationClass(tag = IbmMqPassthroughOperation.TAG, type = "com.ibm.mq.MQMessage",
                categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
                typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
                classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.operation.multisend.name",
                descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.operation.multisend.desc")
public class IbmMqPassthroughOperation extends AbstractPassthroughOperation<MQMessage, MQQueue, IbmMqPutOperation, IbmMqGetOperation> {
   @NonNls
   public static final String TAG =
      "IbmMqPassthrough";

   @NonNls
   public static final String CLASS =
      "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation";

   /**
    * Send sub-operation spec tagged SendOp; the anonymous subclass changes only which editor
    * plugin is built for it.
    */
   private static final SpecOperation<MQMessage, IbmMqMultiSendOperation> SENDOP_SPEC = new SpecOperation<MQMessage, IbmMqMultiSendOperation>(
      "SendOp", //$NON-NLS-1$
      "com.ibm.mq.MQMessage",
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.3"),
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.4"),
      Spec.CATEGORY_BASIC,
      IbmMqMultiSendOperation.class) {
      @Override
      public synchronized PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
         return new VariableOperationEditorPlugin<MQMessage, IbmMqMultiSendOperation>(context, this, null,
            false) {

            @Override
            public void addToGrid(MutableGridManager grid) {
               // Wraps the real grid so that display-mode lookups can be intercepted by parameter
               // tag before delegating.
               super.addToGrid(new DelegateMutableGridManager(grid) {
                  @Override
                  public GridDisplayMode getDisplayMode(SpecParameter parm, SpecParameterContainer parmContainer, GridDisplayMode dm) {
                     // The tag comparison is written constant-first, so a null tag falls through
                     // to the default mode instead of throwing.
                     if ("CorrelationScheme".equals(parm.getTag())) {
                        return GridDisplayMode.NONE;
                     }
                     if ("SenderIgnoreReplyTo".equals(parm.getTag())) {
                        return GridDisplayMode.NONE;
                     }
                     // Any other tag keeps the display mode the wrapped grid would choose.
                     return super.getDisplayMode(parm, parmContainer, dm);
                  }
               });
            }
         };
      }
   };

   /**
    * Receive sub-operation spec tagged ReceiveOp; unlike SENDOP_SPEC it has no editor override, so
    * none of its fields are hidden here.
    */
   private static final SpecOperation<MQMessage, IbmMqMultiReceiveOperation> RECEIVEOP_SPEC = new SpecOperation<MQMessage, IbmMqMultiReceiveOperation>(
      "ReceiveOp", //$NON-NLS-1$
      "com.ibm.mq.MQMessage",
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.0"),
      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.1"),
      Spec.CATEGORY_BASIC,
      IbmMqMultiReceiveOperation.class);

   /**
    * Reply-to queue spec tagged ServiceReplyTo, the same tag the proxy recorder uses for its
    * service reply-to queue.
    */
   public static final SpecAsset<MQQueue> FIELD_SPEC_REPLYTO_DEST =
      new SpecAsset<MQQueue>("ServiceReplyTo",
         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.105"),
                             ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqPassthroughOperation.str.2"),
                             Spec.CATEGORY_BASIC, true,
                             "com.ibm.mq.MQQueue");

   public IbmMqPassthroughOperation() {
      // Passes the shared static specs, so every instance describes the same three fields.
      super(FIELD_SPEC_REPLYTO_DEST, SENDOP_SPEC, RECEIVEOP_SPEC);
   }

   @Override
   public Operation<MQMessage> deepClone() {
      // copyTo fills a freshly constructed instance, so the clone starts from the same static
      // specs as this one.
      return copyTo(new IbmMqPassthroughOperation());
   }

   @Override
   public String getType() {
      return "com.ibm.mq.MQMessage";
   }

   //With exactly one enabled receiver, one expected response and no payload-based
   //correlation scheme, the receive is switched to synchronous mode.
   @Override
   protected void doPreEvaluate(final AssetContext context, final TestExec exec, final ProgressCallback cb) throws LisaException {
      final AbstractMultiReceiveOperation<MQMessage, MQQueue, IbmMqGetOperation> op = getReceiveOperation();
      // Example: one enabled receiver with minimum and maximum responses both 1 qualifies; minimum
      // 1 and maximum 2 leaves the async setting unchanged.
      if (op.hasOneEnabledReceiveOperation()
         && getMinResponses() == 1
         && getMaxResponses() == 1) {
         final ClientCorrelationScheme<MQMessage> cs = op.getFirstEnabledReceiverData().getCorrelationScheme();
         // A payload-based scheme keeps async mode; any other scheme, including a null one since
         // instanceof is false for null, switches the receive to synchronous.
         if (!(cs instanceof AbstractPayloadCorrelationScheme)) {
            op.setAsync(false);
         }
      }
      // The mode is set before the base pre-evaluation runs, so that step sees the updated flag.
      super.doPreEvaluate(context, exec, cb);
   }
}
