/*
 * Correlates JMS messages by delegating to a nested correlation scheme that works on the message
 * content. The nested scheme may expect another payload type, so getPayloadForScheme converts the
 * JMS message payload into that type. setPayloadOnMessage then puts a payload produced for the
 * scheme back into the JMS message. The spec for the nested scheme requires a value and excludes
 * this class itself from its choices.
 */
package com.obvelor.lisa.messaging.jms.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * listThisAfter names both other JMS schemes by their full class names. The tag and type equal TAG
 * and getType().
 */
@OperationClass(
        tag = "JmsPayload",
        type = "javax.jms.Message",
        pluginTypes = {CorrelationScheme.class, ClientCorrelationScheme.class, ServiceCorrelationScheme.class, ClientServiceCorrelationScheme.class},
        listThisAfter = {"com.obvelor.lisa.messaging.jms.correlation.JmsMidCidCorrelationScheme", "com.obvelor.lisa.messaging.jms.correlation.JmsCidCorrelationScheme"},
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.correlation.payload.name",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.correlation.payload.desc")
public class JmsPayloadCorrelationScheme extends AbstractPayloadCorrelationScheme<Message, Destination> {

    @NonNls
    public final static String TAG = "JmsPayload";

    // The nested scheme may work on strings, byte arrays, objects, maps, lists or JMS messages.
    // The LinkedHashSet keeps these type names in the order listed.
    public final static SpecOperation<Object, CorrelationScheme<Object>> FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation<Object, CorrelationScheme<Object>>("CorrelationScheme", new LinkedHashSet<String>(Arrays.asList("java.lang.String", "[B", "java.lang.Object", "java.util.Map", "java.util.List", "javax.jms.Message")), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.5"), ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsPayloadCorrelationScheme.str.6"), Spec.CATEGORY_BASIC, CorrelationScheme.class) {
        @Override
        public boolean accept(OperationClassEntry oce) {
            // Rejects any entry whose model class is this class before the usual checks run, so a
            // payload scheme cannot be chosen as its own inner scheme.
            return oce.getTypeModelClass() != JmsPayloadCorrelationScheme.class && super.accept(oce);
        }
    };

    static {
        // Runs once at class load, after the field is assigned, so the shared spec requires a
        // nested scheme for every instance.
        FIELD_SPEC_CORRELATIONSCHEME.setRequiresValue(true);
    }

    public JmsPayloadCorrelationScheme() {
        // Hands the nested-scheme spec to the superclass, which keeps the chosen scheme in that
        // field.
        super(FIELD_SPEC_CORRELATIONSCHEME);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public Operation<Message> deepClone() { return copyTo(new JmsPayloadCorrelationScheme()); }

    /** {@inheritDoc} JMS Implementation. */
    @Override
    public String  getType() {
        return "javax.jms.Message";
    }

    /** {@inheritDoc} JMS Implementation. */
    @SuppressWarnings("unchecked")
    @Override
    protected <P> Payload<? extends P> getPayloadForScheme(AssetContext context, CorrelationScheme<P> scheme, Payload<? extends Message> jmsMessage) throws LisaException {
        // Case one: the scheme works on the JMS message type itself, so the message payload is
        // returned unchanged.
        if (scheme.getType().equals(jmsMessage.getType())) {
            return (Payload<? extends P>)jmsMessage;
        } else {
            // Otherwise the scheme works on the content. The cast requires an
            // AbstractJmsMessagePayload.
            Payload<?> tmpInnerPayload = ((AbstractJmsMessagePayload<?>)jmsMessage).getInnerPayload();
            if (tmpInnerPayload == null) {
                // A message with no inner payload yields null instead of a converted value.
                return null;
            } else if (scheme.getType().equals(tmpInnerPayload.getType())) {
                // Case two: the inner payload already has the scheme's type and is returned as is.
                return (Payload<? extends P>)tmpInnerPayload;
            } else {
                // Case three: the inner payload is converted to the scheme's type. For example, a
                // scheme typed java.lang.String over an inner byte-array payload gets a payload
                // created for the String type.
                return AssetUtils.createPayloadToSpec(context, tmpInnerPayload, scheme.getType());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Payload<? extends Message> setPayloadOnMessage(AssetContext context, Payload<? extends Message> jmsMessage, Payload<?> payload) throws LisaException {
        if (payload == null) {
            // A null payload from the scheme sets nothing and returns null, not the message.
            return null;
        } else if (payload == jmsMessage || payload.getType().equals(jmsMessage.getType())) {
            // A payload that is the message itself, or has the message's type, takes the place of
            // the message and is returned.
            return (Payload<? extends Message>)payload;
        } else {
            ((AbstractJmsMessagePayload<?>)jmsMessage).setInnerPayload(context, payload.createInstance(context, null));
            // Otherwise a new instance of the payload becomes the message's inner payload, and the
            // same message payload object is returned.
            return jmsMessage;
        }
    }

    @Override
    public String  toString() {
        // String.valueOf prints null when no nested scheme is set, so a missing scheme does not
        // make toString throw.
        return String.valueOf(getCorrelationScheme());
    }
}
