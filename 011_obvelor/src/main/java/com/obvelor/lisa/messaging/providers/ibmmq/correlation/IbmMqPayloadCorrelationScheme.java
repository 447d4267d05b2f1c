/*
 * Correlates IBM MQ messages on their content by handing the work to another, nested correlation
 * scheme. It adapts the MQ message payload to the type that scheme works on.
 * FIELD_SPEC_CORRELATIONSCHEME declares the required nested-scheme field, limited to String, byte
 * array and MQMessage types, and it rejects this class so the scheme cannot select itself.
 * getPayloadForScheme converts the message payload into the nested scheme's type.
 * setPayloadOnMessage puts a returned payload back onto the MQ message.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.IbmMqMessagePayload;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * 
 * Correlate on Payload Content.
 * 
 */
@OperationClass(
		tag = "IbmMqPayload",
		type = "com.ibm.mq.MQMessage",
		pluginTypes = {
				ClientCorrelationScheme.class,
				CorrelationScheme.class,
				ServiceCorrelationScheme.class,
				ClientServiceCorrelationScheme.class },
		listThisAfter = IbmMqMidCidCorrelationScheme.CLASS,
		categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
		typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
		classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.correlation.payload.name",
		descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.correlation.payload.desc")
public class IbmMqPayloadCorrelationScheme extends AbstractPayloadCorrelationScheme<MQMessage, MQQueue> {

  /** The tag. */
  @SuppressWarnings("hiding")
  @NonNls
  public static final String TAG = "IbmMqPayload";

  /**
   * Correlation scheme spec
   */
  public static final SpecOperation<Object, CorrelationScheme<Object>> FIELD_SPEC_CORRELATIONSCHEME =
      new SpecOperation<Object, CorrelationScheme<Object>>("CorrelationScheme",
          new LinkedHashSet<>(Arrays.asList("java.lang.String", "[B", "com.ibm.mq.MQMessage")),
          ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.correlation.IbmMqPayloadCorrelationScheme.str.0"),
          ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.correlation.IbmMqPayloadCorrelationScheme.str.1"),
          Spec.CATEGORY_BASIC,
          CorrelationScheme.class) {
        @Override
        public boolean accept(OperationClassEntry op) {
          // Excludes entries whose model class is this class, then applies the default acceptance
          // test, so the nested scheme can never be another payload scheme of this kind.
          return op.getTypeModelClass() != IbmMqPayloadCorrelationScheme.class && super.accept(op);
        }
      };

  static {
    // Runs once at class load, before any instance exists, marking the nested scheme as a field
    // that must be given a value.
    FIELD_SPEC_CORRELATIONSCHEME.setRequiresValue(true);
  }

  /**
   * ctor
   */
  public IbmMqPayloadCorrelationScheme() {
    // Hands the shared spec to the base class, which holds the chosen nested scheme.
    super(FIELD_SPEC_CORRELATIONSCHEME);
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.asset.operation.Operation#deepClone()
   */
  @Override
  public Operation<MQMessage> deepClone() {
    // Clones through copyTo onto a new instance built with the same spec.
    return copyTo(new IbmMqPayloadCorrelationScheme());
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#getType()
   */
  @Override
  public String getType() {
    // Returns the same type string as the @OperationClass annotation and the spec's accepted
    // MQMessage type.
    return "com.ibm.mq.MQMessage";
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme#getPayloadForScheme(com.obvelor.lisa.asset.
   * AssetContext, com.obvelor.lisa.messaging.correlation.CorrelationScheme, com.obvelor.lisa.asset.payload.Payload)
   */
  @SuppressWarnings("unchecked")
  @Override
  protected <P> Payload<? extends P> getPayloadForScheme(final AssetContext ctx, final CorrelationScheme<P> scheme,
      final Payload<? extends MQMessage> msgPayload) throws LisaException {
    // The checks run in order: an exact type match first, then String, then byte array ("[B"), and
    // any other type last.
    String type = scheme.getType();
    if (type.equals(msgPayload.getType())) {
      // If the nested scheme already works on the message's own type, the same payload object is
      // returned, only recast.
      return (Payload<? extends P>) (Payload<?>) msgPayload;
    } else if ("java.lang.String".equals(type)) {
      // For example, a scheme of type java.lang.String with an MQMessage payload gets the message
      // body as a string payload. The cast requires the payload to be an IbmMqMessagePayload.
      return (Payload<? extends P>) ((IbmMqMessagePayload) msgPayload).getStringPayload(ctx);
    } else if ("[B".equals(type)) {
      return (Payload<? extends P>) ((IbmMqMessagePayload) msgPayload).getBytesPayload(ctx);
    }
    Payload<?> innerPayload = ((IbmMqMessagePayload) msgPayload).getInnerPayload();
    // For any other type, the message's inner payload is converted to that type by
    // AssetUtils.createPayloadToSpec.
    return (Payload<? extends P>) AssetUtils.createPayloadToSpec(ctx, innerPayload, type);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme#setPayloadOnMessage(com.obvelor.lisa.asset.
   * AssetContext, com.obvelor.lisa.asset.payload.Payload, com.obvelor.lisa.asset.payload.Payload)
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Payload<? extends MQMessage> setPayloadOnMessage(final AssetContext ctx, final Payload<? extends MQMessage> msgPayload,
      final Payload<?> payload) throws LisaException {
    // A null payload from the nested scheme yields null instead of a message.
    if (payload == null) {
      return null;
    }
    // When the payload is the message itself or has the same type, it replaces the message
    // outright.
    if ((payload == msgPayload) || payload.getType().equals(msgPayload.getType())) {
      return (Payload<? extends MQMessage>) payload;
    }
    ((IbmMqMessagePayload) msgPayload).setInnerPayload(payload);
    return msgPayload;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows the nested scheme's text; String.valueOf gives "null" when none is set.
    return String.valueOf(getCorrelationScheme());
  }
}
