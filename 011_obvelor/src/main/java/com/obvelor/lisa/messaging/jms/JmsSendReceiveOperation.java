/*
 * Combines a JMS send operation and a JMS receive operation into one request/response operation,
 * with a client correlation scheme that matches replies to requests. The superclass gets three
 * specs at construction: one for the send half, one for the receive half and one for the
 * correlation-scheme field. The generic parameters fix the message type to javax.jms.Message and
 * the address type to Destination.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveOperation;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * The tag and type here equal TAG and the value of getType(). Changing one without the others
 * leaves them disagreeing.
 */
@OperationClass(
        tag = "JmsSendReceive",
        type = "javax.jms.Message",
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.sendreceive.name",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.sendreceive.desc")
public class JmsSendReceiveOperation extends AbstractSendReceiveOperation<Message, Destination, JmsSendOperation, JmsReceiveOperation> {

    @NonNls
    public static final String TAG = "JmsSendReceive";

    @NonNls
    public final static String CLASS = "com.obvelor.lisa.messaging.jms.JmsSendReceiveOperation";

    /**
     * Both half specs are private, so they reach the operation only through the constructor call.
     * Each is built from a tag, the JMS Message type name, two localized strings, the basic
     * category and the half's operation class.
     */
    private static final SpecOperation<Message, JmsSendOperation> SPEC_OPERATION_SEND = new SpecOperation<Message, JmsSendOperation>("SendOperation", "javax.jms.Message", ModuleMessaging.resources.get("jms.operation.send.name"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.0"), Spec.CATEGORY_BASIC, JmsSendOperation.class);
    private static final SpecOperation<Message, JmsReceiveOperation> SPEC_OPERATION_RECEIVE = new SpecOperation<Message, JmsReceiveOperation>("ReceiveOperation", "javax.jms.Message", ModuleMessaging.resources.get("jms.operation.receive.name"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.1"), Spec.CATEGORY_BASIC, JmsReceiveOperation.class);

    /**
     * Public, unlike the two half specs, and typed to ClientCorrelationScheme over JMS messages.
     * It describes the field that holds this operation's correlation scheme.
     */
    public final static SpecOperation<Message, ClientCorrelationScheme<Message>> FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation<Message, ClientCorrelationScheme<Message>>("ClientCorrelationScheme", "javax.jms.Message", ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.2"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.3"), Spec.CATEGORY_BASIC, ClientCorrelationScheme.class);

    public JmsSendReceiveOperation() {
        super(SPEC_OPERATION_SEND, SPEC_OPERATION_RECEIVE, FIELD_SPEC_CORRELATIONSCHEME);
    }

    @Override
    public Operation<Message> deepClone() {
        // The new instance already carries the three specs from its own constructor. copyTo
        // receives it so that this operation's state can be carried over before it is returned as
        // the clone.
        return copyTo(new JmsSendReceiveOperation());
    }

    @Override
    public String  getType() {
        return "javax.jms.Message";
    }
}
