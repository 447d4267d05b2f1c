/*
 * Builds, at class load, the descriptors used to configure a TIBCO EMS JMS connection. These are
 * reflective class specs that name TIBCO classes by string together with the jar under TIBCO_HOME
 * that holds each one, payload specs whose labels and descriptions are looked up in
 * ModuleTibco.resources, and two template maps. Java runs the three static blocks and the field
 * initializers in textual order. The first block assigns the class specs and four shared field
 * specs, the second fills the connection factory setter map, and the third fills the JNDI context
 * map. The queue and topic factory maps are built from the connection factory map only after it
 * has been filled.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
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

public class TibcoAssetConstants {

	/*
	 * ---------- Field Descriptions ----------------------------------
	 */
	public static final SpecPayload<String> FIELD_SPEC_SERVERURL;
	/**
	 * These four specs are blank finals assigned in the first static block, before the second
	 * block adds them to MAP_SPEC_CONNECTIONFACTORY. Because they are public, the very objects
	 * placed in that map can also be reached through these fields.
	 */
	public static final SpecPayload<String> FIELD_SPEC_CLIENTID;

	/**
	 * UserName is a plain string spec, while UserPassword below is a SpecPasswordPayload; both are
	 * in the basic category.
	 */
	public static final SpecPayload<String> FIELD_SPEC_USERNAME;
	public static final SpecPayload<String> FIELD_SPEC_PASSWORD;
	

	/*
	 * ---------- Categories For Field Descriptions ----------------------------------
	 */
	public static final String CATEGORY_SSL = JmsAssetConstants.CATEGORY_SSL;

	/*
	 * ---------- Constants ----------------------------------
	 */
	/**
	 * The JNDI Lookup Factory class name
	 */
	@NonNls
	public static final String JNDI_FACTORY = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
	/**
	 * The format of the JNDI tibco server URL
	 */
	@NonNls
	public static final String JNDI_URL_PATTERN = "tibjmsnaming://{{TIBCO_SERVER}}:7222";

	/**
	 * Only CLASS_SPEC_TIBCOSECURITY points at tibcrypt.jar. The admin spec names tibjmsadmin.jar,
	 * and every other class spec in this class points at tibjms.jar.
	 */
	@NonNls
	public static final String JAR_TIBCRYPT = "tibcrypt.jar";
	@NonNls
	public static final String JAR_TIBJMS = "tibjms.jar";
	
	/**
	 * Relative directory beginning with a TIBCO_HOME token. Every ReflectionClassSpec here passes
	 * it as its third argument, so changing it moves the expected location of all three jars at
	 * once.
	 */
	@NonNls
	public static final String PATH_TO_JARS = "TIBCO_HOME/ems/clients/java/";
	
	/**
	 * Blank finals assigned in the first static block. Each ReflectionClassSpec records a fully
	 * qualified class name, the jar expected to contain it and PATH_TO_JARS, so no TIBCO type is
	 * imported or referenced at compile time.
	 */
	public static final ReflectionClassSpec CLASS_SPEC_JNDIFACTORY;
	public static final ReflectionClassSpec CLASS_SPEC_TIBCOSECURITY;
	public static final ReflectionClassSpec CLASS_SPEC_TIBJMS;
	public static final ReflectionClassSpec CLASS_SPEC_TIBJMSCONTEXT;
	public static final ReflectionClassSpec CLASS_SPEC_TIBJMSSSL;
	public static final ReflectionClassSpec CLASS_SPEC_TIBJMSADMIN;

	static {
		
		// Reuses JNDI_FACTORY as the class name, so the JNDI factory constant and its class spec
		// cannot drift apart.
		CLASS_SPEC_JNDIFACTORY = new ReflectionClassSpec(JNDI_FACTORY, JAR_TIBJMS, PATH_TO_JARS);
		CLASS_SPEC_TIBCOSECURITY = new ReflectionClassSpec("com.tibco.security.TIBCOSecurity", JAR_TIBCRYPT, PATH_TO_JARS);
		CLASS_SPEC_TIBJMS = new ReflectionClassSpec("com.tibco.tibjms.Tibjms", JAR_TIBJMS, PATH_TO_JARS);
		CLASS_SPEC_TIBJMSCONTEXT = new ReflectionClassSpec("com.tibco.tibjms.naming.TibjmsContext", JAR_TIBJMS, PATH_TO_JARS);
		CLASS_SPEC_TIBJMSSSL = new ReflectionClassSpec("com.tibco.tibjms.TibjmsSSL", JAR_TIBJMS, PATH_TO_JARS);
		// The admin class is the one spec whose jar name is a string literal instead of a JAR_
		// constant.
		CLASS_SPEC_TIBJMSADMIN = new ReflectionClassSpec("com.tibco.tibjms.admin.TibjmsAdmin", "tibjmsadmin.jar", PATH_TO_JARS);
		
        // ServerUrl is the only field spec built with the long constructor: after the basic
        // category it passes true, StringPayload.class, null and DisplayType.FIELD. All labels and
        // descriptions come from ModuleTibco.resources by key, so the text shown to users lives in
        // the resource bundle, not here.
        FIELD_SPEC_SERVERURL =  new SpecStringPayload("ServerUrl", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.6"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.7"), Spec.CATEGORY_BASIC, true, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD);
        // ClientID uses the short four-argument constructor and, unlike the other three shared
        // specs, sits in the advanced category.
        FIELD_SPEC_CLIENTID =  new SpecStringPayload("ClientID", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.8"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.9"), Spec.CATEGORY_ADVANCED);

        FIELD_SPEC_USERNAME =  new SpecStringPayload("UserName", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.47"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.48"), Spec.CATEGORY_BASIC);
        FIELD_SPEC_PASSWORD =  new SpecPasswordPayload("UserPassword", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.49"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.50"), Spec.CATEGORY_BASIC);
        
	}

	/**
	 * Private constructor; the class holds only static members and is never instantiated.
	 */
	private TibcoAssetConstants() {}

	/****************************************************************
	 * Connection Factory's
	 ****************************************************************
	 */
	public static final ReflectionClassSpec CLASS_SPEC_CONNECTIONFACTORY = new ReflectionClassSpec("com.tibco.tibjms.TibjmsConnectionFactory", JAR_TIBJMS, PATH_TO_JARS);

	/**
	 * Manages details about properties for setting on a ConnectionFactory for Tibco
	 */
	public static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY = new SpecObjectSetterMap("SetterMap", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.97"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.98"), Spec.CATEGORY_BASIC, CLASS_SPEC_CONNECTIONFACTORY);

	/**
	 * Blank final set in the next static block from the value returned by addTemplate for the
	 * Metric entry. It is the only template whose returned entry is kept in a field.
	 */
	public static final SpecObjectSetterMap.ReflectionTemplateEntry CONNECTION_FACTORY_METRIC;

	/**************************************************************
	 * Connection Factory Settings
	 *************************************************************
	 */

	static {
		// Static blocks and field initializers run in textual order, so this block sees the
		// FIELD_SPEC_ finals already assigned and MAP_SPEC_CONNECTIONFACTORY already constructed.
		// Moving it above either would not compile, since a final must be definitely assigned
		// before it is read and a field cannot be read before its declaration.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_SERVERURL);
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_CLIENTID);
        
        // The shared user name and password specs go into the map as the same objects held in the
        // public fields, not as copies built here.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_USERNAME);
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(FIELD_SPEC_PASSWORD);
        
        // Both timeout settings are IntSpec entries built from only name, label, description and
        // the advanced category.
        MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("ConnAttemptTimeout", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.10"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.11"),
        		Spec.CATEGORY_ADVANCED));

		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.IntSpec("ReconnAttemptTimeout", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.12"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.13"),
				Spec.CATEGORY_ADVANCED));
		
		// Metric is an IntSpec enum with three ReflectionFieldValueSpec choices. Each choice names
		// a FACTORY_LOAD_BALANCE_METRIC_ constant on the Tibjms class spec and also carries an
		// Integer literal: 0 for NONE, 1 for CONNECTIONS and 2 for BYTE_RATE. Its description key,
		// payload.desc.tibco.connfact.metric, is outside the autogen numbering used elsewhere.
		CONNECTION_FACTORY_METRIC = MAP_SPEC_CONNECTIONFACTORY.addTemplate(
                new SpecEnumPayload.IntSpec("Metric", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.0"), ModuleTibco.resources.get("payload.desc.tibco.connfact.metric"), Spec.CATEGORY_ADVANCED, Arrays
                        .asList(new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMS, "FACTORY_LOAD_BALANCE_METRIC_NONE", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.1"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.2"), Integer.valueOf(0)), new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMS, "FACTORY_LOAD_BALANCE_METRIC_CONNECTIONS", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.101"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.3"), Integer.valueOf(1)),
                                new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMS, "FACTORY_LOAD_BALANCE_METRIC_BYTE_RATE", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.4"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.5"), Integer.valueOf(2)))));
	

		// MulticastDaemon is a plain string and MulticastEnabled below is a boolean; both sit in
		// the advanced category.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("MulticastDaemon", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.14"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.15"), Spec.CATEGORY_ADVANCED));
	

		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("MulticastEnabled", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.16"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.17"),
				Spec.CATEGORY_ADVANCED));

		// --------------------- SSL
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SSLAuthOnly", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.18"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.19"), CATEGORY_SSL));

		// Like SSLAuthOnly just above, every remaining entry in this block uses CATEGORY_SSL. That
		// is the alias of JmsAssetConstants.CATEGORY_SSL, so these settings share a category with
		// the JNDI SSL settings further down.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLCipherSuites", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.20"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.21"), CATEGORY_SSL));

		// SSLDebugTrace shares label key str.22 with the JNDI map's SSL_DEBUG_TRACE entry, so
		// editing that resource string changes both.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SSLDebugTrace", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.22"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.23"),
				CATEGORY_SSL));

		// SSLEnableVerifyHost and SSLEnableVerifyHostName are separate booleans. They reuse label
		// keys str.24 and str.26, which the JNDI SSL_ENABLE_VERIFY_HOST and
		// SSL_ENABLE_VERIFY_HOST_NAME entries also use.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SSLEnableVerifyHost", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.24"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.25"),
				CATEGORY_SSL));

		MAP_SPEC_CONNECTIONFACTORY
				.addTemplate(new SpecSimplePayload.BooleanSpec("SSLEnableVerifyHostName", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.26"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.27"), CATEGORY_SSL));

		// Free-text expected host name; label key str.28 is shared with the JNDI
		// SSL_EXPECTED_HOST_NAME entry.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLExpectedHostName", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.28"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.29"), CATEGORY_SSL));

		// SSLIdentity is a free string here, with label and description keys distinct from the
		// JNDI SSL_IDENTITY entry.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLIdentity", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.30"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.31"), CATEGORY_SSL));

		// The identity encoding is free text on the factory side, whereas the JNDI side limits it
		// to the eight choices of FIELD_SPEC_JNDI_IDENTITYENCODING. Both use label key str.32.
		MAP_SPEC_CONNECTIONFACTORY
				.addTemplate(new SpecStringPayload("SSLIdentityEncoding", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.32"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.33"), CATEGORY_SSL));

		MAP_SPEC_CONNECTIONFACTORY
				.addTemplate(new SpecStringPayload("SSLIssuerCertificate", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.34"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.35"), CATEGORY_SSL));

		// SSLPassword uses SpecPasswordPayload, like UserPassword. Its label key str.36 is shared
		// with the JNDI SSL_PASSWORD entry.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecPasswordPayload("SSLPassword", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.36"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.37"), CATEGORY_SSL));

		// SSLPrivateKey and SSLPrivateKeyEncoding below are both free strings with no JNDI
		// counterpart in this class.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLPrivateKey", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.38"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.39"), CATEGORY_SSL));

		MAP_SPEC_CONNECTIONFACTORY
				.addTemplate(new SpecStringPayload("SSLPrivateKeyEncoding", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.40"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.39"), CATEGORY_SSL));

		// SSLTrace shares label key str.41 with the JNDI SSL_TRACE entry.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecSimplePayload.BooleanSpec("SSLTrace", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.41"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.42"), CATEGORY_SSL));

		// SSLTrustedCertificate has its own label and description keys, distinct from the JNDI
		// SSL_TRUSTED_CERTIFICATES entry.
		MAP_SPEC_CONNECTIONFACTORY
				.addTemplate(new SpecStringPayload("SSLTrustedCertificate", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.43"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.44"), CATEGORY_SSL));

		// SSLVendor is free text here but an enum of "j2se" and "entrust6" in
		// FIELD_SPEC_JNDI_SSLVENDOR. Both use label key str.45.
		MAP_SPEC_CONNECTIONFACTORY.addTemplate(new SpecStringPayload("SSLVendor", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.45"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.46"), CATEGORY_SSL));
	}

	/**
	 * <p>
	 * The TibjmsQueueConnectionFactory class in TIBCO specifies methods for creating QueueConnection objects using administratively-defined connection factory objects.
	 * </p>
	 */
	public static final ReflectionClassSpec CLASS_SPEC_QUEUECONNECTIONFACTORY = new ReflectionClassSpec("com.tibco.tibjms.TibjmsQueueConnectionFactory", JAR_TIBJMS, PATH_TO_JARS);

	/**
	 * Manages details about properties for setting on a QueueConnectionFactory for Tibco
	 */
	public static final SpecObjectSetterMap MAP_SPEC_QUEUECONNECTIONFACTORY =  new SpecObjectSetterMap("SetterMap", CLASS_SPEC_QUEUECONNECTIONFACTORY, MAP_SPEC_CONNECTIONFACTORY);

	/**
	 * <p>
	 * The TibjmsTopicConnectionFactory class in TIBCO specifies methods for creating TopicConnection objects using administratively-defined connection factory objects.
	 * </p>
	 */
	public static final ReflectionClassSpec CLASS_SPEC_TOPICCONNECTIONFACTORY = new ReflectionClassSpec("com.tibco.tibjms.TibjmsTopicConnectionFactory", JAR_TIBJMS, PATH_TO_JARS);

	/**
	 * Manages details about properties for setting on a TopicConnectionFactory for Tibco
	 */
	public static final SpecObjectSetterMap MAP_SPEC_TOPICCONNECTIONFACTORY =  new SpecObjectSetterMap("SetterMap", CLASS_SPEC_TOPICCONNECTIONFACTORY, MAP_SPEC_CONNECTIONFACTORY);



    /**
     * Enum spec with two FieldValueSpecImpl choices, the second storing "ssl". The first reuses
     * label key str.1, the same key given to the Metric NONE choice. It is declared as a field
     * above the third static block because that block adds it to MAP_SPEC_JNDICONTEXT by
     * reference.
     */
    public static final SpecPayload<String> FIELD_SPEC_JNDI_SECURITYPROTOCOL =  new SpecEnumPayload.StringSpec("SECURITY_PROTOCOL", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.51"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.52"),
                    CATEGORY_SSL, Arrays.asList(new FieldValueSpecImpl(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.1"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.53"), ""),
                                    new FieldValueSpecImpl(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.54"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.55"), "ssl")));

    /**
     * Eight ReflectionFieldValueSpec choices, each naming an ENCODING_ constant on the TibjmsSSL
     * class spec and carrying a distinct Integer literal. AUTO carries 0, and the rest carry
     * single-bit values, from 0x1 for PEM up to 0x200 for KEYSTORE. The list is in alphabetical
     * order of constant name, not numeric order, so PEM's 0x1 appears fifth.
     */
    public static final SpecPayload<Integer> FIELD_SPEC_JNDI_IDENTITYENCODING =  new SpecEnumPayload.IntSpec("SSL_IDENTITY_ENCODING",
                    ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.32"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.56"), CATEGORY_SSL, Arrays.asList(new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_AUTO", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.57"),
                                    ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.58"), Integer.valueOf(0)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_DER", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.59"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.60"),
                                                    Integer.valueOf(0x2)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_ENTRUST", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.61"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.62"),
                                                    Integer.valueOf(0x100)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_KEYSTORE", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.63"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.64"),
                                                    Integer.valueOf(0x200)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_PEM", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.65"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.66"),
                                                    Integer.valueOf(0x1)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_PKCS12", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.67"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.68"), Integer.valueOf(0x40)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_PKCS7", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.69"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.70"), Integer.valueOf(0x10)),
                                    new ReflectionFieldValueSpec(CLASS_SPEC_TIBJMSSSL, "ENCODING_PKCS8", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.71"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.72"), Integer.valueOf(0x20))));

    /**
     * Two vendor choices storing "j2se" and "entrust6". The description key,
     * payload.desc.tibco.jndi.ssl.vendor, is outside the autogen numbering.
     */
    public static final SpecPayload<String> FIELD_SPEC_JNDI_SSLVENDOR =  new SpecEnumPayload.StringSpec("SSL_VENDOR", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.45"), ModuleTibco.resources.get("payload.desc.tibco.jndi.ssl.vendor"), CATEGORY_SSL,
                    Arrays.asList(new FieldValueSpecImpl(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.73"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.74"), "j2se"),
                                    new FieldValueSpecImpl(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.75"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.76"), "entrust6")));

    /**
     * <p>
     * Property map for the settings on the context.
     * </p>
     */
    public static final SpecKeyConstantMap MAP_SPEC_JNDICONTEXT = new SpecKeyConstantMap("ConnectionPropMap", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.99"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.100"), Spec.CATEGORY_BASIC);
    static {
    		// Runs after MAP_SPEC_JNDICONTEXT and the three FIELD_SPEC_JNDI_ fields are
    		// initialized, which their textual position guarantees. Each call pairs
    		// CLASS_SPEC_TIBJMSCONTEXT, the name of a constant on that class, the literal
    		// com.tibco.tibjms.naming property key and a payload spec. PROPERTY_URL_LIST is the
    		// only advanced entry; all the rest use CATEGORY_SSL.
    		MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "PROPERTY_URL_LIST", "com.tibco.tibjms.naming.url.list", new SpecStringPayload("PROPERTY_URL_LIST", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.77"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.78"), Spec.CATEGORY_ADVANCED));

            // Reuses the security protocol spec declared above rather than building one inline;
            // identity encoding and vendor are added the same way further down.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SECURITY_PROTOCOL", "com.tibco.tibjms.naming.security_protocol", FIELD_SPEC_JNDI_SECURITYPROTOCOL);
            // Each inline spec is named after its TibjmsContext constant, so SSL_AUTH_ONLY appears
            // as both the constant name and the spec name.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_AUTH_ONLY", "com.tibco.tibjms.naming.ssl_auth_only", new SpecSimplePayload.BooleanSpec("SSL_AUTH_ONLY", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.79"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.80"), CATEGORY_SSL));
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_CIPHER_SUITES", "com.tibco.tibjms.naming.ssl_cipher_suites", new SpecStringPayload("SSL_CIPHER_SUITES", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.81"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.82"), CATEGORY_SSL));
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_DEBUG_TRACE", "com.tibco.tibjms.naming.ssl_debug_trace", new SpecSimplePayload.BooleanSpec("SSL_DEBUG_TRACE", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.22"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.83"), CATEGORY_SSL));
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_ENABLE_VERIFY_HOST", "com.tibco.tibjms.naming.ssl_enable_verify_host", new SpecSimplePayload.BooleanSpec("SSL_ENABLE_VERIFY_HOST", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.24"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.84"), CATEGORY_SSL));
            // The only boolean entry given an extra FieldValueSpecImpl, which carries Boolean true
            // with its own label and description keys. Its literal key ends in
            // ssl_enable_verify_hostname, without the underscore found in the constant name.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_ENABLE_VERIFY_HOST_NAME", "com.tibco.tibjms.naming.ssl_enable_verify_hostname", new SpecSimplePayload.BooleanSpec("SSL_ENABLE_VERIFY_HOST_NAME", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.26"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.85"), CATEGORY_SSL, new FieldValueSpecImpl(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.86"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.87"), Boolean.valueOf(true))));
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_EXPECTED_HOST_NAME", "com.tibco.tibjms.naming.ssl_expected_hostname", new SpecStringPayload("SSL_EXPECTED_HOST_NAME", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.28"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.88"), CATEGORY_SSL));
            // Built as a raw SpecPayload rather than a typed subclass. It receives the verifier
            // class name as a plain string, then false and two nulls, so no TIBCO verifier type is
            // referenced at compile time.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_HOST_NAME_VERIFIER", "com.tibco.tibjms.naming.ssl_hostname_verifier", new SpecPayload("SSL_HOST_NAME_VERIFIER", "com.tibco.tibjms.TibjmsSSLHostNameVerifier", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.89"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.90"), CATEGORY_SSL, false, null, null));
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_IDENTITY", "com.tibco.tibjms.naming.ssl_identity", new SpecStringPayload("SSL_IDENTITY", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.91"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.92"), CATEGORY_SSL));
            // The identity encoding entry takes the eight-choice enum spec declared above, so the
            // allowed values come from that list.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_IDENTITY_ENCODING", "com.tibco.tibjms.naming.ssl_identity_encoding", FIELD_SPEC_JNDI_IDENTITYENCODING);
            // SSL_PASSWORD is a SpecPasswordPayload like the factory's SSLPassword. It shares
            // label key str.36 but has its own description key.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_PASSWORD", "com.tibco.tibjms.naming.ssl_password", new SpecPasswordPayload("SSL_PASSWORD",  ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.36"),  ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.93"), CATEGORY_SSL));
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_TRACE", "com.tibco.tibjms.naming.ssl_trace", new SpecSimplePayload.BooleanSpec("SSL_TRACE", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.41"), ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.94"), CATEGORY_SSL));
            // The literal key ends in ssl_trusted_certs while the constant and spec are named
            // SSL_TRUSTED_CERTIFICATES, so edit the constant name and the key string separately.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_TRUSTED_CERTIFICATES", "com.tibco.tibjms.naming.ssl_trusted_certs", new SpecStringPayload("SSL_TRUSTED_CERTIFICATES", ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.95") , ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoAssetConstants.str.96"), CATEGORY_SSL));
            // The vendor entry takes FIELD_SPEC_JNDI_SSLVENDOR, limiting the value to its two
            // listed choices.
            MAP_SPEC_JNDICONTEXT.addTemplate(CLASS_SPEC_TIBJMSCONTEXT, "SSL_VENDOR", "com.tibco.tibjms.naming.ssl_vendor", FIELD_SPEC_JNDI_SSLVENDOR);
    }

}
