/*
 * Gathers the JMS type names, type sets and payload specs that describe session options, message
 * headers and custom properties, all built once in static fields and static blocks. Java runs
 * these initializers top to bottom, so each spec must be declared before the validator block, the
 * tag constants and the map blocks that read it. Two per-thread flags let code on one thread
 * record whether it is producing, consuming or replying, and whether it runs asynchronously, and
 * read that back later; the AssetContext arguments are never consulted. Helper methods turn Queue,
 * Topic and temporary destinations into names or display text, and read or write the JMS domain
 * kept in a VSE carrier's metadata.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Constants for use across JMS Assets
 * 
 */
public class JmsAssetConstants {
    /**
     * Used only to warn about failed destination-name lookups and unparseable domain values;
     * neither failure is rethrown.
     */
    private static final Log logger = LogFactory.getLog(JmsAssetConstants.class);

    /**
     * Fully qualified JMS interface names, kept as strings so type checks and spec declarations
     * can name a JMS type without loading its class.
     */
    @NonNls
    public static final String TYPE_MESSAGE = "javax.jms.Message";
    @NonNls
    public static final String TYPE_BYTESMESSAGE = "javax.jms.BytesMessage";
    @NonNls
    public static final String TYPE_MAPMESSAGE = "javax.jms.MapMessage";
    @NonNls
    public static final String TYPE_OBJECTMESSAGE = "javax.jms.ObjectMessage";
    @NonNls
    public static final String TYPE_STREAMMESSAGE = "javax.jms.StreamMessage";
    @NonNls
    public static final String TYPE_TEXTMESSAGE = "javax.jms.TextMessage";

    @NonNls
    public static final String TYPE_CONNECTIONFACTORY = "javax.jms.ConnectionFactory";
    @NonNls
    public static final String TYPE_QUEUECONNECTIONFACTORY = "javax.jms.QueueConnectionFactory";
    @NonNls
    public static final String TYPE_TOPICCONNECTIONFACTORY = "javax.jms.TopicConnectionFactory";
    @NonNls
    public static final String TYPE_XACONNECTIONFACTORY = "javax.jms.XAConnectionFactory";
    @NonNls
    public static final String TYPE_XAQUEUECONNECTIONFACTORY = "javax.jms.XAQueueConnectionFactory";
    @NonNls
    public static final String TYPE_XATOPICCONNECTIONFACTORY = "javax.jms.XATopicConnectionFactory";

    @NonNls
    public static final String TYPE_CONNECTION = "javax.jms.Connection";
    @NonNls
    public static final String TYPE_QUEUECONNECTION = "javax.jms.QueueConnection";
    @NonNls
    public static final String TYPE_TOPICCONNECTION = "javax.jms.TopicConnection";

    @NonNls
    public static final String TYPE_SESSION = "javax.jms.Session";
    @NonNls
    public static final String TYPE_QUEUESESSION = "javax.jms.QueueSession";
    @NonNls
    public static final String TYPE_TOPICSESSION = "javax.jms.TopicSession";

    @NonNls
    public static final String TYPE_MESSAGECONSUMER = "javax.jms.MessageConsumer";
    @NonNls
    public static final String TYPE_MESSAGELISTENER = "javax.jms.MessageListener";
    @NonNls
    public static final String TYPE_MESSAGEPRODUCER = "javax.jms.MessageProducer";

    @NonNls
    public static final String TYPE_DESTINATION = "javax.jms.Destination";
    @NonNls
    public static final String TYPE_QUEUE = "javax.jms.Queue";
    @NonNls
    public static final String TYPE_TEMPORARYQUEUE = "javax.jms.TemporaryQueue";
    @NonNls
    public static final String TYPE_TOPIC = "javax.jms.Topic";
    @NonNls
    public static final String TYPE_TEMPORARYTOPIC = "javax.jms.TemporaryTopic";
    
    /**
     * Each set is unmodifiable, so add or remove throws UnsupportedOperationException. Membership
     * is exact string equality: DESTINATION_TYPES holds only the three names listed, so
     * TYPE_TEMPORARYQUEUE is not a member, and CONNECTIONFACTORY_TYPES leaves out the three XA
     * names.
     */
    public static final Set<String> MESSAGE_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            TYPE_MESSAGE, TYPE_BYTESMESSAGE, TYPE_MAPMESSAGE, TYPE_OBJECTMESSAGE, TYPE_STREAMMESSAGE, TYPE_TEXTMESSAGE)));
    public static final Set<String> DESTINATION_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            TYPE_DESTINATION, TYPE_QUEUE, TYPE_TOPIC)));
    public static final Set<String> SESSION_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            TYPE_SESSION, TYPE_QUEUESESSION, TYPE_TOPICSESSION)));
    public static final Set<String> CONNECTION_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            TYPE_CONNECTION, TYPE_QUEUECONNECTION, TYPE_TOPICCONNECTION)));
    public static final Set<String> CONNECTIONFACTORY_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            TYPE_CONNECTIONFACTORY, TYPE_QUEUECONNECTIONFACTORY, TYPE_TOPICCONNECTIONFACTORY)));
    
    /**
     * Marker strings stored in the per-thread action type. They are compared only with equals, so
     * any distinct values would work as long as the setters and the checks share the same
     * constants.
     */
    @NonNls
    private static final String PROP_JMSACTIONTYPE_PRODUCER = "producer";
    @NonNls
    private static final String PROP_JMSACTIONTYPE_CONSUMER = "consumer";
    @NonNls    
    private static final String PROP_JMSACTIONTYPE_REPLYTO = "replyto";
    @NonNls    
    private static final String PROP_JMSASYNC_ON    = "async";

    /**
     * One value per thread. A value stays on that thread until it is overwritten or cleared, so a
     * pooled thread that skips clearActionType or clearIsAsync carries the old state into its next
     * task.
     */
    private static ThreadLocal<String> currentActionType = new ThreadLocal<String>();
    private static ThreadLocal<String> currentAsyncFlag = new ThreadLocal<String>();

    // no instantiation
    private JmsAssetConstants() {
    }

    /**
     * Resets the action type for the calling thread only; all three is*ActionType checks then
     * return false.
     */
    public static void clearActionType(AssetContext context) {
        currentActionType.set(null);
    }

    /**
     * Overwrites any earlier action type on this thread, so at most one of consumer, producer and
     * reply-to is active at a time.
     */
    public static void setConsumerActionType(AssetContext context) {
        currentActionType.set(PROP_JMSACTIONTYPE_CONSUMER);
    }

    public static void setProducerActionType(AssetContext context) {
        currentActionType.set(PROP_JMSACTIONTYPE_PRODUCER);
    }

    public static void setReplyToActionType(AssetContext context) {
        currentActionType.set(PROP_JMSACTIONTYPE_REPLYTO);
    }

    /**
     * Compares the constant against the thread's value, so a thread that never set a type gets
     * false rather than a NullPointerException.
     */
    public static boolean isConsumerActionType(AssetContext context) {
        return PROP_JMSACTIONTYPE_CONSUMER.equals(currentActionType.get());
    }

    public static boolean isProducerActionType(AssetContext context) {
        return PROP_JMSACTIONTYPE_PRODUCER.equals(currentActionType.get());
    }

    public static boolean isReplyToActionType(AssetContext context) {
        return PROP_JMSACTIONTYPE_REPLYTO.equals(currentActionType.get());
    }

    /**
     * False is stored as null, so setIsAsync(context, false) leaves the thread in the same state
     * as clearIsAsync.
     */
    public static void setIsAsync(AssetContext context, boolean isAsync) {
        currentAsyncFlag.set(isAsync ? PROP_JMSASYNC_ON : null);
    }

    public static void clearIsAsync(AssetContext context) {
        currentAsyncFlag.set(null);
    }

    /**
     * True only after setIsAsync(context, true) on this same thread; another thread's setting is
     * never seen here.
     */
    public static boolean isAsync(AssetContext context) {
        return PROP_JMSASYNC_ON.equals(currentAsyncFlag.get());
    }

    /**
     * Category labels read from the messaging resource bundle when the class loads; the
     * provider-set category groups the headers assigned by the JMS provider (message ID,
     * expiration, redelivered, timestamp).
     */
    public static final String CATEGORY_SSL = ModuleMessaging.resources.get("asset.field.spec.category.ssl");
    public static final String CATEGORY_PROVIDER_SET = ModuleMessaging.resources.get("asset.field.spec.category.providerset");

    /**
     * Class specs for the JMS types whose constant fields the reflection-based value specs below
     * read by name.
     */
    public static final ReflectionClassSpec CLASS_SPEC_DELIVERYMODE = new ReflectionClassSpec("javax.jms.DeliveryMode", null, null);
    public static final ReflectionClassSpec CLASS_SPEC_SESSION = new ReflectionClassSpec("javax.jms.Session", null, null);
    public static final ReflectionClassSpec CLASS_SPEC_MESSAGE = new ReflectionClassSpec("javax.jms.Message", null, null);

    /**
     * Spec for the Destination parameter, accepting only the Destination type name.
     */
    public static final SpecAsset<Destination> ASSET_SPEC_DESTINATION = new SpecAsset<Destination>("Destination",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.15"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.16"), Spec.CATEGORY_BASIC, false,
            TYPE_DESTINATION);
    /**
     * Spec for the Session parameter. Besides a Session it lists a Connection and a
     * ConnectionFactory as accepted types.
     */
    public static final SpecAsset<Session> ASSET_SPEC_SESSION = new SpecAsset<Session>("Session",
            ModuleMessaging.resources.get("asset.type.jms.session"),
            ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionDestinationAsset.str.2"),
            Spec.CATEGORY_BASIC, true, TYPE_SESSION, TYPE_CONNECTION, TYPE_CONNECTIONFACTORY);
    /**
     * Spec for the Connection parameter, which also lists ConnectionFactory as an accepted type.
     */
    public static final SpecAsset<Connection> ASSET_SPEC_CONNECTION = new SpecAsset<Connection>("Connection",
            ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.5"),
            ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsSessionAsset.str.6"), Spec.CATEGORY_BASIC, true,
            TYPE_CONNECTION, TYPE_CONNECTIONFACTORY);
    public static final SpecAsset<ConnectionFactory> ASSET_SPEC_CONNECTIONFACTORY = new SpecAsset<ConnectionFactory>(
            "ConnectionFactory", ModuleMessaging.resources.get("asset.type.jms.connection.factory"),
            ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsConnectionFromFactoryAsset.str.20"),
            Spec.CATEGORY_BASIC, true, TYPE_CONNECTIONFACTORY);

    /**
     * Kept as its own public field, rather than built inline in the acknowledge-mode list, so the
     * client-acknowledge choice can be referenced by itself.
     */
    public static final ReflectionFieldValueSpec<Integer> FIELD_VALUE_SPEC_CLIENT_ACKNOWLEDGE = new ReflectionFieldValueSpec<Integer>(
            CLASS_SPEC_SESSION, "CLIENT_ACKNOWLEDGE", ModuleMessaging.resources
                    .get("autogen.messaging.asset.JmsAssetConstants.AcknowledgmentMode.str.2"), ModuleMessaging.resources
                    .get("autogen.messaging.asset.JmsAssetConstants.str.3"), Session.CLIENT_ACKNOWLEDGE);
    /**
     * Session.SESSION_TRANSACTED, offered as one of the acknowledge-mode choices and, like
     * client-acknowledge, kept as its own public field.
     */
    public static final ReflectionFieldValueSpec<Integer> FIELD_VALUE_SPEC_TRANSACTED = new ReflectionFieldValueSpec<Integer>(
            CLASS_SPEC_SESSION, "SESSION_TRANSACTED", ModuleMessaging.resources
                    .get("autogen.messaging.asset.JmsAssetConstants.AcknowledgmentMode.str.0"), ModuleMessaging.resources
                    .get("autogen.messaging.asset.JmsAssetConstants.str.5"), Session.SESSION_TRANSACTED);
    /**
     * Enum spec offering four choices in this order: auto, client and dups-ok acknowledge, then
     * transacted. The two shared constants above are reused here, so this list and any code that
     * reads them refer to the same objects.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_ACKNOWLEDGEMODE = new SpecEnumPayload.IntSpec("AcknowledgeMode",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.0"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.1"), Spec.CATEGORY_ADVANCED,
            Arrays.<FieldValueSpec<Integer>> asList(new ReflectionFieldValueSpec<Integer>(CLASS_SPEC_SESSION,
                    "AUTO_ACKNOWLEDGE", ModuleMessaging.resources
                            .get("autogen.messaging.asset.JmsAssetConstants.AcknowledgmentMode.str.1"), ModuleMessaging.resources
                            .get("autogen.messaging.asset.JmsAssetConstants.str.2"), Session.AUTO_ACKNOWLEDGE),
                    FIELD_VALUE_SPEC_CLIENT_ACKNOWLEDGE,
                    new ReflectionFieldValueSpec<Integer>(CLASS_SPEC_SESSION, "DUPS_OK_ACKNOWLEDGE", ModuleMessaging.resources
                            .get("autogen.messaging.asset.JmsAssetConstants.AcknowledgmentMode.str.3"), ModuleMessaging.resources
                            .get("autogen.messaging.asset.JmsAssetConstants.str.4"), Session.DUPS_OK_ACKNOWLEDGE),
                    FIELD_VALUE_SPEC_TRANSACTED));
    /**
     * Boolean spec whose single listed value is Boolean.FALSE.
     */
    public static final SpecPayload<Boolean> FIELD_SPEC_TRANSACTED = new SpecSimplePayload.BooleanSpec("Transacted",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.6"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.7"), Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl<Boolean>(ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.8"),
                    ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.9"), Boolean.FALSE));
    /**
     * Long spec reading Message.DEFAULT_TIME_TO_LIVE by reflection; the string "0" and the value
     * 0L give the same value, which JMS treats as a message that never expires.
     */
    public static final SpecPayload<Long> FIELD_SPEC_TIMETOLIVE = new SpecSimplePayload.LongSpec("TimeToLive",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.10"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.11"), Spec.CATEGORY_ADVANCED,
            new ReflectionFieldValueSpec<Long>(CLASS_SPEC_MESSAGE, "DEFAULT_TIME_TO_LIVE", "0",
                    ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.12"), 0L));
    /**
     * String header specs. The message ID is placed in the provider-set category, while the
     * correlation ID is a basic field and the type is an advanced field.
     */
    public static final SpecPayload<String> FIELD_SPEC_MESSAGEID = new SpecStringPayload("JMSMessageID",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.32"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.14"), CATEGORY_PROVIDER_SET);
    public static final SpecPayload<String> FIELD_SPEC_CORRELATIONID = new SpecStringPayload("JMSCorrelationID",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.13"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.15"), Spec.CATEGORY_BASIC);
    public static final SpecPayload<String> FIELD_SPEC_TYPE = new SpecStringPayload("JMSType",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.16"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.17"), Spec.CATEGORY_ADVANCED);
    /**
     * Enum spec with exactly two choices, DeliveryMode.PERSISTENT and DeliveryMode.NON_PERSISTENT,
     * each read by reflection from DeliveryMode.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_DELIVERYMODE = new SpecEnumPayload.IntSpec("JMSDeliveryMode",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.18"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.19"), Spec.CATEGORY_ADVANCED,
            Arrays.<FieldValueSpec<Integer>> asList(new ReflectionFieldValueSpec<Integer>(CLASS_SPEC_DELIVERYMODE,
                    "PERSISTENT", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.DeliveryMode.str.1"),
                    ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.20"), DeliveryMode.PERSISTENT),
                    new ReflectionFieldValueSpec<Integer>(CLASS_SPEC_DELIVERYMODE, "NON_PERSISTENT",
                            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.DeliveryMode.str.0"),
                            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.21"),
                            DeliveryMode.NON_PERSISTENT)));
    /**
     * Long spec for the expiration header, grouped with the other provider-set headers.
     */
    public static final SpecPayload<Long> FIELD_SPEC_EXPIRATION = new SpecSimplePayload.LongSpec("JMSExpiration",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.22"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.23"), CATEGORY_PROVIDER_SET);
    /**
     * Int spec whose listed value is Message.DEFAULT_PRIORITY, which is 4 in JMS; the static block
     * below limits accepted values to 0 through 9.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_PRIORITY = new SpecSimplePayload.IntSpec("JMSPriority",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.24"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.25"), Spec.CATEGORY_ADVANCED,
            new ReflectionFieldValueSpec<Integer>(CLASS_SPEC_MESSAGE, "DEFAULT_PRIORITY",
                    ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.26"),
                    ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.27"), 4));

    static {
        // Runs after FIELD_SPEC_PRIORITY is assigned because static initializers execute in source
        // order; placed above that field's declaration, the block would find it null.
        FIELD_SPEC_PRIORITY.addValidator(new SpecParameterValidator() {
            @SuppressWarnings("unchecked")
            @Override
            public String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState plugin, Object value) {
                // allow only 0-9
                if (value instanceof Integer) {
                    // Only Integer values are checked. Any other type, including null, passes this
                    // validator unchanged.
                    int i = ((Integer) value).intValue();
                    // Bounds are inclusive: 0 and 9 pass, while -1 or 10 return the error message.
                    if (i < 0 || i > 9) {
                        return ModuleAsset.resources.get("autogen.messaging.asset.JmsAssetConstants.str.0");
                    }
                }
                // Null signals a valid value; any non-null return is the message to show.
                return null;
            }
        });
    }

    /**
     * Redelivered and timestamp headers, also in the provider-set category.
     */
    public static final SpecPayload<Boolean> FIELD_SPEC_REDELIVERED = new SpecSimplePayload.BooleanSpec("JMSRedelivered",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.28"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.29"), CATEGORY_PROVIDER_SET);
    public static final SpecPayload<Long> FIELD_SPEC_TIMESTAMP = new SpecSimplePayload.LongSpec("JMSTimestamp",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.30"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.31"), CATEGORY_PROVIDER_SET);

    /**
     * Header names taken from the spec tags, so they match the tag strings passed to each spec
     * (for example "JMSPriority"). These lines must stay below the specs they read, or getTag
     * would be called on null during class loading.
     */
    public static final String JMS_MESSAGE_ID = FIELD_SPEC_MESSAGEID.getTag();
    public static final String JMS_CORRELATION_ID = FIELD_SPEC_CORRELATIONID.getTag();
    public static final String JMS_TYPE = FIELD_SPEC_TYPE.getTag();
    public static final String JMS_DELIVERY_MODE = FIELD_SPEC_DELIVERYMODE.getTag();
    public static final String JMS_TIMETOLIVE = FIELD_SPEC_TIMETOLIVE.getTag();
    public static final String JMS_EXPIRATION = FIELD_SPEC_EXPIRATION.getTag();
    public static final String JMS_PRIORITY = FIELD_SPEC_PRIORITY.getTag();
    public static final String JMS_REDELIVERED = FIELD_SPEC_REDELIVERED.getTag();
    public static final String JMS_TIMESTAMP = FIELD_SPEC_TIMESTAMP.getTag();

    /**
     * Declared final and assigned exactly once in the static block that follows.
     */
    public static final SpecObjectSetterMap MAP_SPEC_JMSHEADERS;

    static {
        // The map is backed by the Message class spec, and each header spec is added as a template
        // for an entry the map can hold.
        MAP_SPEC_JMSHEADERS = new SpecObjectSetterMap("HeaderMap",
                ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.33"),
                ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.34"), Spec.CATEGORY_ADVANCED,
                CLASS_SPEC_MESSAGE);
        // Templates are added in this order: correlation ID, type, delivery mode, time to live,
        // priority, message ID, redelivered, timestamp, expiration. Time to live uses the
        // three-argument form with two nulls.
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_CORRELATIONID);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_TYPE);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_DELIVERYMODE);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_TIMETOLIVE, null, null);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_PRIORITY);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_MESSAGEID);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_REDELIVERED);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_TIMESTAMP);
        MAP_SPEC_JMSHEADERS.addTemplate(FIELD_SPEC_EXPIRATION);
    }

    /**
     * The unchecked suppression covers assigning the raw SpecSimpleMap created below to this
     * Object-typed field.
     */
    @SuppressWarnings("unchecked")
    public static final SpecSimpleMap<Object> MAP_SPEC_JMSCUSTOMPROPS;

    static {
        // Spec for custom JMS properties, assigned once in this block like the header map.
        MAP_SPEC_JMSCUSTOMPROPS = new SpecSimpleMap("PropertyMap", ModuleMessaging.resources.get(
                "autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.7"), ModuleMessaging.resources.get(
                "autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.8"), Spec.CATEGORY_ADVANCED);
        // Users may type their own property names, but each name may appear only once in the map.
        MAP_SPEC_JMSCUSTOMPROPS.setAllowCustomKeys(true);
        MAP_SPEC_JMSCUSTOMPROPS.setAllowDuplicateKeys(false);
        // One template for each value type a property can take: String, Integer, Long, Boolean,
        // Byte, Short, Double, Float and Object. The String template is shown as a single-line
        // field.
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecStringPayload("String",
                ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.37"),
                ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.38"), Spec.CATEGORY_BASIC, false,
                StringPayload.class, null, SpecStringPayload.DisplayType.FIELD));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.IntSpec("Integer",
                ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.39"),
                ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.40"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.LongSpec("Long", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.41"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.42"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.BooleanSpec("Boolean", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.43"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.44"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.ByteSpec("Byte", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.45"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.46"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.ShortSpec("Short", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.47"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.48"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.DoubleSpec("Double", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.49"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.50"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.FloatSpec("Float", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.51"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.52"), Spec.CATEGORY_BASIC));
        MAP_SPEC_JMSCUSTOMPROPS.addTemplate(new SpecSimplePayload.ObjectSpec("Object", ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.53"), ModuleMessaging.resources
                .get("autogen.messaging.asset.JmsAssetConstants.str.54"), Spec.CATEGORY_BASIC));
    }

    /**
     * Get the name of the given destination. Works only for Queue and Topic Destinations.
     * 
     * @param destination
     *            the destination to obtain the name from
     * @return a destination name, or null if the destination is of an unknown type.
     */
    public static String getDestinationName(Destination destination) {
        // A JMSException from either name getter is logged as a warning and turned into null, so
        // callers see the same null as for an unknown destination type.
        try {
            // A TemporaryQueue or TemporaryTopic also passes these checks, because they extend
            // Queue and Topic in JMS, and returns its provider-generated name.
            if (destination instanceof Queue) {
                return ((Queue) destination).getQueueName();
            } else if (destination instanceof Topic) {
                return ((Topic) destination).getTopicName();
            } else {
                // Reached for null and for any Destination that is neither a Queue nor a Topic.
                return null;
            }
        } catch (JMSException e) {
            logger.warn("Error getting destination name: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Asks the producer for its destination and describes it with the Destination overload below.
     */
    public static String getDestinationDescription(MessageProducer producer) {
        try {
            return getDestinationDescription(producer.getDestination());
        } catch (JMSException e) {
            // A failure to read the producer's destination yields the same fallback text that the
            // Destination overload uses for an unknown destination.
            return ModuleMessaging.resources.get("autogen.messaging.asset.JmsReplyToDestinationAsset.str.2");
        }
    }

    /**
     * The temporary checks must come first: a TemporaryQueue is also a Queue, so testing Queue
     * first would describe it by its generated name instead of the temporary-queue text.
     */
    public static String getDestinationDescription(Destination destination) {
        // Temporary destinations get fixed resource text with no name inserted.
        if (destination instanceof TemporaryQueue) {
            return ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.1");
        } else if (destination instanceof TemporaryTopic) {
            return ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.0");
        } else {
            // The name is filled into a queue or topic message. For a queue named "orders", the
            // queue resource is looked up with "orders" as its argument.
            String destinationName = getDestinationName(destination);
            if (destinationName != null) {
                if (destination instanceof Queue) {
                    return ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.35", destinationName);
                } else if (destination instanceof Topic) {
                    return ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.36", destinationName);
                }
            }
            // Fallback for null, for unknown destination types and for a name lookup that failed
            // or returned null.
            return ModuleMessaging.resources.get("autogen.messaging.asset.JmsReplyToDestinationAsset.str.2");
        }
    }

    /**
     * Metadata parameter name under which the JMS domain is stored on a VSE carrier.
     */
    @NonNls
    public static final String VSEPROP_DOMAIN = "jmsDomain";

    /**
     * Reads the stored domain text and upper-cases it before matching an enum constant, so
     * "common" and "COMMON" both give JmsDomain.COMMON.
     */
    public static JmsDomain getVseDomain(IBodyCarrier carrier) {
        String domainString = carrier.getMetaData().getParameterValue(VSEPROP_DOMAIN);
        // A missing parameter gives null without logging.
        if (domainString == null) {
            return null;
        }
        try {
            // valueOf needs an exact constant name after upper-casing, so surrounding spaces or an
            // unknown word throw IllegalArgumentException.
            return JmsDomain.valueOf(domainString.toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unrecognized value is logged and reported as null, the same result as a missing
            // parameter.
            logger.warn("Invalid value for " + VSEPROP_DOMAIN + ": " + domainString);
        }
        return null;
    }

    /**
     * Stores exactly one domain name even when the set holds several. The set must not be null,
     * because isEmpty is called on it directly.
     */
    public static void setVseDomain(IBodyCarrier carrier, Set<JmsDomain> domains) {
        // if domains to set is empty, do nothing.
        if (domains.isEmpty()) {
            return;
        }
        // COMMON wins whenever it is present. Otherwise the first element in the set's iteration
        // order is taken, so with several non-COMMON domains the result depends on the Set
        // implementation.
        JmsDomain domain = domains.contains(JmsDomain.COMMON) ? JmsDomain.COMMON : domains.iterator().next();
        carrier.getMetaData().setParameterValue(VSEPROP_DOMAIN, domain.name());

    }

    /**
     * False for null and for any asset that is not a JmsDestinationAsset, since instanceof fails
     * in both cases; only a JmsDestinationAsset is asked whether it is temporary.
     */
    public static boolean isTemp(Asset<? extends Destination> destAsset) {
        return destAsset instanceof JmsDestinationAsset && ((JmsDestinationAsset) destAsset).isTemp();
    }
 
}
