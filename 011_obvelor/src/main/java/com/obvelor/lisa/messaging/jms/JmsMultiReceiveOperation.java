/*
 * Adapts the generic multi-destination receive operation to JMS by fixing its type parameters to
 * Message and Destination and supplying JMS-specific field specs. The constructor hands the
 * superclass four specs: the optional reply-to destination, the mandatory nested
 * JmsReceiveOperation, the optional client correlation scheme, and the async queue spec taken from
 * JmsReceiveOperation. The superclass calls back into isTemp to classify destinations and into
 * waitForMessage to block for a message. Both callbacks delegate to static JMS helpers. deepClone
 * builds a fresh instance and lets copyTo carry the state across.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageStore;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperationContainer;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.jms.Destination;
import javax.jms.Message;

// TODO: Extend from AbstractJmsOperation so that we pick up all the base OperationContainer from AbstractJmsOperation
@OperationClass(tag = JmsMultiReceiveOperation.TAG, type = "javax.jms.Message",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.multireceive.name",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.multireceive.desc")
public class JmsMultiReceiveOperation
    extends AbstractMultiReceiveOperation<Message, Destination, JmsReceiveOperation>
    implements MessagingReceiveOperationContainer<Message, Destination> {

    @NonNls
    public static final String TAG = "JmsListen";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation";

    /**
    * {@code SpecAsset<Destination>} object for the optional ReplyTo {@code Destination} operand.
    */
    // TODO: Ensure Jms* objects have a marker interface so that we can properly express the field spec
    public static final SpecAsset<Destination> FIELD_SPEC_REPLYTO_DEST = new SpecAsset<Destination>(
        "ReplyToDest",
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.0"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.6"),
        Spec.CATEGORY_BASIC, true, Destination.class.getName()
    );

    /**
    * {@code SpecOperation<Message, JmsReceiveOperation>} object for the required receive operation.
    */
    public static final SpecOperation<Message, JmsReceiveOperation> SPEC_RECEIVE_OPERATION = new SpecOperation<Message, JmsReceiveOperation>(
        "ReceiveOperation",
        "javax.jms.Message",
        ModuleMessaging.resources.get("jms.operation.receive.name"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.1"),
        Spec.CATEGORY_BASIC,
        JmsReceiveOperation.class
    );

    static {
        // Static initializers run in textual order, so this runs once at class load after the spec
        // is built. It runs before any constructor passes the spec on, so every instance sees the
        // receive operation as required.
        SPEC_RECEIVE_OPERATION.setRequiresValue(true);
    }

    /**
    * Optional correlation scheme specification.
    */
    // TODO: This field spec could be common to send, send&receive, and passthrough operations
    private static final SpecOperation<Message, ClientCorrelationScheme<Message>> FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation<Message, ClientCorrelationScheme<Message>>(
        "CorrelationScheme",
        "javax.jms.Message",
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.2"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.3"),
        Spec.CATEGORY_BASIC,
        ClientCorrelationScheme.class
    );

    /**
    * Default constructor.
    */
    public JmsMultiReceiveOperation() {
        // The arguments go in the order the superclass expects: reply-to destination, receive
        // operation, correlation scheme, then async queue. The async queue spec is the same static
        // object JmsReceiveOperation uses.
        super(FIELD_SPEC_REPLYTO_DEST, SPEC_RECEIVE_OPERATION, FIELD_SPEC_CORRELATIONSCHEME, JmsReceiveOperation.ASSET_SPEC_ASYNCQUEUE);
    }


    /**
    * {@inheritDoc }
    */
    @Override
    public String getType() {
        // Matches the type attribute of the annotation and of the specs above.
        return "javax.jms.Message";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public Operation<Message> deepClone() {
        // A default-constructed instance starts with the same static specs. copyTo then carries
        // this instance's values into it and returns it.
        return copyTo(new JmsMultiReceiveOperation());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isTemp(Asset<? extends Destination> dest) {
        // The temporary-destination test is delegated to JmsAssetConstants, so it is decided in
        // one place.
        return JmsAssetConstants.isTemp(dest);
    }

    @Override
    protected Message waitForMessage(AssetContext context, TestExec testExec, AsyncMessageStore<Message, Destination> queue,
            Long waitFor, AsyncMessageControl<Message, Destination> async, ProgressCallback progressCallback) throws LisaException {
        // Delegates to the static helper in JmsReceiveOperation and passes this operation as the
        // owner. It passes a fixed label instead of a single destination name, because several are
        // listened on, along with the wait time, the progress callback and the quiet flag.
        return JmsReceiveOperation.waitForMessage(
                context, testExec, queue, async, this, "(multiple destinations)", waitFor, progressCallback, isQuiet());
    }
}
