/*
 * Bundles a map of named senders, each holding a send operation, an ignore-reply-to flag and a
 * correlation scheme, with an ordered list of messages that each name a sender, and turns them
 * into one cloned send operation per message. doPreEvaluate first moves at most one pending
 * message out of the test exec's hidden send state into the list. It then has getSendOperations
 * resolve each message's sender, pick either the test exec's reply-to operation or the sender's
 * own operation, deep clone it and attach the message and delay. A non-empty result is cached in
 * the transient sendOperations field. doLinkEvaluate walks that cache alongside the message list
 * so each sender's correlation scheme can post-process its clone against the last response
 * payload, and doExecute runs the clones in list order. Once the cache is set, setIsResponse and
 * getSpecParameters work on the clones instead of the configured senders and messages.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecOperationList;
import com.obvelor.lisa.asset.spec.SpecOperationMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.LisaMessagingOperationException;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.DelayedResponder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Container operation which holds multiple send operations and invokes them in the order specified. 
 */
public abstract class AbstractMultiSendOperation<M, D, O extends MessagingOperation<M, D>> extends AbstractRuntimeOperation<M> {
    
    /**
     * Used only by doExecute to log delayed sends being queued and run, and errors raised inside
     * them.
     */
    private static final Log logger = LogFactory.getLog(AbstractMultiSendOperation.class);

	/**
	 * Tag of the sender map parameter, sendOpMap.
	 */
	@NonNls
    public static final String TAG_SEND_OPS = "SendOps";
    
	/**
	 * Tag of the ordered message list parameter, messageList.
	 */
	@NonNls
    public static final String TAG_MESSAGES = "Messages";
    
	@NonNls
    public static final String TAG_REQUEST = "Request";
	
	/**
	 * these constants are used for the custom key under SendOps
	 */
	@NonNls
    public static final String TAG_SENDER_DATA = "SenderData";
    @NonNls
    public static final String TAG_SEND_OPERATION = "SendOperation";
    @NonNls
    public static final String TAG_SENDER_IGNOREREPLYTO = "SenderIgnoreReplyTo";
    @NonNls
    public static final String TAG_CORRELATION_SCHEME = "CorrelationScheme";
    
    /**
     * these constants are used for the send message
     */
    @NonNls
    public static final String TAG_MESSAGE_DATA = "MessageData";
    /**
     * Tag of a message's delay field, in milliseconds; SendOperationData reuses the same spec.
     */
    @NonNls
    public static final String TAG_DELAY = "Delay";
    /**
     * Tag of the per-message flag; a true value here, or on the sender, stops the reply-to
     * operation from replacing the sender's own.
     */
    @NonNls
    public static final String TAG_MESSAGE_IGNOREREPLYTO = "IgnoreReplyTo";
    /**
     * Tag of a message's sender field, whose text must match a key of sendOpMap when
     * getSendOperations runs.
     */
    @NonNls
    public static final String TAG_SENDER = "Sender";

    /**
     * lisa.hidden.send.* states are used by addMessageThroughTestExec and readMessageFromTestExec to
     * create SendOperations with given name, delay, and message
     */
	@NonNls
    public static final String PROP_SENDOPERATION = "lisa.hidden.send.operation";
	/**
	 * Holds the payload of the single pending message, read back as a Payload by
	 * readMessageFromTestExec.
	 */
	@NonNls
    public static final String PROP_SENDMESSAGE = "lisa.hidden.send.message";
	/**
	 * Stored as the decimal text of the delay and parsed with Long.parseLong on read, where a
	 * missing key counts as "0".
	 */
	@NonNls
    public static final String PROP_SENDDELAY = "lisa.hidden.send.delay";
	/**
	 * Written only when the flag is true, as the text "true"; a missing key reads back as false.
	 */
	@NonNls
	public static final String PROP_SENDIGNOREREPLYTO = "lisa.hidden.send.ignoreReplyTo";

    /**
     * Map of {@link SenderData} keyed by name
     */
    private final SpecOperationMap<M, SenderData<M, D, O>> sendOpMap = new SpecOperationMap<M, SenderData<M, D, O>>(
        TAG_SEND_OPS,
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.0"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.1"),
        Spec.CATEGORY_BASIC
    ) {
        // With two entries already in the editor map, the suggested key is the resource text, a
        // space and 2; because custom keys are allowed, the user may rename it.
        @Override
        public String generateKey(final AssetContext context, final SpecOperationMap.TemplateEntry<M, SenderData<M, D, O>> key, final SpecOperation<M, SenderData<M, D, O>> parameter, final int editorMapSize) {
            // Each generated key is the resource text followed by the current map size.
            return ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.5") + " " + editorMapSize;
        }
    };

    /**
     * Message order here is the order of the cloned operations in the cache, and so the order in
     * which doExecute sends them.
     */
    private final SpecOperationList<M, MessageData<M>> messageList;
    

    /**
     * Template for each MessageData's payload field; every message clones it.
     */
    private final SpecPayload<M> messageSpec;
    /**
     * Template for each sender's operation field and for the slot that holds the reply-to
     * operation.
     */
    private final SpecOperation<M, O> operationSpec;
    /**
     * Template cloned into each SenderData's correlation scheme field.
     */
    private final SpecOperation<M, ServiceCorrelationScheme<M>> correlationSchemeSpec;
    /**
     * Template cloned once per message in getSendOperations to wrap that message's operation and
     * delay.
     */
    private final SpecOperation<M, SendOperationData<M, D, O>> sendOpDataSpec;
    
    /**
     * Instantiate AbstractMultiSendOperation
     * @param operationSpec
     * @param correlationSchemeSpec
     * @param messageSpec
     */
    public AbstractMultiSendOperation(final SpecOperation<M, O> operationSpec, final SpecOperation<M, ServiceCorrelationScheme<M>> correlationSchemeSpec, final SpecPayload<M> messageSpec) {
    	
        this.messageSpec = messageSpec;
        this.operationSpec = operationSpec;
        this.correlationSchemeSpec = correlationSchemeSpec;
        // Custom keys let senders carry any name; messages refer to them by that same text.
        sendOpMap.setAllowCustomKeys(true);
        // Template from which new map entries are made; each SenderData gets fresh clones of the
        // operation and scheme specs.
        sendOpMap.addTemplate(new SpecOperation<M, SenderData<M, D, O>>(TAG_SENDER_DATA, operationSpec.getTypes(), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.5"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.13"), Spec.CATEGORY_BASIC, SenderData.class) {
            @Override
            protected SenderData<M, D, O> createNewInstance() {
                return new SenderData<M, D, O>(operationSpec, correlationSchemeSpec);
            }
        });

        // Raw-typed list whose template below creates each entry as a MessageData built from
        // messageSpec.
        messageList = new SpecOperationList(TAG_MESSAGES, ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.14"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.15"), Spec.CATEGORY_BASIC);
        messageList.addTemplate(new SpecOperation<M, MessageData<M>>(TAG_MESSAGE_DATA, messageSpec.getType(), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.7"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.16"), Spec.CATEGORY_BASIC, MessageData.class) {
            @Override
            protected MessageData<M> createNewInstance() {
                return new MessageData<M>(messageSpec);
            }
        });

        // template for use when resolving SendOperation
        sendOpDataSpec = new SpecOperation<M, SendOperationData<M, D, O>>("SendOp", operationSpec.getTypes(), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.5"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.13"), Spec.CATEGORY_ADVANCED, SendOperationData.class) {
            @Override
            protected SendOperationData<M, D, O> createNewInstance() {
                // A null operation leaves the operation field unset, and a null delay skips the
                // copy so the delay keeps its spec default.
                return new SendOperationData<M, D, O>(operationSpec, null, null);
            }
        };
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // These are the configured parameters; getSpecParameters swaps in the cached clones once
        // getSendOperations has built them.
        return Arrays.asList(sendOpMap, messageList, runtimeScope);
    }

    /**
     * Marks all send operations as part of a response or not
     * @param isResponse
     */
    public void setIsResponse(boolean isResponse) {
    	// After the cache is built the flag goes to the per-message clones that will be sent;
    	// before that it goes to each sender's configured operation.
    	if (sendOperations != null) {
    		for (final SpecOperation<M, SendOperationData<M, D, O>> sendOperation : sendOperations) { 
        		sendOperation.getOperation().getSendOperation().setIsResponse(isResponse);
    		}
    	}
    	else {
	        for (final String channelName : sendOpMap.getKeys()) {
	        	MessagingOperation<?, ?> op =((MessagingOperation<?, ?>)(sendOpMap.getValue(channelName).sendOperation.getOperation()));
	        	op.setIsResponse(isResponse);
	        }
    	}
    }
    
    /**
     * Affects only the keys of the sender map; each message's sender field keeps its own string
     * spec.
     */
    public void setOperationMapKeySpec(final Spec keySpec) {
    	sendOpMap.setKeySpec(keySpec);
    }

    
    /**
     * Adds a display rule that flattens the send operations and messages in the grid
     */
    @Override
    protected PayloadEditorPlugin getEditorPlugin(final AssetContext context, final boolean readOnly) {
        // The cast requires the inherited editor to be a SpecPayloadEditorPluginImpl, otherwise a
        // ClassCastException is thrown.
        final SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(context, readOnly);
        editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
            @Override
            public GridDisplayMode getDisplayMode(final SpecParameter parameter, final SpecParameterContainer container, @Nullable final GridDisplayMode previousResult) {
                // Checks run in order, so the two hiding checks override any earlier result, and a
                // NONE from an earlier rule is kept before any embedding is considered.
                final String tag = parameter.getTag();
                if (!(container instanceof AbstractMultiSendOperation.MessageData) && "Message".equals(tag)) {
                    // "Message" only shows when view is rooted at MessageData
                    return GridDisplayMode.NONE;
                }
                else if (!(container instanceof AbstractMultiSendOperation) && RuntimeScope.SPEC.getTag().equals(tag)) {
                    // "RuntimeScope" only shows when view is rooted at this Asset (AbstractMultiSendOperation)
                    return GridDisplayMode.NONE;
                }
                else if (previousResult == GridDisplayMode.NONE) {
                    return previousResult;
                }
                else if (sendOpMap.getTag().equals(tag) || (parameter instanceof SpecOperation)) {
                    // under asset root, SendOps and SpecOperation move a level to the left
                    return GridDisplayMode.EMBEDDED;
                }
                else if (messageList.getTag().equals(tag) || TAG_MESSAGE_DATA.equals(tag)) {
                    // under send ops, MessageData and Messages move a level to the left
                    return GridDisplayMode.EMBEDDED;
                }
                // Any other parameter keeps the earlier rules' result unchanged, which may be
                // null.
                return previousResult;
            }
        });
        return editor;
    }

    /**
     * Add a MessageOperation, to be invoked upon sending
     * @param name
     * @param sendOp
     * @param ignoreReplyTo
     * @param scheme
     */
    public void addSendOperation(final String name, final O sendOp, final boolean ignoreReplyTo, final ServiceCorrelationScheme<M> scheme) {
    	// wrap everything together in the SenderData
    	final SenderData<M, D, O> senderData = new SenderData<M, D, O>(operationSpec, correlationSchemeSpec);
    	// getSendOperations later deep clones this operation for every message that names this
    	// sender, so the message itself is set on the clones.
    	senderData.setSendOperation(sendOp);
    	senderData.setSenderIgnoreReplyTo(ignoreReplyTo);
    	senderData.setCorrelationScheme(scheme);

    	/**
    	 * sendOpMap maps name to the SenderData holding SendOperation/SenderIgnoreReplyTo/CorrelationScheme
    	 */
    	sendOpMap.setValue(name, senderData);
    }
    
    /**
     * Get the MessageOperation associated with the name
     * @param name
     * @return the operation
     */
    public O getSendOperation(final String name) {
    	// An unknown name yields null here, whereas getSender throws for it during evaluation.
    	final SenderData<M, D, O> value = sendOpMap.getValue(name);
        return value == null ? null : value.sendOperation.getOperation();
    }

    /**
     * Add a message to send
     * @param message
     * @param senderName send using the sendOp
     * @param delay in ms, 0 = none
     */
    public void addMessage(final Payload<? extends M> message, final String senderName, final long delay, final boolean ignoreReplyTo) {
        // The sender is stored only as text and is resolved against sendOpMap in
        // getSendOperations, so an unknown name fails at evaluation, not here.
        final MessageData<M> md = new MessageData<M>(messageSpec);
        md.message.setValue(message);
        md.sender.setValueInstance(senderName);
        // A delay of zero or less is not stored, leaving the field at its spec default.
        if (delay > 0)
            md.delay.setValueInstance(delay);
        md.ignoreReplyTo.setValueInstance(ignoreReplyTo);
        // Appended at the end, so it is sent after every message already in the list.
        messageList.addValue(md);
    }
    
    /**
     * A utility method to add to a test exec state
     * @param testExec to add to the state of
     * @param message to add
     * @param senderName send using the sendOp
     * @param delay in ms, 0 = none
     */
    public static <M> void addMessageThroughTestExec(final TestExec testExec, final Payload<? extends M> message, final String senderName, final long delay, final boolean ignoreReplyTo) {
    	// The state holds one pending message, which readMessageFromTestExec consumes on the next
    	// doPreEvaluate.
    	testExec.setStateValue(PROP_SENDOPERATION, senderName, false);
    	testExec.setStateValue(PROP_SENDMESSAGE, message, false);
    	// Delay and flag are written only when they differ from the values the reader falls back
    	// to, 0 and false.
    	if (delay > 0) {
    		testExec.setStateValue(PROP_SENDDELAY, Long.toString(delay), false);
    	}
    	if (ignoreReplyTo) {
    		testExec.setStateValue(PROP_SENDIGNOREREPLYTO, "true", false);
    	}
    }
    
    /**
     * A utility method to read message from a test exec and add it to this container.
     * @param testExec to read the state from
     */
    private void readMessageFromTestExec(final TestExec testExec) {
    	// The sender key marks that a message is pending; without it none of the other three keys
    	// are read or removed.
    	final String operation = testExec.getStateString(PROP_SENDOPERATION, null);
    	if (operation != null) {
    		// Each key is removed right after it is read so the same message is not added again by
    		// a later evaluation.
    		testExec.removeState(PROP_SENDOPERATION);
    		final Payload<? extends M> message = (Payload<? extends M>)testExec.getStateValue(PROP_SENDMESSAGE);
    		testExec.removeState(PROP_SENDMESSAGE);
    		// A stored "250" gives 250 ms; a missing key gives "0", which parses to 0, and
    		// addMessage then stores no delay.
    		final long delay = Long.parseLong(testExec.getStateString(PROP_SENDDELAY, "0"));
    		testExec.removeState(PROP_SENDDELAY);
    		final boolean ignoreReplyTo = testExec.getStateBoolean(PROP_SENDIGNOREREPLYTO, false);
    		testExec.removeState(PROP_SENDIGNOREREPLYTO);
    		
    		// Added before getSendOperations runs in doPreEvaluate, so the message reaches the
    		// cache as long as the cache is still unbuilt.
    		addMessage(message, operation, delay, ignoreReplyTo);
    	}
    }
    
    /**
     * @return always true
     */
    public boolean isResponse() {
        // With this value, the correlation step in doLinkEvaluate depends only on whether a last
        // response payload exists.
        return true;
    }
    
    /**
     * @return names of send operations
     */
    public Set<String> getSendOperationNames() {
        return sendOpMap.getKeys();
    }

    /**
     * @return mapping from names to send operations
     */
    public Map<String, O> getSendOperations() {
        // The LinkedHashMap keeps sendOpMap's key order; its values are the configured operations,
        // not the per-message clones.
        final Map<String, O> map = new LinkedHashMap<String, O>(sendOpMap.size());
        for (final Map.Entry<String, SenderData<M, D, O>> entry : sendOpMap.getValue().entrySet()) {
            map.put(entry.getKey(), entry.getValue().sendOperation.getOperation());
        }
        return map;
    }

    /**
     * Instantiates all send operations.
     * 
     * @param context
     * @param testExec
     *
     * @return list of SpecParameters parameterized on SendOperationData wrapping cloned MessageOperations, cached once non-empty.
     * @throws LisaException if any of the evaluates or clones of operations fail
     */
    public List<SpecOperation<M, SendOperationData<M, D, O>>> getSendOperations(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
        // Once built, the cache is returned as it is, so later edits to senders or messages do not
        // reach it.
        if (sendOperations != null)
            return sendOperations;
        
        // This local list shadows the field and is stored into it only at the end, and only if
        // non-empty.
        final List<SpecOperation<M, SendOperationData<M, D, O>>> sendOperations = new LinkedList<SpecOperation<M, SendOperationData<M,D,O>>>();
        // if the operation was set, reuse it, and set the name
        final O replyToOp = (O)testExec.getStateValue("lisa.hidden.replyto.operation");
        // Progress is split into one equal step per message.
        ProgressCallback progress2 = ProgressUtils.wrapCounter(progress, messageList.size());

        for (final MessageData<M> md : messageList.getValue()) {
            progress2 = ProgressUtils.nextCounter(progress2);
            final Payload<? extends M> message = md.message.getValue();
            // The sender field is evaluated against the test exec before its value is read, so the
            // lookup uses the evaluated text.
            md.sender.evaluate(context, testExec, null);

        	final String senderKey = md.sender.getValueInstance(context);

            final boolean messageIgnoreReplyTo = md.ignoreReplyTo.getValueInstance(context);
            
            SpecOperation<M,O> opParam;
            // Throws for an unknown or disabled sender, which ends the whole build with no cache
            // stored.
            SpecOperation<M, SenderData<M, D, O>> senderDataParam = getSender(senderKey);
            final boolean senderIgnoreReplyTo = senderDataParam.getValue().senderIgnoreReplyTo.getValueInstance(context);
            
            // reuse the reply-to operation unless the message or the sender ignores it
            if (!messageIgnoreReplyTo && !senderIgnoreReplyTo && replyToOp != null) {
                // The same replyToOp instance is renamed for each message that uses it, so it ends
                // up named after the last such sender; each message still gets its own deep clone
                // below.
                opParam = (SpecOperation) operationSpec.cloneMetaData();
                opParam.setValue(replyToOp);
                replyToOp.setName(senderKey);
                // Only override the runtime scope when one is set
                if (getRuntimeScope() != RuntimeScope.NONE) {
                    replyToOp.setRuntimeScope(getRuntimeScope());
                }
            } 
            else {
                // find out which operation to send and clone its spec
                opParam = (SpecOperation)senderDataParam.getValue().sendOperation.cloneMetaData();
            }
            // wrap operation and delay in SendOperationData
            final SpecOperation<M, SendOperationData<M, D, O>> clonedOpParam = sendOpDataSpec.cloneMetaData();
            // deep clone the operation and give it the message to send
            final O clonedOp = (O)opParam.getOperation().deepClone();
            clonedOp.setMessage(message);

            // The private constructor copies the value of md.delay into the wrapper's own delay
            // spec.
            clonedOpParam.setValue(new SendOperationData<M, D, O>(operationSpec, clonedOp, md.delay));
            sendOperations.add(clonedOpParam);
        }

        // An empty result is returned but not cached, so the next call builds again, for example
        // after readMessageFromTestExec adds a message.
        if (!sendOperations.isEmpty()) {
            this.sendOperations = sendOperations;
        }
        return sendOperations;
    }
    
    /**
     * Reading the test exec state first matters, because a message added after the first non-empty
     * build never reaches the cache.
     */
    @Override
    protected void doPreEvaluate(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
        // tack on any messages that may have been specified in the script
    	readMessageFromTestExec(testExec);
    	
        // instantiate all send MessageOperations
        getSendOperations(context, testExec, progress);
    }

    /**
     * Get a wrapped senderData from the senderKey 
     * @param senderKey
     * 
     */
    private SpecOperation<M, SenderData<M, D, O>> getSender(final String senderKey) throws LisaException {
        // resolve name to operation
        final SpecOperation<M, SenderData<M,D,O>> senderDataParam = sendOpMap.getSpecParameter(senderKey);
        // Both failures carry the sender key in the exception so the caller can report which
        // sender was at fault.
        if (senderDataParam == null) {
            throw new LisaMessagingOperationException(ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.2", senderKey), null, senderKey, false);
        }
        if (senderDataParam.isDisabled()) {
            throw new LisaMessagingOperationException(ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.3", senderKey), null, senderKey, false);
        }
        return senderDataParam;
    }

    
    /**
     * Wire together response if needed
     */
    @Override
    protected void doLinkEvaluate(final AssetContext context, final TestExec testExec, @Nullable final ProgressCallback progress) throws LisaException {
        // With no cache, no operations were built and there is nothing to correlate.
        if (sendOperations == null)
            return;
    	// The last response payload held by the test exec is passed to each correlation scheme as
    	// the request.
    	final Payload<?> requestPayload = (Payload<?>) testExec.getStateValue("LASTRESPONSEPAYLOAD");
        ProgressCallback progress2 = ProgressUtils.wrapCounter(progress, messageList.size());
    	// The two iterators advance together: the cache was built with one entry per message, in
    	// messageList order, so entry n belongs to message n.
    	Iterator<?> mdi = messageList.getValue().iterator();
        Iterator<?> pdi = sendOperations.iterator();
        while (mdi.hasNext()) {
            final MessageData<M> md = (MessageData<M>)mdi.next();
            try {
                progress2 = ProgressUtils.nextCounter(progress2);
                // The clone is taken before the payload check so that pdi stays in step with mdi
                // even when no correlation runs.
                final O clonedOp = ((SpecOperation<M, SendOperationData<M, D, O>>)pdi.next()).getOperation().sendOperation.getOperation();
                if (isResponse() && requestPayload != null) {
                    // Read without a new evaluation; getSendOperations already evaluated this
                    // field.
                    final String senderKey = md.sender.getValueInstance();
                    final SpecOperation<M, SenderData<M, D, O>> sender = getSender(senderKey);
                    final ServiceCorrelationScheme<M> scheme = sender.getValue().scheme.getValue();
                    
                    if (scheme != null) {
                        // Working on a deep clone keeps evaluation of the scheme from changing the
                        // sender's configured scheme.
                        final ServiceCorrelationScheme<M> schemeClone = (ServiceCorrelationScheme<M>)scheme.deepClone(); 
                        // The scheme's evaluation reports progress over 0 to 25 percent of this
                        // message's step, and the post-processing over 75 to 100 percent.
                        schemeClone.evaluate(context, testExec, ProgressUtils.wrap(progress2, 0.0, 0.25));
                        schemeClone.postEvaluateSendOperation(context, testExec, (Payload<? extends M>) requestPayload, (RuntimeOperation) clonedOp, ProgressUtils.wrap(progress2, 0.75, 1.0));
                    }
                }
            } catch (final LisaException e) {
                // Rewrapped with the message's sender name so the failing sender is identified.
                throw new LisaMessagingOperationException(e.getMessage(), e, md.sender.getValueInstance(), false);
            }
        }
    }

    /**
     * Save our send operations list 
     */
    private transient List<SpecOperation<M, SendOperationData<M, D, O>>> sendOperations;
    
    @Override
    public List<? extends SpecParameter<?, ?>> getSpecParameters() {
        // Once the cache exists, the exposed parameters are the per-message clones instead of
        // senders, messages and runtime scope.
        if (sendOperations != null) {
            return (List) sendOperations;
        }
        return super.getSpecParameters();
    }

    /**
     * Send all messages through their respective MessageOperations
     * @throws LisaException if any of the executions fail
     */
    @Override
    protected M doExecute(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
        // A null or empty cache means no operation was built, so nothing is sent and null is
        // returned.
        if (sendOperations == null || sendOperations.isEmpty()) {
            // nothing to do
            return null;
        }

        // Progress is split into one step per cached operation.
        ProgressCallback progress2 = ProgressUtils.wrapCounter(progress, sendOperations.size());
        M lastMessage = null;
        for (final SpecOperation<M, SendOperationData<M, D, O>> param : sendOperations) {
            try {
                final SendOperationData<M, D, O> data = param.getOperation();
                final O op = data.sendOperation.getOperation();
                final Long delay = data.getDelay().getValueInstance(context);

                // Each clone takes on this operation's quiet setting before it runs.
                op.setQuiet(isQuiet());
                // A delay is honoured only when the current node is an AbstractMultiSendStep that
                // supplies a DelayedResponder; otherwise the operation is sent at once and the
                // delay is ignored.
                if (delay != null && delay > 0 && testExec.getCurrentNode() instanceof AbstractMultiSendStep) {
                    boolean delayFinished = false;
                    final DelayedResponder dr = ((AbstractMultiSendStep)testExec.getCurrentNode()).getDelayedResponder(testExec);
                    if (dr != null) {
                        // Runs later on the responder's schedule with its own standalone context
                        // instead of context, and registers its thread with the runtime manager
                        // while it executes.
                        final Runnable r = new Runnable() {
                            public void run() {
                                if (logger.isDebugEnabled()) { logger.debug("Delayed response now sending: " + op);}
                                final AssetRuntimeManager arm = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec);
                                AssetContext c = arm.getStandaloneContext(testExec);
                                try {
                                    arm.addOperationThread(Thread.currentThread());
                                    
                                    // Marked as delayed before execution.
                                    op.setDelayed(true);
                                    op.execute(c, testExec, null);
                                } catch (Exception e) {
                                	logger.error(e.getMessage(), e);
                                } finally {           
                                    // The thread is unregistered and the standalone context closed
                                    // whether the send succeeded or failed.
                                    arm.removeOperationThread(Thread.currentThread());
                                    arm.closeStandaloneContext(testExec, c);
                                }
                            }
                        };
                        if (logger.isDebugEnabled()) { logger.debug("enqueueing: " + op);}
                        // The delay in milliseconds is passed as it was read from the message's
                        // delay field.
                        dr.invokeLater(testExec, r, delay, 0);
                        delayFinished = true;
                    }
                    // Queued operations skip the code below, so they neither advance progress nor
                    // affect lastMessage.
                    if (delayFinished)
                    	continue;
                }
                // The result of the last operation sent at once is returned; with three operations
                // where only the third is delayed, the second one's result is returned.
                lastMessage = op.execute(context, testExec, ProgressUtils.nextCounter(progress2));
            } catch (final LisaException e) {
                // Rewrapped with the name of the operation that failed, which getSendOperations
                // may have set to the sender key.
                throw new LisaMessagingOperationException(e.getMessage(), e, param.getOperation().getSendOperation().getName(), false);
            }
        }
        return lastMessage;
    }

    /**
     * Reference to a send operation, a message to send, and an optional delay.
     */
    public static class MessageData<M> extends AbstractSpecOperation<M> {
        /**
         * Cloned from the owner's messageSpec, so its type is the message payload type.
         */
        private final SpecPayload<M> message;

        /**
         * Two-choice enum spec whose first option maps to false and whose second maps to true.
         */
        private static final SpecPayload<Boolean> FIELD_SPEC_IGNOREREPLYTO = (SpecPayload) new SpecEnumPayload.BooleanSpec(
					AbstractMultiSendOperation.TAG_MESSAGE_IGNOREREPLYTO,
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.0"),
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.1"),
					Spec.CATEGORY_ADVANCED,
					Arrays.asList(
							new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.19"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.2"), false),
							new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.8"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.3"), true))); 

        private static final SpecSimplePayload.LongSpec FIELD_SPEC_DELAY = new SpecSimplePayload.LongSpec(
					AbstractMultiSendOperation.TAG_DELAY,
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.4"),
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.5"),
					Spec.CATEGORY_ADVANCED,
					(FieldValueSpec) new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.6"), 0L));

        /**
         * Holds the sender name as plain text shown in a field; it is matched against sendOpMap
         * keys only at evaluation.
         */
        private static final SpecStringPayload FIELD_SPEC_SENDER = new SpecStringPayload(
					AbstractMultiSendOperation.TAG_SENDER,
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.str.5"),
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.7"),
					Spec.CATEGORY_BASIC, true, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD) ;

        /**
         * Each instance clones the shared static specs so every message keeps its own delay,
         * sender and flag values.
         */
        private final SpecPayload<Long> delay = FIELD_SPEC_DELAY.cloneMetaData();
        private final SpecPayload<String> sender = FIELD_SPEC_SENDER.cloneMetaData();
        private final SpecPayload<Boolean> ignoreReplyTo = FIELD_SPEC_IGNOREREPLYTO.cloneMetaData();
        
        public MessageData(final SpecPayload<M> message) {
            this.message = message.cloneMetaData();
        }

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            // The order of these fields is the order in which they are listed for each message.
            return Arrays.asList(message, sender, delay, ignoreReplyTo);
        }

        /**
         * Builds the message from its payload, or returns null when no payload is set.
         */
        public M createInstance(final AssetContext context, @Nullable final ProgressCallback progress) throws LisaException {
            final Payload<? extends M> value = message.getValue();
            return value == null ? null : value.createInstance(context, progress);
        }

        /**
         * Reports failure by returning the exception's message and success by returning null,
         * instead of throwing.
         */
        public String readFromObject(final AssetContext context, final Object object) {
            try {
                ((SpecPayload) message).setValueInstance(context, object);
            } catch (final LisaException e) {
                return e.getMessage();
            }
            return null;
        }

        @Override
        public Operation<M> deepClone() {
            return copyTo(new MessageData<M>(message));
        }

        @Override
        public String getType() {
            // Reported type is the message payload spec's type.
            return message.getType();
        }

        @Override
        public void readFromXml(final AssetContext context, Element element) throws LisaException {
            // An optional Impl child wraps the fields; when it exists, reading starts from it,
            // otherwise from the element itself.
            final Element impl = XMLUtils.findChildElement(element, "Impl");
            if (impl != null)
                element = impl;
            super.readFromXml(context, element);
        }
    }

    /**
     * Operation, delay
     */
    public static class SendOperationData<M, D, O extends MessagingOperation<M, D>> extends AbstractSpecOperation<M> {
        /**
         * Own clone of the operation spec; getSendOperations fills it with the message's
         * deep-cloned operation.
         */
        private final SpecOperation<M, O> sendOperation;
        // delay in ms
        private final SpecPayload<Long> delay = MessageData.FIELD_SPEC_DELAY.cloneMetaData();

        /**
         * Used by deepClone and by the private constructor; the operation field starts unset and
         * the delay at its default.
         */
        public SendOperationData(final SpecOperation<M, O> sendOperationSpec) {
            // clone meta data
            this.sendOperation = sendOperationSpec.cloneMetaData();
        }

        private SendOperationData(final SpecOperation<M, O> sendOperationSpec, final O sendOperation, final SpecPayload<Long> delay) {
            this(sendOperationSpec);
            setSendOperation(sendOperation);
            if (delay != null) {
                // Only the value is copied into this instance's own delay spec; with null, the
                // delay stays at its default.
                delay.copyValueTo(this.delay);
            }
        }

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            return Arrays.<SpecParameter<?, ?>>asList(sendOperation, delay);
        }

        public void setSendOperation(final O sendOperation) {
            this.sendOperation.setValue(sendOperation);
        }

        public O getSendOperation() {
            return sendOperation.getValue();
        }

        public SpecPayload<Long> getDelay() {
            return delay;
        }
        
        @Override
        public Operation<M> deepClone() {
            return copyTo(new SendOperationData<M, D, O>(sendOperation));
        }

        @Override
        public String getType() {
            // The first of the operation spec's types; an empty type set would make next() throw
            // NoSuchElementException.
            return sendOperation.getTypes().iterator().next();
        }
    }
    
    /**
     * SpecOperation wrapping SendOperation and CorrelationScheme
     */
    public static class SenderData<M, D, O extends MessagingOperation<M, D>> extends AbstractSpecOperation<M> {
        /**
         * Own clone of the operation spec; its value is the configured operation that messages
         * naming this sender reuse.
         */
        private final SpecOperation<M, O> sendOperation;
        /**
         * Own clone of the scheme spec; doLinkEvaluate deep clones its value for each message from
         * this sender.
         */
        private final SpecOperation<M, ServiceCorrelationScheme<M>> scheme;
        
        /**
         * Same two-choice layout as the message-level flag, under the sender tag; either flag
         * being true skips the reply-to operation.
         */
        private static final SpecPayload<Boolean> FIELD_SPEC_SENDER_IGNOREREPLYTO = (SpecPayload) new SpecEnumPayload.BooleanSpec(
				AbstractMultiSendOperation.TAG_SENDER_IGNOREREPLYTO,
				ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.0"),
				ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.1"),
				Spec.CATEGORY_ADVANCED,
				Arrays.asList(
						new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.19"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.2"), false),
						new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.8"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiSendOperation.MessageDataPayload.str.3"), true))); 
        
        private final SpecPayload<Boolean> senderIgnoreReplyTo = FIELD_SPEC_SENDER_IGNOREREPLYTO.cloneMetaData();
        
        public SenderData(final SpecOperation<M, O> sendOperationSpec, final SpecOperation<M, ServiceCorrelationScheme<M>> scheme) {
        	// Fresh clones so each sender edits its own operation and scheme fields rather than
        	// the shared templates.
        	sendOperation = sendOperationSpec.cloneMetaData();
        	this.scheme = scheme.cloneMetaData();
        }

        @Override
        protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
            return Arrays.<SpecParameter<?, ?>>asList(sendOperation, senderIgnoreReplyTo, scheme);
        }

        public void setSendOperation(final O sendOperation) {
            this.sendOperation.setValue(sendOperation);
        }
        
        public void setSenderIgnoreReplyTo(final boolean senderIgnoreReplyTo) {
        	this.senderIgnoreReplyTo.setValueInstance(senderIgnoreReplyTo);
        }
        
        public void setCorrelationScheme(final ServiceCorrelationScheme<M> scheme) {
            this.scheme.setValue(scheme);
        }
                
        @Override
        public Operation<M> deepClone() {
            // The new instance is built from this sender's own cloned specs and handed to copyTo,
            // whose result is returned.
            return copyTo(new SenderData<M, D, O>(sendOperation, scheme));
        }

        @Override
        public String getType() {
            // Uses the first type of the operation spec, as SendOperationData does.
            return sendOperation.getTypes().iterator().next();
        }
    }
}
