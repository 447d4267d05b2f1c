/*
 * Builds the messaging asset graph for one activity from settings read out of the activity's XML
 * definition. readFromXml fills the fields from the PermittedMessageType, SessionAttributes,
 * ConfigurableHeaders and ConnectionReference elements, so it has to run before any create method.
 * The create methods then chain from the connection resource looked up in the repo, to a session,
 * to a destination, to a producer or consumer, and finally to a send operation. Each asset is
 * saved in the context's asset database, and the saved result is what is passed along. A missing
 * connection makes the chain return null instead of failing.
 */
package com.obvelor.lisa.messaging.providers.tibco.repo;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionAsset;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.messaging.asset.JmsDomainAwareAsset;
import com.obvelor.lisa.messaging.asset.JmsProducerAsset;
import com.obvelor.lisa.messaging.asset.JmsQueueSessionAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionQueueAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionTopicAsset;
import com.obvelor.lisa.messaging.asset.JmsTempQueueAsset;
import com.obvelor.lisa.messaging.asset.JmsTempTopicAsset;
import com.obvelor.lisa.messaging.asset.JmsTopicSessionAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsMessagePayload;
import com.obvelor.lisa.messaging.jms.JmsOperationAsset;
import com.obvelor.lisa.messaging.jms.JmsSendOperation;
import com.obvelor.lisa.messaging.providers.tibco.ModuleTibco;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base for Tibco JMS activities. An Activity is mapped to a single message Action
 * (a producer, a consumer or a send operation).
 */
abstract class BaseJmsActivity implements TibcoRepoObject {

    private static final Log logger = LogFactory.getLog(BaseJmsActivity.class);

    private String permittedMessageType;
    /**
     * Names the repo resource that holds the JMS connection; when it is null, getResource returns
     * null, so createSession and every producer, consumer or publish asset built on it return
     * null.
     */
    private String connectionReference;

    private boolean transacted;
    /**
     * Stays 0 when the XML has no acknowledgeMode element; it is copied onto each session built by
     * populateSessionAsset.
     */
    private int acknowledgeMode;
    private int maxSessions;

    /**
     * Destination name used by both the producer and the consumer; the reply-to destination takes
     * its name from jmsReplyTo instead.
     */
    private String destination;
    private String selector;

    /**
     * The subscription name becomes the consumer's durable key only when this flag is true.
     */
    private boolean durable;
    private String subscriptionName;

    private boolean noLocal;

    private int topicSIacknowledgeMode;

    /**
     * Header values are kept as raw XML text and only parsed or looked up when a publish asset is
     * built.
     */
    private String jmsDeliveryMode;
    private String jmsExpiration;
    private String jmsPriority;
    private String jmsType;
    private String jmsReplyTo;

    private String eventSource;


    private String description;

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Case-insensitive ordering lets "text", "TEXT" and "Text" all resolve to the same entry; two
     * display names can share one JMS class.
     */
    private static Map<String, String> permittedMessageTypeMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private static Map<String, Integer> deliveryModeMap;

    static {
        // deliveryModeMap is assigned in this block rather than at its declaration, so its
        // populate call must stay after that assignment.
        populatePermittedMessageTypeMap();

        deliveryModeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        populateDeliveryModeMap();
    }


    @NonNls
    private static void populatePermittedMessageTypeMap() {
        // Keys match the PermittedMessageType text from the XML; values are class names handed to
        // the payload registry's createPayload.
        permittedMessageTypeMap.put("Simple", "javax.jms.Message");
        permittedMessageTypeMap.put("Bytes", "javax.jms.BytesMessage");
        permittedMessageTypeMap.put("Map", "javax.jms.MapMessage");
        permittedMessageTypeMap.put("Object", "javax.jms.ObjectMessage");
        permittedMessageTypeMap.put("Object Ref", "javax.jms.ObjectMessage");
        permittedMessageTypeMap.put("Stream", "javax.jms.StreamMessage");
        permittedMessageTypeMap.put("Text", "javax.jms.TextMessage");
        permittedMessageTypeMap.put("XML Text", "javax.jms.TextMessage");
    }

    @NonNls
    private static void populateDeliveryModeMap() {
        deliveryModeMap.put("NON_PERSISTENT", DeliveryMode.NON_PERSISTENT);
        deliveryModeMap.put("PERSISTENT", DeliveryMode.PERSISTENT);
        // Three names resolve here, and two of them give PERSISTENT; any other text logs a warning
        // and leaves the payload's delivery mode unset.
        deliveryModeMap.put("RELIABLE_DELIVERY", DeliveryMode.PERSISTENT);
    }


    /**
     * Same as the four-argument form with no temporary reply-to destination.
     */
    protected Asset<?> createPublishMessageAsset(final TibcoRepo repo, final AssetContext context, boolean isTopic) throws LisaException {
        return createPublishMessageAsset(repo, context, isTopic, false);
    }


    /**
     * Returns null when no producer can be built. An unknown message type still yields an
     * operation, but one with no message payload and none of the header settings.
     */
    protected Asset<?> createPublishMessageAsset(final TibcoRepo repo, final AssetContext context, boolean isTopic,
                                              boolean tempReplyTo) throws LisaException {
        final Asset<? extends MessageProducer> producer = this.createProducer(repo, context, isTopic);
        if (producer == null)
            return null;

        final JmsSendOperation op = new JmsSendOperation();
        op.setProducerAsset(producer);

        // Example: "xml text" resolves case-insensitively to "javax.jms.TextMessage"; a null type
        // skips the lookup and falls into the warning branch.
        final String messageType = this.permittedMessageType == null ? null : permittedMessageTypeMap.get(this.permittedMessageType);
        if (messageType == null)
            logger.warn("Unknown permitted message type: \"" + this.permittedMessageType + "\"");
        else {
            // When the registry returns a payload that is not a JmsMessagePayload, no message is
            // set on the operation and the headers are ignored.
            final Payload<?> messagePayload = context.getPayloadClassRegistry().createPayload(context, messageType);
            if (messagePayload instanceof JmsMessagePayload) {
                final JmsMessagePayload<?> mp = (JmsMessagePayload<?>) messagePayload;
                // The payload is left with no destination, reply-to or session of its own; the
                // operation's producer and reply-to asset are set separately.
                mp.setDestinationAsset(null);
                mp.setReplyToAsset(null);
                mp.setSessionAsset(null);
                op.setMessage(mp);
                // A null or empty priority is skipped; text such as "high" makes Integer.parseInt
                // throw NumberFormatException out of this method.
                if (!StrUtil.isEmpty(this.jmsPriority))
                    ((JmsMessagePayload<?>) messagePayload).setJmsPriority(Integer.parseInt(this.jmsPriority));
                final Integer deliveryMode = this.jmsDeliveryMode == null ? null : deliveryModeMap.get(this.jmsDeliveryMode);
                if (deliveryMode == null)
                    logger.warn("Unknown deliver mode: \"" + this.jmsDeliveryMode + "\"");
                else
                    ((JmsMessagePayload<?>) messagePayload).setJmsDeliveryMode(deliveryMode);
                // Example: "60000" becomes a time to live of 60000L, applied only when the payload
                // extends AbstractJmsMessagePayload.
                if (!StrUtil.isEmpty(this.jmsExpiration) && (messagePayload instanceof AbstractJmsMessagePayload)) {
                    ((AbstractJmsMessagePayload<?>) messagePayload).setJmsTimeToLive(Long.parseLong(this.jmsExpiration));
                }
                if (this.jmsType != null && op.getMessage() instanceof JmsMessagePayload) {
                    ((JmsMessagePayload<?>) op.getMessage()).setJmsType(this.jmsType);
                }
            }
        }

        // The reply-to destination gets a session of its own from a new createSession call. With
        // tempReplyTo set, createDestination ignores the jmsReplyTo name.
        if (tempReplyTo || this.jmsReplyTo != null) {
            final Asset<? extends Destination> replyTo = this.createDestination(
                    repo, context, isTopic, tempReplyTo, this.createSession(repo, context, isTopic), this.jmsReplyTo);
            if (replyTo != null)
                op.setReplyToAsset(replyTo);
        }


        // String concatenation turns an unset description into "null, Publisher".
        op.setDescription(getDescription() + ", Publisher");

        return new JmsOperationAsset(op);
    }

    /**
     * Builds a session, then a non-temporary destination named by the destination field, and
     * attaches both to a new producer asset.
     */
    protected Asset<? extends MessageProducer> createProducer(final TibcoRepo repo, final AssetContext context, boolean isTopic) throws LisaException {
        final Asset<? extends Session> session = this.createSession(repo, context, isTopic);
        if (session == null)
            return null;

        final Asset<? extends Destination> destinationAsset = this.createDestination(repo, context, isTopic, false, session, this.destination);

        final JmsProducerAsset producer = new JmsProducerAsset();
        producer.setSessionAsset(session);
        // The asset returned by saveAsset, not the local one, is what gets attached to the
        // producer.
        producer.setDestinationAsset((Asset<Destination>) context.getAssetDatabase().saveAsset(context, destinationAsset));

        AssetUtils.getAssetInfo(producer).setDescription(getDescription() + ", Publisher");

        return (Asset<? extends MessageProducer>) context.getAssetDatabase().saveAsset(context, producer);
    }

    /**
     * Same as the four-argument form with a named, non-temporary destination.
     */
    protected Asset<? extends MessageConsumer> createConsumer(final TibcoRepo repo, final AssetContext context, boolean isTopic) throws LisaException {
        return createConsumer(repo, context, isTopic, false);
    }


    /**
     * With isTemp true, createDestination builds a temporary queue or topic and the destination
     * field's name is not applied.
     */
    protected Asset<? extends MessageConsumer> createConsumer(final TibcoRepo repo, final AssetContext context, boolean isTopic, boolean isTemp) throws LisaException {
        final Asset<? extends Session> session = this.createSession(repo, context, isTopic);
        if (session == null)
            return null;

        final Asset<? extends Destination> destinationAsset = this.createDestination(repo, context, isTopic, isTemp, session, this.destination);

        final JmsConsumerAsset consumer = new JmsConsumerAsset();
        consumer.setSessionAsset(session);
        consumer.setDestinationAsset((Asset<Destination>) context.getAssetDatabase().saveAsset(context, destinationAsset));
        // A subscription name given without durable set to true is ignored.
        if (this.durable)
            consumer.setDurableKey(this.subscriptionName);
        consumer.setNoLocal(this.noLocal);
        // The selector is null when the XML had no selector element.
        consumer.setSelectorString(this.selector);

        AssetUtils.getAssetInfo(consumer).setDescription(getDescription() + ", Subscriber");

        return (Asset<? extends MessageConsumer>) context.getAssetDatabase().saveAsset(context, consumer);
    }


    @SuppressWarnings("LocalVariableNamingConvention")
    protected Asset<? extends Destination> createDestination(
            final TibcoRepo repo,
            final AssetContext context,
            final boolean isTopic,
            final boolean isTemp,
            final Asset<? extends Session> session,
            final String destination) throws LisaException {

        // Four cases: temp plus topic gives a temp topic, temp alone gives a temp queue, topic
        // alone gives a named topic, and neither gives a named queue; only the two named kinds
        // receive the destination name, which may be null.
        final AbstractJmsSessionDestinationAsset destinationAsset;
        if (isTemp) {
            if (isTopic)
                destinationAsset = new JmsTempTopicAsset();
            else
                destinationAsset = new JmsTempQueueAsset();
        } else {
            if (isTopic)
                destinationAsset = new JmsSessionTopicAsset();
            else
                destinationAsset = new JmsSessionQueueAsset();
            ((JmsSessionDestinationAsset) destinationAsset).setDestinationName(destination);
        }
        // Every one of the four destination kinds is bound to the given session.
        destinationAsset.setSessionAsset((Asset<Session>) session);

        return (Asset<? extends Destination>) context.getAssetDatabase().saveAsset(context, destinationAsset);
    }


    /**
     * Two lookups in turn: first a connection that supports the specific domain (PUB_SUB for
     * topics, POINT_TO_POINT for queues), which yields a topic or queue session. Failing that, a
     * COMMON-domain connection yields a generic JmsSessionAsset. If neither matches, the result is
     * null.
     */
    protected Asset<? extends Session> createSession(final TibcoRepo repo, final AssetContext context, boolean isTopic) throws LisaException {
        Asset<? extends Connection> conn = (Asset<? extends Connection>) this.getResource(repo, context, this.connectionReference, "javax.jms.Connection",
                isTopic ? JmsDomain.PUB_SUB : JmsDomain.POINT_TO_POINT);
        if (conn != null) {
            final AbstractJmsSessionAsset<?> queueSession;
            if (isTopic)
                queueSession = new JmsTopicSessionAsset();
            else
                queueSession = new JmsQueueSessionAsset();
            this.populateSessionAsset(queueSession, conn);
            return (Asset<? extends Session>) context.getAssetDatabase().saveAsset(context, queueSession);
        }

        // Second lookup for a connection that supports the COMMON domain.
        conn = (Asset<? extends Connection>) this.getResource(repo, context, this.connectionReference, "javax.jms.Connection", JmsDomain.COMMON);
        if (conn != null) {
            final JmsSessionAsset session = new JmsSessionAsset();
            this.populateSessionAsset(session, conn);
            return (Asset<? extends Session>) context.getAssetDatabase().saveAsset(context, session);
        }

        return null;
    }

    private void populateSessionAsset(final AbstractJmsSessionAsset<?> queueSession, final Asset<? extends Connection> conn) {
        queueSession.setConnectionAsset(conn);
        // acknowledge mode 23 leaves the session's acknowledge mode unset
        if (this.acknowledgeMode == 23)
            queueSession.setAcknowledgeMode(null);
        else
            queueSession.setAcknowledgeMode(this.acknowledgeMode);
        // Boolean.valueOf on missing text leaves this false, so sessions are non-transacted by
        // default.
        queueSession.setTransacted(this.transacted);
    }


    /**
     * Returns the first asset in the repo's list whose type string equals type exactly and that
     * either has no domain filter, is not domain-aware, or lists the domain among its supported
     * domains. A null resource name gives null, a null list throws LisaException, and no match
     * gives null.
     */
    @SuppressWarnings({"unchecked", "BooleanMethodIsAlwaysInverted"})
    private <C> Asset<? extends C> getResource(final TibcoRepo repo, final AssetContext context, final String resource, @NonNls final String type, final JmsDomain domain) throws LisaException {
        if (resource == null)
            return null;

        final List<Asset<?>> list = repo.getAssetsFromResource(context, resource);
        // The message comes from the module's resource bundle, with the resource name as its
        // argument.
        if (list == null)
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.repo.BaseJmsActivity.str.0", new String[]{resource}), null);

        // List order decides the result when several assets match.
        for (Asset<?> asset : list) {
            if (type.equals(asset.getType())) {
                if (domain == null)
                    return (Asset<? extends C>) asset;
                if (!(asset instanceof JmsDomainAwareAsset))
                    return (Asset<? extends C>) asset;
                if (((JmsDomainAwareAsset) asset).getSupportedDomains().contains(domain))
                    return (Asset<? extends C>) asset;
            }
        }

        return null;
    }


    /**
     * Both the SessionAttributes and ConfigurableHeaders sections are optional; when one is
     * missing, its fields keep their earlier or default values. The method returns false only when
     * one of the section readers does, and both shown readers always return true.
     */
    @Override
    @NonNls
    public boolean readFromXml(final String path, final Element element) throws SAXException {
        this.permittedMessageType = XMLUtils.findChildGetItsText(element, "PermittedMessageType");

        Element e = XMLUtils.findChildElement(element, "SessionAttributes");
        if (e != null) {
            if (!this.readSessionAttributesFromXml(e))
                return false;
        }

        e = XMLUtils.findChildElement(element, "ConfigurableHeaders");
        if (e != null) {
            if (!this.readConfigurableHeadersFromXml(e))
                return false;
        }

        this.connectionReference = XMLUtils.findChildGetItsText(element, "ConnectionReference");

        return true;
    }


    @NonNls
    private boolean readSessionAttributesFromXml(final Element element) throws SAXException {
        // Boolean.valueOf yields true only for "true" in any letter case; null or other text gives
        // false.
        this.transacted = Boolean.valueOf(XMLUtils.findChildGetItsText(element, "transacted"));

        // Non-numeric text throws NumberFormatException rather than SAXException.
        String tmp = XMLUtils.findChildGetItsText(element, "acknowledgeMode");
        if (tmp != null)
            this.acknowledgeMode = Integer.parseInt(tmp);

        tmp = XMLUtils.findChildGetItsText(element, "maxSessions");
        if (tmp != null)
            this.maxSessions = Integer.parseInt(tmp);

        // The value waits in tmp while the destination and subscription fields are read, and is
        // parsed only at the end.
        tmp = XMLUtils.findChildGetItsText(element, "topicSIacknowledgeMode");

        this.destination = XMLUtils.findChildGetItsText(element, "destination");
        this.selector = XMLUtils.findChildGetItsText(element, "selector");

        this.durable = Boolean.valueOf(XMLUtils.findChildGetItsText(element, "durable"));
        this.subscriptionName = XMLUtils.findChildGetItsText(element, "subscriptionName");
        this.noLocal = Boolean.valueOf(XMLUtils.findChildGetItsText(element, "noLocal"));

        if (tmp != null)
            this.topicSIacknowledgeMode = Integer.parseInt(tmp);
        return true;
    }


    @NonNls
    private boolean readConfigurableHeadersFromXml(final Element element) throws SAXException {
        // Values are stored unparsed, so malformed priority or expiration numbers surface later,
        // in createPublishMessageAsset.
        this.jmsDeliveryMode = XMLUtils.findChildGetItsText(element, "JMSDeliveryMode");
        this.jmsExpiration = XMLUtils.findChildGetItsText(element, "JMSExpiration");
        this.jmsPriority = XMLUtils.findChildGetItsText(element, "JMSPriority");
        this.jmsType = XMLUtils.findChildGetItsText(element, "JMSType");
        this.jmsReplyTo = XMLUtils.findChildGetItsText(element, "JMSReplyTo");
        this.eventSource = XMLUtils.findChildGetItsText(element, "EventSource");
        return true;
    }

}
