/*
 * Builds, once at class initialisation, a fixed set of static descriptors for SonicMQ client
 * objects. Reflection class specs name client and JNDI classes by string, together with the jar
 * and the directory they come from. Payload specs describe each configurable property with its
 * name, value type, localized text and category. The static block fills the connection-factory
 * setter map with every property template and then passes that map to the queue and topic factory
 * maps, while a separate key-constant map lists the JNDI context properties. Field initialisers
 * run top to bottom before the static block, so anything the block uses must be declared above it.
 */
package com.obvelor.lisa.messaging.providers.sonicmq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecKeyConstantMap;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload.BooleanSpec;
import com.obvelor.lisa.asset.spec.SpecSimplePayload.IntSpec;
import com.obvelor.lisa.asset.spec.SpecSimplePayload.LongSpec;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;

import java.util.Arrays;

/**
 * Class and field specifications for the SonicMQ provider.
 */
public class SonicMqAssetConstants {

    /**
     * A compile-time constant string, so classes that read it get the value inlined at compile
     * time and must be recompiled to see a change; CLASS_SPEC_MFCONTEXTFACTORY reuses it as its
     * class name, so the two cannot drift apart.
     */
    @NonNls
    public static final String JNDI_FACTORY = "com.sonicsw.jndi.mfcontext.MFContextFactory";
    @NonNls
    public static final String JNDI_URL_PATTERN = "tcp://{{SONIC_SERVER}}:{{SONIC_PORT}}";
    /**
     * Bare jar file names with no directory; each ReflectionClassSpec below pairs one of these
     * with PATH_TO_JARS, so a class spec carries its jar and its directory as separate arguments.
     */
    @NonNls
    public static final String JAR_SONIC_CLIENT = "sonic_Client.jar";
    @NonNls
    public static final String JAR_SONIC_CRYPTO = "sonic_Crypto.jar";
    @NonNls
    public static final String JAR_SONIC_SELECTOR = "sonic_Selector.jar";
    @NonNls
    public static final String JAR_SONIC_XA = "sonic_XA.jar";
    @NonNls
    public static final String JAR_MFCONTEXT = "mfcontext.jar";
    /**
     * Directory given alongside every jar name; it is relative, starts with a SONICMQ_HOME segment
     * and ends in a slash, so plain concatenation with a jar name such as mfcontext.jar yields
     * SONICMQ_HOME/MQ8.0/lib/mfcontext.jar.
     */
    @NonNls
    public static final String PATH_TO_JARS = "SONICMQ_HOME/MQ8.0/lib/";

    /**
     * Localized category labels resolved from ModuleSonicMq.resources while this class
     * initialises; if a lookup throws, initialisation fails and every later use of the class fails
     * as well. They are the category argument for many specs below, beside Spec.CATEGORY_BASIC and
     * Spec.CATEGORY_ADVANCED, and are already set when the static block runs because field
     * initialisers above it run first.
     */
    public static final String CATEGORY_CONNECTION = ModuleSonicMq.resources.get("sonicmq.category.connection");
    public static final String CATEGORY_LOCALSTORAGE = ModuleSonicMq.resources.get("sonicmq.category.localstorage");
    public static final String CATEGORY_MESSAGEDELIVERY = ModuleSonicMq.resources.get("sonicmq.category.messagedelivery");
    public static final String CATEGORY_LG = ModuleSonicMq.resources.get("sonicmq.category.lg");

    /**
     * Uses JNDI_FACTORY as its class name and mfcontext.jar as its jar; this spec and
     * CLASS_SPEC_MFCONTEXT are the only two that point at that jar.
     */
    public static final ReflectionClassSpec CLASS_SPEC_MFCONTEXTFACTORY = new ReflectionClassSpec(JNDI_FACTORY, JAR_MFCONTEXT, PATH_TO_JARS);
    /**
     * The class whose field names the JNDI key-constant map lists (IDLE_TIMEOUT, NODE and the
     * rest); every addTemplate call on MAP_SPEC_JNDICONTEXT passes it as the first argument, so it
     * has to be initialised before the static block.
     */
    public static final ReflectionClassSpec CLASS_SPEC_MFCONTEXT = new ReflectionClassSpec("com.sonicsw.jndi.mfcontext.MFContext", JAR_MFCONTEXT, PATH_TO_JARS);

    /**
     * Selector, crypto and XA each get one class spec from their own jar, so every jar name
     * declared above is tied to at least one class spec here or further down.
     */
    public static final ReflectionClassSpec CLASS_SPEC_SELECTOR = new ReflectionClassSpec("progress.message.jimpl.parser.Node", JAR_SONIC_SELECTOR, PATH_TO_JARS);
    public static final ReflectionClassSpec CLASS_SPEC_CRYPTO = new ReflectionClassSpec("progress.message.crypto.CryptoError", JAR_SONIC_CRYPTO, PATH_TO_JARS);
    public static final ReflectionClassSpec CLASS_SPEC_XACONNECTIONFACTORY = new ReflectionClassSpec("progress.message.jclient.xa.XAConnectionFactory", JAR_SONIC_XA, PATH_TO_JARS);
    /**
     * The client constants class whose static field names both enum specs list; its initialiser
     * has run before the static block, so the block can pass it to each ReflectionFieldValueSpec.
     */
    public static final ReflectionClassSpec CLASS_SPEC_CONSTANTS = new ReflectionClassSpec("progress.message.jclient.Constants", JAR_SONIC_CLIENT, PATH_TO_JARS);

    /**
     * In each spec the first argument is a fixed name string, the next two are localized text
     * lookups, and the fourth is the category; BrokerURL is filed under Spec.CATEGORY_ADVANCED,
     * while host name and port below are under Spec.CATEGORY_BASIC.
     */
    public static final SpecStringPayload FIELD_SPEC_BROKERURL = new SpecStringPayload(
            "BrokerURL",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.12"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.13"),
            Spec.CATEGORY_ADVANCED);

    /**
     * Public, so other code can refer to this spec directly; inside this class its single use is
     * as a template on MAP_SPEC_CONNECTIONFACTORY.
     */
    public static final SpecStringPayload FIELD_SPEC_BROKERHOSTNAME = new SpecStringPayload(
            "BrokerHostName",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.14"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.15"),
            Spec.CATEGORY_BASIC);

    /**
     * Integer spec whose FieldValueSpecImpl has the numeric argument 2506 and uses the same
     * resource entry for both text arguments; that number has no link to DEFAULT_PORT below, so
     * changing one leaves the other as it was.
     */
    public static final IntSpec FIELD_SPEC_BROKERPORT = new IntSpec(
            "BrokerPort",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.16"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.17"),
            Spec.CATEGORY_BASIC,
            new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), 2506));

    /**
     * A compile-time int constant, so classes that read it have 7555 inlined when they are
     * compiled and must be rebuilt to pick up a change.
     */
    public static final int DEFAULT_PORT = 7555;

    /**
     * String spec whose FieldValueSpecImpl holds the literal "" as its value and the same resource
     * entry for both text arguments; DefaultUser, ClientID, LocalStoreDirectory and LoginSPI
     * follow this same pattern.
     */
    public static final SpecStringPayload FIELD_SPEC_BROKERPROTOCOL = new SpecStringPayload(
            "BrokerProtocol",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.18"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.19"),
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ""));

    /**
     * Kept in a public constant, unlike ClientID, so it can be reached from outside as well as
     * through the connection factory map.
     */
    public static final SpecStringPayload FIELD_SPEC_DEFAULTUSER = new SpecStringPayload(
            "DefaultUser",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.20"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.21"),
            Spec.CATEGORY_ADVANCED,
            new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ""));

    /**
     * Declared with the generic SpecPayload<String> type, as FIELD_SPEC_CONNECTIONURLS is; it is
     * the only SpecPasswordPayload in this class and is built without a FieldValueSpecImpl.
     */
    public static final SpecPayload<String> FIELD_SPEC_DEFAULTPASSWORD = new SpecPasswordPayload(
            "DefaultPassword",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.22"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.23"),
            Spec.CATEGORY_ADVANCED);

    /**
     * The only spec here built with the longer SpecStringPayload constructor: after the category
     * it passes true, the payload class StringPayload, a null, and
     * SpecStringPayload.DisplayType.AREA. The static block adds it to the connection factory map
     * between AsynchronousDeliveryMode and DefaultTxnBatchSize.
     */
    public static final SpecPayload<String> FIELD_SPEC_CONNECTIONURLS = new SpecStringPayload(
            "ConnectionURLs",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.30"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.31"),
            Spec.CATEGORY_ADVANCED,
            true,
            StringPayload.class,
            null,
            SpecStringPayload.DisplayType.AREA);

    /**
     * The static block adds it to the connection factory map immediately after the inline ClientID
     * template.
     */
    public static final SpecStringPayload FIELD_SPEC_CONNECTID = new SpecStringPayload(
            "ConnectID",
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.24"),
            ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.25"),
            Spec.CATEGORY_ADVANCED);

    /**
     * Connection factory class from the client jar; the queue and topic factory class specs in the
     * static block are built the same way, from the same jar and directory.
     */
    public static final ReflectionClassSpec CLASS_SPEC_CONNECTIONFACTORY =
            new ReflectionClassSpec("progress.message.jclient.ConnectionFactory", JAR_SONIC_CLIENT, PATH_TO_JARS);
    /**
     * Created in its field initialiser, which runs before the static block, so every addTemplate
     * call in the block has a map to work on; the queue and topic factory maps are later built
     * from this one.
     */
    public static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY =
            new SpecObjectSetterMap("ConnectionFactory",
                    ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.121"),
                    ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.122"),
                    Spec.CATEGORY_BASIC,
                    CLASS_SPEC_CONNECTIONFACTORY);
    /**
     * Blank finals: Java requires each to be definitely assigned exactly once in the static block
     * and rejects reading one before that, so their assignments must stay inside the block and in
     * dependency order, class spec before the map built from it.
     */
    public static final ReflectionClassSpec CLASS_SPEC_QUEUECONNECTIONFACTORY;
    public static final SpecObjectSetterMap MAP_SPEC_QUEUECONNECTIONFACTORY;
    public static final ReflectionClassSpec CLASS_SPEC_TOPICCONNECTIONFACTORY;
    public static final SpecObjectSetterMap MAP_SPEC_TOPICCONNECTIONFACTORY;
    /**
     * Filled by the last group of addTemplate calls in the static block; each entry ties a field
     * name on CLASS_SPEC_MFCONTEXT to a literal property key and a value spec.
     */
    public static final SpecKeyConstantMap MAP_SPEC_JNDICONTEXT;

    static {
        // The six shared field specs are added first, in this order; later calls add the remaining
        // templates one at a time, and most of those are created inline, so they can be reached
        // only through this map.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_BROKERHOSTNAME);
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_BROKERPORT);
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_BROKERPROTOCOL);
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_BROKERURL);
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_DEFAULTUSER);
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_DEFAULTPASSWORD);

        // Built inline with the same empty-string FieldValueSpecImpl as BrokerProtocol; unlike the
        // FIELD_SPEC constants, nothing outside this map refers to it.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecStringPayload(
                        "ClientID",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.26"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.27"),
                        Spec.CATEGORY_ADVANCED,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), "")));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_CONNECTID);

        // LongSpec, IntSpec and BooleanSpec set the value type each template carries; transaction
        // buffer size, delivery close timeout, local store size and ping interval use LongSpec,
        // while the other numeric templates in this map use IntSpec.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new LongSpec(
                        "ClientTransactionBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.28"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.29"),
                        CATEGORY_CONNECTION));

        // Enumerated int spec: each choice is a ReflectionFieldValueSpec that names a static field
        // of the Constants class, gives two localized strings and an int, here 0, 1 and 2 in list
        // order. Arrays.asList returns a fixed-size list, so no option can be added to it
        // afterwards; extend this call instead, and keep each field name next to its own int when
        // reordering.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecEnumPayload.IntSpec(
                        "AsynchronousDeliveryMode",
                        ModuleSonicMq.resources.get("payload.class.sonicmq.asyncdeliverymode"),
                        ModuleSonicMq.resources.get("payload.desc.sonicmq.asyncdeliverymode"),
                        CATEGORY_MESSAGEDELIVERY,
                        Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_CONSTANTS, "ASYNC_DELIVERY_MODE_DEFAULT", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.1"), 0),
                                new ReflectionFieldValueSpec(CLASS_SPEC_CONSTANTS, "ASYNC_DELIVERY_MODE_ENABLED", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.2"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.3"), 1),
                                new ReflectionFieldValueSpec(CLASS_SPEC_CONSTANTS, "ASYNC_DELIVERY_MODE_DISABLED", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.4"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.5"), 2))));

        // The shared ConnectionURLs spec declared above, added at this position in the sequence.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_CONNECTIONURLS);

        // Its category is one of this class's CATEGORY_* labels rather than a Spec constant; those
        // labels were resolved during class initialisation, before this block ran.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "DefaultTxnBatchSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.32"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.33"),
                        CATEGORY_MESSAGEDELIVERY));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new LongSpec(
                        "DeliveryCloseTimeout",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.34"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.35"),
                        CATEGORY_MESSAGEDELIVERY));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "DeliveryDoubtWindow",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.36"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.37"),
                        CATEGORY_MESSAGEDELIVERY));

        // Boolean template without a FieldValueSpecImpl; among the boolean templates only
        // SelectorAtBroker supplies one.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "DurableMessageOrder",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.38"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.39"),
                        CATEGORY_MESSAGEDELIVERY));

        // Filed under CATEGORY_LG, like LGDownStreamNodeType and RequireActionalJMSNode, which are
        // the only other two templates in that category.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "EnableActionalInstrumentation",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.40"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.41"),
                        CATEGORY_LG));

        // One of four templates under CATEGORY_LOCALSTORAGE, together with LocalStoreDirectory,
        // LocalStoreSize and LocalStoreWaitTime.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "EnableLocalStore",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.42"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.43"),
                        CATEGORY_LOCALSTORAGE));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "FaultTolerant",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.44"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.45"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "FaultTolerantReconnectTimeout",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.46"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.47"),
                        CATEGORY_CONNECTION));

        // Second enum spec, built like AsynchronousDeliveryMode against the same Constants class
        // with ints 0, 1 and 2, but filed under Spec.CATEGORY_ADVANCED rather than under one of
        // this class's categories.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecEnumPayload.IntSpec(
                        "FlowToDisk",
                        ModuleSonicMq.resources.get("payload.class.sonicmq.flowtodisk"),
                        ModuleSonicMq.resources.get("payload.desc.sonicmq.flowtodisk"),
                        Spec.CATEGORY_ADVANCED,
                        Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_CONSTANTS, "FLOW_TO_DISK_USE_BROKER_SETTING", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.6"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.7"), 0),
                                new ReflectionFieldValueSpec(CLASS_SPEC_CONSTANTS, "FLOW_TO_DISK_ON", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.8"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.9"), 1),
                                new ReflectionFieldValueSpec(CLASS_SPEC_CONSTANTS, "FLOW_TO_DISK_OFF", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.10"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.11"), 2))));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "InitialConnectTimeout",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.48"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.49"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "InitialRcvBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.50"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.51"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "InitialSendBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.52"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.53"),
                        CATEGORY_CONNECTION));

        // The description argument here is a literal rather than a resource lookup, which makes
        // this the only connection factory template without localized description text.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "LGDownStreamNodeType",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.54"),
                        "",
                        CATEGORY_LG));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "LoadBalancing",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.55"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.56"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecStringPayload(
                        "LoadBalancingClientData",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.57"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.58"),
                        CATEGORY_CONNECTION));

        // Carries the same empty-string FieldValueSpecImpl pattern as BrokerProtocol and sits in
        // the local-storage category.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecStringPayload(
                        "LocalStoreDirectory",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.59"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.60"),
                        CATEGORY_LOCALSTORAGE,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), "")));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new LongSpec(
                        "LocalStoreSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.61"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.62"),
                        CATEGORY_LOCALSTORAGE));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "LocalStoreWaitTime",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.63"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.64"),
                        CATEGORY_LOCALSTORAGE));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecStringPayload(
                        "LoginSPI",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.65"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.66"),
                        Spec.CATEGORY_ADVANCED,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.123"), "")));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "MaxDeliveryCount",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.67"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.68"),
                        CATEGORY_MESSAGEDELIVERY));

        // The max receive and max send buffer templates both carry a FieldValueSpecImpl with 8192,
        // while the min and initial buffer templates carry none.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "MaxRcvBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.69"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.70"),
                        CATEGORY_CONNECTION,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), 8192)));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "MaxSendBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.71"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.72"),
                        CATEGORY_CONNECTION,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), 8192)));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "MinRcvBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.73"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.74"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "MinSendBufferSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.75"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.76"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "MonitorInterval",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.77"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.78"),
                        Spec.CATEGORY_ADVANCED));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "PersistentDelivery",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.79"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.80"),
                        CATEGORY_MESSAGEDELIVERY));

        // Long-typed, so its value is written as 0L; its two text arguments come from different
        // resource entries, unlike BrokerPort, where both are the same entry.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new LongSpec(
                        "PingInterval",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.81"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.82"),
                        CATEGORY_CONNECTION,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.83"), 0L)));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "PrefetchCount",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.84"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.85"),
                        CATEGORY_MESSAGEDELIVERY));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "PrefetchThreshold",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.86"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.87"),
                        CATEGORY_MESSAGEDELIVERY));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "QopCacheSize",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.88"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.89"),
                        Spec.CATEGORY_ADVANCED));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "ReconnectInterval",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.90"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.91"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "ReconnectTimeout",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.92"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.93"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "RequireActionalJMSNode",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.94"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.95"),
                        CATEGORY_LG));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "RethrowCCRuntimeExceptions",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.96"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.97"),
                        CATEGORY_MESSAGEDELIVERY));

        // The only boolean template with a FieldValueSpecImpl, whose value argument is true.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "SelectorAtBroker",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.98"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.99"),
                        CATEGORY_MESSAGEDELIVERY,
                        new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.100"), true)));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "Sequential",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.101"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.102"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new IntSpec(
                        "SocketConnectTimeout",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.103"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.104"),
                        CATEGORY_CONNECTION));

        MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new BooleanSpec(
                        "SplitMultiTopicDelivery",
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.105"),
                        ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.106"),
                        CATEGORY_MESSAGEDELIVERY));

        // The queue and topic factory specs are assigned only after the last addTemplate call, so
        // MAP_SPEC_CONNECTIONFACTORY already holds every template when it is passed in as the
        // third argument; keep these assignments after that call.
        CLASS_SPEC_QUEUECONNECTIONFACTORY = new ReflectionClassSpec("progress.message.jclient.QueueConnectionFactory", JAR_SONIC_CLIENT, PATH_TO_JARS);
        // Uses the shorter SpecObjectSetterMap constructor: a name, the class spec and the base
        // map, with no localized text or category of its own.
        MAP_SPEC_QUEUECONNECTIONFACTORY = new SpecObjectSetterMap("QueueConnectionFactory", CLASS_SPEC_QUEUECONNECTIONFACTORY, MAP_SPEC_CONNECTIONFACTORY);

        CLASS_SPEC_TOPICCONNECTIONFACTORY = new ReflectionClassSpec("progress.message.jclient.TopicConnectionFactory", JAR_SONIC_CLIENT, PATH_TO_JARS);
        // Same shape as the queue map, differing only in its name and class spec.
        MAP_SPEC_TOPICCONNECTIONFACTORY = new SpecObjectSetterMap("TopicConnectionFactory", CLASS_SPEC_TOPICCONNECTIONFACTORY, MAP_SPEC_CONNECTIONFACTORY);


        // Built with a name and null for both text arguments, unlike the connection factory map,
        // and filed under Spec.CATEGORY_BASIC.
        MAP_SPEC_JNDICONTEXT = new SpecKeyConstantMap("SonicMqJndiProperties", null, null, Spec.CATEGORY_BASIC);

        // Each entry passes four arguments: the MFContext class spec, a field name on that class,
        // the literal JNDI property key, and the value spec; in all six entries the value spec's
        // own name repeats the field name.
        MAP_SPEC_JNDICONTEXT.addTemplate(
                CLASS_SPEC_MFCONTEXT,
                "IDLE_TIMEOUT",
                "com.sonicsw.jndi.mfcontext.idleTimeout",
                new LongSpec("IDLE_TIMEOUT", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.107"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.108"), Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.109"), 300000L)));

        // Same value, 300000L, and the same second text entry as IDLE_TIMEOUT; the two differ only
        // in field name, key and label text.
        MAP_SPEC_JNDICONTEXT.addTemplate(
                CLASS_SPEC_MFCONTEXT,
                "REQUEST_TIMEOUT",
                "com.sonicsw.jndi.mfcontext.requestTimeout",
                new LongSpec("REQUEST_TIMEOUT", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.110"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.111"), Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.109"), 300000L)));

        // Carries 10000L and its own second text entry; it is the third and last LongSpec in this
        // map.
        MAP_SPEC_JNDICONTEXT.addTemplate(
                CLASS_SPEC_MFCONTEXT,
                "CONNECT_TIMEOUT",
                "com.sonicsw.jndi.mfcontext.connectTimeout",
                new LongSpec("CONNECT_TIMEOUT", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.112"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.113"), Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.0"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.114"), 10000L)));

        // The three remaining entries are string specs with no FieldValueSpecImpl: node, secondary
        // provider URL and secondary node.
        MAP_SPEC_JNDICONTEXT.addTemplate(
                CLASS_SPEC_MFCONTEXT,
                "NODE",
                "com.sonicsw.jndi.mfcontext.node",
                new SpecStringPayload("NODE", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.115"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.116"), Spec.CATEGORY_ADVANCED));

        MAP_SPEC_JNDICONTEXT.addTemplate(
                CLASS_SPEC_MFCONTEXT,
                "SECONDARY_PROVIDER_URL",
                "com.sonicsw.jndi.mfcontext.secondaryProviderURL",
                new SpecStringPayload("SECONDARY_PROVIDER_URL", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.117"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.118"), Spec.CATEGORY_ADVANCED));

        MAP_SPEC_JNDICONTEXT.addTemplate(
                CLASS_SPEC_MFCONTEXT,
                "SECONDARY_NODE",
                "com.sonicsw.jndi.mfcontext.secondaryNode",
                new SpecStringPayload("SECONDARY_NODE", ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.119"), ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqAssetConstants.str.120"), Spec.CATEGORY_ADVANCED));
    }


    /**
     * Private and empty, so no other class can create an instance; every member of this class is
     * static.
     */
    private SonicMqAssetConstants() {
    }

}
