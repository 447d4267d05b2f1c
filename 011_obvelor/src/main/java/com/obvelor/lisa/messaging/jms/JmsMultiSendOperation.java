/*
 * Adapts the generic multi-destination send operation to JMS by fixing its type parameters to
 * Message and Destination. The constructor gives AbstractMultiSendOperation three specs: a
 * mandatory nested JmsSendOperation, an optional service-side correlation scheme, and the message
 * field spec shared from AbstractJmsOperation. The sending is left to the superclass. deepClone
 * copies state onto a fresh default instance.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;

import javax.jms.Destination;
import javax.jms.Message;

// TODO: Extend from AbstractJmsOperation so that we pick up all the base OperationContainer from AbstractJmsOperation
@OperationClass(tag = JmsMultiSendOperation.TAG, type = "javax.jms.Message",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.multisend.name",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.multisend.desc")
public class JmsMultiSendOperation
    extends AbstractMultiSendOperation<Message, Destination, JmsSendOperation> {

    /**
     * The annotation above uses this value as its tag.
     */
    @NonNls
    public static final String TAG = "JmsMultiSend";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsMultiSendOperation";

    /**
    * {@code Operation} object for the mandatory send operation.
    */
    public static final SpecOperation<Message, JmsSendOperation> SPEC_SEND_OPERATION = new SpecOperation<Message, JmsSendOperation>(
        "SendOperation",
        "javax.jms.Message",
        ModuleMessaging.resources.get("jms.operation.send.name"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.0"),
        Spec.CATEGORY_BASIC,
        JmsSendOperation.class
    );

    static {
        // Runs once at class load, after the spec field is initialized, so the send operation is
        // flagged as required before any constructor passes the spec on.
        SPEC_SEND_OPERATION.setRequiresValue(true);
    }

    /**
    * Optional correlation scheme specification.
    */
    private static final SpecOperation<Message, ServiceCorrelationScheme<Message>> FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation<Message, ServiceCorrelationScheme<Message>>(
        "CorrelationScheme",
        "javax.jms.Message",
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.2"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.3"),
        Spec.CATEGORY_BASIC,
        ServiceCorrelationScheme.class
    );

    /**
    * Default constructor.
    */
    public JmsMultiSendOperation() {
        // The receive side uses ClientCorrelationScheme, but this side uses
        // ServiceCorrelationScheme. The message field spec is the one AbstractJmsOperation
        // defines, so both describe the message the same way.
        super(SPEC_SEND_OPERATION, FIELD_SPEC_CORRELATIONSCHEME, AbstractJmsOperation.FIELD_SPEC_MESSAGE);
    }

    /**
    * {@inheritDoc }
    */
    @Override
    public String getType() {
        return "javax.jms.Message";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public Operation<Message> deepClone() {
        // A default instance brings the same static specs, and copyTo then carries this instance's
        // values across and returns it.
        return copyTo(new JmsMultiSendOperation());
    }
}
