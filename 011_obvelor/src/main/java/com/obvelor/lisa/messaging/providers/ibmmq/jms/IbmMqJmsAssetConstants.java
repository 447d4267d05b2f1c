/*
 * Builds a fixed catalogue of property descriptions for MQ JMS connection factories, once, when
 * the class is first initialized. It holds display categories, jar and class locations for reading
 * MQ constants by reflection, and one spec per factory property with its resource-keyed name and
 * description, category, and allowed or default values. Field initializers run first in source
 * order and create the shared specs and the empty base factory map. The static block then
 * registers every template on that base map, and only after the last one derives the queue and
 * topic factory maps from it. Nothing is mutated after initialization; callers just read the
 * public final fields.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

import java.util.Arrays;

/**
 * Every member is static and final, and the private constructor at the bottom stops instances
 * being made. Everything is therefore reached through the class name and built exactly once,
 * during class initialization. If any initializer throws, including a resources.get lookup, Java
 * surfaces it as ExceptionInInitializerError and the class cannot be used afterwards.
 */
public class IbmMqJmsAssetConstants {

    /**
     * Taken from the generic JMS constants rather than looked up under an MQ resource key. The
     * five SSL templates registered near the end of the static block therefore land in the same
     * category value that the generic JMS code uses. SSLCertStores, SSLCipherSuite,
     * SSLFipsRequired, SSLPeerName and SSLResetCount all carry it.
     */
    public static final String CATEGORY_SSL = JmsAssetConstants.CATEGORY_SSL;
    /**
     * Resolved by resources.get when the class initializes, so the text is fixed for the life of
     * the loaded class. It groups the three exit string fields and the three matching Init strings
     * that the static block adds straight after each exit.
     */
    public static final String CATEGORY_EXIT = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.226");
    /**
     * The key ending str.103 is reused further down as the label of WMQ_MSEL_BROKER and of
     * WMQ_SUBSTORE_BROKER. Editing that one resource entry therefore renames this category and
     * relabels both of those option choices together.
     */
    public static final String CATEGORY_BROKER = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.103");
    /**
     * Used only by TemporaryModel, TempQPrefix and TempTopicPrefix, the three templates registered
     * together just before UseConnectionPooling.
     */
    public static final String CATEGORY_TEMP = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.228");
    /**
     * The widest custom category in this class. TransportType, the connection-options mask, CCSID,
     * LocalAddress, ClientID, ClientReconnectOptions, ClientReconnectTimeout, MaxBufferSize,
     * MsgBatchSize, Multicast, PollingInterval, ShareConvAllowed and UseConnectionPooling all
     * carry it. HostName, Port, Channel and QueueManager use Spec.CATEGORY_BASIC instead.
     */
    public static final String CATEGORY_CONN = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.229");

    @NonNls
    public static final String JAR_COMMONSERVICES = "com.ibm.mq.commonservices.jar";
    @NonNls
    public static final String JAR_HEADERS = "com.ibm.mq.headers.jar";
    /**
     * A plain literal like its neighbours. No ReflectionClassSpec in this class pairs with it.
     */
    @NonNls
    public static final String JAR_MQ = "com.ibm.mq.jar";
    /**
     * Within this class only CLASS_SPEC_CMQC names this jar. As a result, every MQCNO_ constant
     * behind the connection-options mask is looked up against this jar, while all other reflected
     * constants point at JAR_MQJMS.
     */
    @NonNls
    public static final String JAR_JMQI = "com.ibm.mq.jmqi.jar";
    /**
     * Paired with five class specs in this class: JmsConstants, CommonConstants, and the plain,
     * queue and topic connection factories. Renaming the value moves all five lookups at once.
     */
    @NonNls
    public static final String JAR_MQJMS = "com.ibm.mqjms.jar";
    /**
     * Kept as a bare file name like the others, with no directory part. The directory travels
     * separately in PATH_TO_JARS.
     */
    @NonNls
    public static final String JAR_JCONNECTOR = "connector.jar";

    /**
     * Listed after a blank line but declared exactly like the other jar constants.
     */
    @NonNls
    public static final String JAR_DHBCORE = "dhbcore.jar";
    /**
     * Passed unchanged as the third argument of every ReflectionClassSpec built here. The string
     * is kept exactly as written; nothing in this class substitutes or expands its leading
     * segment.
     */
    @NonNls
    public static final String PATH_TO_JARS = "IBMMQ_HOME/java/lib";

    /**
     * A compile-time constant int, so any class that reads it has the value inlined when that
     * class is compiled. Changing it needs those readers rebuilt too. Inside this class it feeds
     * only the value spec of FIELD_SPEC_PORT.
     */
    public static final int DEFAULT_PORT = 1414;

    /**
     * The only spec that reads from this class is the AsyncExceptions enum in the static block.
     * Field initializers below can name it only because it is declared above them, since Java
     * rejects a forward reference by simple name in a static field initializer.
     */
    public static final ReflectionClassSpec CLASS_SPEC_JMSCONSTANTS = new ReflectionClassSpec("com.ibm.msg.client.jms.JmsConstants",
        JAR_MQJMS, PATH_TO_JARS);
    /**
     * Source of most reflected option values in this class. TransportType, BrokerVersion,
     * CleanupLevel, ClientReconnectOptions, ClientReconnectTimeout, DirectAuth, FailIfQuiesce,
     * MapNameStyle, MessageRetention, MessageSelection, Multicast, ProviderVersion,
     * ShareConvAllowed, SubscriptionStore and WildcardFormat all name fields on it. It must stay
     * above FIELD_SPEC_TRANSPORTTYPE, which uses it in a field initializer.
     */
    public static final ReflectionClassSpec CLASS_SPEC_COMMMONCONSTANTS = new ReflectionClassSpec(
        "com.ibm.msg.client.wmq.common.CommonConstants", JAR_MQJMS, PATH_TO_JARS);
    /**
     * Paired with JAR_JMQI rather than JAR_MQJMS. It is the class behind every MQCNO_ entry in
     * FIELD_SPEC_CONNECTION_OPTIONS_JMS, including the base MQCNO_NONE value and the values of all
     * eight nested groups.
     */
    public static final ReflectionClassSpec CLASS_SPEC_CMQC = new ReflectionClassSpec("com.ibm.mq.constants.CMQC",
        JAR_JMQI, PATH_TO_JARS);

    /**
     * Four reflected choices, each with a CommonConstants field name and a literal: CLIENT 1,
     * BINDINGS 0, DIRECT_TCPIP 2, DIRECT_HTTP 4. The list is not in numeric order, so the first
     * entry carries 1, not 0. The label key ending str.2 is shared with WMQ_MSEL_CLIENT in
     * MessageSelection. The static block registers this spec last among the basic fields.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_TRANSPORTTYPE = new SpecEnumPayload.IntSpec("TransportType",
        ModuleIbmMq.resources.get("payload.class.ibmmq.transport.type"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.1"),// description
        CATEGORY_CONN,// category
        Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CM_CLIENT",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.2"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.3"),// description
                                                   1),
                      new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CM_BINDINGS",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.4"),// label
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.5"),// description
                        0),
                      new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CM_DIRECT_TCPIP",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.6"),// label
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.7"),// description
                        2),
                      new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CM_DIRECT_HTTP",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.8"),// label
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.9"),// description
                        4)));

    /**
     * An int mask whose base is the reflected MQCNO_NONE with value 0, plus eight nested enum
     * specs that each claim their own bits. Binding uses 1, 256 and 512; ConnTag 2 to 16;
     * HandleSharing 32 to 128; AccountingMQI 4096 and 8192; AccountingQ 16384 and 32768;
     * SocketSharing 65536 and 262144; ChannelDef 524288 and 1048576; Reconnect 16777216 to
     * 67108864. No two groups share a bit, so OR-ing one choice from each loses nothing. For
     * example, FASTPATH 1 | ACCOUNTING_MQI_ENABLED 4096 | RECONNECT 16777216 = 16781313. Six
     * groups take their zero from a FieldValueSpecImpl; Binding and Reconnect take it from
     * reflected constants.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_CONNECTION_OPTIONS_JMS = new SpecIntMaskPayload(
        "MQConnectionOptions",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.10"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.11"),// description
        CATEGORY_CONN,// category
        true,
        new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_NONE",
                                     ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),// label
                                     ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.11"),// description
                                     0),
        new SpecPayload<?>[] {
        new SpecEnumPayload.IntSpec("AccountingMQI",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.34"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.35"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.34"),// label
                                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.35"),// description
                                                 0),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_ACCOUNTING_MQI_ENABLED",
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.34"),// label
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.35"),// description
                4096),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_ACCOUNTING_MQI_DISABLED",
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.36"),// label
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.37"),// description
                8192)),
            true),
        new SpecEnumPayload.IntSpec("AccountingQ",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.38"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.39"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.38"),// label
                                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.39"),// description
                                                 0),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_ACCOUNTING_Q_ENABLED",
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.38"),// label
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.39"),// description
                16384),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_ACCOUNTING_Q_DISABLED",
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.40"),// label
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.41"),// description
                32768)),
            true),
        new SpecEnumPayload.IntSpec("Binding",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.12"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.13"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_STANDARD_BINDING",
                                               ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.12"),// label
                                               ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.13"),// description
                                               0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_FASTPATH_BINDING",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.14"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.15"),// description
                                              1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_SHARED_BINDING",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.30"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.31"),// description
                                              256),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_ISOLATED_BINDING",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.32"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.33"),// description
                                              512)),
            true),
        new SpecEnumPayload.IntSpec("ConnTag",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.16"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.17"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.16"),// label
                                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.17"),// description
                                                 0),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_SERIALIZE_CONN_TAG_Q_MGR",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.16"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.17"),// description
                                              2),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_SERIALIZE_CONN_TAG_QSG",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.18"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.19"),// description
                                              4),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_RESTRICT_CONN_TAG_Q_MGR",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.20"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.21"),// description
                                              8),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_RESTRICT_CONN_TAG_QSG",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.22"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.23"),// description
                                              16)),
            true),
        new SpecEnumPayload.IntSpec("HandleSharing",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.24"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.25"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.24"),// label
                                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.25"),// description
                                                 0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_HANDLE_SHARE_NONE",
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.24"),// label
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.25"),// description
                                         32),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_HANDLE_SHARE_BLOCK",
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.26"),// label
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.27"),// description
                                         64),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_HANDLE_SHARE_NO_BLOCK",
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.28"),// label
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.29"),// description
                                         128)),
            true),
        new SpecEnumPayload.IntSpec("Reconnect",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.50"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.51"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_RECONNECT_AS_DEF",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.50"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.51"),// description
                                                   0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_RECONNECT",
                                      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.52"),// label
                                      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.53"),// description
                                      16777216),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_RECONNECT_DISABLED",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.54"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.55"),// description
                                              33554432),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_RECONNECT_Q_MGR",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.56"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.57"),// description
                                              67108864)),
            true),
        new SpecEnumPayload.IntSpec("SocketSharing",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.42"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.43"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.42"),// label
                                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.43"),// description
                                                 0),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_NO_CONV_SHARING",
                                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.42"),// label
                                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.43"),// description
                                            65536),
              new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_ALL_CONVS_SHARE",
                                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.44"),// label
                                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.45"),// description
                                            262144)),
            true),
        new SpecEnumPayload.IntSpec("ChannelDef",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.46"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.47"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.46"),// label
                                                 ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.47"),// description
                                                 0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_CD_FOR_OUTPUT_ONLY",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.46"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.47"),// description
                                              524288),
                          new ReflectionFieldValueSpec(CLASS_SPEC_CMQC, "MQCNO_USE_CD_SELECTION",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.48"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.49"),// description
                                              1048576)),
            true)
        });

    /**
     * The shortest SpecStringPayload form used here. It gives only a property name, a name key, a
     * description key and a category, with no value spec. It is the first template the static
     * block adds to the base factory map.
     */
    public static final SpecStringPayload FIELD_SPEC_HOSTNAME = new SpecStringPayload("HostName",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.122"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.123"),// description
        Spec.CATEGORY_BASIC);

    /**
     * The only basic field with a default. Its FieldValueSpecImpl carries DEFAULT_PORT, so 1414
     * unless that constant changes. The label key ending str.58 also labels the defaults of
     * ClientReconnectTimeout, PubAckInterval, SparseSubscriptions, SSLResetCount and
     * TargetClientMatching, and the AS_DEF choice of ClientReconnectOptions. Editing that one
     * resource text relabels all seven.
     */
    public static final SpecSimplePayload.IntSpec FIELD_SPEC_PORT = new SpecSimplePayload.IntSpec("Port",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.124"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.125"),
        Spec.CATEGORY_BASIC,
        new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                               ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.126"),// description
                               DEFAULT_PORT));

    /**
     * Uses the long constructor form, which names StringPayload as the payload class, passes an
     * explicit null field value and sets DisplayType.FIELD. QueueManager below has exactly the
     * same shape. ProviderVersion uses the same form but supplies a reflected default in place of
     * null.
     */
    public static final SpecStringPayload FIELD_SPEC_CHANNEL = new SpecStringPayload("Channel",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.127"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.128"),// description
        Spec.CATEGORY_BASIC,// category
        true,
        StringPayload.class,// default payload
        null,// default field value
        SpecStringPayload.DisplayType.FIELD);

    /**
     * Shaped identically to FIELD_SPEC_CHANNEL, including the true flag and the null field value.
     * Keeping the two in step means the four basic connection fields differ only in the defaults
     * they supply.
     */
    public static final SpecStringPayload FIELD_SPEC_QUEUEMANAGER = new SpecStringPayload("QueueManager",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.129"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.130"),// description
        Spec.CATEGORY_BASIC,// category
        true,
        StringPayload.class,// default payload
        null,// default field value
        SpecStringPayload.DisplayType.FIELD);

    /**
     * A bare int spec with no value spec, unlike Port. It carries CATEGORY_CONN, yet the static
     * block registers it among the basic fields, between QueueManager and TransportType.
     */
    public static final SpecSimplePayload.IntSpec FIELD_SPEC_CCSID = new SpecSimplePayload.IntSpec("CCSID",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.131"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.132"),// description
        CATEGORY_CONN);

    /**
     * Held as a public field rather than built inline, so the instance the static block registers
     * is the same one other classes can reach by name. ReceiveExitInit is registered immediately
     * after it.
     */
    public static final SpecStringPayload FIELD_SPEC_RECEIVEEXIT = new SpecStringPayload("ReceiveExit",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.133"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.134"),// description
        CATEGORY_EXIT);

    /**
     * Follows the same pattern as the receive exit: it is a public field registered in the static
     * block, with SecurityExitInit added right after it.
     */
    public static final SpecStringPayload FIELD_SPEC_SECURITYEXIT = new SpecStringPayload("SecurityExit",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.135"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.136"),// description
        CATEGORY_EXIT);

    /**
     * The third exit field. The static block adds it between SendCheckCount and SendExitInit,
     * which keeps the block's alphabetical order.
     */
    public static final SpecStringPayload FIELD_SPEC_SENDEXIT = new SpecStringPayload("SendExit",
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.137"),// name
        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.138"),// description
        CATEGORY_EXIT);


    /**
     * Must be declared before MAP_SPEC_CONNECTIONFACTORY, because that map's initializer names it.
     * Java's forward-reference rule for static field initializers turns any reordering into a
     * compile error.
     */
    public static final ReflectionClassSpec CLASS_SPEC_CONNECTIONFACTORY = new ReflectionClassSpec("com.ibm.mq.jms.MQConnectionFactory",
        JAR_MQJMS, PATH_TO_JARS);

    /**
     * Built with its own name key, description key, basic category and class spec, but no
     * templates. The static block supplies every template afterwards, so anything this class's
     * initializers read from the map before that block runs would not yet include them.
     */
    public static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY =
            new SpecObjectSetterMap("MQConnectionFactory",
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.222"),// name
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.223"),// description
                Spec.CATEGORY_BASIC,// category
                CLASS_SPEC_CONNECTIONFACTORY);


    /**
     * A blank final, so Java requires it to be assigned exactly once, and that assignment happens
     * inside the static block. Declaring it without an initializer lets the block assign it after
     * all base templates are in place.
     */
    public static final ReflectionClassSpec CLASS_SPEC_QUEUECONNECTIONFACTORY;
    /**
     * Also a blank final, assigned in the static block from the finished base map. A second
     * assignment, or a path that skips the assignment, fails compilation.
     */
    public static final SpecObjectSetterMap MAP_SPEC_QUEUECONNECTIONFACTORY;

    /**
     * Mirrors the queue factory's class spec. It is a blank final that the static block fills in
     * once it has finished the base map.
     */
    public static final ReflectionClassSpec CLASS_SPEC_TOPICCONNECTIONFACTORY;
    /**
     * Like the queue map, it is assigned exactly once at the end of the static block and depends
     * on MAP_SPEC_CONNECTIONFACTORY already holding every template.
     */
    public static final SpecObjectSetterMap MAP_SPEC_TOPICCONNECTIONFACTORY;

    static {
        // Basic
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_HOSTNAME);
        // Static initializers run in source order, so this block runs after every field
        // initializer above. All FIELD_SPEC_ instances, the class specs and the base map already
        // exist when these addTemplate calls execute.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_PORT);
        // Registers the shared Channel instance, so the map and any external reader of
        // FIELD_SPEC_CHANNEL see the same spec object.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_CHANNEL);
        // QueueManager goes in after Channel. Both use the long constructor form with a null field
        // value.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_QUEUEMANAGER);
        // The Basic comment above describes registration order, not category. CCSID, and
        // TransportType on the next line, both carry CATEGORY_CONN rather than
        // Spec.CATEGORY_BASIC.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_CCSID);
        // The last of the six shared basic specs. LocalAddress follows as the first inline
        // template.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_TRANSPORTTYPE);
        //
        // Advanced
        //
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("LocalAddress",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.139"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.140"),// description
            CATEGORY_CONN));

        //AccountingQ, AccountingMQI
        //Binding
        //ConnTag
        //Reconnect
        //HandleSharing
        //SocketSharing
        //ChannelDef
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_CONNECTION_OPTIONS_JMS);

        // From this template on, property names follow case-insensitive alphabetical order through
        // to WildcardFormat, so ConnectionNameList sorts before ConnTag. It is the only spec here
        // built on CLASS_SPEC_JMSCONSTANTS, with two choices: ALL carries -1 and CONNECTIONBROKEN
        // carries 1. Its name and description keys use the payload.class and payload.desc pattern
        // rather than the numbered keys.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("AsyncExceptions",
            ModuleIbmMq.resources.get("payload.class.ibmmq.async.exceptions"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.async.exceptions"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_JMSCONSTANTS, "ASYNC_EXCEPTIONS_ALL",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.62"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.63"),// description
                                                   -1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_JMSCONSTANTS, "ASYNC_EXCEPTIONS_CONNECTIONBROKEN",
                                      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.60"),// label
                                      ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.61"),// description
                                      1))));
        // The first of five broker string templates. Each passes a FieldValueSpecImpl whose label
        // and description both come from the key ending str.227, with a literal empty string as
        // the value. Every call builds its own FieldValueSpecImpl instance, even though the
        // arguments are identical across the five.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("BrokerCCSubQueue",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.141"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.142"),// description
            CATEGORY_BROKER,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// description
                                   "")));
        // Same construction as the template above, with only the property name and its name and
        // description keys differing. It sits in CATEGORY_BROKER like its neighbours.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("BrokerControlQueue",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.143"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.144"),// description
            CATEGORY_BROKER,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// description
                                   "")));
        // The third broker queue entry. It shares the str.227 label and description keys, so a
        // change to that resource text shows up on every broker queue default and on
        // TemporaryModel.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("BrokerPubQueue",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.145"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.146"),// description
            CATEGORY_BROKER,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// description
                                   "")));
        // Despite naming a queue manager, it is built exactly like the broker queue entries around
        // it, with an empty-string value and str.227 text.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("BrokerQueueManager",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.147"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.148"),// description
            CATEGORY_BROKER,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// description
                                   "")));
        // The last string template in the broker group. BrokerVersion follows as the group's only
        // enum.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("BrokerSubQueue",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.149"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.150"),// description
            CATEGORY_BROKER,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// description
                                   "")));
        // Three reflected choices: UNSPECIFIED -1, V1 0 and V2 1. The label key ending str.66 is
        // reused for the default of ProviderVersion, so editing that text changes both places.
        // Like the other broker templates it carries CATEGORY_BROKER.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("BrokerVersion",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.64"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.65"),// description
            CATEGORY_BROKER,
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_BROKER_UNSPECIFIED",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.66"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.67"),// description
                                                   -1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_BROKER_V1",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.68"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.69"),// description
                                              0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_BROKER_V2",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.70"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.71"),// description
                                              1))));
        // The only long-typed template in this class. Every other numeric property uses
        // SpecSimplePayload.IntSpec. No value spec is given.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.LongSpec("CleanupInterval",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.151"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.152"),// description
            Spec.CATEGORY_ADVANCED));
        // Six reflected choices, not in numeric order: SAFE 1 first, then NONE 0, STRONG 2, FORCE
        // 3, NONDUR 4, and finally AS_PROPERTY -1. Code that walks this list gets that order, not
        // ascending values.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("CleanupLevel",
            ModuleIbmMq.resources.get("payload.class.ibmmq.cleanup.level"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.cleanup.level"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLEANUP_SAFE",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.76"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.77"),// description
                                                   1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLEANUP_NONE",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.75"),// description
                                              0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLEANUP_STRONG",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.78"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.79"),// description
                                              2),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLEANUP_FORCE",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.80"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.81"),// description
                                              3),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLEANUP_NONDUR",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.82"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.83"),// description
                                              4),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLEANUP_AS_PROPERTY",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.84"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.85"),// description
                                              -1))));
        // A plain string in CATEGORY_CONN with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("ClientID",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.153"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.154"),// description
            CATEGORY_CONN));
        // Carries the same four literals as the Reconnect group inside the connection-options
        // mask: 0, 16777216, 67108864 and 33554432. Here they are read from CommonConstants
        // instead of CMQC, and Q_MGR is listed before DISABLED. AS_DEF is labelled with the shared
        // str.58 key, and DISABLED with str.91, the key also used for FIQ_NO, MRET_NO and
        // RTT_MULTICAST_DISABLED.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("ClientReconnectOptions",
            ModuleIbmMq.resources.get("payload.class.ibmmq.reconnection.options"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.reconnection.options"),// description
            CATEGORY_CONN,
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLIENT_RECONNECT_AS_DEF",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.86"),// description
                                                   0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLIENT_RECONNECT",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.87"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.88"),// description
                                              16777216),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLIENT_RECONNECT_Q_MGR",
                                     ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.89"),// label
                                     ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.90"),// description
                                     67108864),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLIENT_RECONNECT_DISABLED",
                                     ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.91"),// label
                                     ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.92"),// description
                                     33554432))));
        // An int whose default comes from a reflected CommonConstants field, recorded here with
        // the literal 1800. Its label key ending str.58 is the one shared with Port and the other
        // default labels.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("ClientReconnectTimeout",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.155"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.156"),// description
            CATEGORY_CONN,
            new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_CLIENT_RECONNECT_TIMEOUT_DEFAULT",
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.157"),// description
                                         1800)));
        // A free-form string in the advanced category, with no default and no parsing in this
        // class.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("ConnectionNameList",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.158"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.159"),// description
            Spec.CATEGORY_ADVANCED));
                  // A top-level byte-array property edited through a hex field. It is distinct
                  // from the ConnTag group nested inside the connection-options mask, which holds
                  // int values 2 to 16. The two share a property name but use different name and
                  // description keys.
                  MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecBytesPayload("ConnTag",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.160"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.161"),// description
            Spec.CATEGORY_ADVANCED,// category
            SpecBytesPayload.DisplayType.HEXFIELD));
        // A plain advanced string with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("Description",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.162"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.163"),// description
            Spec.CATEGORY_ADVANCED));
        // Two reflected choices: BASIC 0 and CERTIFICATE 1. The name and description keys follow
        // the payload.class and payload.desc pattern.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("DirectAuth",
            ModuleIbmMq.resources.get("payload.class.ibmmq.direct.auth"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.direct.auth"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "RTT_DIRECT_AUTH_BASIC",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.93"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.94"),// description
                                                   0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "RTT_DIRECT_AUTH_CERTIFICATE",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.95"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.96"),// description
                                              1))));
        // YES 1 is listed before NO 0. The label keys ending str.97 and str.91 are the ones also
        // used by MessageRetention and Multicast, so those yes and no labels change together.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("FailIfQuiesce",
            ModuleIbmMq.resources.get("payload.class.ibmmq.fail.if.quiesce"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.fail.if.quiesce"),// description
            Spec.CATEGORY_ADVANCED, // Category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_FIQ_YES",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.97"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.98"),// description
                                                   1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_FIQ_NO",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.91"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.99"),// description
                                              0))));
        // The only boolean whose default is a reflected constant. It reads
        // WMQ_MAP_NAME_STYLE_STANDARD, recorded here with the literal true. SparseSubscriptions
        // and TargetClientMatching use FieldValueSpecImpl defaults, and SSLFipsRequired,
        // SyncpointAllGets and UseConnectionPooling have none.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("MapNameStyle",
            ModuleIbmMq.resources.get("payload.class.ibmmq.map.naming.style"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.164"),// description
            Spec.CATEGORY_ADVANCED,
            new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_MAP_NAME_STYLE_STANDARD",
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.165"),// label
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.166"),// description
                                         true)));
        // An int in CATEGORY_CONN with no default, grouped by category with MsgBatchSize and
        // PollingInterval.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("MaxBufferSize",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.167"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.168"),// description
            CATEGORY_CONN));
        // Two choices, YES 1 and NO 0, using the shared str.97 and str.91 labels. It is the only
        // top-level enum in the static block that passes an explicit trailing false; the nested
        // mask groups each pass true.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("MessageRetention",
            ModuleIbmMq.resources.get("payload.class.ibmmq.message.retention"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.message.retention"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_MRET_YES",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.97"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.100"),// description
                                                   1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_MRET_NO",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.91"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.101"),// description
                                              0)), false));
        // CLIENT 0 reuses the str.2 label from TransportType's CLIENT choice. BROKER 1 reuses
        // str.103, the same key that yields CATEGORY_BROKER.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("MessageSelection",
            ModuleIbmMq.resources.get("payload.class.ibmmq.message.selection"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.message.selection"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_MSEL_CLIENT",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.2"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.102"),// description
                                                   0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_MSEL_BROKER",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.103"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.104"),// description
                                              1))));
        // A plain int in CATEGORY_CONN with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("MsgBatchSize",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.169"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.170"),// description
            CATEGORY_CONN));
        // Four reflected choices in list order DISABLED 0, ENABLED 7, NOT_RELIABLE 3 and RELIABLE
        // 5, so the list is not in numeric order. The first two reuse the shared str.91 and str.97
        // labels, while the last two use keys found nowhere else in this class.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("Multicast",
            ModuleIbmMq.resources.get("payload.class.ibmmq.multicast"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.multicast"),// description
            CATEGORY_CONN,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "RTT_MULTICAST_DISABLED",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.91"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.105"),// description
                                                   0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "RTT_MULTICAST_ENABLED",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.97"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.106"),// description
                                              7),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "RTT_MULTICAST_NOT_RELIABLE",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.224"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.107"),// description
                                              3),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "RTT_MULTICAST_RELIABLE",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.225"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.108"),// description
                                              5))));
        // A plain int in CATEGORY_CONN with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("PollingInterval",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.171"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.172"),// description
            CATEGORY_CONN));
        // Uses the long string constructor like Channel, but with a reflected default.
        // WMQ_PROVIDER_VERSION_DEFAULT is recorded with the literal "unspecified" and labelled
        // with str.66, the key shared with BrokerVersion's UNSPECIFIED choice.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("ProviderVersion",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.173"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.174"),// description
            Spec.CATEGORY_ADVANCED,// category
            true,
            StringPayload.class,// default payload
            new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_PROVIDER_VERSION_DEFAULT",
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.66"),// label
                                         ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.175"),// description
                                         "unspecified"),
            SpecStringPayload.DisplayType.FIELD));
        // A plain advanced string. It pairs by name with ProxyPort on the next template.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("ProxyHostName",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.176"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.177"),// description
            Spec.CATEGORY_ADVANCED));
        // An int with no default, in contrast to Port, which defaults to DEFAULT_PORT.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("ProxyPort",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.178"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.179"),// description
            Spec.CATEGORY_ADVANCED));
        // Its default 25 comes from a FieldValueSpecImpl literal, not from a reflected constant.
        // It uses the shared str.58 label.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("PubAckInterval",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.180"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.181"),// description
            Spec.CATEGORY_ADVANCED,// category
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.182"),// description
                                   25)));
        // Registers the shared FIELD_SPEC_RECEIVEEXIT instance. The inline ReceiveExitInit
        // template follows it in CATEGORY_EXIT.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_RECEIVEEXIT);
        // Built inline rather than held in a field, so this instance is reachable only through the
        // map.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("ReceiveExitInit",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.183"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.184"),// description
            CATEGORY_EXIT));
        // A plain advanced int with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("RescanInterval",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.185"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.186"),// description
            Spec.CATEGORY_ADVANCED));
        // Second shared exit field. Its Init counterpart follows immediately.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_SECURITYEXIT);
        // An inline CATEGORY_EXIT string, shaped like ReceiveExitInit.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SecurityExitInit",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.187"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.188"),// description
            CATEGORY_EXIT));
        // A plain advanced int with no default. It sits between the security and send exit pairs
        // because of alphabetical order.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("SendCheckCount",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.189"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.190"),// description
            Spec.CATEGORY_ADVANCED));
        // The last shared exit field to be registered.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_SENDEXIT);
        // The last CATEGORY_EXIT template. All six exit-related templates use that category.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SendExitInit",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.191"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.192"),// description
            CATEGORY_EXIT));
        // YES 1 is listed before NO 0. Its labels use keys ending str.109 and str.111 rather than
        // the str.97 and str.91 pair shared by FailIfQuiesce, MessageRetention and Multicast.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("ShareConvAllowed",
            ModuleIbmMq.resources.get("payload.class.ibmmq.conv.sharing"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.conv.sharing"),// description
            CATEGORY_CONN,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_SHARE_CONV_ALLOWED_YES",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.109"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.110"),// description
                                                   1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_SHARE_CONV_ALLOWED_NO",
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.111"),// label
                                              ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.112"),// description
                                              0))));
        // A boolean with a FieldValueSpecImpl default of false and the shared str.58 label.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SparseSubscriptions",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.193"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.194"),// description
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.195"),// description
                                   false)));
        // The first of five consecutive CATEGORY_SSL templates, all registered here on the base
        // map and so inherited by the queue and topic maps.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLCertStores",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.196"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.197"),// description
            CATEGORY_SSL));
        // A plain SSL string with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLCipherSuite",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.198"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.199"),// description
            CATEGORY_SSL));
        // An SSL boolean with no default value spec, unlike SparseSubscriptions and
        // TargetClientMatching.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SSLFipsRequired",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.200"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.201"),// description
            CATEGORY_SSL));
        // A plain SSL string with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLPeerName",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.202"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.203"),// description
            CATEGORY_SSL));
        // The only SSL template with a default: a FieldValueSpecImpl of 0 under the shared str.58
        // label.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("SSLResetCount",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.204"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.205"),// description
            CATEGORY_SSL,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.206"),// description
                  0)));
        // A plain advanced int with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("StatusRefreshInterval",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.207"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.208"),// description
            Spec.CATEGORY_ADVANCED));
        // Three reflected choices: BROKER 1 first, then QUEUE 0 and MIGRATE 2. BROKER's label
        // reuses str.103, the key behind CATEGORY_BROKER.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("SubscriptionStore",
            ModuleIbmMq.resources.get("payload.class.ibmmq.subscription.store"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.subscription.store"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_SUBSTORE_BROKER",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.103"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.117"),// description
                                                   1),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_SUBSTORE_QUEUE",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.115"),// label
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.116"),// description
                                                0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_SUBSTORE_MIGRATE",
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.113"),// label
                                                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.114"),// description
                                                2))));
        // A plain advanced boolean with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SyncpointAllGets",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.209"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.210"),// description
            Spec.CATEGORY_ADVANCED));
        // A boolean whose FieldValueSpecImpl default is true. Together with SparseSubscriptions it
        // is one of the two booleans with literal defaults.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("TargetClientMatching",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.211"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.212"),// description
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.58"),// label
                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.213"),// description
                                   true)));
        // The only CATEGORY_TEMP template with a default. It uses the same str.227 label,
        // description and empty-string value as the broker queue templates.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("TemporaryModel",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.214"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.215"),// description
        CATEGORY_TEMP,
        new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// label
                               ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.227"),// description
                               "")));
        // A plain CATEGORY_TEMP string with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("TempQPrefix",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.216"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.217"),// description
        CATEGORY_TEMP));
        // A plain CATEGORY_TEMP string with no default, the last of the temp group.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("TempTopicPrefix",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.218"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.219"),// description
        CATEGORY_TEMP));
        // A plain CATEGORY_CONN boolean with no default.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("UseConnectionPooling",
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.220"),// name
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.221"),// description
        CATEGORY_CONN));
        // The last template added to the base map. It offers TOPIC_ONLY 0 and CHAR_ONLY 1. Any new
        // property meant for the queue and topic factories must be added before the derived maps
        // are built below.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecEnumPayload.IntSpec("WildcardFormat",
            ModuleIbmMq.resources.get("payload.class.ibmmq.wildcard.format"),// name
            ModuleIbmMq.resources.get("payload.desc.ibmmq.wildcard.format"),// description
            Spec.CATEGORY_ADVANCED,// category
            Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_WILDCARD_TOPIC_ONLY",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.118"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.119"),// description
                                                   0),
                          new ReflectionFieldValueSpec(CLASS_SPEC_COMMMONCONSTANTS, "WMQ_WILDCARD_CHAR_ONLY",
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.120"),// label
                                                   ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.121"),// description
                                                   1))));

        // Queue and topic factories are built on the completed base factory map
        CLASS_SPEC_QUEUECONNECTIONFACTORY = new ReflectionClassSpec("com.ibm.mq.jms.MQQueueConnectionFactory",
            JAR_MQJMS, PATH_TO_JARS);
        // Uses the three-argument constructor, which takes the class spec and the base map but no
        // name, description or category keys of its own. It runs only after the base map holds
        // every template above.
        MAP_SPEC_QUEUECONNECTIONFACTORY =
                new SpecObjectSetterMap("MQQueueConnectionFactory", CLASS_SPEC_QUEUECONNECTIONFACTORY,
                    MAP_SPEC_CONNECTIONFACTORY);

        // Mirrors the queue class spec: a class name, JAR_MQJMS and PATH_TO_JARS, assigned here to
        // satisfy the blank final.
        CLASS_SPEC_TOPICCONNECTIONFACTORY = new ReflectionClassSpec("com.ibm.mq.jms.MQTopicConnectionFactory",
            JAR_MQJMS, PATH_TO_JARS);
        // Built exactly like the queue map from the same MAP_SPEC_CONNECTIONFACTORY instance, so
        // both derived maps start from an identical base.
        MAP_SPEC_TOPICCONNECTIONFACTORY =
                new SpecObjectSetterMap("MQTopicConnectionFactory", CLASS_SPEC_TOPICCONNECTIONFACTORY,
                    MAP_SPEC_CONNECTIONFACTORY);
    }

    /**
     * Private and empty, so the class cannot be instantiated from outside and every use goes
     * through its static fields.
     */
    private IbmMqJmsAssetConstants() {}
}
