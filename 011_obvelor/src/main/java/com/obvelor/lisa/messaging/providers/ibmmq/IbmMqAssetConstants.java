/*
 * Defines the IBM MQ provider's setting specs and keeps two per-thread flags. Static fields build
 * spec objects for each editable setting, giving its tag, resource-bundle label and description,
 * category, default and allowed choices. The static block then fills MAP_SPEC_MQENVIRONMENT with
 * one template per com.ibm.mq.MQC property, and it reuses the public SPEC_FIELD_* specs for the
 * basic connection fields. Field initializers run in textual order before that block, so every
 * spec it uses already exists. Separately, an action type and an async flag live in ThreadLocals,
 * so set and query calls must happen on the same thread.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecKeyConstantMap;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Has only static members, and the private constructor blocks instances. Loading the class runs
 * every ModuleIbmMq.resources.get call in the field initializers and the static block. The first
 * reference to any constant here therefore depends on those resource lookups working.
 */
public class IbmMqAssetConstants
{
    /**
     * Fully qualified names of IBM MQ client classes, kept as plain strings. Comparing against
     * them does not need the classes themselves.
     */
    @NonNls
    public static final String TYPE_MQQUEUEMANAGER = "com.ibm.mq.MQQueueManager";
    @NonNls
    public static final String TYPE_MQQUEUE = "com.ibm.mq.MQQueue";
    @NonNls
    public static final String TYPE_MQMESSAGE = "com.ibm.mq.MQMessage";
    /**
     * TAG_MQENVIRONMENT is the key of the map spec built below. Neither it nor TAG_ENVIRONMENT is
     * a member of OMIT_ENVIRONMENT_KEYS.
     */
    @NonNls
    public static final String TAG_MQENVIRONMENT = "MqEnvironment";
    @NonNls
    public static final String TAG_ENVIRONMENT = "Environment";
    /**
     * Host, port, channel, username, password and transport tags each serve as the key of the
     * matching SPEC_FIELD_* spec and as an entry in OMIT_ENVIRONMENT_KEYS. Renaming one changes
     * both uses at once.
     */
    @NonNls
    public static final String TAG_HOST = "Host";
    @NonNls
    public static final String TAG_PORT = "Port";
    @NonNls
    public static final String TAG_CHANNEL = "Channel";
    @NonNls
    public static final String TAG_USERNAME = "Username";
    @NonNls
    public static final String TAG_PASSWORD = "Password";
    @NonNls
    public static final String TAG_TRANSPORT = "Transport";
    /**
     * Holds the same text as the key given to the CCSID_PROPERTY spec in the static block. That
     * spec writes the literal rather than this constant, so a change to the key has to be made in
     * both places to keep them equal.
     */
    @NonNls
    public static final String TAG_CCSID = "Ccsid";
    
    /**
     * These three tags are the keys of the sendExit, receiveExit and securityExit object specs in
     * the static block. The channel-level exit specs use their MQC property names as keys instead.
     */
    @NonNls
    public static final String TAG_SENDEXIT = "SendExit";
    @NonNls
    public static final String TAG_RECEIVE_EXIT = "ReceiveExit";
    @NonNls
    public static final String TAG_SECURITYEXIT = "SecurityExit";
    
    /**
     * Holds the ten tags from TAG_HOST through TAG_SECURITYEXIT. Because it is a HashSet, contains
     * checks take constant time and iteration order does not follow the listing.
     * TAG_MQENVIRONMENT, TAG_ENVIRONMENT and TAG_OPTIONS are not members.
     */
    public static final Set<String> OMIT_ENVIRONMENT_KEYS = new HashSet<>(Arrays.asList(TAG_HOST, TAG_PORT,
            TAG_CHANNEL, TAG_USERNAME, TAG_PASSWORD, TAG_TRANSPORT, TAG_CCSID, TAG_SENDEXIT, TAG_RECEIVE_EXIT, TAG_SECURITYEXIT));

    /**
     * Passed together with the MQC class name into CLASS_SPEC_MQC. That spec is therefore the
     * single place that names the jar and its directory.
     */
    @NonNls
    public static final String JAR_IBMMQ = "com.ibm.mq.jar";
    @NonNls
    public static final String PATH_TO_JARS = "MQ_HOME/java/lib/";
    /**
     * Category labels for the advanced specs. CATEGORY_SSL is fixed text, while CATEGORY_EXIT and
     * CATEGORY_CONN are read from the module's resource bundle when the class loads, so their text
     * depends on that bundle.
     */
    public static final String CATEGORY_SSL = "SSL";
    public static final String CATEGORY_EXIT = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.226");
    public static final String CATEGORY_CONN = ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.229");

    /**
     * Names com.ibm.mq.MQC by string, along with jar and directory, rather than by a class
     * literal. Every ReflectionFieldValueSpec and addTemplate call in this file refers to MQC
     * fields through this one spec object.
     */
    public static final ReflectionClassSpec CLASS_SPEC_MQC = new ReflectionClassSpec(
            "com.ibm.mq.MQC", JAR_IBMMQ, PATH_TO_JARS);

    /**
     * Built from only its tag, resource label, description and the basic category. All of its
     * templates are added by the static block further down, which runs after every field
     * initializer above it.
     */
    public static final SpecKeyConstantMap MAP_SPEC_MQENVIRONMENT =
            new SpecKeyConstantMap(
                    TAG_MQENVIRONMENT,
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.0"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.1"),
                    Spec.CATEGORY_BASIC
            );

    /**
     * Offers three transport choices. Each choice names an MQC TRANSPORT_* field, two
     * resource-bundle labels and a plain display string. The first choice's label uses the same
     * def.str.10 key that labels the port and sharing-conversations defaults, so those show
     * identical text. The tag is shared with OMIT_ENVIRONMENT_KEYS.
     */
    public static final SpecEnumPayload.StringSpec SPEC_FIELD_TRANSPORT = new SpecEnumPayload.StringSpec(TAG_TRANSPORT,
            ModuleIbmMq.resources.get("payload.class.ibmmq.transport.type"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.1"),
            CATEGORY_CONN,
            Arrays.asList(
                    new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "TRANSPORT_MQSERIES",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.140"), "MQSeries"),
                    new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "TRANSPORT_MQSERIES_CLIENT",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.2"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.3"), "MQSeries Client"),
                    new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "TRANSPORT_MQSERIES_BINDINGS",
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.4"),
                            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.5"), "MQSeries Bindings")
            ));

    /**
     * Free-text host spec in the basic category with no default value. The static block reuses it
     * for the HOST_NAME_PROPERTY template.
     */
    public static final SpecStringPayload SPEC_FIELD_HOSTNAME = new SpecStringPayload(
            TAG_HOST,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.2"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.3"),
            Spec.CATEGORY_BASIC
    );

    /**
     * Integer port spec whose default value is 1414. Both labels of that default come from the
     * def.str.10 resource key, which also labels the first transport choice.
     */
    public static final SpecSimplePayload.IntSpec SPEC_FIELD_PORT = new SpecSimplePayload.IntSpec(TAG_PORT,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.124"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.4"),
            Spec.CATEGORY_BASIC,
            new FieldValueSpecImpl(
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                    1414
            )
    );

    /**
     * Free-text channel spec with no default. The CHANNEL_PROPERTY template reuses it.
     */
    public static final SpecStringPayload SPEC_FIELD_CHANNEL = new SpecStringPayload(TAG_CHANNEL,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.127"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.5"),
            Spec.CATEGORY_BASIC
    );

    /**
     * Free-text user name spec, reused by the USER_ID_PROPERTY template.
     */
    public static final SpecStringPayload SPEC_FIELD_USERNAME = new SpecStringPayload(TAG_USERNAME,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.6"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.7"),
            Spec.CATEGORY_BASIC);

    /**
     * The only SpecPasswordPayload in this file; every other text setting uses SpecStringPayload.
     * It is reused by the PASSWORD_PROPERTY template.
     */
    public static final SpecPasswordPayload SPEC_FIELD_PASSWORD = new SpecPasswordPayload(TAG_PASSWORD,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.8"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.9"),
            Spec.CATEGORY_BASIC);

    /**
     * Key of the open-options mask spec below. It is not a member of OMIT_ENVIRONMENT_KEYS.
     */
    @NonNls
    public static final String TAG_OPTIONS = "Options";

    /**
     * Exposed as public ints and also passed into the mask spec below. The
     * MQOO_SET_IDENTITY_CONTEXT (1024, 0x400) and MQOO_SET_ALL_CONTEXT (2048, 0x800) entries
     * therefore always carry these exact numbers.
     */
    public static final int MQOO_SET_IDENTITY_CONTEXT = 1024;

    public static final int MQOO_SET_ALL_CONTEXT = 2048;
    
    /**
     * The default 0x00002000 equals the MQOO_FAIL_IF_QUIESCING entry's value. Entries are either
     * single values or choice lists: MQOO_INPUT 0/1/2/4/8, MQOO_BIND 0/0x4000/0x8000/0x400000 and
     * MQOO_READ_AHEAD 0/0x80000/0x100000. Every nonzero value across all entries is a distinct
     * bit, so OR-ing one pick per entry never collides. For example, 0x1 | 0x10 | 0x2000 = 0x2011
     * = 8209. A new entry must use an unused bit.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_OPEN_OPTIONS = new SpecIntMaskPayload(
            TAG_OPTIONS,
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.92"),
            ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.93"),
            Spec.CATEGORY_ADVANCED,
            false,
            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.94"),
                    0x00002000),
            new SpecEnumPayload.IntSpec("MQOO_INPUT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.95"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.96"),
                    Spec.CATEGORY_ADVANCED, Arrays.asList(
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.97"), Spec.CATEGORY_ADVANCED, 0x00000000),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.98"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.99"), Spec.CATEGORY_ADVANCED, 0x00000001),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.100"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.101"), Spec.CATEGORY_ADVANCED, 0x00000002),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.102"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.103"), Spec.CATEGORY_ADVANCED, 0x00000004),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.104"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.105"), Spec.CATEGORY_ADVANCED, 0x00000008)
                    )),
            new SpecEnumPayload.IntSpec("MQOO_OUTPUT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.106"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.107"),
                    Spec.CATEGORY_ADVANCED, 0x00000010),
            new SpecEnumPayload.IntSpec("MQOO_INQUIRE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.108"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.109"),
                    Spec.CATEGORY_ADVANCED, 0x00000020),
            new SpecEnumPayload.IntSpec("MQOO_SET_IDENTITY_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.110"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.111"),
                    Spec.CATEGORY_ADVANCED, MQOO_SET_IDENTITY_CONTEXT),
            new SpecEnumPayload.IntSpec("MQOO_SET_ALL_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.112"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.113"),
                    Spec.CATEGORY_ADVANCED, MQOO_SET_ALL_CONTEXT),
            new SpecEnumPayload.IntSpec("MQOO_ALTERNATE_USER_AUTHORITY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.114"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.115"),
                    Spec.CATEGORY_ADVANCED, 0x00001000),
            new SpecEnumPayload.IntSpec("MQOO_FAIL_IF_QUIESCING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.116"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.117"),
                    Spec.CATEGORY_ADVANCED, 0x00002000),
            new SpecEnumPayload.IntSpec("MQOO_BIND", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.118"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.119"),
                    Spec.CATEGORY_ADVANCED, Arrays.asList(
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.120"), Spec.CATEGORY_ADVANCED, 0x00000000),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.121"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.122"), Spec.CATEGORY_ADVANCED, 0x00004000),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.123"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.124"), Spec.CATEGORY_ADVANCED, 0x00008000),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.125"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.126"), Spec.CATEGORY_ADVANCED, 0x00400000)
                    )),
            new SpecEnumPayload.IntSpec("MQOO_CO_OP", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.127"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.128"),
                    Spec.CATEGORY_ADVANCED, 0x00020000),
            new SpecEnumPayload.IntSpec("MQOO_RESOLVE_LOCAL", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.129"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.130"),
                    Spec.CATEGORY_ADVANCED, 0x00040000),
            new SpecEnumPayload.IntSpec("MQOO_NO_MULTICAST", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.131"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.132"),
                    Spec.CATEGORY_ADVANCED, 0x00200000),
            new SpecEnumPayload.IntSpec("MQOO_READ_AHEAD", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.133"),
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.134"),
                    Spec.CATEGORY_ADVANCED, Arrays.asList(
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.135"), Spec.CATEGORY_ADVANCED, 0x00000000),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.136"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.137"), Spec.CATEGORY_ADVANCED, 0x00080000),
                            new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.138"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.139"), Spec.CATEGORY_ADVANCED, 0x00100000))
                    )
    );



    /**
     * Runs after all the static field initializers above, in textual order, so CLASS_SPEC_MQC and
     * the SPEC_FIELD_* specs are already built. Moved above them, it would pass nulls to
     * addTemplate. Each call passes the MQC spec, an MQC field name, a second name string and the
     * value spec. The first six calls reuse the basic specs, starting with transport. After them
     * come the connection, exit and SSL groups.
     */
    static
    {
        // Basic Settings
        MAP_SPEC_MQENVIRONMENT .addTemplate(CLASS_SPEC_MQC, "TRANSPORT_PROPERTY", "transport", SPEC_FIELD_TRANSPORT);
        // Host through password reuse the public specs, so the same spec object is reachable both
        // through the map and through its constant.
        MAP_SPEC_MQENVIRONMENT .addTemplate(CLASS_SPEC_MQC, "HOST_NAME_PROPERTY", "hostname", SPEC_FIELD_HOSTNAME);
        MAP_SPEC_MQENVIRONMENT .addTemplate(CLASS_SPEC_MQC, "PORT_PROPERTY", "port", SPEC_FIELD_PORT);
        MAP_SPEC_MQENVIRONMENT .addTemplate(CLASS_SPEC_MQC, "CHANNEL_PROPERTY", "channel", SPEC_FIELD_CHANNEL);
        MAP_SPEC_MQENVIRONMENT .addTemplate(CLASS_SPEC_MQC, "USER_ID_PROPERTY", "userID", SPEC_FIELD_USERNAME);
        // Reuses SPEC_FIELD_PASSWORD, which ends the basic group. Everything after this uses
        // CATEGORY_CONN, CATEGORY_EXIT, CATEGORY_SSL or the advanced category.
        MAP_SPEC_MQENVIRONMENT .addTemplate(CLASS_SPEC_MQC, "PASSWORD_PROPERTY", "password", SPEC_FIELD_PASSWORD);
        
        //Advanced Settings
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "LOCAL_ADDRESS_PROPERTY", "Local Address Property",
                new SpecStringPayload("LOCAL_ADDRESS_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.139"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.10"), CATEGORY_CONN));

        // Connect-options mask with default 0, whose two labels are the literal text "Default"
        // rather than resources. It has two choice groups: binding 0/1/0x100/0x200 and
        // conversation sharing 0/0x10000/0x40000. Their bits do not overlap, so fastpath 0x1 plus
        // no-sharing 0x10000 gives 0x10001 = 65537. Each choice names an MQC field and also
        // carries a literal int.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CONNECT_OPTIONS_PROPERTY", "connectOptions",
                new SpecIntMaskPayload("CONNECT_OPTIONS_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.11"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.12"),
                        CATEGORY_CONN, false, new FieldValueSpecImpl("Default", "Default", 0x00000000),
                        new SpecEnumPayload.IntSpec("MQCNO_BINDING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.name.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.13"), CATEGORY_CONN, Arrays.asList(
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_STANDARD_BINDING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.14"), CATEGORY_CONN, 0x00000000),
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_FASTPATH_BINDING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.14"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.15"), CATEGORY_CONN, 0x00000001),
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_SHARED_BINDING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.16"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.17"), CATEGORY_CONN, 0x00000100),
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_ISOLATED_BINDING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.18"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.19"), CATEGORY_CONN, 0x00000200)
                                )),
                        new SpecEnumPayload.IntSpec("MQCNO_CONV_SHARING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.20"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.21"), CATEGORY_CONN, Arrays.asList(
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.22"), CATEGORY_CONN, 0x00000000),
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_NO_CONV_SHARING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.23"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.24"), CATEGORY_CONN, 0x00010000),
                                new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCNO_ALL_CONVS_SHARE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.25"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.26"), CATEGORY_CONN, 0x00040000)
                        ))
                )
        );

        // Integer CCSID spec in the connection category with no default. Its key is the literal
        // "Ccsid", the same text as TAG_CCSID.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CCSID_PROPERTY", "CCSID",
                new SpecSimplePayload.IntSpec("Ccsid", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.131"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.27"), CATEGORY_CONN));

        // Boolean thread-affinity spec in the advanced category, with no default given here.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "THREAD_AFFINITY_PROPERTY", "Thread affinity",
                new SpecSimplePayload.BooleanSpec("THREAD_AFFINITY_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.28"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.29"), Spec.CATEGORY_ADVANCED));

        // Single-pick header compression with two choices, 0 and 8. Each names an MQC MQCOMPRESS_*
        // field alongside its literal value.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "HEADER_COMPRESSION_PROPERTY", "Header Compression Property",
                new SpecEnumPayload.IntSpec("HEADER_COMPRESSION_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.30"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.31"), Spec.CATEGORY_ADVANCED, Arrays.asList(
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCOMPRESS_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.32"), Spec.CATEGORY_ADVANCED, 0x0),
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCOMPRESS_SYSTEM", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.33"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.34"), Spec.CATEGORY_ADVANCED, 0x8)
                ))
        );

        // Single-pick message compression with four choices: 0, 1, 2 and 4. The RLE choice reuses
        // the str.33/str.34 keys of the header-compression choice above, so the two show the same
        // label and description.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "MESSAGE_COMPRESSION_PROPERTY", "Message Compression Property",
                new SpecEnumPayload.IntSpec("MESSAGE_COMPRESSION_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.35"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.36"), Spec.CATEGORY_ADVANCED, Arrays.asList(
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCOMPRESS_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.37"), Spec.CATEGORY_ADVANCED, 0x0),
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCOMPRESS_RLE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.33"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.34"), Spec.CATEGORY_ADVANCED, 0x1),
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCOMPRESS_ZLIBFAST", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.38"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.39"), Spec.CATEGORY_ADVANCED, 0x2),
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "MQCOMPRESS_ZLIBHIGH", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.40"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.41"), Spec.CATEGORY_ADVANCED, 0x4)
                ))
        );

        // Queue-manager association as a single pick from 0, 8 and 0x20. Because this is an enum
        // rather than a mask, only one of them is chosen at a time.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "MQ_QMGR_ASSOCIATION_PROPERTY", "QMgr_Association",
                new SpecEnumPayload.IntSpec("MQ_QMGR_ASSOCIATION_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.42"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.43"), Spec.CATEGORY_ADVANCED, Arrays.asList(
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "ASSOCIATE_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.44"), Spec.CATEGORY_ADVANCED, 0x0),
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "ASSOCIATE_THREAD", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.45"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.46"), Spec.CATEGORY_ADVANCED, 0x8),
                        new ReflectionFieldValueSpec(CLASS_SPEC_MQC, "ASSOCIATE_ALL", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.47"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.48"), Spec.CATEGORY_ADVANCED, 0x20)
                ))
        );

        // Integer sharing-conversations spec with a default of 0. Both default labels use the
        // def.str.10 key, as the port default does.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SHARING_CONVERSATIONS_PROPERTY", "sharingConversations",
                new SpecSimplePayload.IntSpec("SHARING_CONVERSATIONS_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.49"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.50"), Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), 0x0))
        );
        

        // Exit settings

        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CHANNEL_RECEIVE_EXIT_PROPERTY", "channelReceiveExit",
                new SpecSimplePayload.ObjectSpec("CHANNEL_RECEIVE_EXIT_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.51"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.52"), CATEGORY_EXIT)
        );


        // Exit settings come in pairs. An ObjectSpec holds the exit, and the SpecStringPayload
        // after it holds that exit's user data, all in CATEGORY_EXIT. This entry is the user data
        // for the channel receive exit just above.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CHANNEL_RECEIVE_EXIT_USER_DATA_PROPERTY", "channelReceiveExitUserData",
                new SpecStringPayload("CHANNEL_RECEIVE_EXIT_USER_DATA_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.53"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.54"), CATEGORY_EXIT)
        );


        // Object spec for the channel security exit. Its description key str.56 appears only here.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CHANNEL_SECURITY_EXIT_PROPERTY", "channelSecurityExit",
                new SpecSimplePayload.ObjectSpec("CHANNEL_SECURITY_EXIT_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.55"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.56"), CATEGORY_EXIT)
        );


        // User data for the channel security exit. Its str.58 description key is reused by the
        // securityExit user-data spec below.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CHANNEL_SECURITY_EXIT_USER_DATA_PROPERTY", "channelSecurityExitUserData",
                new SpecStringPayload("CHANNEL_SECURITY_EXIT_USER_DATA_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.57"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.58"), CATEGORY_EXIT)
        );


        // Object spec for the channel send exit, paired with the user-data spec that follows.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CHANNEL_SEND_EXIT_PROPERTY", "channelSendExit",
                new SpecSimplePayload.ObjectSpec("CHANNEL_SEND_EXIT_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.59"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.60"), CATEGORY_EXIT)
        );


        // User data for the channel send exit. Its str.62 description key is shared with the
        // sendExit user data further down.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "CHANNEL_SEND_EXIT_USER_DATA_PROPERTY", "channelSendExitUserData",
                new SpecStringPayload("CHANNEL_SEND_EXIT_USER_DATA_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.61"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.62"), CATEGORY_EXIT)
        );


        // Keyed by TAG_RECEIVE_EXIT rather than by the property name. It reuses the str.52
        // description of the channel receive exit spec, so both show the same description.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "RECEIVE_EXIT_PROPERTY", "receiveExit",
                new SpecSimplePayload.ObjectSpec(TAG_RECEIVE_EXIT,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.133"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.52"), CATEGORY_EXIT)
        );



        // Shares the str.54 description key with the channel receive exit user data.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "RECEIVE_EXIT_USER_DATA_PROPERTY", "receiveExitUserData",
                new SpecStringPayload("RECEIVE_EXIT_USER_DATA_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.63"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.54"), CATEGORY_EXIT)
        );


        // Keyed by TAG_SECURITYEXIT, so its key is also a member of OMIT_ENVIRONMENT_KEYS.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SECURITY_EXIT_PROPERTY", "securityExit",
                new SpecSimplePayload.ObjectSpec(TAG_SECURITYEXIT, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.135"), 
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.64"), CATEGORY_EXIT)
        );


        // Shares the str.58 description key with the channel security exit user data.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SECURITY_EXIT_USER_DATA_PROPERTY", "securityExitUserData",
                new SpecStringPayload("SECURITY_EXIT_USER_DATA_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.65"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.58"), CATEGORY_EXIT)
        );


        // Keyed by TAG_SENDEXIT, which is also listed in OMIT_ENVIRONMENT_KEYS.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SEND_EXIT_PROPERTY", "sendExit",
                new SpecSimplePayload.ObjectSpec(TAG_SENDEXIT,
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.137"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.66"), CATEGORY_EXIT)
        );



        // Shares the str.62 description key with the channel send exit user data.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SEND_EXIT_USER_DATA_PROPERTY", "sendExitUserData",
                new SpecStringPayload("SEND_EXIT_USER_DATA_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.67"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.62"), CATEGORY_EXIT)
        );


        // Free-text exit classpath. This is the last entry in the exit group; the SSL group starts
        // with the cipher-suite template right after it.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "EXIT_CLASSPATH_PROPERTY", "exitClasspath",
                new SpecStringPayload("EXIT_CLASSPATH_PROPERTY",
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.68"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.69"), CATEGORY_EXIT)
        );


        // SSL Settings

        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SSL_CIPHER_SUITE_PROPERTY", "SSL Cipher Suite",
                new SpecEnumPayload.StringSpec("SSL_CIPHER_SUITE_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.198"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.70"), CATEGORY_SSL, Arrays.asList(
                        new FieldValueSpecImpl("SSL_RSA_WITH_NULL_MD5", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.71"), "SSL_RSA_WITH_NULL_MD5"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_NULL_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.72"), "SSL_RSA_WITH_NULL_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_EXPORT_WITH_RC4_40_MD5", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.73"), "SSL_RSA_EXPORT_WITH_RC4_40_MD5"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_RC4_128_MD5", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.74"), "SSL_RSA_WITH_RC4_128_MD5"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_RC4_128_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.75"), "SSL_RSA_WITH_RC4_128_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.76"), "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_DES_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.77"), "SSL_RSA_WITH_DES_CBC_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.78"), "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.79"), "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_3DES_EDE_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.80"), "SSL_RSA_WITH_3DES_EDE_CBC_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_NULL_SHA256", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.81"), "SSL_RSA_WITH_NULL_SHA256"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_AES_128_CBC_SHA256", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.82"), "SSL_RSA_WITH_AES_128_CBC_SHA256"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_AES_256_CBC_SHA256", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.83"), "SSL_RSA_WITH_AES_256_CBC_SHA256"),
                        new FieldValueSpecImpl("TLS_RSA_WITH_DES_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.84"), "TLS_RSA_WITH_DES_CBC_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_WITH_3DES_EDE_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.85"), "SSL_RSA_WITH_3DES_EDE_CBC_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_FIPS_WITH_DES_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.86"), "SSL_RSA_FIPS_WITH_DES_CBC_SHA"),
                        new FieldValueSpecImpl("SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.87"), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA")
                ))
        );


        // Follows the cipher-suite template. Each of its choices uses the suite name as both key
        // and value, so the value picked is that name string itself. This spec is a boolean in
        // CATEGORY_SSL with no default.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SSL_FIPS_REQUIRED_PROPERTY", "SSL Fips Required",
                new SpecSimplePayload.BooleanSpec("SSL_FIPS_REQUIRED_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.88"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.89"), CATEGORY_SSL)
        );



        // Free-text SSL peer name in CATEGORY_SSL, with no default.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SSL_PEER_NAME_PROPERTY", "SSL Peer Name",
                new SpecStringPayload("SSL_PEER_NAME_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.202"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.90"), CATEGORY_SSL)
        );



        // Integer key-reset count with a default of 0, labelled with def.str.10. It is the last
        // template added, so it comes after all others in adding order.
        MAP_SPEC_MQENVIRONMENT.addTemplate(CLASS_SPEC_MQC, "SSL_RESET_COUNT_PROPERTY", "KeyResetCount",
                new SpecSimplePayload.IntSpec("SSL_RESET_COUNT_PROPERTY", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.204"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.91"), CATEGORY_SSL, new FieldValueSpecImpl(
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
                        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), 0x0
                ))
        );
    }

    /**
     * Private, so the class cannot be instantiated; every member is reached statically.
     */
    private IbmMqAssetConstants()
    {
    }

    /**
     * Holds null or one of the three PROP_MQACTIONTYPE_* strings. Because it is a ThreadLocal,
     * each thread sees only its own value, and that value stays with the thread until it is set
     * again or cleared. This includes threads a pool reuses, so set calls should be paired with
     * clearActionType.
     */
    private static ThreadLocal<String> currentActionType = new ThreadLocal<>();
    /**
     * Holds either PROP_MQASYNC_ON or null, per thread. No other value is ever stored.
     */
    private static ThreadLocal<String> currentAsyncFlag = new ThreadLocal<>();

    /**
     * Stored into currentActionType by the setters below and compared by the matching is* methods.
     * Changing a value here changes both sides together.
     */
    @NonNls
    public static final String PROP_MQACTIONTYPE_PRODUCER = "producer";
    @NonNls
    public static final String PROP_MQACTIONTYPE_CONSUMER = "consumer";
    @NonNls
    public static final String PROP_MQACTIONTYPE_REPLYTO = "replyto";
    /**
     * The only non-null value ever placed in currentAsyncFlag. isAsync tests for exactly this
     * string.
     */
    @NonNls
    public static final String PROP_MQASYNC_ON = "async";

    /**
     * Stores null for the calling thread. Afterwards all three is*ActionType methods return false
     * on this thread, while other threads are unaffected.
     */
    public static void clearActionType(AssetContext context)
    {
        currentActionType.set(null);
    }

    /**
     * Replaces whatever type this thread held before, so at most one action type is active per
     * thread. A call to setProducerActionType later overrides it.
     */
    public static void setConsumerActionType(AssetContext context)
    {
        currentActionType.set(PROP_MQACTIONTYPE_CONSUMER);
    }

    /**
     * Stores the producer constant for the calling thread, replacing any earlier consumer or
     * reply-to type.
     */
    public static void setProducerActionType(AssetContext context)
    {
        currentActionType.set(PROP_MQACTIONTYPE_PRODUCER);
    }

    /**
     * Stores the reply-to constant for the calling thread, replacing any earlier type.
     */
    public static void setReplyToActionType(AssetContext context)
    {
        currentActionType.set(PROP_MQACTIONTYPE_REPLYTO);
    }

    /**
     * Calling equals on the constant means an unset (null) value gives false rather than throwing.
     * Only the calling thread's value counts: a type set on thread A is not seen when thread B
     * calls this.
     */
    public static boolean isConsumerActionType(AssetContext context)
    {
        return PROP_MQACTIONTYPE_CONSUMER.equals(currentActionType.get());
    }

    /**
     * True only if the last action-type call on this thread was setProducerActionType, with no
     * clear since.
     */
    public static boolean isProducerActionType(AssetContext context)
    {
        return PROP_MQACTIONTYPE_PRODUCER.equals(currentActionType.get());
    }

    /**
     * True only if this thread's last action-type call was setReplyToActionType.
     */
    public static boolean isReplyToActionType(AssetContext context)
    {
        return PROP_MQACTIONTYPE_REPLYTO.equals(currentActionType.get());
    }

    /**
     * Passing false stores null, exactly as clearIsAsync does, so isAsync returns false
     * afterwards. Passing true stores PROP_MQASYNC_ON.
     */
    public static void setIsAsync(AssetContext context, boolean isAsync)
    {
        currentAsyncFlag.set(isAsync ? PROP_MQASYNC_ON : null);
    }

    /**
     * Has the same effect as setIsAsync with false, and touches only the calling thread's flag.
     */
    public static void clearIsAsync(AssetContext context)
    {
        currentAsyncFlag.set(null);
    }

    /**
     * True only after setIsAsync with true on this same thread, with no clear or false call since.
     * A thread that never set the flag gets false.
     */
    public static boolean isAsync(AssetContext context)
    {
        return PROP_MQASYNC_ON.equals(currentAsyncFlag.get());
    }

    /**
     * An instanceof test, so null gives false and any subclass of IbmMqTempQueueAsset gives true.
     */
    public static boolean isTemp(Asset<? extends MQQueue> asset)
    {
        return asset instanceof IbmMqTempQueueAsset;
    }
}
