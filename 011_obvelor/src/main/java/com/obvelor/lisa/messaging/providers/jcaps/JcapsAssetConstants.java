/*
 * Defines shared static specs that describe how a JCAPS JMS connection factory is found and
 * configured. They cover a JNDI factory class name and URL pattern, ReflectionClassSpec entries
 * naming provider classes in com.stc.jms.stcjms.jar under JCAPS_HOME/logicalhost/is/lib/, payload
 * specs for host and port, and a property map of advanced and SSL settings. Field initializers and
 * static blocks run once, in textual order, when the class is initialized. That order gives the
 * base connection factory map its host and port templates before the queue and topic maps are
 * built from it. It also fills the properties map, and assigns SSL_AUTHENTICATION_MODE, before any
 * other class can read them.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecKeyConstantMap;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;

import java.util.Arrays;

/**
 * Declares only static members; the two static blocks are where the maps get their templates and
 * where the single blank final field is assigned.
 */
public class JcapsAssetConstants {

  /**
   * Holds the same value as the generic JMS SSL category, so the authentication mode, trust store,
   * trust store password and security provider templates below use one category shared with
   * JmsAssetConstants.
   */
  public static final String CATEGORY_SSL = JmsAssetConstants.CATEGORY_SSL;

  // JNDI lookup
  @NonNls
  public static final String JNDI_FACTORY = "com.stc.jms.jndispi.InitialContextFactory";
  @NonNls
  public static final String JNDI_URL_PATTERN = "stcms://{{JCAPS_SERVER}}:{{JCAPS_PORT}}";
  
  // Jar file to search
  @NonNls
  public static final String JAR_JCAPS = "com.stc.jms.stcjms.jar";
  /**
   * Begins with the JCAPS_HOME name and ends with a slash, so concatenating JAR_JCAPS gives
   * JCAPS_HOME/logicalhost/is/lib/com.stc.jms.stcjms.jar.
   */
  @NonNls
  public static final String PATH_TO_JARS = "JCAPS_HOME/logicalhost/is/lib/";
  /**
   * Default for FIELD_SPEC_PORT, carried by its FieldValueSpecImpl; the Port template in the
   * properties map is an IntSpec without a FieldValueSpec, so it has no such default.
   */
  public static final int DEFAULT_PORT = 18007;
  
  /**
   * Every ReflectionClassSpec here pairs a fully qualified class name with the same JAR_JCAPS and
   * PATH_TO_JARS, so a change to either constant applies to all of them.
   */
  public static final ReflectionClassSpec CLASS_SPEC_JNDIFACTORY = new ReflectionClassSpec(JcapsAssetConstants.JNDI_FACTORY,
      JAR_JCAPS, PATH_TO_JARS);

  /**
   * Nested classes are named in binary form with a $ separator (STCJMS$ConnectionMgr), which is
   * the form Java class loading uses for a nested class; a dot would name a different class. This
   * spec is passed to the Policy template, and both Policy choices name fields on it.
   */
  public static final ReflectionClassSpec CLASS_SPEC_STCJMS_CONNECTIONMGR = new ReflectionClassSpec(
      "com.stc.jms.client.STCJMS$ConnectionMgr", JAR_JCAPS, PATH_TO_JARS);
  
  /**
   * Passed as the first argument of both the Host and Port templates, whose property keys are
   * com.stc.jms.sockets.ServerHost and com.stc.jms.sockets.ServerPort.
   */
  public static final ReflectionClassSpec CLASS_SPEC_STCJMS_PROTOCOLMGR = new ReflectionClassSpec(
      "com.stc.jms.client.STCJMS$ProtocolMgr", JAR_JCAPS, PATH_TO_JARS);
  
  /**
   * Shared by the CONNECTIONPOOLING_ON and MAX_IDLE_SEC templates; MAX_IDLE_SEC also names this
   * class's DEFAULT_MAX_IDLE_SEC field in its value spec.
   */
  public static final ReflectionClassSpec CLASS_SPEC_STCJMS_CONNECTIONPOOLING = new ReflectionClassSpec(
      "com.stc.jms.client.STCJMS$ConnectionPooling", JAR_JCAPS, PATH_TO_JARS);
  
  /**
   * Used only by the SESSIONPOOLING_ON template, under the property key
   * com.stc.jms.sessionpooling.
   */
  public static final ReflectionClassSpec CLASS_SPEC_STCJMS_SESSIONPOOLING = new ReflectionClassSpec(
      "com.stc.jms.client.STCJMS$SessionPooling", JAR_JCAPS, PATH_TO_JARS);

  /**
   * Used by the SSL_AUTHENTICATION_MODE template; two of its three choices name fields on this
   * class, while the "False" choice is a plain FieldValueSpecImpl.
   */
  public static final ReflectionClassSpec CLASS_SPEC_STCJMS_SSL = new ReflectionClassSpec(
      "com.stc.jms.client.STCJMS$SSL", JAR_JCAPS, PATH_TO_JARS);


  // Connection Factory
  /**
   * Host
   */
  public static final SpecPayload<String> FIELD_SPEC_HOST = new SpecStringPayload("Host",
          ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.0"),
          ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.1"),
          Spec.CATEGORY_BASIC, true, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD);
  
  /**
   * Port
   */
  public static final SpecPayload<Integer> FIELD_SPEC_PORT = new SpecSimplePayload.IntSpec("Port",
          ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.2"),
          ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.3"),
          Spec.CATEGORY_BASIC, 
          // Note: pay attention at the constructor chosen
          (FieldValueSpec) new FieldValueSpecImpl(
                  ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.4"),
                  ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.5"),
                  DEFAULT_PORT));

  /**
   * Class spec for the base map below; the queue and topic maps each get their own subclass spec
   * instead of this one.
   */
  public static final ReflectionClassSpec CLASS_SPEC_CONNECTIONFACTORY = new ReflectionClassSpec(
      "com.stc.jms.client.STCConnectionFactory", JAR_JCAPS, PATH_TO_JARS);

  /**
   * Uses the long constructor with a name, label and description resources, a category and the
   * class spec; the queue and topic maps use a shorter form that takes this map in place of their
   * own texts and category.
   */
  public static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY = new SpecObjectSetterMap(
          "STCConnectionFactory",
          ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.32"),
          ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.33"),
          Spec.CATEGORY_BASIC, CLASS_SPEC_CONNECTIONFACTORY);
  static {
    // Runs right after the field initializer above and before the queue and topic maps are
    // constructed, so both maps receive this instance with host and port already added.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_HOST);
    // FIELD_SPEC_HOST passes null where the port spec passes a cast FieldValueSpecImpl, so only
    // port carries a preset value, 18007; the cast is what picks the constructor overload taking a
    // FieldValueSpec.
    MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_PORT);
  }
  
  // Queue ConnectionFactory
  public static final ReflectionClassSpec CLASS_SPEC_QUEUECONNECTIONFACTORY = new ReflectionClassSpec("com.stc.jms.client.STCQueueConnectionFactory",
          JAR_JCAPS, PATH_TO_JARS);
  
  /**
   * Receives CLASS_SPEC_QUEUECONNECTIONFACTORY, just as the topic map below receives its own
   * topic class.
   */
  public static final SpecObjectSetterMap MAP_SPEC_QUEUECONNECTIONFACTORY = new SpecObjectSetterMap(
          "STCQueueConnectionFactory", CLASS_SPEC_QUEUECONNECTIONFACTORY,
          MAP_SPEC_CONNECTIONFACTORY);

  // Topic ConnectionFactory
  public static final ReflectionClassSpec CLASS_SPEC_TOPICCONNECTIONFACTORY = new ReflectionClassSpec(
          "com.stc.jms.client.STCTopicConnectionFactory", JAR_JCAPS, PATH_TO_JARS);
  
  /**
   * Built like the queue map, with its own class spec plus the same MAP_SPEC_CONNECTIONFACTORY
   * instance, so both subtypes are built on one base map.
   */
  public static final SpecObjectSetterMap MAP_SPEC_TOPICCONNECTIONFACTORY = new SpecObjectSetterMap(
          "STCTopicConnectionFactory", CLASS_SPEC_TOPICCONNECTIONFACTORY,
          MAP_SPEC_CONNECTIONFACTORY);

  // JCAPS has some hidden properties:
  public static final SpecKeyConstantMap MAP_SPEC_CONNECTIONFACTORY_PROPERTIES = new SpecKeyConstantMap(
          "JcapsProperties",
          "Properties",
          "Specifies Advanced Properties for the JCAPS connection factory",
          Spec.CATEGORY_ADVANCED);
  static {
    // Host and port could be set as properties
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_PROTOCOLMGR,
            "Host", "com.stc.jms.sockets.ServerHost",
            new SpecStringPayload("Host",
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.0"),
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.21"),
                    Spec.CATEGORY_ADVANCED, true, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD));
    // Each addTemplate call here passes a class spec, a template name, a provider property key and
    // a payload spec. This Port entry reuses the str.2 label of FIELD_SPEC_PORT with another
    // description, and its category is advanced rather than basic.
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_PROTOCOLMGR,
            "Port", "com.stc.jms.sockets.ServerPort",
            new SpecSimplePayload.IntSpec("Port",
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.2"),
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.22"),
                    Spec.CATEGORY_ADVANCED));
    
    // Both Policy choices name a field on STCJMS$ConnectionMgr (ThreadPerConnectionClass and
    // ConnectionMuxClass) and each gives a literal class name alongside. They share the str.6
    // label and differ only in description, so the description tells them apart.
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_CONNECTIONMGR,
        "Policy",
        "com.stc.jms.sockets.ConnectionManager.class",
        new SpecEnumPayload.StringSpec("Policy",
                ModuleJcaps.resources.get("payload.class.jcaps.threading.policy"),
                ModuleJcaps.resources.get("payload.desc.jcaps.threading.policy"),
                Spec.CATEGORY_ADVANCED,
                Arrays.asList(
                        new ReflectionFieldValueSpec(CLASS_SPEC_STCJMS_CONNECTIONMGR, "ThreadPerConnectionClass",
                                ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.6"),
                                ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.7"),
                                "com.stc.jms.sockets.ThreadPerConnectionMgr"),
                        new ReflectionFieldValueSpec(CLASS_SPEC_STCJMS_CONNECTIONMGR, "ConnectionMuxClass",
                                ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.6"),
                                ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.8"),
                                "com.stc.jms.sockets.MuxConnectionMgr"))));
    
    // Offers the strings "false" and "true", in that order, as the only choices, rather than a
    // boolean spec; their labels str.9 and str.11 are reused by connection pooling below.
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_SESSIONPOOLING,
            "SESSIONPOOLING_ON", "com.stc.jms.sessionpooling",
            new SpecEnumPayload.StringSpec("SESSIONPOOLING_ON",
                    ModuleJcaps.resources.get("payload.class.jcaps.session.pooling"),
                    ModuleJcaps.resources.get("payload.desc.jcaps.session.pooling"), 
                    Spec.CATEGORY_ADVANCED, Arrays.asList(
                            new FieldValueSpecImpl(
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.9"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.10"),
                                    "false"),
                            new FieldValueSpecImpl(
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.11"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.12"),
                                    "true"))));

    // Same shape as session pooling; only the class spec, the property key
    // com.stc.jms.connectionpooling and the two descriptions (str.13, str.14) differ.
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_CONNECTIONPOOLING,
            "CONNECTIONPOOLING_ON", "com.stc.jms.connectionpooling",
            new SpecEnumPayload.StringSpec("CONNECTIONPOOLING_ON",
                    ModuleJcaps.resources.get("payload.class.jcaps.connection.pooling"),
                    ModuleJcaps.resources.get("payload.desc.jcaps.connection.pooling"), 
                    Spec.CATEGORY_ADVANCED, Arrays.asList(
                            new FieldValueSpecImpl(
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.9"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.13"),
                                    "false"),
                            new FieldValueSpecImpl(
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.11"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.14"),
                                    "true"))));

    // The key extends the connection pooling key with .maxidlesec, and both use the same class
    // spec. The L suffix makes 30 a long literal, matching the LongSpec; a plain 30 would box to
    // Integer.
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_CONNECTIONPOOLING,
            "MAX_IDLE_SEC", "com.stc.jms.connectionpooling.maxidlesec",
            new SpecSimplePayload.LongSpec("MAX_IDLE_SEC",
                    ModuleJcaps.resources.get("payload.class.jcaps.connection.pooling"),
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.23"),
                    Spec.CATEGORY_ADVANCED, new ReflectionFieldValueSpec(
                            CLASS_SPEC_STCJMS_CONNECTIONPOOLING, "DEFAULT_MAX_IDLE_SEC",
                            ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.4"),
                            ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.24"),
                            30L)));

    // The only addTemplate result kept, stored in SSL_AUTHENTICATION_MODE. The three templates
    // after it pass null for both class spec and name and give only a raw key:
    // javax.net.ssl.trustStore, javax.net.ssl.trustStorePassword (a password payload) and
    // security.provider.1. Of these, only the provider entry carries a value,
    // com.sun.net.ssl.internal.ssl.Provider.
    SSL_AUTHENTICATION_MODE = MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(CLASS_SPEC_STCJMS_SSL,
            "SSL_AUTHENTICATION_MODE", "com.stc.jms.ssl.authenticationmode",
            new SpecEnumPayload.StringSpec("SSL_AUTHENTICATION_MODE",
                    ModuleJcaps.resources.get("payload.class.jcaps.sslauthmode"),
                    ModuleJcaps.resources.get("payload.desc.jcaps.sslauthmode"),
                    CATEGORY_SSL,
                    Arrays.asList(
                            new FieldValueSpecImpl(ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.15"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.16"),
                                    "False"),
                            new ReflectionFieldValueSpec(CLASS_SPEC_STCJMS_SSL,
                                    "SSL_AUTHENTICATION_MODE_AUTHENTICATE",
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.17"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.18"),
                                    "Authenticate"),
                            new ReflectionFieldValueSpec(CLASS_SPEC_STCJMS_SSL, "SSL_AUTHENTICATION_MODE_TRUSTALL",
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.19"),
                                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.20"),
                                    "TrustAll"))));
                                    
    
    // SSL path to be set as a direct property key:
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(null, null, "javax.net.ssl.trustStore",
            new SpecStringPayload("TrustStore",
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.25"),
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.26"),
                    CATEGORY_SSL, true, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD));
    // SSL trusstore pass to be set as a direct property key:
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(null, null, "javax.net.ssl.trustStorePassword",
            new SpecPasswordPayload("trustStorePassword",
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.27"),
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.28"),
                    CATEGORY_SSL, true));
    // Security provider to be set as a direct property key:
    MAP_SPEC_CONNECTIONFACTORY_PROPERTIES.addTemplate(null, null, "security.provider.1",
            new SpecStringPayload("securityprovider",
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.29"),
                    ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.30"),
                    CATEGORY_SSL, true,
                    StringPayload.class,
                    (FieldValueSpec) new FieldValueSpecImpl(
                            ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.4"),
                            ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.JcapsAssetConstants.str.31"),
                            "com.sun.net.ssl.internal.ssl.Provider"),
                    SpecStringPayload.DisplayType.FIELD));
  }
  
  /**
   * A blank static final that is package-private and assigned exactly once in the static block
   * above. Java allows that assignment before this declaration because it is a plain assignment to
   * the simple name; reads from other classes see the value set there.
   */
  static final SpecKeyConstantMap.KeyConstantTemplateEntry SSL_AUTHENTICATION_MODE;

}
