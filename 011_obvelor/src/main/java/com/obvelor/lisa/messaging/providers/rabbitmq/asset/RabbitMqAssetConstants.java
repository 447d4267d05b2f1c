/*
 * Holds, as static constants, the descriptors for RabbitMQ assets. These are class names kept as
 * strings, entry tags, display categories, exchange type and default exchange names, and spec
 * objects whose labels and descriptions come from keyed ModuleRabbitMq.resources lookups. Static
 * blocks fill two SpecObjectSetterMap instances when the class loads. The first lists
 * ConnectionFactory settings. The second lists AMQP.BasicProperties fields, each with the builder
 * method and getter that carry it, plus two envelope values that have no methods. Static fields
 * and blocks run in textual order, so each map is built before the block that adds to it. The
 * Expiration and Timestamp entries convert between the long the editor uses and the String or Date
 * that the properties class holds.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.test.LisaException;
import com.rabbitmq.client.Channel;

import java.util.Arrays;
import java.util.Date;

/**
 * Every member is static, and the private constructor below blocks instances, so the class works
 * only as a namespace for shared RabbitMQ spec constants.
 */
public class RabbitMqAssetConstants {
  /**
   * Fully qualified type names are kept as strings rather than class literals. They serve as type
   * identifiers for the SpecAsset descriptors and, in one case, the ReflectionClassSpec below. The
   * first four name classes of the RabbitMQ Java client, and the last three name this module's own
   * info types.
   */
  @NonNls
  public static final String TYPE_CONNECTIONFACTORY = "com.rabbitmq.client.ConnectionFactory";
  @NonNls
  public static final String TYPE_CONNECTION = "com.rabbitmq.client.Connection";
  @NonNls
  public static final String TYPE_ADDRESS = "com.rabbitmq.client.Address";
  @NonNls
  public static final String TYPE_CHANNEL = "com.rabbitmq.client.Channel";
  @NonNls
  public static final String TYPE_EXCHANGE = "com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo";
  @NonNls
  public static final String TYPE_QUEUE = "com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo";
  @NonNls
  public static final String TYPE_MESSAGE = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo";

  /**
   * The jar file name and the hint text below are passed together to each ReflectionClassSpec in
   * this class, alongside the class name it looks for.
   */
  @NonNls
  public static final String JAR_RABBITMQ = "rabbitmq-client.jar";
  @NonNls
  public static final String JAR_RABBITMQ_PATH = "(Download from RabbitMQ aupport site)";

  /**
   * 5672 is the standard port for unencrypted AMQP connections.
   */
  public static final int DEFAULT_PORT = 5672;
  /**
   * The sentinel -1 lies outside the valid TCP port range of 1 to 65535, so it cannot be mistaken
   * for a real port number.
   */
  public static final int USE_DEFAULT_PORT = -1;

  /**
   * Entry names inside the connection-factory setter map. The password tag is attached to a
   * SpecPasswordPayload rather than a plain string spec.
   */
  @NonNls
  public static final String TAG_USERNAME = "Username";
  @NonNls
  public static final String TAG_PASSWORD = "Password";
  /**
   * Tag of the whole ConnectionFactory setter map. Its value differs from TAG_PROP_BUILDER, so the
   * two maps have distinct names.
   */
  @NonNls
  public static final String TAG_RABBIT_MQ_SETTERS = "RabbitMqSetters";
  /**
   * Tag of the message-properties map, MAP_SPEC_BASIC_PROPS.
   */
  @NonNls
  public static final String TAG_PROP_BUILDER = "Properties";

  /**
   * These two tags name entries in MAP_SPEC_BASIC_PROPS that are registered with no builder method
   * and no getter, in the last static block.
   */
  @NonNls
  public static final String TAG_REDELIVERED = "Redelivered";
  @NonNls
  public static final String TAG_DELIVERY_TAG = "DeliveryTag";

  /**
   * Tags of basic-properties entries that are also re-exported below under PROP_ names.
   */
  @NonNls
  public static final String TAG_CONTENT_TYPE = "ContentType";
  @NonNls
  public static final String TAG_CONTENT_ENCODING = "ContentEncoding";

  @NonNls
  public static final String TAG_TIMESTAMP = "Timestamp";
  @NonNls
  public static final String TAG_MESSAGEID = "MessageId";
  @NonNls
  public static final String TAG_CORRELATIONID = "CorrelationId";

  /** Names of the message properties in MAP_SPEC_BASIC_PROPS. */
  public static final String PROP_CONTENT_TYPE = TAG_CONTENT_TYPE;
  /**
   * Each alias has exactly the same string as the tag used when its template was registered, so
   * looking up an entry by a PROP_ name or its TAG_ name finds the same entry. Renaming a TAG_
   * constant renames the alias with it.
   */
  public static final String PROP_CONTENT_ENCODING = TAG_CONTENT_ENCODING;
  public static final String PROP_MESSAGE_ID = TAG_MESSAGEID;
  public static final String PROP_TIMESTAMP = TAG_TIMESTAMP;
  public static final String PROP_REDELIVERED = TAG_REDELIVERED;
  public static final String PROP_DELIVERY_TAG = TAG_DELIVERY_TAG;

  /**
   * Display groups for the basic-properties entries. They are used in place of Spec.CATEGORY_BASIC
   * or CATEGORY_ADVANCED for every property except CorrelationId and MessageId, which stay in the
   * basic category.
   */
  public static final String CATEGORY_CONTENT = "Content";
  public static final String CATEGORY_APPLICATION = "Application";
  public static final String CATEGORY_DELIVERY = "Delivery";
  public static final String CATEGORY_ENVELOPE = "Envelope";

  /**
   * Private so that no instance can be made; all state lives in the static fields and the static
   * blocks.
   */
  private RabbitMqAssetConstants() {
  }

  /**
   * Each ReflectionClassSpec refers to its class by name plus the jar hint. The '$' separators are
   * the JVM binary names of the nested classes AMQP.BasicProperties and its Builder, not the
   * dotted source form.
   */
  public static final ReflectionClassSpec CLASS_SPEC_CONNECTIONFACTORY = new ReflectionClassSpec(TYPE_CONNECTIONFACTORY, JAR_RABBITMQ, JAR_RABBITMQ_PATH);
  public static final ReflectionClassSpec CLASS_SPEC_BASIC_PROPS = new ReflectionClassSpec("com.rabbitmq.client.AMQP$BasicProperties", JAR_RABBITMQ, JAR_RABBITMQ_PATH);
  public static final ReflectionClassSpec CLASS_SPEC_BASIC_PROPS_BUILDER = new ReflectionClassSpec("com.rabbitmq.client.AMQP$BasicProperties$Builder", JAR_RABBITMQ, JAR_RABBITMQ_PATH);

  /**
   * Declared here because it is used only by SPEC_CHANNEL, directly below.
   */
  @NonNls
  public static final String TAG_CHANNEL = "Channel";
  /**
   * Unlike the queue specs, this one is in the basic category, passes true for the boolean flag,
   * and gives the connection type after the channel type. The raw SpecAsset constructor is
   * assigned to a parameterised field, so the Channel type argument is not checked at compile
   * time.
   */
  public static final SpecAsset<Channel> SPEC_CHANNEL = new SpecAsset(TAG_CHANNEL,
                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.0"),
                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.1"),
                                                                      Spec.CATEGORY_BASIC,
                                                                      true, TYPE_CHANNEL, TYPE_CONNECTION);
  /**
   * The three queue specs share TYPE_QUEUE and differ only in tag and text. The distinct tags
   * "Queue", "DestinationQueue" and "ReplyToQueue" are what let one asset hold three queue values
   * separately.
   */
  public static final SpecAsset<QueueInfo> SPEC_QUEUE = new SpecAsset("Queue",
                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.2"),
                                                                      ModuleRabbitMq.resources.get("asset.desc.rabbitmq.queue"),
                                                                      Spec.CATEGORY_ADVANCED, false, TYPE_QUEUE);
  public static final SpecAsset<QueueInfo> SPEC_DESTINATION_QUEUE = new SpecAsset("DestinationQueue",
                                                                                  ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.3"),
                                                                                  ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.4"),
                                                                                  Spec.CATEGORY_ADVANCED, false, TYPE_QUEUE);
  public static final SpecAsset<QueueInfo> SPEC_REPLYTO_QUEUE = new SpecAsset("ReplyToQueue",
                                                                              ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.5"),
                                                                              ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.6"),
                                                                              Spec.CATEGORY_ADVANCED, false, TYPE_QUEUE);
  /**
   * A plain string spec with no preset values, kept in the advanced category next to the reply-to
   * queue.
   */
  public static final SpecPayload<String> SPEC_REPLYTO_KEY = new SpecStringPayload("ReplyToKey",
                                                                                   ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.7"),
                                                                                   ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.8"),
                                                                                   Spec.CATEGORY_ADVANCED);
  /**
   * Two preset options map a label and a description to each boolean. Resource key str.11 labels
   * true and str.13 labels false here, and the recovery settings below reuse both keys with the
   * same meanings, so editing those texts changes every one of these specs.
   */
  public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_AUTOACK = new SpecEnumPayload.BooleanSpec("AutoAck",
                                                                                                       ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.9"),
                                                                                                       ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.10"),
                                                                                                       Spec.CATEGORY_ADVANCED,
                                                                                                       Arrays.asList(new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.11"),
                                                                                                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.12"),
                                                                                                                                            true),
                                                                                                                     new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.13"),
                                                                                                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.14"),
                                                                                                                                            false)));
  /**
   * Its single preset uses resource key str.17 as its label, a key also shared by most of the
   * single-preset specs below. The preset carries an empty string as its value.
   */
  public static final SpecStringPayload FIELD_SPEC_CONSUMER_TAG = new SpecStringPayload("ConsumerTag",
                                                                                        ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.15"),
                                                                                        ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.16"),
                                                                                        Spec.CATEGORY_ADVANCED,
                                                                                        new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                               ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.18"),
                                                                                                               ""));
  /**
   * Lists false before true, the reverse of AutoAck. Each option has its own label and description
   * keys rather than the shared str.11 and str.13.
   */
  public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_NOLOCAL = new SpecEnumPayload.BooleanSpec("NoLocal",
                                                                                                       ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.19"),
                                                                                                       ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.20"),
                                                                                                       Spec.CATEGORY_ADVANCED,
                                                                                                       Arrays.asList(new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.21"),
                                                                                                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.22"),
                                                                                                                                            false),
                                                                                                                     new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.23"),
                                                                                                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.24"),
                                                                                                                                            true)));
  /**
   * The spec name and the label of the true option both use a key from
   * AbstractRabbitMqQueueAsset's resource range. One text change to that key alters both places.
   */
  public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_EXCLUSIVE = new SpecEnumPayload.BooleanSpec("Exclusive",
                                                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.12"),
                                                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.25"),
                                                                                                         Spec.CATEGORY_ADVANCED,
                                                                                                         Arrays.asList(new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.26"),
                                                                                                                                              ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.27"),
                                                                                                                                              false),
                                                                                                                       new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset.str.12"),
                                                                                                                                              ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.28"),
                                                                                                                                              true)));
  /**
   * A free-form map of Object values built on SpecSimpleMap.MAP_SPEC_GENERIC, so its keys are not
   * limited to a fixed template list.
   */
  public static final SpecSimpleMap<Object> FIELD_SPEC_ARGUMENTS = new SpecSimpleMap("Arguments",
                                                                                     ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.29"),
                                                                                     ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.30"),
                                                                                     Spec.CATEGORY_ADVANCED, SpecSimpleMap.MAP_SPEC_GENERIC);

  /**
   * The first static block refers to this field by simple name. Java rejects such a forward
   * reference inside a static initializer, so this declaration must stay above that block.
   */
  public static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY = new SpecObjectSetterMap(TAG_RABBIT_MQ_SETTERS,
                                                                                               ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.31"),
                                                                                               ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.32"),
                                                                                               Spec.CATEGORY_BASIC, CLASS_SPEC_CONNECTIONFACTORY);

  static {
    // Unlike the properties map below, these entries are added with the one-argument addTemplate
    // and no method names. Each tag matches a ConnectionFactory setter of the RabbitMQ client
    // without its "set" prefix, for example Username to setUsername.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload(TAG_USERNAME,
                                                                 ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.33"),
                                                                 ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.34"),
                                                                 Spec.CATEGORY_BASIC));
    // A password payload rather than a string payload is used here, so the value gets the password
    // spec's handling, which a plain SpecStringPayload does not give.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecPasswordPayload(TAG_PASSWORD,
                                                                   ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.35"),
                                                                   ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.36"),
                                                                   Spec.CATEGORY_BASIC));
    // The preset "/" is the broker's default virtual host. For this preset, str.17 supplies both
    // the label and the description.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("VirtualHost",
                                                                 ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.37"),
                                                                 ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.38"),
                                                                 Spec.CATEGORY_ADVANCED,
                                                                 new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                        ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                        "/")));
    // Options run false first, then true, using the same shared label keys as AutoAck (str.13 for
    // false, str.11 for true), each with its own description key.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.BooleanSpec("AutomaticRecoveryEnabled",
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.39"),
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.40"),
                                                                           Spec.CATEGORY_ADVANCED,
                                                                           Arrays.asList(new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.13"),
                                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.41"),
                                                                                                                false),
                                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.11"),
                                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.42"),
                                                                                                                true))));
    // ConnectionFactory takes this value in milliseconds, so the preset 10000 means ten seconds.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("ConnectionTimeout",
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.43"),
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.44"),
                                                                         Spec.CATEGORY_ADVANCED,
                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                10000)));
    // The delay before a recovery attempt, in milliseconds; the preset 5000 is five seconds.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("NetworkRecoveryInterval",
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.45"),
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.46"),
                                                                         Spec.CATEGORY_ADVANCED,
                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                5000)));
    // In AMQP 0-9-1 negotiation, a requested channel maximum of 0 means no limit set by the
    // client.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("RequestedChannelMax",
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.47"),
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.48"),
                                                                         Spec.CATEGORY_ADVANCED,
                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                0)));
    // A requested frame maximum of 0 likewise means no limit on frame size requested by the
    // client.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("RequestedFrameMax",
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.49"),
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.50"),
                                                                         Spec.CATEGORY_ADVANCED,
                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                0)));
    // A requested heartbeat of 0 switches heartbeats off during connection negotiation.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("RequestedHeartbeat",
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.51"),
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.52"),
                                                                         Spec.CATEGORY_ADVANCED,
                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                0)));
    // Same millisecond unit and preset as ConnectionTimeout: 10000 means ten seconds.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("ShutdownTimeout",
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.53"),
                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.54"),
                                                                         Spec.CATEGORY_ADVANCED,
                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                10000)));
    // Same option pattern as AutomaticRecoveryEnabled, false before true, with its own description
    // keys str.57 and str.58.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.BooleanSpec("TopologyRecoveryEnabled",
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.55"),
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.56"),
                                                                           Spec.CATEGORY_ADVANCED,
                                                                           Arrays.asList(new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.13"),
                                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.57"),
                                                                                                                false),
                                                                                         new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.11"),
                                                                                                                ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.58"),
                                                                                                                true))));
  }

  /**
   * Two class specs are given: the properties class that values are read from and its Builder that
   * values are written through. As with the connection map, this field must stay above the static
   * block that uses it, or compilation fails on the forward reference.
   */
  public static final SpecObjectSetterMap MAP_SPEC_BASIC_PROPS = new SpecObjectSetterMap(TAG_PROP_BUILDER,
                                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.31"),
                                                                                         ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.59"),
                                                                                         Spec.CATEGORY_ADVANCED, CLASS_SPEC_BASIC_PROPS, CLASS_SPEC_BASIC_PROPS_BUILDER);

  static {
    // The two strings after each spec name the matching AMQP.BasicProperties.Builder method and
    // the BasicProperties getter. Here those are correlationId and getCorrelationId, and both must
    // match the client library's names exactly.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload(TAG_CORRELATIONID,
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.60"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.61"),
                                                           Spec.CATEGORY_BASIC),
                                     "correlationId", "getCorrelationId");
    // Stays in Spec.CATEGORY_BASIC like CorrelationId, while the remaining properties go into this
    // class's own categories.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload(TAG_MESSAGEID,
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.62"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.63"),
                                                           Spec.CATEGORY_BASIC),
                                     "messageId", "getMessageId");

    // The tag "ApplicationId" differs from the library names appId and getAppId. Lookups by tag
    // therefore use the long form, while the method names keep the short one.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload("ApplicationId",
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.90"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.64"),
                                                           CATEGORY_APPLICATION),
                                     "appId", "getAppId");
    // Application-category string property; its builder and getter names follow the same
    // lower-case and "get" pairing as the others.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload("UserId",
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.65"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.66"),
                                                           CATEGORY_APPLICATION),
                                     "userId", "getUserId");
    // The tag "Type" maps to the builder method type and the getter getType.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload("Type",
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.67"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.68"),
                                                           CATEGORY_APPLICATION),
                                     "type", "getType");

    // Content category: the tag constants are reused, so PROP_CONTENT_TYPE and
    // PROP_CONTENT_ENCODING find these entries.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload(TAG_CONTENT_TYPE,
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.69"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.70"),
                                                           CATEGORY_CONTENT),
                                     "contentType", "getContentType");
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecStringPayload(TAG_CONTENT_ENCODING,
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.71"),
                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.72"),
                                                           CATEGORY_CONTENT),
                                     "contentEncoding", "getContentEncoding");

    // An enum of ints rather than a free int, so only the two preset values are offered. In AMQP,
    // 1 marks a non-persistent message and 2 a persistent one.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecEnumPayload.IntSpec("DeliveryMode",
                                                                 ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.73"),
                                                                 ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.74"),
                                                                 CATEGORY_DELIVERY,
                                                                 Arrays.asList(new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.75"),
                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.76"),
                                                                                                      1),
                                                                               new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.77"),
                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.78"),
                                                                                                      2))),
                                     "deliveryMode", "getDeliveryMode");
    // The expiration is held as a string by the properties but edited as a long.
    MAP_SPEC_BASIC_PROPS.addTemplate(MAP_SPEC_BASIC_PROPS.new ReflectionTemplateEntry(new SpecSimplePayload.LongSpec("Expiration",
                                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.79"),
                                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.80"),
                                                                                                                      CATEGORY_DELIVERY,
                                                                                                                      new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                                                             ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                                                             30000L)), "expiration", "getExpiration") {
      // Builder.expiration in the RabbitMQ client takes a String, so this entry reports that
      // parameter type rather than the long that its LongSpec edits.
      protected String getParameterType() {
        return "java.lang.String";
      }

      @Override
      public void writeToObject(Object realObject, Object serializedValue) throws LisaException {
        // A Long from the editor becomes its decimal text before the base class writes it; for
        // example 30000L is written as "30000". Any other value, including null or an existing
        // String, passes through unchanged.
        if (serializedValue instanceof Long) serializedValue = serializedValue.toString();
        super.writeToObject(realObject, serializedValue);
      }

      @Override
      public Object readFromObject(Object realObject) throws LisaException {
        Object ret = super.readFromObject(realObject);
        // The reverse of writeToObject: "30000" reads back as 30000L, and non-String results such
        // as null are returned as they are. A string that is not a decimal long makes
        // Long.parseLong throw NumberFormatException, which is unchecked and is not wrapped in a
        // LisaException.
        return (ret instanceof String) ? Long.valueOf(Long.parseLong((String)ret)) : ret;
      }
    });

    // Built as a local first so that the validator can be attached before the spec is registered.
    // The preset priority is 0.
    SpecSimplePayload.IntSpec prioritySpec = new SpecSimplePayload.IntSpec("Priority",
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.81"),
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.82"),
                                                                           CATEGORY_DELIVERY,
                                                                           new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                  ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.17"),
                                                                                                  0));
    // Priority must lie between 0 and 9.
    prioritySpec.addValidator(new SpecParameterValidator() {
      // A null return means the value is accepted, and a non-null string is the error text shown.
      // Only Integer values are range-checked: 10 or -1 returns the message, 9 returns null, and a
      // null or non-Integer value passes with null.
      public String isValueValid(SpecParameter<?, ?> p, PayloadEditorPluginState state, Object obValue) {
        if (obValue instanceof Integer) {
          int value = (Integer) obValue;
          if ((value < 0) || (value > 9)) {
            return ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.83");
          }
        }
        return null;
      }
    });
    // Registered only after addValidator, so the entry already holds the range check when it is
    // added to the map.
    MAP_SPEC_BASIC_PROPS.addTemplate(prioritySpec, "priority", "getPriority");
    // The timestamp is held as a Date by the properties but edited as a long.
    MAP_SPEC_BASIC_PROPS.addTemplate(MAP_SPEC_BASIC_PROPS.new ReflectionTemplateEntry(new SpecSimplePayload.LongSpec(TAG_TIMESTAMP,
                                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.84"),
                                                                                                                      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.85"),
                                                                                                                      CATEGORY_DELIVERY), "timestamp", "getTimestamp") {
      // The builder's timestamp method takes a java.util.Date, so that class name is reported as
      // the parameter type instead of long. Unlike Expiration, this LongSpec has no preset value.
      protected String getParameterType() {
        return Date.class.getName();
      }

      @Override
      public void writeToObject(Object realObject, Object serializedValue) throws LisaException {
        // A Long is treated as milliseconds since the epoch and wrapped in a Date before writing.
        // Other values, including null, are written unchanged.
        if (serializedValue instanceof Long) serializedValue = new Date((Long) serializedValue);
        super.writeToObject(realObject, serializedValue);
      }

      @Override
      public Object readFromObject(Object realObject) throws LisaException {
        Object ob = super.readFromObject(realObject);
        // getTime gives back the same millisecond count, so a value of 1500L written through
        // writeToObject reads back as 1500L; the long is autoboxed into the returned Object.
        if (ob instanceof Date) ob = ((Date)ob).getTime();
        return ob;
      }
    });
  }

  /**
   * The four AMQP exchange type names, as the broker expects them when an exchange is declared.
   */
  @NonNls
  public static final String DECLARE_TYPE_DIRECT = "direct";
  @NonNls
  public static final String DECLARE_TYPE_FANOUT = "fanout";
  @NonNls
  public static final String DECLARE_TYPE_TOPIC = "topic";
  @NonNls
  public static final String DECLARE_TYPE_HEADERS = "headers";

  /**
   * Exchanges that the broker predeclares, one for each named type. These constants hold only the
   * names; no declaration is made here.
   */
  @NonNls
  public static final String DEFAULT_EXCHANGE_DIRECT = "amq.direct";
  @NonNls
  public static final String DEFAULT_EXCHANGE_TOPIC = "amq.topic";
  @NonNls
  public static final String DEFAULT_EXCHANGE_HEADERS = "amq.headers";

  static {
    // This third block runs after MAP_SPEC_BASIC_PROPS exists because it comes later in the file.
    // Both method names are null because AMQP.BasicProperties has neither redelivered nor
    // delivery-tag members; the RabbitMQ client reports these on the delivery Envelope.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecSimplePayload.BooleanSpec(TAG_REDELIVERED,
                                                                       ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.86"),
                                                                       ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.87"),
                                                                       CATEGORY_ENVELOPE), null, null);
    // A long spec with no preset, in the Envelope category, reachable through TAG_DELIVERY_TAG or
    // PROP_DELIVERY_TAG.
    MAP_SPEC_BASIC_PROPS.addTemplate(new SpecSimplePayload.LongSpec(TAG_DELIVERY_TAG,
                                                                    ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.88"),
                                                                    ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants.str.89"),
                                                                    CATEGORY_ENVELOPE), null, null);
  }

}
