/*
 * Correlates RabbitMQ messages by payload: it wraps another correlation scheme, chosen through
 * FIELD_SPEC_CORRELATIONSCHEME, and hands that scheme the part of a MessageInfo payload it can
 * read. getPayloadForScheme passes the whole message through when the types match, and otherwise
 * unwraps the RabbitMqMessagePayload's inner payload and converts it to the wrapped scheme's type.
 * setPayloadOnMessage goes the other way, writing a correlated payload back into the received
 * message. Both methods cast any payload whose type differs from the target to
 * RabbitMqMessagePayload, so such payloads must be of that class.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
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
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.LinkedHashSet;

@OperationClass(
    tag = RabbitMqPayloadCorrelationScheme.TAG,
    type = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
    pluginTypes = {
        CorrelationScheme.class,
        ClientCorrelationScheme.class,
        ServiceCorrelationScheme.class,
        ClientServiceCorrelationScheme.class},
    categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
    typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq",
    classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.payload.name",
    descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.payload.desc")
public class RabbitMqPayloadCorrelationScheme extends AbstractPayloadCorrelationScheme<MessageInfo, QueueInfo> {

  @NonNls
  public static final String TAG = "RabbitMqPayload";

  // Spec for the wrapped scheme, offering schemes that work on String, byte array ("[B") or
  // MessageInfo payloads; the LinkedHashSet keeps that order.
  public static final SpecOperation<Object, CorrelationScheme<Object>> FIELD_SPEC_CORRELATIONSCHEME =
      new SpecOperation<Object, CorrelationScheme<Object>>(
          "CorrelationScheme",
          new LinkedHashSet<String>(Arrays.asList(
              "java.lang.String",
              "[B",
              "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo")),
          ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqPayloadCorrelationScheme.str.0"),
          ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqPayloadCorrelationScheme.str.1"),
          Spec.CATEGORY_BASIC,
          CorrelationScheme.class) {
        @Override
        public boolean accept(OperationClassEntry op) {
          // Removes this class from the choices, so a payload scheme cannot be set to wrap another
          // payload scheme of the same class.
          return op.getTypeModelClass() != RabbitMqPayloadCorrelationScheme.class && super.accept(op);
        }
      };

  static {
    // Marks the wrapped scheme as required on the shared spec, once at class load.
    FIELD_SPEC_CORRELATIONSCHEME.setRequiresValue(true);
  }

  public RabbitMqPayloadCorrelationScheme() {
    super(FIELD_SPEC_CORRELATIONSCHEME);
  }

  @Override
  public String getType() {
    return "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo";
  }

  @Override
  public Operation<MessageInfo> deepClone() {
    return copyTo(new RabbitMqPayloadCorrelationScheme());
  }

  @Override
  protected <P> Payload<? extends P> getPayloadForScheme(AssetContext context, CorrelationScheme<P> scheme, Payload<? extends MessageInfo> payload) throws LisaException {
    // Example: a scheme of type MessageInfo gets the whole message unchanged, while a String
    // scheme gets the inner payload, converted by AssetUtils.createPayloadToSpec unless it is
    // already a String payload.
    if (scheme.getType().equals(payload.getType())) {
      return (Payload<? extends P>) (Payload<?>) payload;
    } else {
      Payload<?> correlatePayload = ((RabbitMqMessagePayload) payload).getInnerPayload();
      // A message with no inner payload gives null rather than a converted value.
      if (correlatePayload == null) {
        return null;
      } else if (scheme.getType().equals(correlatePayload.getType())) {
        return (Payload<? extends P>) correlatePayload;
      }
      return AssetUtils.createPayloadToSpec(context, correlatePayload, scheme.getType());
    }
  }

  @Override
  protected Payload<? extends MessageInfo> setPayloadOnMessage(AssetContext context, Payload<? extends MessageInfo> receivedPayload, Payload<?> correlationPayload) throws LisaException {
    if (correlationPayload == null) {
      return null;
    }
    // If the correlated payload is the received one or already has its type, it stands for the
    // whole message as is.
    if (correlationPayload == receivedPayload || correlationPayload.getType().equals(receivedPayload.getType())) {
      return (Payload<? extends MessageInfo>) correlationPayload;
    }
    ((RabbitMqMessagePayload) receivedPayload).setInnerPayload(context, correlationPayload.createInstance(context, null), Convertible.DEFAULT_CALLBACK);
    return receivedPayload;
  }

  @Override
  public String toString() {
    // String.valueOf gives "null" when no wrapped scheme is set, instead of throwing.
    return String.valueOf(getCorrelationScheme());
  }


}
