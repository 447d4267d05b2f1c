/*
 * Builds a JNDI initial context from six settings: a factory class name, URL package prefixes, a
 * provider URL, a user name, a password and a map of extra environment properties. Each setting is
 * held as a spec parameter cloned from shared static metadata. Values are loaded from XML, from a
 * JMS test step or from a virtual-service carrier's metadata, and are written back out to JMS
 * steps or carrier metadata through AssetUtils.getPropertyOrValue with a prefixed key.
 * createInstance opens the context by passing the resolved values to EJBNode.getContext, and
 * closeInstance closes it. verifyEnvironment checks that a registered provider, or at least the
 * factory class, can be found, and discovery goes to the factory's provider entry before the
 * shared JNDI helper.
 */
package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.ejb.EJBNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jndi.ModuleJndi;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * JNDI Initial Context asset
 *
 */
@AssetClass(tag = JndiInitialContextAsset.TAG,
            type = "javax.naming.Context",
            categoryI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.category.jndi",
            typeI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.type.jndi.context",
            classI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.class.context.initial",
            descriptionI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.desc.context.initial")
public class JndiInitialContextAsset extends AbstractSpecRuntimeAsset<Context> implements JndiContextAsset, PortableAsset<Context> {
    private static Log logger = LogFactory.getLog(JndiInitialContextAsset.class);
    @NonNls public static final String TAG = "InitialContext";
    /**
     * Returned by getType and equal to the type string given in the AssetClass annotation.
     */
    @NonNls public static final String TYPE = "javax.naming.Context";

    // XML tags
    @NonNls private static final String TAG_FACTORY = "Factory";
    @NonNls private static final String TAG_PKG_PREFIXES = "UrlPackageprefixes";
    @NonNls private static final String TAG_URL = "Url";
    @NonNls private static final String TAG_USERNAME = "Username";
    @NonNls private static final String TAG_PASSWORD = "Password";
    @NonNls private static final String TAG_PARAMETERMAP = "ParameterMap";
    /**
     * Read by the URL spec in preference to the Url element; when it is present and accepted, the
     * Url element is not consulted.
     */
    @NonNls private static final String TAG_CANONICAL_URL = "CanonicalUrl";

    // Spec Metadata.
    private static final SpecPayload<String> FIELD_SPEC_CONTEXTFACTORY;
    /**
     * These static specs are templates only; each instance works on its own clones made in the
     * constructor.
     */
    private static final SpecPayload<String> FIELD_SPEC_PKG_PREFIXES;
    private static final SpecStringPayload FIELD_SPEC_URL;
    private static final SpecPayload<String> FIELD_SPEC_USERNAME;
    private static final SpecPayload<String> FIELD_SPEC_PASSWORD;
    /**
     * Allows any custom key, and every value follows the single String template added in the
     * static block.
     */
    private static final SpecSimpleMap<Object> MAP_SPEC_PARAMETERS_DEFAULT;

    /**
     * Per-instance spec objects holding this asset's values; createSpecParameterList hands them to
     * the base class in this order.
     */
    private final SpecPayload<String> contextFactory;
    private final SpecPayload<String> pkgPrefixes;
    private final SpecPayload<String> url;
    private final SpecPayload<String> username;
    private final SpecPayload<String> password;
    private final SpecSimpleMap<Object> parameters;

    static {
        // Each spec pairs an XML tag with a label and a description taken from the module's
        // resource bundle.
        FIELD_SPEC_CONTEXTFACTORY = new SpecStringPayload(TAG_FACTORY,
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.3"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.4"),
                Spec.CATEGORY_BASIC);
        FIELD_SPEC_PKG_PREFIXES = new SpecStringPayload(TAG_PKG_PREFIXES,
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.16"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.17"),
                Spec.CATEGORY_BASIC);
        FIELD_SPEC_URL = new SpecStringPayload(TAG_URL,
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.5"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.6"),
                Spec.CATEGORY_BASIC) {
            @Override
            public void readFromXml(AssetContext assetContext, Element parentNode)
            throws LisaException {
                // A CanonicalUrl child wins over the Url element; if setting it throws, the error
                // is logged and the Url element is read instead, so a bad canonical value does not
                // stop loading.
                String url = XMLUtils.findChildGetItsText(parentNode, TAG_CANONICAL_URL);
                if (url != null) {
                    try {
                        setValueInstance(assetContext, url);
                        return;
                    } catch (LisaException e) {
                        logger.error("Error reading URL: " + e.getMessage(), e);
                    }
                }

                super.readFromXml(assetContext, parentNode);
            }
        };
        FIELD_SPEC_USERNAME = new SpecStringPayload(TAG_USERNAME,
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.7"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.8"),
                Spec.CATEGORY_BASIC);
        // Uses SpecPasswordPayload, unlike the other string fields, which use SpecStringPayload.
        FIELD_SPEC_PASSWORD = new SpecPasswordPayload(TAG_PASSWORD,
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.9"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.10"),
                Spec.CATEGORY_BASIC);
        MAP_SPEC_PARAMETERS_DEFAULT = new SpecSimpleMap<Object>(TAG_PARAMETERMAP,
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.11"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.12"),
                Spec.CATEGORY_ADVANCED) {
            @Override
            public void readFromXml(AssetContext assetContext, Element parentNode)
                    throws LisaException {
                // Without a parameter map element, read the properties stored directly under the node.
                if (XMLUtils.findChildElement(parentNode, TAG_PARAMETERMAP) != null) {
                    super.readFromXml(assetContext, parentNode);
                } else {
                    // LinkedHashMap keeps the properties in document order; when none are found
                    // the map spec is left untouched.
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    AssetUtils.readXmlProperties(parentNode, map);
                    if (!map.isEmpty()) {
                        readFromMap(assetContext, map);
                    }
                }
            }

        };

        // Lets the map hold arbitrary property names, each typed by the String template below.
        MAP_SPEC_PARAMETERS_DEFAULT.setAllowCustomKeys(true);
        MAP_SPEC_PARAMETERS_DEFAULT.addTemplate(new SpecStringPayload("String",
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.14"),
                ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.15"),
                Spec.CATEGORY_BASIC, SpecStringPayload.DisplayType.FIELD));
    }

    /**
     * Gives each asset its own spec objects cloned from the static templates; deepClone depends on
     * this no-argument constructor before copyTo fills in the values.
     */
    public JndiInitialContextAsset() {
        contextFactory = FIELD_SPEC_CONTEXTFACTORY.cloneMetaData();
        pkgPrefixes = FIELD_SPEC_PKG_PREFIXES.cloneMetaData();
        url = FIELD_SPEC_URL.cloneMetaData();
        username = FIELD_SPEC_USERNAME.cloneMetaData();
        password = FIELD_SPEC_PASSWORD.cloneMetaData();
        parameters = MAP_SPEC_PARAMETERS_DEFAULT.cloneMetaData();
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The base class gets its spec parameters from this list, so a new field has to be added
        // here as well as in the constructor.
        return Arrays.asList(contextFactory, pkgPrefixes, url, username, password, parameters);
    }

    @Override
    public Asset<Context> deepClone() {
        // A fresh instance receives this asset's values through copyTo.
        return copyTo(new JndiInitialContextAsset());
    }

    /**
     * Progress is split in halves: the base checks report over 0 to 0.5 and the provider check
     * over 0.5 to 1.0. With no factory set, only the base checks run. With an unregistered
     * factory, the class must load through the environment class loader or a LisaException is
     * thrown.
     */
    public void verifyEnvironment(AssetContext context, ProgressCallback progress)
            throws LisaException {
        super.verifyEnvironment(context, ProgressUtils.wrap(progress, 0, 0.5));

        String factoryName = getContextFactory();
        if (factoryName != null) {
            JndiProviderEntry entry = JndiAssetUtils.getJndiProviderEntry(factoryName);
            if (entry != null) {
                entry.getJndiProvider().verifyEnvironment(factoryName, ProgressUtils.wrap(progress, 0.5, 1.0));
            } else {
                try {
                    // Try to load the factory class.
                    Environment.getClassLoader().loadClass(factoryName);
                } catch (ClassNotFoundException e) {
                    // The cause is passed as null, so only the factory name appears in the
                    // resulting exception.
                    throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.0", factoryName), null);
                }
            }
        }
    }

    /**
     * The extra parameters are flattened into a ParameterList first, then passed to
     * EJBNode.getContext with the context-resolved URL, factory, prefixes, user and password. A
     * NamingException becomes a LisaException carrying the asset name and the cause message.
     */
    public Context createInstance(AssetContext context,
                                  ProgressCallback progress)
            throws LisaException {
        ParameterList plist = new ParameterList();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        parameters.writeToMap(context, map);
        plist.addAll(map);

        try {
            // A new simple TestExec is built on every call and handed to getContext.
            TestExec te = TestExec.makeSimpleTestExec();
            String urlValue = url.getValueInstance(context);

            // Progress may be null; when it is given, the status message carries the resolved URL.
            if (progress != null) {
                progress.setStatus(ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.13", urlValue));
            }
            return EJBNode.getContext(te,
                    urlValue,
                    contextFactory.getValueInstance(context),
                    pkgPrefixes.getValueInstance(context),
                    username.getValueInstance(context),
                    password.getValueInstance(context),
                    plist);

        } catch (NamingException e) {
            throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.1", AssetUtils.getAssetName(context, this), e.getMessage()), e);
        } catch (ClassNotFoundException e) {
            // As in verifyEnvironment, this message is built from the factory's resolved string
            // value.
            throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.0", contextFactory.getValueInstance(context)), e);
        }
    }

    /**
     * Reports every instance as open without querying the context.
     */
    public boolean isInstanceOpen(AssetContext context,
                                  Context instance,
                                  ProgressCallback progress)
            throws LisaException {
        return true;
    }

    /**
     * A NamingException from closing is rethrown as a LisaException carrying the asset name and
     * the cause message.
     */
    public void closeInstance(AssetContext context,
                              Context instance,
                              ProgressCallback progress)
            throws LisaException {
        try {
            instance.close();
        } catch (NamingException e) {
            throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.2", AssetUtils.getAssetName(context, this), e.getMessage()), e);
        }
    }

    /**
     * Returns the stored value read without an asset context, whereas createInstance resolves the
     * value through one.
     */
    public String getContextFactory() {
        return contextFactory.getValueInstance();
    }

    public void setContextFactory(String factory) {
        contextFactory.setValueInstance(factory);
    }

    public String getUrl() {
        return url.getValueInstance();
    }

    public void setUrl(String url) {
        this.url.setValueInstance(url);
    }

    public String getUsername() {
        return username.getValueInstance();
    }

    public void setUsername(String s) {
        username.setValueInstance(s);
    }

    public String getPassword() {
        return password.getValueInstance();
    }

    public void setPassword(String s) {
        password.setValueInstance(s);
    }

    public SpecSimpleMap<Object> getCustomParameters() {
        return this.parameters;
    }

    @Override
    public boolean isRemotelyAccessible() {
        // True exactly when a provider URL value is stored.
        return url.getValueInstance() != null;
    }

    @NonNls
    public String getPrefix(AssetContext assetContext) {
        // The same prefix is returned whatever context is passed.
        return "jndi";
    }

    /**
     * getParameters gets the parameters currently accessible by this class
     *
     * @return the custom parameter map
     */
    public SpecPayloadMap<?, ?> getParameters() {
        // Returns the same map object as getCustomParameters, so a change made through either one
        // affects this asset.
        return parameters;
    }

    @Override
    public void readFromXml(AssetContext assetContext, Element parentNode)
            throws LisaException {

        // After the base class loads all specs, the standard JNDI keys for factory, provider URL,
        // principal and credentials are moved out of the parameter map into their own fields. For
        // example, a map holding java.naming.provider.url=X ends with url set to X and that key
        // removed. Only non-null values replace a field.
        super.readFromXml(assetContext, parentNode);

        String val;
        if ((val = removeProperty(assetContext, parameters, Context.INITIAL_CONTEXT_FACTORY)) != null) {
            setContextFactory(val);
        }
        if ((val = removeProperty(assetContext, parameters, Context.PROVIDER_URL)) != null) {
            setUrl(val);
        }
        if ((val = removeProperty(assetContext, parameters, Context.SECURITY_PRINCIPAL)) != null) {
            setUsername(val);
        }
        if ((val = removeProperty(assetContext, parameters, Context.SECURITY_CREDENTIALS)) != null) {
            setPassword(val);
        }


    }

    /**
     * Removes the key from the map and returns its value as text, or null when the key is absent
     * or holds null, which leaves the field unchanged in readFromXml.
     */
    private static String removeProperty(AssetContext assetContext, SpecPayloadMap<?, ?> pl, String prop) throws LisaException {
        Object val = pl.removeValueInstance(assetContext, prop);
        return (val == null) ? null : val.toString();
    }

    /**
     * Uses the provider's short name in place of the full factory class name when a registered
     * entry has one, then formats it together with the stored URL.
     */
    @NonNls
    public String generateName(AssetContext context) {
        String factory = contextFactory.getValueInstance();
        JndiProviderEntry entry = JndiAssetUtils.getJndiProviderEntry(factory);
        if (entry != null && entry.getShortName() != null) {
            factory = entry.getShortName();
        }

        return ModuleMessaging.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.0", factory, url.getValueInstance());
    }

    @Override
    public String getType() {
        return TYPE;
    }

    // This is not thread-safe as it uses the parameter collection.
    public boolean readFromTestNode(AssetContext assetContext,
                                    TestNode testNode,
                                    TestExec testExec) {
        // Only JMS steps are read. Any other node, or a JMS step whose factory evaluates to null,
        // yields false with no field changed.
        if (testNode instanceof JMSNode) {
            JMSNode step = (JMSNode) testNode;
            String val = AssetUtils.evaluateValue(testExec, step.getJndiFactory());
            if (val == null) {
                return false;
            }

            // Once a factory is known, URL, user and password are overwritten even when they
            // evaluate to null.
            setContextFactory(val);
            setUrl(AssetUtils.evaluateValue(testExec, step.getJndiServerURL()));
            setUsername(AssetUtils.evaluateValue(testExec, step.getUser()));
            setPassword(AssetUtils.evaluateValue(testExec, step.getPassword()));

            ParameterList ccp = step.getCustomConnectionProps();
            if (ccp != null) {
                // Without a TestExec, the custom properties are copied as they are through
                // readFromMap, and a failure returns false after the four fields are already set.
                // With a TestExec, each value is evaluated and set on its own.
                if (testExec == null) {
                    try {
                        parameters.readFromMap(assetContext, ccp.getAllKeyValuePairs());
                    } catch (LisaException e) {
                        logger.warn("Error reading JNDI properties from test node: " + e.getMessage());
                        return false;
                    }
                } else {
                    for (Parameter param : ccp) {
                        parameters.setValueInstance(param.getName(),
                                                    AssetUtils.evaluateValue(testExec, param.getValue()));
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * This asset never builds a test node; callers always get null.
     */
    public TestNode createTestNode(AssetContext assetContext) {
        return null;
    }

    // This is not thread-safe as it uses the parameter collection.
    public void writeToTestNode(AssetContext assetContext,
                                TestNode testNode,
                                ParameterList config,
                                ParameterList dataset)
            throws LisaException {

        // Non-JMS nodes only get a warning. For a JMS step, each field goes through
        // getPropertyOrValue with the stored value, the registry prefix plus a dot, and a fixed
        // key such as jndiServerURL, together with config.
        if (testNode instanceof JMSNode) {
            // Skip if this is a ReplyTo action.
            if (JmsAssetConstants.isReplyToActionType(assetContext)) {
                return;
            }

            JMSNode step = (JMSNode) testNode;

            // Get the property prefix to use.
            String prefix = assetContext.getAssetPrefixRegistry().getPrefix(assetContext, this) + ".";

            step.setJndiFactory(AssetUtils.getPropertyOrValue(contextFactory.getValueInstance(assetContext),
                                                              prefix, "jndiFactory", config));
            step.setJndiServerURL(AssetUtils.getPropertyOrValue(url.getValueInstance(assetContext),
                                                                prefix, "jndiServerURL", config));
            step.setUser(AssetUtils.getPropertyOrValue(username.getValueInstance(assetContext),
                                                       prefix, "user", config));
            step.setPassword(AssetUtils.getPropertyOrValue(password.getValueInstance(assetContext),
                                                           prefix, "password", config));

            // Null values stay null rather than turning into text through toString.
            if (!parameters.isEmpty()) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();

                parameters.writeToMap(assetContext, map);

                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    final String valueString = entry.getValue() == null ? null : entry.getValue().toString();
                    // Custom keys are looked up under prefix plus key.
                    final String value = AssetUtils.getPropertyOrValue(valueString, prefix, entry.getKey(), config);
                    // Writes into the step's custom connection properties under the bare property
                    // name, while the config lookup above uses the prefix.
                    step.getCustomConnectionProps().setParameterValue(entry.getKey(), value);
                }
            }
        } else {
            logger.warn("Cannot write JNDI parameters to node type " + (testNode == null ? "null" : testNode.getClass().toString()));
        }
    }


    /**
     * Follows writeToTestNode but stores the values in the carrier's metadata. Custom properties
     * go under jms.dest.props. plus the key, both as the metadata name and as the config lookup
     * key; for example, key foo is written as jms.dest.props.foo.
     */
    public void writeToVseCarrier(AssetContext assetContext,
                                  IBodyCarrier payloadCarrier,
                                  ParameterList config)
            throws LisaException {

        // Skip if this is a ReplyTo action.
        if (JmsAssetConstants.isReplyToActionType(assetContext)) {
            return;
        }

        // Get the property prefix to use.
        String prefix = assetContext.getAssetPrefixRegistry().getPrefix(assetContext, this) + ".";

        ParameterList md = payloadCarrier.getMetaData();

        md.setParameterValue("jndiFactory", AssetUtils.getPropertyOrValue(contextFactory.getValueInstance(assetContext),
                                                                          prefix, "jndiFactory", config));
        md.setParameterValue("jndiServerURL", AssetUtils.getPropertyOrValue(url.getValueInstance(assetContext),
                                                                            prefix, "jndiServerURL", config));
        md.setParameterValue("user", AssetUtils.getPropertyOrValue(username.getValueInstance(assetContext),
                                                                   prefix, "user", config));
        md.setParameterValue("password", AssetUtils.getPropertyOrValue(password.getValueInstance(assetContext),
                                                                       prefix, "password", config));

        if (!parameters.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();

            parameters.writeToMap(assetContext, map);

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                final String valueString = entry.getValue() == null ? null : entry.getValue().toString();
                final String value = AssetUtils.getPropertyOrValue(valueString, prefix, "jms.dest.props." + entry.getKey(), config);
                md.setParameterValue("jms.dest.props." + entry.getKey(), value);
            }
        }
    }

    /**
     * Reads back what writeToVseCarrier stores. The four fixed keys are evaluated against
     * testExec, while jms.dest.props. entries are copied with the prefix stripped and their values
     * unevaluated; for example, jms.dest.props.foo=bar sets parameter foo to bar.
     */
    public boolean readFromVseCarrier(AssetContext assetContext,
                                      IBodyCarrier payloadCarrier,
                                      TestExec testExec) {
        ParameterList md = payloadCarrier.getMetaData();

        contextFactory.setValueInstance(AssetUtils.evaluateValue(testExec, md.get("jndiFactory")));
        url.setValueInstance(AssetUtils.evaluateValue(testExec, md.get("jndiServerURL")));
        username.setValueInstance(AssetUtils.evaluateValue(testExec, md.get("user")));
        password.setValueInstance(AssetUtils.evaluateValue(testExec, md.get("password")));

        for (Parameter param : md) {
            if (param.getKey().startsWith("jms.dest.props.")) {
                parameters.setValueInstance(param.getKey().substring("jms.dest.props.".length()),
                                            param.getValue());
            }
        }

        // Succeeds when either a factory or a URL ends up stored.
        return contextFactory.getValueInstance() != null || url.getValueInstance() != null;
    }

    /**
     * A registered provider may handle discovery itself. If no entry is registered, or its custom
     * discovery returns false, the generic helper runs with the entry, which may be null.
     */
    public void runDiscovery(AssetContext context, ProgressCallback callback, Context instance)
            throws LisaException, InterruptedException {
        JndiProviderEntry entry = JndiAssetUtils.getJndiProviderEntry(getContextFactory());
        if (entry != null) {
            if (entry.getJndiProvider().runCustomDiscovery(context, callback, instance, this)) {
                return;
            }
        }

        JndiAssetUtils.runDiscovery(context, this, instance, callback, entry);
    }

    /**
     * Equality uses only the URL, the factory and the custom parameters; username, password and
     * package prefixes are not compared.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JndiInitialContextAsset that = (JndiInitialContextAsset) o;

        if (!url.equals(that.url)) return false;
        if (!contextFactory.equals(that.contextFactory)) return false;
        if (!parameters.equals(that.parameters)) return false;

        return true;
    }

    /**
     * Built from the same three fields as equals, so equal assets hash alike.
     */
    public int hashCode() {
        int result;
        result = contextFactory.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + parameters.hashCode();
        return result;
    }
}
