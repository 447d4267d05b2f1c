/*
 * Models one IBM MQ messaging step, pairing a destination queue asset with an MQ message payload.
 * It is read from and written to several forms: current XML, older Pathfinder-style XML, and a VSE
 * carrier. Reply-to queue, headers, binary flag and display text are all held by the payload, so
 * those accessors do something only when the payload is an IbmMqMessagePayload. Destination,
 * reply-to and message are written to and read from the VSE carrier in the same order, so the two
 * methods must change together. Subclasses supply the get and put behaviour.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.IbmMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class IbmMqOperation
    extends AbstractRuntimeOperation<MQMessage>
    implements MessagingOperation<MQMessage, MQQueue> {
    private static Log logger = LogFactory.getLog(IbmMqOperation.class);

    @NonNls public static final String TAG = "MQOperation";
    @NonNls public static final String TAG_OLD = "MQMessage";

    @NonNls public static final String PROP_PAYLOAD = "payload";
    @NonNls public static final String PROP_PAYLOAD_BINARY = "payload.bytes";

    @NonNls public static final String TAG_QUEUE = "Queue";
    @NonNls public static final String TAG_REPLYTO = "ReplyTo";
    @NonNls public static final String TAG_MESSAGE = "Message";

    @NonNls private static final String TAG_REPLYTOQUEUENAME = "ReplyToQueue";
    @NonNls private static final String TAG_REPLYTOQUEUEMANAGERNAME = "ReplyToQueueManager";


    /**
     * Shared metadata for the destination queue field; each instance works on its own copy made by
     * cloneMetaData in the constructor.
     */
    public static final SpecAsset<MQQueue> FIELD_SPEC_QUEUE = new SpecAsset<MQQueue>("Queue", "Queue",
            "Specifies the queue.", Spec.CATEGORY_BASIC, true, "com.ibm.mq.MQQueue");

    /**
     * Metadata for the message field, typed as MQMessage and backed by IbmMqMessagePayload by
     * default; its label and description come from the module's resource bundle.
     */
    public static final SpecVariablePayload<MQMessage> FIELD_SPEC_MESSAGE =
    	new SpecVariablePayload<MQMessage>(
    		TAG_MESSAGE,
    		"com.ibm.mq.MQMessage", 
    		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqOperation.str.0"),
    		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqOperation.str.1"), 
    		Spec.CATEGORY_BASIC, IbmMqMessagePayload.class, null);
    
    /**
     * Holds the destination queue. It is final, so changing the destination replaces the asset
     * inside this holder and never the holder itself.
     */
    protected final SpecAsset<MQQueue> queueAsset;

    /**
     * The payload holder is subclassed so that a new payload triggers the linkAutomaticAssets
     * hook, and so that evaluation with no payload does nothing.
     */
    protected SpecPayload<MQMessage> message =
    	new SpecVariablePayload<MQMessage>(FIELD_SPEC_MESSAGE) {
    		public void setValue(Payload<? extends MQMessage> payload) {
                // The comparison is by reference. Setting the same payload object again, even
                // after mutating it, neither stores it anew nor triggers the hook.
                if (payload != getValue()) {
                    super.setValue(payload);
                    linkAutomaticAssets();
                }
            }

            public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
                // An operation with no payload yet is not an error; evaluation simply has nothing
                // to resolve.
                if (getValue() == null) {
                    return;
                }
                super.evaluate(context, testExec, progress);
            }
    	};
    
    /**
     * Holds three states: null means not yet decided, which isResponse reports as false and
     * isResponseIsSet reports as unset. It is transient, so it is not carried through Java
     * serialization.
     */
    private transient Boolean isResponse;
    
    public IbmMqOperation() {
        this(FIELD_SPEC_QUEUE);
    }

    /**
     * Lets subclasses supply a different queue spec. Its metadata is cloned so that instances
     * never share a value holder.
     */
    protected IbmMqOperation(SpecAsset<MQQueue> queueSpec) {
        queueAsset = queueSpec.cloneMetaData();
    }
    
    public boolean isResponse() {
        return isResponse != null && isResponse.booleanValue();
    }
    
    public boolean isResponseIsSet() {
        return isResponse != null;
    }
    
    public void setIsResponse(boolean isResponse) {
        this.isResponse = new Boolean(isResponse);
    }

    public Payload<? extends MQMessage> getPayload() {
        return message.getValue();
    }

    public void setPayload(Payload<? extends MQMessage> payload) {
        message.setValue(payload);
    }

    public SpecAsset<MQQueue> getDestinationSpec() {
        return queueAsset;
    }

    public Asset<? extends MQQueue> getDestinationAsset() {
        return queueAsset.getValue();
    }

    /**
     * If the current destination and the new one are both IbmMqQueueAsset, and the new one has no
     * queue manager, the new one inherits the old one's queue manager before it replaces it. For
     * example, swapping in a bare queue read from XML keeps the manager already chosen.
     */
    public void setDestinationAsset(Asset<? extends MQQueue> queueAsset) {
        if ((this.queueAsset.getValue() instanceof IbmMqQueueAsset)
                && (queueAsset instanceof IbmMqQueueAsset)
                && (((IbmMqQueueAsset) queueAsset).getQueueManagerAsset() == null)) {
            ((IbmMqQueueAsset) queueAsset).setQueueManagerAsset(((IbmMqQueueAsset) this.queueAsset.getValue())
                    .getQueueManagerAsset());
        }
        this.queueAsset.setValue(queueAsset);
    }

    public Asset<? extends MQQueue> getMainAsset() {
        return getDestinationAsset();
    }
    
    /**
     * The reply-to queue lives inside the message payload. It returns null when the payload is
     * missing or of another type.
     */
    public Asset<? extends MQQueue> getReplyToAsset() {
        Payload<? extends MQMessage> payload = getPayload();
        return (payload instanceof IbmMqMessagePayload)? ((IbmMqMessagePayload) payload).getReplyToAsset() : null;
    }

    /**
     * This is silently ignored unless the payload is an IbmMqMessagePayload, so callers must set
     * the payload first.
     */
    public void setReplyToAsset(Asset<? extends MQQueue> replyToQueueAsset) {
        Payload<? extends MQMessage> payload = getPayload();
        if (payload instanceof IbmMqMessagePayload) {
            ((IbmMqMessagePayload) payload).setReplyToAsset(replyToQueueAsset);
        }
    }
    
    /**
     * Passing false does nothing; automatic mode can only be switched on here, never off.
     */
    public void setReplyToAssetAutomatic(boolean automatic) {
        Payload<? extends MQMessage> payload = getPayload();
        if (automatic && (payload instanceof IbmMqMessagePayload)) {
            ((IbmMqMessagePayload) payload).setReplyToAssetAutomatic();
        }
    }
    
    /**
     * These are deliberately no-op hooks at this level; linkAutomaticAssets is invoked from the
     * payload holder whenever a new payload is stored.
     */
    public void setDelayed(boolean delayed) {
    }
    
    public void linkAutomaticAssets(SpecOperation<MQMessage, ? extends MessagingOperation<MQMessage, MQQueue>> otherOp) {
    }

    protected void linkAutomaticAssets() {
    }    
    
    /**
     * A raw object is turned into a payload through the registry. An MQMessage-typed payload
     * replaces the current one outright; any other type becomes the inner body of the existing
     * IbmMqMessagePayload, or of a new one if none is set. This assumes any current payload is an
     * IbmMqMessagePayload.
     */
    public void setMessagePayload(AssetContext context, Object payload) {
        Payload<?> p = context.getPayloadClassRegistry().readPayloadFromObject(context, payload);
        if ("com.ibm.mq.MQMessage".equals(p.getType())) {
            setPayload((Payload<? extends MQMessage>) p);
        } else {
            IbmMqMessagePayload mqp = (IbmMqMessagePayload) getPayload();
            if (mqp == null) {
                mqp = new IbmMqMessagePayload();
            }
            mqp.setInnerPayload(p);
            // When an existing wrapper is reused, this passes the same object, so the holder skips
            // the store and the hook. The new inner body still takes effect because the wrapper
            // was changed in place.
            setPayload(mqp);
        }        
    }
    
    /**
     * Builds the inner body object with no context or execution. A build failure is logged and
     * reported as null, as is a missing or non-MQ payload.
     */
    public Object getMessagePayload() {
        Payload<? extends MQMessage> _message = message.getValue();
        if (_message instanceof IbmMqMessagePayload) {
            Payload<?> innerPayload =((IbmMqMessagePayload) _message).getInnerPayload();
            if (innerPayload != null) {
                try {
                    return innerPayload.createInstance(null, null);
                } catch (LisaException e) {
                    logger.warn("Error getting MQ payload contents: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }
    
    /**
     * An absent or foreign payload yields an empty map rather than null.
     */
    public Map<String, Object> getMessageHeaders() {
        Payload<? extends MQMessage> _message = message.getValue();
        if (_message instanceof IbmMqMessagePayload) {
            return ((IbmMqMessagePayload) _message).getProperties();
        }
        return Collections.emptyMap();
    }
    
    public Payload<? extends MQMessage> getMessage() {
        return message.getValue();
    }

    public void setMessage(Payload<? extends MQMessage> message) {
        this.message.setValue(message);        
    }

    public boolean isBinary() {
    	Payload<? extends MQMessage> _message = message.getValue();
    	return (_message instanceof IbmMqMessagePayload)? ((IbmMqMessagePayload) _message).isBinary() : false;
    }

    public String getDisplayPayload() {
    	Payload<? extends MQMessage> _message = message.getValue();
    	return (_message instanceof IbmMqMessagePayload)? ((IbmMqMessagePayload) _message).getDisplayPayload() : null;
    }

    public void setDisplayPayload(String displayPayload) {
    	Payload<? extends MQMessage> _message = message.getValue();
    	if (_message instanceof IbmMqMessagePayload) {
    		((IbmMqMessagePayload) _message).setDisplayPayload(displayPayload);
    	}
    }
    
    /**
     * An operation counts as temporary only when its destination is an AbstractIbmMqQueueAsset
     * that reports itself temporary; no destination means false.
     */
    public boolean isTemp() {
    	Asset<? extends MQQueue> queueAsset = this.queueAsset.getValue();
    	return (queueAsset instanceof AbstractIbmMqQueueAsset)? ((AbstractIbmMqQueueAsset) queueAsset).isTemp() : false;
    }

    /**
     * Builds "queuePrefix.operationName". For example, registry prefix "orders" and name "put"
     * give "orders.put", while a missing destination gives "unknown.put".
     */
    public String getPrefix(AssetContext context) {
    	Asset<? extends MQQueue> queueAsset = getDestinationAsset();
    	String prefix = (queueAsset != null)? context.getAssetPrefixRegistry().getPrefix(context, queueAsset) : "unknown";
    	return prefix + "." + getName();    		
    }
    
    @NonNls
    public String getOperationPrefix(AssetContext context) {
    	return context.getOperationPrefixRegistry().getPrefix(context, this) + ".";
    }
    
    public String toString() {
        return AssetUtils.getAssetName(null, queueAsset.getValue());
    }
    
    public String getType() {
        return "com.ibm.mq.MQMessage";
    }
    
    /**
     * The old tag name selects the Pathfinder reader; anything else is parsed by the inherited XML
     * reader.
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException {
    	if (TAG_OLD.equals(element.getTagName())) {
	        // PathFinder style operation element
	        readFromPathfinderXml(context, element);
    	} else {
    		super.readFromXml(context, element);
    	}
    }
    
    /**
     * Reads the destination first, then the payload, then the reply-to. This order matters because
     * setReplyToAsset stores into the payload, and would be ignored before a new
     * IbmMqMessagePayload is set.
     */
    public void readFromPathfinderXml(AssetContext context, Element element) throws LisaException {
    	Element queueElement = XMLUtils.findChildElement(element, TAG_QUEUE);
        if (queueElement != null) {
            Asset<? extends MQQueue> queueAsset = context.getAssetClassRegistry().readAssetFromXml(
            		context, queueElement, "com.ibm.mq.MQQueue");
            setDestinationAsset(queueAsset);
        }
        
        // Falls back to a QueueConnection element when no Queue element produced an asset. The
        // asset built from it is saved to the asset database, and the saved result is used as the
        // destination.
        if (getDestinationAsset() == null) {
            queueElement = XMLUtils.findChildElement(element, "QueueConnection");
	        if (queueElement != null) {
	        	IbmMqQueueAsset qa = new IbmMqQueueAsset();
	        	qa.readFromXml(context, queueElement);
	            Asset<? extends MQQueue> queueAsset = (Asset<? extends MQQueue>) context.getAssetDatabase().saveAsset(context, qa);
	            setDestinationAsset(queueAsset);
	        }	        	
        }
        
        IbmMqMessagePayload payload = new IbmMqMessagePayload();
        payload.readFromXml(context, element);
        setPayload(payload);
        
        // Pathfinder - reply to is optional
        Element replyToElement = XMLUtils.findChildElement(element, TAG_REPLYTO);
        if (replyToElement != null) {
            Asset<? extends MQQueue> replyToQueueAsset = context.getAssetClassRegistry().readAssetFromXml(context,
                    replyToElement, "com.ibm.mq.MQQueue");
            setReplyToAsset(replyToQueueAsset);
        }
        // A second, name-based form of reply-to is used only when no ReplyTo element produced an
        // asset. Blank names count as absent through cleanString.
        if (getReplyToAsset() == null) { // check for generic reply to
            String replyToQueueName = cleanString(XMLUtils.findChildGetItsText(element, TAG_REPLYTOQUEUENAME));
            if (replyToQueueName != null) {
            	IbmMqQueueAsset qa = new IbmMqQueueAsset();
            	qa.setQueueName(replyToQueueName);
            	String replyToQueueManagerName = cleanString(XMLUtils.findChildGetItsText(element,
                    TAG_REPLYTOQUEUEMANAGERNAME));
            	if (replyToQueueManagerName != null) {
            		// The queue manager name is applied as an override only when it is present;
            		// otherwise the asset keeps its default manager.
            		qa.setOverrideQueueManagerName(replyToQueueManagerName);
            	}
            	Asset<? extends MQQueue> replyToQueueAsset = (Asset<? extends MQQueue>) context.getAssetDatabase().saveAsset(context, qa);
            	setReplyToAsset(replyToQueueAsset);
            }
        }
    }

    /**
     * Trims its input and returns null for null, empty or all-whitespace input. For example, "  Q1
     * " becomes "Q1" and "   " becomes null.
     */
    private static String cleanString(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() == 0) {
            return null;
        }
        return s;
    }
    
    public void writeToPathfinderXml(AssetContext context, PrintWriter ps, @Nullable MQMessage message,
        Payload<? extends MQMessage> payload) throws LisaException {
    }

    /**
     * Picks the subclass from the two flags: get alone builds a get operation, while put alone,
     * both flags, or neither flag builds a put operation.
     */
    public static IbmMqOperation readOperationFromXml(AssetContext context, Element element, boolean isGet,
        boolean isPut) throws LisaException {
        if (isGet && !isPut) {
            IbmMqGetOperation mqgo = new IbmMqGetOperation();
            mqgo.readFromXml(context, element);
            return mqgo;
        } else if (!isGet && isPut) {
            IbmMqPutOperation mqpo = new IbmMqPutOperation();
            mqpo.readFromXml(context, element);
            return mqpo;
        } else {
            IbmMqPutOperation mqpo = new IbmMqPutOperation();
            mqpo.readFromXml(context, element);
            return mqpo;
        }
    }

    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        return false;
    }
    
    public TestNode createTestNode(AssetContext context) {
        return queueAsset.createTestNode(context);
    }
    
    public TestNode createAsyncConsumerTestNode() {
        return new AsyncConsumerNode();
    }
    
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config)
        throws LisaException {
        // The reply-to queue is written under a reply-to action type in the context, so it is
        // distinguished from the destination. The finally clears it even if writing fails, so the
        // queue written next is not mislabelled.
        IbmMqAssetConstants.setReplyToActionType(context);
        try {
            Asset<? extends MQQueue> replyToAsset = getReplyToAsset();
            if (replyToAsset instanceof PortableAsset) {
                ((PortableAsset) replyToAsset).writeToVseCarrier(context, carrier, config);
            }
        } finally {
            IbmMqAssetConstants.clearActionType(context);
        }
        // The destination and message are written after the reply-to. readFromVseCarrier reads
        // them back in this same order.
        queueAsset.writeToVseCarrier(context, carrier, config);
        Payload<? extends MQMessage> message = getMessage();
        if (message instanceof PortablePayload) {
            ((PortablePayload<? extends MQMessage>) message).writeToVseCarrier(context, carrier, config);
        }

    }

    /**
     * Reads the destination, then the reply-to under the reply-to action type, then the message,
     * mirroring the write order. It returns false when the destination or the message is missing,
     * while a missing reply-to is allowed.
     */
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        Asset<? extends MQQueue> queueAsset = context.getAssetClassRegistry().readAssetFromVseCarrier(context, carrier,
            testExec, "com.ibm.mq.MQQueue");
        if (queueAsset == null) {
            return false;
        }
        setDestinationAsset(queueAsset);

        IbmMqAssetConstants.setReplyToActionType(context);
        try {
            Asset<? extends MQQueue> replyToQueueAsset = context.getAssetClassRegistry().readAssetFromVseCarrier(context,
                    carrier, testExec, "com.ibm.mq.MQQueue");
            // The message is set after this, so setReplyToAsset acts on whatever payload was held
            // before. The reply-to is kept only if that payload was an IbmMqMessagePayload.
            setReplyToAsset(replyToQueueAsset);
        } finally {
            IbmMqAssetConstants.clearActionType(context);
        }
        
        PortablePayload<? extends MQMessage> message = context.getPayloadClassRegistry().readPayloadFromVseCarrier(
            context, carrier, testExec, "com.ibm.mq.MQMessage");
        if (message == null) {
            return false;
        }
        setMessage(message);

        return true;
    }
    
    /**
     * Equality needs the exact same class, an equal destination holder and the same binary flag;
     * the payload itself is not compared. hashCode uses the same two values, so equal operations
     * hash alike.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        IbmMqOperation that = (IbmMqOperation) o;
        if (!queueAsset.equals(that.queueAsset)) {
            return false;
        }
        if (isBinary() != that.isBinary()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = queueAsset.hashCode();
        result = (31 * result) + (isBinary() ? 1 : 0);
        return result;
    }    
    
    /**
     * Instance equality adds payload equality and matching send/receive direction. Destinations
     * are compared at instance level only when both support it; otherwise they are not compared at
     * all. The cast is valid because equalsPayload has already rejected anything that is not an
     * IbmMqOperation.
     */
    public boolean equalsInstance(Object o) {
        if (!equalsPayload(o)) {
            return false;
        }
        IbmMqOperation that = (IbmMqOperation) o;
        if (isSend() != that.isSend()) {
            return false;
        }
        if (isReceive() != that.isReceive()) {
            return false;
        }
        
        Asset<? extends MQQueue> thisDestination = getDestinationAsset();
        InstanceDifferentiatedAsset<? extends MQQueue> thisId = (thisDestination instanceof InstanceDifferentiatedAsset)? (InstanceDifferentiatedAsset<? extends MQQueue>) thisDestination : null;
        Asset<? extends MQQueue> thatDestination = that.getDestinationAsset();
        InstanceDifferentiatedAsset<? extends MQQueue> thatId = (thatDestination instanceof InstanceDifferentiatedAsset)? (InstanceDifferentiatedAsset<? extends MQQueue>) thatDestination : null;
        
        if (thisId != null && thatId != null) {
        	if (!thisId.equalsInstance(thatId)) {
        		return false;
        	}
        }
        
        return true;
    }

    /**
     * Unlike equals, any two IbmMqOperation subclasses may match here, because only their payload
     * holders are compared.
     */
    public boolean equalsPayload(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof IbmMqOperation)) {
            return false;
        }
        IbmMqOperation that = (IbmMqOperation) o;
        if (!message.equals(that.message)) {
            return false;
        }
        return true;
    }
    
}
