/*
 * Models one JMS message recorded on the producer or consumer side and moves it between three
 * forms: an XML element, a JMS or async-consumer test step, and a virtual-service body carrier.
 * readFromXml and writeToXml carry the message class, payload, header and user properties, the
 * numeric send options, and the linked producer, consumer, destination and reply-to assets;
 * readFromVseCarrier and writeToVseCarrier carry the same data as carrier metadata and body. The
 * test-node writers put an action-type flag into the context's property map before they delegate
 * to the linked assets and remove it in a finally block. Equality comes in three strengths: equals
 * for the linked assets and class name, equalsMessage for content, and equalsInstance for content
 * plus roles and destinations.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.builder.MessageAsset;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.CheckResultPropRegEx;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Asset created by JMS publisher or consumer.
 */
public class JmsMessageAsset implements MessageAsset<Message> {

    private static Log logger = LogFactory.getLog(JmsMessageAsset.class);

    public static final String TAG = "JMSMessage";

    /**
     * Child element names shared by readFromXml and writeToXml; a name changed on one side only
     * stops that field from round-tripping.
     */
    private static final String TAG_PRODUCER = "Producer";
    private static final String TAG_CONSUMER = "Consumer";
    private static final String TAG_HEADERS = "Headers";
    private static final String TAG_PROPERTIES = "Properties";
    private static final String TAG_DESTINATION = "Destination";
    private static final String TAG_REPLY_TO = "ReplyTo";
    private static final String TAG_DELIVERY_MODE = "DeliveryMode";
    private static final String TAG_PRIORITY = "Priority";
    private static final String TAG_TIME_TO_LIVE = "TimeToLive";
    private static final String TAG_MESSAGE_CLASS = "MessageClass";
    private static final String TAG_PAYLOAD = "Payload";

    /**
     * Key in the context property map that names the side being written; it holds one of the three
     * values below or is absent.
     */
    public static final String PROP_JMSACTIONTYPE = "jms.action.type";
    public static final String PROP_JMSACTIONTYPE_PRODUCER = "producer";
    public static final String PROP_JMSACTIONTYPE_CONSUMER = "consumer";
    public static final String PROP_JMSACTIONTYPE_REPLYTO = "replyto";
    /**
     * Key in the same map for the async flag; isAsync treats an absent or non-Boolean value as
     * false.
     */
    public static final String PROP_JMSASYNC = "jms.async";

    /**
     * For text messages this holds the body itself; for bytes messages it holds the body in
     * Base64, as readFromVseCarrier stores it and writeToVseCarrier decodes it.
     */
    private String payload;
    /**
     * Header values, keyed by the JMS names in HEADER_PROPERTIES, and user properties share this
     * one list; writeToXml and the writers tell them apart by checking HEADER_PROPERTIES.
     */
    private ParameterList properties = new ParameterList();
    private transient ParameterList reducedProperties;
    private Asset<? extends Destination> destinationAsset;
    private Asset<? extends Destination> replyToAsset;
    private Asset<? extends MessageConsumer> consumerAsset;
    private Asset<? extends MessageProducer> producerAsset;

    /**
     * Null means the option was not recorded, and every writer then leaves it out.
     */
    private Integer deliveryMode;
    private Integer priority;
    private Long timeToLive;
    private String messageClassName;
    /**
     * Can stay null while messageClassName is set, when the named class could not be loaded; the
     * writers then only log.
     */
    private Class<? extends Message> messageClass;
    /**
     * Three states: null gives the ".msg" suffix in getNamePrefix, true ".request", false
     * ".response".
     */
    private Boolean isRequest;
    /**
     * Appended to the asset name by getAssetName so that several messages under one name get
     * distinct dataset keys.
     */
    private Integer index;
    private String description;

    /**
     * Maps JMS header names to carrier metadata keys, for example JMSType to "msg.type";
     * HEADER_PROPERTIES_INV is the reverse, used when reading a carrier back.
     */
    private static Map<String, String> HEADER_PROPERTIES = new HashMap<String, String>();
    private static Map<String, String> HEADER_PROPERTIES_INV = new HashMap<String, String>();

    public static final String JMS_CORRELATION_ID = "JMSCorrelationID";
    public static final String JMS_MESSAGE_ID = "JMSMessageID"; // A unique ID (set when sent)
    public static final String JMS_TYPE = "JMSType";
    public static final String JMS_DELIVER_MODE = "JMSDeliverMode";
    public static final String JMS_EXPIRATION = "JMSExpiration";
    public static final String JMS_PRIORITY = "JMSPriority";
    public static final String JMS_REDELIVERED = "JMSRedelivered";
    public static final String JMS_TIMESTAMP = "JMSTimestamp";

    /**
     * Only these three headers take part in equalsMessage, through getReducedProperties; two
     * messages that differ only in JMSTimestamp or JMSPriority still compare as the same message.
     */
    private static Set<String> JMS_PRESERVED_HEADERS;

    static {
        HEADER_PROPERTIES.put(JMS_CORRELATION_ID, "msg.correlationid");
        HEADER_PROPERTIES.put(JMS_MESSAGE_ID, "msg.messageid");
        HEADER_PROPERTIES.put(JMS_TYPE, "msg.type");
        HEADER_PROPERTIES.put(JMS_DELIVER_MODE, "msg.delivermode");
        HEADER_PROPERTIES.put(JMS_EXPIRATION, "msg.expiration");
        HEADER_PROPERTIES.put(JMS_PRIORITY, "msg.priority");
        HEADER_PROPERTIES.put(JMS_REDELIVERED, "msg.redelivered");
        HEADER_PROPERTIES.put(JMS_TIMESTAMP, "msg.timestamp");
        // The reverse map is filled from the forward one, so the two always agree; this works
        // because every metadata key above is distinct.
        for (Map.Entry<String,String> e : HEADER_PROPERTIES.entrySet()) {
            HEADER_PROPERTIES_INV.put(e.getValue(), e.getKey());
        }

        JMS_PRESERVED_HEADERS = new HashSet<String>(Arrays.asList(JMS_CORRELATION_ID, JMS_MESSAGE_ID, JMS_TYPE));
    }

    public JmsMessageAsset() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        // Null clears the payload; any non-String value is rejected, so a bytes body has to be
        // passed already Base64-encoded.
        if (payload != null && !(payload instanceof String))
            throw new IllegalArgumentException("Only String payloads supported");
        this.payload = (String) payload;
    }

    public ParameterList getProperties() {
        return properties;
    }

    public void setProperties(ParameterList properties) {
        this.properties = properties;
        // Dropping the cache here makes the next getReducedProperties call rebuild it from the new
        // list.
        this.reducedProperties = null;
    }

    /**
     * Properties restricted to the preserved JMS headers, used when
     * comparing messages.  Built lazily and cached.
     */
    public ParameterList getReducedProperties() {
        // The cache is reset only by setProperties, so changing properties in place after the
        // first call leaves a stale result. When properties is null, this returns null and retries
        // on the next call.
        if (reducedProperties == null) {
            ParameterList properties = this.properties;
            if (properties != null) {
                reducedProperties = new ParameterList();
                for (Parameter prop : properties) {
                    if (JMS_PRESERVED_HEADERS.contains(prop.getKey())) {
                        reducedProperties.put(prop.getKey(), prop.getValue());
                    }
                }
            }
        }
        return reducedProperties;
    }

    @Override
    public Asset<? extends Destination> getDestinationAsset() {
        // An explicit destination wins; otherwise it is borrowed from the producer and then the
        // consumer, but only when they are the concrete JMS asset types, so any other
        // implementation yields null.
        if (destinationAsset != null)
            return destinationAsset;
        if (producerAsset instanceof JmsProducerAsset) {
            return ((JmsProducerAsset) producerAsset).getDestinationAsset();
        }
        if (consumerAsset instanceof JmsConsumerAsset) {
            return ((JmsConsumerAsset) consumerAsset).getDestinationAsset();
        }
        return null;
    }

    public void setDestinationAsset(Asset<? extends Destination> destinationAsset) {
        this.destinationAsset = destinationAsset;
    }

    @Override
    public Asset<? extends Session> getSessionAsset() {
        // Tries the producer before the consumer, in the same order as getDestinationAsset; with
        // neither linked as a JMS asset the result is null.
        if (producerAsset instanceof JmsProducerAsset) {
            return ((JmsProducerAsset) producerAsset).getSessionAsset();
        }
        if (consumerAsset instanceof JmsConsumerAsset) {
            return ((JmsConsumerAsset) consumerAsset).getSessionAsset();
        }
        return null;
    }

    public Asset<? extends Destination> getReplyToAsset() {
        return replyToAsset;
    }

    public void setReplyToAsset(Asset<? extends Destination> replyToAsset) {
        this.replyToAsset = replyToAsset;
    }

    public Asset<? extends MessageConsumer> getConsumerAsset() {
        return consumerAsset;
    }

    public void setConsumerAsset(Asset<? extends MessageConsumer> consumerAsset) {
        this.consumerAsset = consumerAsset;
    }

    public Asset<? extends MessageProducer> getProducerAsset() {
        return producerAsset;
    }

    public void setProducerAsset(Asset<? extends MessageProducer> producerAsset) {
        this.producerAsset = producerAsset;
    }

    public Integer getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(Integer deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(Long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public String getMessageClassName() {
        return messageClassName;
    }

    public void setMessageClassName(String messageClassName) {
        this.messageClassName = messageClassName;
    }

    public Class<? extends Message> getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(Class<? extends Message> messageClass) {
        this.messageClass = messageClass;
        // Keeps the name in step with the class, so toString, equals and writeToXml all see the
        // same name.
        setMessageClassName(messageClass == null ? null : messageClass.getName());
    }

    public boolean isConsumer() {
        // True whenever a consumer asset is linked; a message can report both isConsumer and
        // isProducer.
        return consumerAsset != null;
    }

    public boolean isProducer() {
        return producerAsset != null;
    }

    public boolean isTemp() {
        Asset<? extends Destination> da = getDestinationAsset();
        // False when there is no destination, or when the destination is not a DestinationAsset.
        return da instanceof DestinationAsset && ((DestinationAsset) da).isTemp();
    }

    public void setRequest(Boolean request) {
        isRequest = request;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * For differentiating between multiple assets in a flow or step.
     *
     * @param context The context.
     * @return The asset prefix.
     */
    public String getNamePrefix(AssetContext context) {
        // Built from the destination's name: a destination named "orders" with isRequest true
        // gives "orders.request", and with isRequest null gives "orders.msg".
        return context.getAssetName(getDestinationAsset()) + (isRequest == null ?  ".msg" :
                isRequest ? ".request" : ".response");
    }

    /**
     * For differentiating between multiple assets in a flow or step.
     *
     * @param context The context.
     * @return The asset name.
     */
    private String getAssetName(AssetContext context) {
        // With asset name "jms1" and index 2 this gives "jms1.2.", and without an index "jms1.";
        // the trailing dot lets callers append a field name such as "payload".
        String prefix = context.getAssetName(this) + ".";
        if (index != null) {
            prefix += index + ".";
        }
        return prefix;
    }

    public String toString() {
        // The class name comes first and may print as "null"; it is followed by the first linked
        // asset of destination, producer and consumer.
        return messageClassName + "-" +
                (destinationAsset != null ? destinationAsset.toString() :
                        producerAsset != null ? producerAsset.toString() :
                                consumerAsset != null ? consumerAsset.toString() : "null");
    }

    @Override
    public Class<? extends Message> getAssetType() {
        // Always the Message interface, whatever class messageClass holds.
        return Message.class;
    }

    /**
     * Each field is set only when its element is present, so absent elements leave earlier values
     * in place, and properties read here are added to the existing list rather than replacing it.
     */
    public void readFromXml(AssetContext context, Element element)
        throws LisaException
    {
        Element producerElement = XMLUtils.findChildElement(element, TAG_PRODUCER);
        if (producerElement != null) {
            producerAsset = context.readAssetFromXml(producerElement, MessageProducer.class);
        }
        Element consumerElement = XMLUtils.findChildElement(element, TAG_CONSUMER);
        if (consumerElement != null) {
            consumerAsset =  context.readAssetFromXml(consumerElement, MessageConsumer.class);
        }
        Element headElement = XMLUtils.findChildElement(element, TAG_HEADERS);
        if (headElement != null) {
            // Under Headers only the eight known header names are looked up; any other child
            // element there is ignored.
            for (String key:HEADER_PROPERTIES.keySet()) {
                String s;
                if ((s = XMLUtils.findChildGetItsText(headElement, key)) != null) {
                    properties.put(key, s);
                }
            }
        }
        Element propsElement = XMLUtils.findChildElement(element, TAG_PROPERTIES);
        if (propsElement != null) {
            AssetUtils.readXmlProperties(propsElement, properties);
        }
        Element destinationElement = XMLUtils.findChildElement(element, TAG_DESTINATION);
        if (destinationElement != null) {
            destinationAsset = context.readAssetFromXml(destinationElement, Destination.class);
        }
        Element replyToElement = XMLUtils.findChildElement(element, TAG_REPLY_TO);
        if (replyToElement != null) {
            replyToAsset = context.readAssetFromXml(replyToElement, Destination.class);
        }
        String s;
        if ((s = XMLUtils.findChildGetItsText(element, TAG_DELIVERY_MODE)) != null) {
            // Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric text
            // and nothing here catches it, so a malformed DeliveryMode, Priority or TimeToLive
            // ends the read.
            deliveryMode = Integer.parseInt(s);
        }
        if ((s = XMLUtils.findChildGetItsText(element, TAG_PRIORITY)) != null) {
            priority = Integer.parseInt(s);
        }
        if ((s = XMLUtils.findChildGetItsText(element, TAG_TIME_TO_LIVE)) != null) {
            timeToLive = Long.parseLong(s);
        }
        if ((s = XMLUtils.findChildGetItsText(element, TAG_MESSAGE_CLASS)) != null) {
            messageClassName = s;
            try {
                // A class that cannot be found, or one that is not a Message, is only logged;
                // messageClassName keeps the text and messageClass is not changed.
                Class<?> clazz = Class.forName(messageClassName);
                if (Message.class.isAssignableFrom(clazz))
                    messageClass = (Class<? extends Message>) clazz;
                else
                    logger.warn("Invalid JMS message class: " + messageClassName);
            }
            catch (ClassNotFoundException e) {
                logger.warn("Cannot find message class: " + messageClassName);
            }
        }
        if ((s = XMLUtils.findChildGetItsText(element, TAG_PAYLOAD)) != null) {
            payload = s;
        }
    }

    public void writeToXml(AssetContext context, PrintWriter ps) {
        // The loaded class is preferred; the raw name is the fallback, so an unresolved class name
        // still round-trips.
        if (messageClass != null)
            XMLUtils.streamTagAndChild(ps, TAG_MESSAGE_CLASS, messageClass.getName());
        else if (messageClassName != null)
            XMLUtils.streamTagAndChild(ps, TAG_MESSAGE_CLASS, messageClassName);

        // Headers and Properties are written even when empty; a property goes under Headers only
        // if its name is one of the HEADER_PROPERTIES keys, otherwise under Properties.
        XMLUtils.streamOpenTag(ps, TAG_HEADERS);
        for (Parameter prop:properties) {
            if (HEADER_PROPERTIES.containsKey(prop.getName())) {
                XMLUtils.streamTagAndChild(ps, prop.getName(), prop.getValue());
            }
        }
        XMLUtils.streamCloseTag(ps, TAG_HEADERS);
        XMLUtils.streamOpenTag(ps, TAG_PROPERTIES);
        for (Parameter prop:properties) {
            if (!HEADER_PROPERTIES.containsKey(prop.getName())) {
                AssetUtils.streamXmlProp(ps, prop.getName(), prop.getValue());
            }
        }
        XMLUtils.streamCloseTag(ps, TAG_PROPERTIES);
        if (deliveryMode != null)
            XMLUtils.streamTagAndChild(ps, TAG_DELIVERY_MODE, deliveryMode.toString());
        if (priority != null)
            XMLUtils.streamTagAndChild(ps, TAG_PRIORITY, priority.toString());
        if (timeToLive != null)
            XMLUtils.streamTagAndChild(ps, TAG_TIME_TO_LIVE, timeToLive.toString());
        if (payload != null)
            XMLUtils.streamTagAndChild(ps, TAG_PAYLOAD, payload);
        if (destinationAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_DESTINATION);
            context.writeAssetToXml(ps, destinationAsset);
            XMLUtils.streamCloseTag(ps, TAG_DESTINATION);
        }
        if (replyToAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_REPLY_TO);
            context.writeAssetToXml(ps, replyToAsset);
            XMLUtils.streamCloseTag(ps, TAG_REPLY_TO);
        }
        if (producerAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_PRODUCER);
            context.writeAssetToXml(ps, producerAsset);
            XMLUtils.streamCloseTag(ps, TAG_PRODUCER);
        }
        if (consumerAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_CONSUMER);
            context.writeAssetToXml(ps, consumerAsset);
            XMLUtils.streamCloseTag(ps, TAG_CONSUMER);
        }
    }

    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        // Always false: this asset is never rebuilt from an existing test node.
        return false;
    }

    public TestNode createTestNode(AssetContext context) {
        // The node comes from the first linked asset of consumer, producer and destination; with
        // none linked the result is null.
        if (consumerAsset != null) {
            return consumerAsset.createTestNode(context);
        }
        if (producerAsset != null) {
            return producerAsset.createTestNode(context);
        }
        if (destinationAsset != null) {
            return destinationAsset.createTestNode(context);
        }
        return null;
    }

    public TestNode createAsyncConsumerTestNode() {
        // A new node each call, built without using any of this asset's fields.
        return new AsyncConsumerNode();
    }

    /**
     * Write to test node as producer and/or consumer, depending on the
     * value found in the context property map.
     *
     * @param context The context.
     * @param testNode  Node to update.
     * @param config Configuration.
     * @param dataset    Dataset to update.
     */
    @Override
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
        throws LisaException
    {
        // The recorded action type picks the producer or consumer write. Null runs both the
        // producer and the consumer write, so an asset with no recorded role fills the node for
        // both directions.
        Object type = context.getPropertyMap().get(PROP_JMSACTIONTYPE);
        if (type == null || PROP_JMSACTIONTYPE_PRODUCER.equals(type)) {
            writeToTestNodeAsProducer(context, testNode, config, dataset);
        }
        // The "replyto" value matches neither check, so in that case nothing is written.
        if (type == null || PROP_JMSACTIONTYPE_CONSUMER.equals(type)) {
            writeToTestNodeAsConsumer(context, testNode, config, dataset);
        }
    }

    /**
     * Write to test node as producer request.
     *
     * @param context The context.
     * @param testNode  Node to update.
     * @param config Configuration.
     * @param dataset    Dataset to update.
     */
    public void writeToTestNodeAsProducer(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
        throws LisaException
    {
        JMSNode jmsNode = AssetUtils.ensureClass(testNode, JMSNode.class);
        // The prefix is computed up front; the payload and every custom property below use it to
        // form their dataset keys.
        String prefix = getAssetName(context);

        // The flag is set before any linked asset writes and is removed in the finally even if a
        // write throws; it is removed rather than restored, so a value the caller had set is gone
        // afterwards.
        setProducerActionType(context);

        try {
            // Connection data comes from the producer, then the consumer, then the destination
            // alone, which only turns publishing on.
            if (producerAsset != null) {
                producerAsset.writeToTestNode(context, jmsNode, config, dataset);
            } else if (consumerAsset != null) {
                logger.debug("Missing producer side for published message, using consumer");
                consumerAsset.writeToTestNode(context, jmsNode, config, dataset);
            } else if (destinationAsset != null) {
                logger.debug("Missing producer side for published message, using destination  This may result in missing connection parameters.");
                jmsNode.setPublishEnabled(true);
            } else {
                logger.warn("No usable connection or destination assets found for publish operation");
            }
            // The destination is written after the connection-side asset, so its values are
            // applied last.
            if (destinationAsset != null) {
                destinationAsset.writeToTestNode(context, jmsNode, config, dataset);
            }
            if (replyToAsset != null) {
                // The flag switches to "replyto" only for the reply-to write and stays so until
                // the finally removes it.
                setReplyToActionType(context);
                replyToAsset.writeToTestNode(context, jmsNode, config, dataset);
            }
        }
        finally {
            clearActionType(context);
        }

        // Only text messages get a message body; the payload passes through getPropertyOrValue
        // with this asset's prefix and "payload", the same pattern the custom properties use.
        if (messageClass != null) {
            if (TextMessage.class.isAssignableFrom(messageClass)) {
                jmsNode.setMsgType(JMSNode.MESSAGE_TYPE_TEXT);
                jmsNode.setMessage(AssetUtils.getPropertyOrValue(payload, prefix, "payload", dataset));
            }
            else {
                logger.warn("Unsupported request JMS message class for baselining: " + messageClass);
            }
        }
        else {
            logger.warn("Unknown request JMS message class: " + messageClassName);
        }

        ParameterList customProps = jmsNode.getCustomProps();
        for (Parameter prop : properties) {
            String key = prop.getKey();
            String value = prop.getValue();
            String configKey;
            // Header keys keep their own name as config key and user keys are placed under
            // "msg.props.": a user property "region" gets config key "msg.props.region", while its
            // customProps entry stays "region".
            if (HEADER_PROPERTIES.containsKey(key)) {
                configKey = key;
            } else {
                configKey = "msg.props." + key;
            }
            customProps.put(key, AssetUtils.getPropertyOrValue(value, prefix, configKey, dataset));
        }
        // Delivery mode, priority and time to live become custom props with JMS-style names, each
        // with its own config key; null options are skipped.
        if (deliveryMode != null)
            customProps.put("JMSDeliveryMode", AssetUtils.getPropertyOrValue(deliveryMode.toString(), prefix,
                    "msg.delivermode", dataset));
        if (priority != null)
            customProps.put("JMSPriority", AssetUtils.getPropertyOrValue(priority.toString(), prefix,
                    "msg.priority", dataset));
        if (timeToLive != null)
            customProps.put("JMSTimeToLive", AssetUtils.getPropertyOrValue(timeToLive.toString(), prefix,
                    "timeToLive", dataset));
        jmsNode.setCustomProps(customProps);

        // Merge description into the node documentation
        if (getDescription() != null) {
            // A description is merged into any existing documentation; otherwise default text is
            // set only when the node has none and a destination is known.
            jmsNode.setDocumentation(AssetUtils.mergeDescriptions(jmsNode.getDocumentation(), getDescription()));
        }
        else if (jmsNode.getDocumentation() == null && getDestinationAsset() != null) {
            jmsNode.setDocumentation("Publisher for " + getDestinationAsset().toString());
        }
    }

    /**
     * Write to test node as consumer response
     *
     * @param context The context.
     * @param testNode  Node to update.
     * @param config Configuration.
     * @param dataset    Dataset to update.
     */
    public void writeToTestNodeAsConsumer(AssetContext context, TestNode testNode, ParameterList config,
                                          ParameterList dataset)
        throws LisaException
    {
        // Two paths: an AsyncConsumerNode receives only the destination and documentation, with no
        // action-type flag and no consumer or producer write; any other node goes down the JMSNode
        // path, which mirrors the producer writer.
        String prefix = getAssetName(context);
        AsyncConsumerNode acn;
        // acn stays null unless the node is an AsyncConsumerNode, and the baselining check at the
        // end depends on that.
        if ((acn = AssetUtils.checkClass(testNode, AsyncConsumerNode.class)) != null) {
            acn.setAutoExtractPayload(true);

            if (getDestinationAsset() != null) {
                // getDestinationAsset is used here and may borrow the producer's or consumer's
                // destination, while the JMSNode path below writes only the explicit
                // destinationAsset field.
                getDestinationAsset().writeToTestNode(context, testNode, config, dataset);

                if (getDescription() != null) {
                    testNode.setDocumentation(AssetUtils.mergeDescriptions(testNode.getDocumentation(), getDescription()));
                } else if (testNode.getDocumentation() == null) {
                    testNode.setDocumentation("Async consumer for " + getDestinationAsset().toString());
                }
            }
        }
        else {
            JMSNode jmsNode = AssetUtils.ensureClass(testNode, JMSNode.class);
            jmsNode.setAutoExtractPayLoad(true);
            // Same flag handling as the producer writer, but the fallback order is reversed:
            // consumer first, then producer, then the destination alone, which only turns
            // subscribing on.
            setConsumerActionType(context);
            try {
                if (consumerAsset != null) {
                    consumerAsset.writeToTestNode(context, jmsNode, config, dataset);
                } else if (producerAsset != null) {
                    logger.debug("Missing consumer side for received message, using publisher");
                    producerAsset.writeToTestNode(context, jmsNode, config, dataset);
                } else if (destinationAsset != null) {
                    logger.debug("Missing consumer side for received message, using destination.  This may result in missing connection parameters.");
                    jmsNode.setSubscribeEnabled(true);
                } else {
                    logger.warn("No usable connection or destination assets found for subscribe operation");
                }
                if (destinationAsset != null) {
                    destinationAsset.writeToTestNode(context, jmsNode, config, dataset);
                }
            }
            finally {
                clearActionType(context);
            }

            // Merge description into the node documentation
            if (getDescription() != null) {
                jmsNode.setDocumentation(AssetUtils.mergeDescriptions(jmsNode.getDocumentation(), getDescription()));
            } else if (jmsNode.getDocumentation() == null && getDestinationAsset() != null) {
                // The default text depends on the async flag in the context, which the caller sets
                // through setIsAsync.
                if (isAsync(context)) {
                    jmsNode.setDocumentation("Async subscriber for " + getDestinationAsset().toString());
                } else {
                    jmsNode.setDocumentation("Receiver for " + getDestinationAsset().toString());
                }
            }
        }
        // Baseline text payloads, unless async without an async consumer node.
        if (messageClass != null && (!isAsync(context) || acn != null)) {
            if (TextMessage.class.isAssignableFrom(messageClass)) {
                // The expected payload is resolved through the dataset in the same way as the
                // producer body, then compared as XML with the {{LASTRESPONSE}} value in an
                // assertion added to the node.
                String payloadString = AssetUtils.getPropertyOrValue(payload, prefix, "payload", dataset);
                MessagingModelUtils.createXmlDiffAssert(testNode, payloadString, "{{LASTRESPONSE}}", true,
                        new Configuration("", config));
            } else {
                logger.warn("Unsupported response JMS message class for baselining: " + messageClass);
            }
        } else {
            logger.warn("Unknown response JMS message class: " + messageClassName);
        }
    }

    @Override
    public void writeAssert(AssetContext context, TestNode assertStep, String targetStep) {
        // The assertion expects the property named prefix plus "payload" to match ".+", meaning a
        // non-empty value; when it does, it goes on to targetStep.
        CheckResultPropRegEx assertion = new CheckResultPropRegEx();
        String prefix = getAssetName(context);
        assertion.setProp(prefix + "payload");
        assertion.setParam(".+");
        assertion.setAssertTrue(true);
        assertion.setName("Check for Payload");
        assertion.setLog("Found payload " + prefix + payload);
        assertion.setThen(targetStep);
    }

    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config)
        throws LisaException
    {
        // The message class name is stored under the JMSType metadata key ("msg.type"); the body
        // form follows the class: text as is, bytes decoded from the Base64 payload.
        ParameterList pl = carrier.getMetaData();
        if (messageClass != null) {
            pl.put(JmsMessageAsset.HEADER_PROPERTIES.get(JmsMessageAsset.JMS_TYPE), messageClassName);
            if (TextMessage.class.isAssignableFrom(messageClass)) {
                carrier.setBinary(false);
                ((BodyCarrier) carrier).setBodyText(payload);
            } else if (BytesMessage.class.isAssignableFrom(messageClass)) {
                carrier.setBinary(true);
                ((BodyCarrier) carrier).setBodyBytes(Base64.decode(payload));
            } else {
                logger.warn("Unsupported request JMS message class for VSE: " + messageClass);
            }
        }
        else {
            logger.warn("Unknown request JMS message class: " + messageClassName);
        }
        for (Parameter prop:properties) {
            String key = prop.getKey();
            String value = prop.getValue();
            String metaDataKey;
            // This is the reverse of the loop in readFromVseCarrier: JMSCorrelationID goes to
            // "msg.correlationid", and a user property "region" goes to "msg.props.region".
            if (HEADER_PROPERTIES.containsKey(key)) {
                metaDataKey = HEADER_PROPERTIES.get(key);
            }
            else {
                metaDataKey = "msg.props." + key;
            }
            pl.put(metaDataKey, value);
        }

        // Requests prefer the consumer side, responses the producer side.
        if (carrier instanceof Request) {
            // If neither a consumer nor a producer is linked, no connection data is written; the
            // destination is written after either one.
            if (consumerAsset != null) {
                consumerAsset.writeToVseCarrier(context, carrier, config);
            } else if (producerAsset != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Missing consumer side for received request message.");
                }
                producerAsset.writeToVseCarrier(context, carrier, config);
            }
        }
        else {
            if (producerAsset != null) {
                producerAsset.writeToVseCarrier(context, carrier, config);
            } else if (consumerAsset != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Missing producer side for sent response message.");
                }
                consumerAsset.writeToVseCarrier(context, carrier, config);
            }
        }
        if (destinationAsset != null) {
            destinationAsset.writeToVseCarrier(context, carrier, config);
        }
    }

    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        ParameterList pl = carrier.getMetaData();
        // The "msg.type" entry names the class; when it is missing the read fails before any other
        // field changes.
        messageClassName = pl.get(JmsMessageAsset.HEADER_PROPERTIES.get(JmsMessageAsset.JMS_TYPE));
        if (messageClassName == null)
            return false;
        try {
            // Fields set before a later false return stay set, so a failed read can leave this
            // asset partly filled.
            messageClass = (Class<? extends Message>) Class.forName(messageClassName);
        }
        catch (ClassNotFoundException e) {
            logger.warn("Unknown message class: " + messageClassName + ": " + e.getMessage(), e);
            return false;
        }
        // A loaded class that is neither a text nor a bytes message type only logs, and the
        // payload keeps its earlier value.
        if (TextMessage.class.isAssignableFrom(messageClass)) {
            payload = ((BodyCarrier) carrier).getBodyText();
        } else if (BytesMessage.class.isAssignableFrom(messageClass)) {
            // Bytes are kept as Base64 text so that payload stays a String, which setPayload also
            // requires.
            payload = Base64.encodeBytes(((BodyCarrier) carrier).getBodyBytes());
        } else {
            logger.warn("Unsupported request JMS message class for VSE: " + messageClass);
        }
        for (Parameter prop:pl) {
            String key = prop.getKey();
            String value = prop.getValue();
            // Known metadata keys go back to header names: "msg.priority" becomes JMSPriority, and
            // "msg.type" becomes a JMSType property holding the class name; "msg.props.region"
            // becomes "region", and every other key is dropped.
            if (HEADER_PROPERTIES_INV.containsKey(key)) {
                properties.setParameterValue(HEADER_PROPERTIES_INV.get(key), value);
            }
            else if (key.startsWith("msg.props.")) {
                properties.put(key.substring("msg.props.".length()), value);
            }
        }
        // A Request needs a consumer and a response needs a producer, and a missing one gives
        // false; the destination is read last and may be null while the result is still true.
        if (carrier instanceof Request) {
            consumerAsset = context.readAssetFromVseCarrier(carrier, testExec, MessageConsumer.class);
            if (consumerAsset == null)
                return false;
        }
        else {
            producerAsset = context.readAssetFromVseCarrier(carrier, testExec, MessageProducer.class);
            if (producerAsset == null)
                return false;
        }
        destinationAsset = context.readAssetFromVseCarrier(carrier, testExec, Destination.class);
        return true;
    }

    public static void clearActionType(AssetContext context) {
        // Removes the flag rather than restoring an earlier value, so callers that nest writes
        // lose the outer flag.
        context.getPropertyMap().remove(PROP_JMSACTIONTYPE);
    }

    public static void setConsumerActionType(AssetContext context) {
        context.getPropertyMap().put(PROP_JMSACTIONTYPE, PROP_JMSACTIONTYPE_CONSUMER);
    }

    public static void setProducerActionType(AssetContext context) {
        context.getPropertyMap().put(PROP_JMSACTIONTYPE, PROP_JMSACTIONTYPE_PRODUCER);
    }

    public static void setReplyToActionType(AssetContext context) {
        context.getPropertyMap().put(PROP_JMSACTIONTYPE, PROP_JMSACTIONTYPE_REPLYTO);
    }

    public static boolean isConsumerActionType(AssetContext context) {
        return PROP_JMSACTIONTYPE_CONSUMER.equals(context.getPropertyMap().get(PROP_JMSACTIONTYPE));
    }

    public static boolean isProducerActionType(AssetContext context) {
        return PROP_JMSACTIONTYPE_PRODUCER.equals(context.getPropertyMap().get(PROP_JMSACTIONTYPE));
    }

    public static boolean isReplyToActionType(AssetContext context) {
        return PROP_JMSACTIONTYPE_REPLYTO.equals(context.getPropertyMap().get(PROP_JMSACTIONTYPE));
    }

    public static void setIsAsync(AssetContext context, boolean isAsync) {
        // Stored as a Boolean, which is the only value type isAsync accepts as true.
        context.getPropertyMap().put(PROP_JMSASYNC, isAsync);
    }

    public static void clearIsAsync(AssetContext context) {
        context.getPropertyMap().remove(PROP_JMSASYNC);
    }

    public static boolean isAsync(AssetContext context) {
        Object o = context.getPropertyMap().get(PROP_JMSASYNC);
        // Absent or non-Boolean values count as false.
        return o instanceof Boolean && (Boolean) o;
    }

    @Override
        public boolean equals(Object o) {
        // Compares only the explicit destination, consumer and producer fields and the class name;
        // payload and properties are ignored, and the destinationAsset field is used, not the
        // borrowing getter.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JmsMessageAsset that = (JmsMessageAsset) o;

        if (destinationAsset != null ? !destinationAsset.equals(that.destinationAsset) : that.destinationAsset != null) return false;
        if (consumerAsset != null ? !consumerAsset.equals(that.consumerAsset) : that.consumerAsset != null) return false;
        if (producerAsset != null ? !producerAsset.equals(that.producerAsset) : that.producerAsset != null) return false;
        if (messageClassName != null ? !messageClassName.equals(that.messageClassName) : that.messageClassName != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, combined with the multiplier 31; a field added to
        // one method has to be added to the other.
        int result = destinationAsset != null ? destinationAsset.hashCode() : 0;
        result = 31 * result + (consumerAsset != null ? consumerAsset.hashCode() : 0);
        result = 31 * result + (producerAsset != null ? producerAsset.hashCode() : 0);
        result = 31 * result + (messageClassName != null ? messageClassName.hashCode() : 0);
        return result;
    }

    // Return true if this and the passed object look to be the same thing:
    // same message, same producer/consumer roles and matching destinations.
    public boolean equalsInstance(Object o) {
        // equalsMessage has already checked that o is the same class, so this cast cannot fail.
        if (!equalsMessage(o)) return false;

        JmsMessageAsset that = (JmsMessageAsset) o;

        // Is this asset a consumer or producer, or both?
        if (isProducer() != that.isProducer()) return false;
        if (isConsumer() != that.isConsumer()) return false;

        // Destinations are compared only when both sides resolve to one, through the getter that
        // may borrow from the producer or consumer; if either side has none, destinations are not
        // compared.
        Asset<? extends Destination> thisDestination = getDestinationAsset();
        Asset<? extends Destination> thatDestination = that.getDestinationAsset();
        if (thisDestination != null && thatDestination != null
                && !thisDestination.equalsInstance(thatDestination)) {
            return false;
        }

        return true;
    }

    // Return true if this and the passed object look to be the same message asset
    // i.e. look at everything but connection information.
    public boolean equalsMessage(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JmsMessageAsset that = (JmsMessageAsset) o;

        // Content only: class name, exact payload text, and the reduced properties; for example,
        // two text messages with the same body and JMSCorrelationID but different JMSTimestamp
        // values are equal here.
        if (messageClassName != null ? !messageClassName.equals(that.messageClassName) : that.messageClassName != null)
            return false;
        if (payload != null ? !payload.equals(that.payload) : that.payload != null) return false;
        // Properties.
        if (getReducedProperties() != null ? !getReducedProperties().equals(that.getReducedProperties()) : that.getReducedProperties() != null)
            return false;
        return true;
    }
}
