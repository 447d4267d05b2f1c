/*
 * Serves as the shared base for TIBCO connection factory assets, holding two spec maps per
 * instance: setters (server URL, client ID, user name, password and others) and extra connection
 * properties. createInstance picks the factory class from the runtime domain. It then chooses a
 * constructor by which values are present and applies the remaining setters by reflection. The
 * same maps are copied to and from TIBCO direct JMS test steps and virtual-service carrier
 * metadata. runDiscovery saves an admin asset built from the URL and credentials.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DiscoveryAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecKeyConstantMap;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.tibco.TibcoDirectJMSStep;
import com.obvelor.lisa.messaging.asset.AbstractJmsMultiVersionAsset;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Holds the data necessary to create a new (plain) JMS connection
 */
public abstract class AbstractTibcoDirectConnectionFactoryAsset<C extends ConnectionFactory>
        extends AbstractJmsMultiVersionAsset<C>
        implements PortableAsset<C>, DiscoveryAsset<C> {
    private static final Log logger =
            LogFactory.getLog(AbstractTibcoDirectConnectionFactoryAsset.class);
    /**
     * Name of the child element that the setter map's readFromXml looks for first.
     */
    @NonNls
    private static final String TAG_SETTERS = "Setters";
    /**
     * Setter-map keys come from the TIBCO field specs, so the accessors below use the same entries
     * the specs define.
     */
    @NonNls
    private static final String TAG_URL = TibcoAssetConstants.FIELD_SPEC_SERVERURL.getTag();
    @NonNls
    private static final String TAG_CLIENTID = TibcoAssetConstants.FIELD_SPEC_CLIENTID.getTag();
    @NonNls
    private static final String TAG_USERNAME = TibcoAssetConstants.FIELD_SPEC_USERNAME.getTag();
    @NonNls
    private static final String TAG_PASSWORD = TibcoAssetConstants.FIELD_SPEC_PASSWORD.getTag();
    /**
     * Prefix put before every setter key in carrier metadata; readFromVseCarrier only accepts keys
     * that carry it.
     */
    @NonNls
    private static final String PROP_KEY_PFX = "Tibco.";
    /**
     * Setter keys that are not applied through setters, since they are passed to the
     * connection factory's constructor instead.
     */
    private static final HashSet<String> OMIT_SETTER_KEYS = new HashSet<String>(Arrays.asList(TAG_URL, TAG_CLIENTID));
    /**
     * Setter map template: readFromXml prefers a Setters child element, read into an
     * insertion-ordered map, and falls back to the default XML reading only when that element is
     * absent.
     */
    private static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY =
            new SpecObjectSetterMap(TibcoAssetConstants.MAP_SPEC_CONNECTIONFACTORY) {
                @Override
                public void readFromXml(AssetContext ctx, Element el) throws LisaException {
                    Element subEl = XMLUtils.findChildElement(el, TAG_SETTERS);
                    if (subEl != null) {
                        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                        AssetUtils.readXmlSetters(subEl, map);
                        readFromMap(ctx, map);
                    } else
                        super.readFromXml(ctx, el);
                }
            };
    /**
     * Connection property template: properties read directly from the element are loaded, and only
     * an empty result falls back to the default XML reading.
     */
    private static final SpecPayloadMap<?, ?> MAP_SPEC_JNDICONTEXT = new SpecKeyConstantMap(TibcoAssetConstants.MAP_SPEC_JNDICONTEXT) {
        @Override
        public void readFromXml(AssetContext ctx, Element el) throws LisaException {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            AssetUtils.readXmlProperties(el, map);
            if (!map.isEmpty())
                readFromMap(ctx, map);
            else
                super.readFromXml(ctx, el);
        }
    };

    static {
        // Set on the shared template during class initialization, before any instance field below
        // clones its metadata.
        MAP_SPEC_JNDICONTEXT.setCategory(Spec.CATEGORY_ADVANCED); //make this advanced
    }
    /**
     * Per-asset maps cloned from the static templates; every accessor, conversion and equality
     * check below works on these two maps.
     */
    private final SpecObjectSetterMap setters = MAP_SPEC_CONNECTIONFACTORY.cloneMetaData();
    private final SpecPayloadMap<?, ?> connectionProps = (SpecPayloadMap<?, ?>) MAP_SPEC_JNDICONTEXT.cloneMetaData();
    /**
     * Subclasses pass the JMS domains they support to the multi-version base.
     */
    protected AbstractTibcoDirectConnectionFactoryAsset(JmsDomain... initDomains) {
        super(initDomains);
    }
    /**
     * Discovery does not inspect the instance: it builds a TIBCO admin asset linked to this
     * factory, copies URL, user name and password from the setters, and saves it in the context's
     * asset database.
     */
    @Override
    public void runDiscovery(AssetContext ctx, ProgressCallback prog, C instance)
            throws LisaException, InterruptedException {
        //create tibco admin
        TibjmsAdminAsset ad = new TibjmsAdminAsset();
        ad.setConnectionFactoryAsset(this);
        ad.setUrl(getUrl());
        ad.setUsername(getUsername());
        ad.setPassword(getPassword());
        ctx.getAssetDatabase().saveAsset(ctx, ad);
    }
    /**
     * Exposes the setter map under the general spec map type; the URL and credential accessors all
     * go through it.
     */
    public SpecPayloadMap<?, ?> getSetters() {
        return (SpecPayloadMap<?, ?>) setters;
    }
    public SpecPayloadMap<?, ?> getConnectionProps() {
        return connectionProps;
    }
    /**
     * Lists setters before connection properties as this asset's spec parameters.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList((SpecPayloadMap<?, ?>) setters, connectionProps);
    }
    /**
     * @return the class spec of the connection factory for the runtime domain
     * @throws LisaException if the runtime domain is unknown
     */
    private ReflectionClassSpec getClassSpec() throws LisaException {
        JmsDomain dom = getRuntimeDomain();
        ReflectionClassSpec cs;
        // COMMON maps to the generic factory class, POINT_TO_POINT to the queue factory and
        // PUB_SUB to the topic factory; any other value ends in a LisaException.
        switch (dom) {
            case COMMON:
                cs = TibcoAssetConstants.CLASS_SPEC_CONNECTIONFACTORY;
                break;
            case POINT_TO_POINT:
                cs = TibcoAssetConstants.CLASS_SPEC_QUEUECONNECTIONFACTORY;
                break;
            case PUB_SUB:
                cs = TibcoAssetConstants.CLASS_SPEC_TOPICCONNECTIONFACTORY;
                break;
            default:
                throw new LisaException("Unknown JMS domain: " + dom, null);
        }
        return cs;
    }
    @Override
    public void verifyEnvironment(AssetContext ctx, ProgressCallback prog) throws LisaException {
        // The domain's factory class is loaded first, so an unknown domain fails before the TIBCO
        // security class is tried.
        getClassSpec().loadClass();
        TibcoAssetConstants.CLASS_SPEC_TIBCOSECURITY.loadClass();
    }
    @Override
    public C createInstance(AssetContext ctx, ProgressCallback prog) throws LisaException {
        // The class is resolved before anything else, so an unknown domain or missing class fails
        // before any status is reported.
        ReflectionClassSpec cs = getClassSpec();
        Class<?> cfClass = cs.loadClass();
        //first, we use additional connection props as constructor parameters
        String url = getUrl();
        String cid = getClientId();
        // Connection props are gathered in order; a non-empty map decides the constructor below.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        connectionProps.writeToMap(ctx, map);
        // Status is optional: a null callback skips it, and a domain outside the three cases sets
        // none.
        if (prog != null)
            switch (getRuntimeDomain()) {
                case COMMON:
                    prog.setStatus(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.9", new String[0]));
                    break;
                case POINT_TO_POINT:
                    prog.setStatus(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.10", new String[0]));
                    break;
                case PUB_SUB:
                    prog.setStatus(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.11", new String[0]));
                    break;
            }
        Object obj;
        // First match wins: non-empty props use (url, clientId, props); else a non-null client ID
        // uses (url, clientId); else a non-null URL uses (url); else the no-argument constructor.
        // For example, URL set, client ID null and no props picks the one-argument constructor.
        // The URL is passed as is in the first two branches, even when null.
        if (!map.isEmpty())
            try {
                obj = cfClass.getConstructor(String.class, String.class, Map.class).newInstance(url, cid, map);
            } catch (InstantiationException ie) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.1", new String[]{ie.getMessage()}), ie);
            } catch (IllegalAccessException iae) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.1", new String[]{iae.getMessage()}), iae);
            } catch (InvocationTargetException ite) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.1", new String[]{ite.getMessage()}), ite);
            } catch (NoSuchMethodException nsme) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.2", new String[]{nsme.getMessage()}), nsme);
            }
        else if (cid != null)
            try {
                obj = cfClass.getConstructor(String.class, String.class).newInstance(url, cid);
            } catch (InstantiationException ie) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.3", new String[]{ie.getMessage()}), ie);
            } catch (IllegalAccessException iae) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.3", new String[]{iae.getMessage()}), iae);
            } catch (InvocationTargetException ite) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.3", new String[]{ite.getMessage()}), ite);
            } catch (NoSuchMethodException nsme) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.4", new String[]{nsme.getMessage()}), nsme);
            }
        else if (url != null)
            try {
                obj = cfClass.getConstructor(String.class).newInstance(url);
            } catch (InstantiationException ie) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.5", new String[]{ie.getMessage()}), ie);
            } catch (IllegalAccessException iae) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.5", new String[]{iae.getMessage()}), iae);
            } catch (InvocationTargetException ite) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.5", new String[]{ite.getMessage()}), ite);
            } catch (NoSuchMethodException nsme) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.6", new String[]{nsme.getMessage()}), nsme);
            }
        else {
            //otherwise, we're just using the default constructor
            try {
                obj = cfClass.getConstructor().newInstance();
            } catch (InstantiationException ie) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.7", new String[]{ie.getMessage()}), ie);
            } catch (IllegalAccessException iae) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.7", new String[]{iae.getMessage()}), iae);
            } catch (InvocationTargetException ite) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.7", new String[]{ite.getMessage()}), ite);
            } catch (NoSuchMethodException nsme) {
                throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.AbstractTibcoDirectConnectionFactoryAsset.str.8", new String[]{nsme.getMessage()}), nsme);
            }
        }
        // Setters run after construction and skip URL and client ID, which only constructors take.
        // User name, password and any other setter values are applied here, whichever constructor
        // was used.
        if (!this.setters.isEmpty())
            this.setters.writeToObject(ctx, obj, OMIT_SETTER_KEYS);
        // The cast is unchecked; the object's type follows from the class spec chosen for the
        // runtime domain.
        return (C) obj;
    }
    /**
     * A factory here holds no open state, so every instance counts as open and closeInstance does
     * nothing.
     */
    @Override
    public boolean isInstanceOpen(AssetContext ctx, C instance, ProgressCallback prog)
            throws LisaException {
        return true;
    }
    @Override
    public void closeInstance(AssetContext ctx, C instance, ProgressCallback prog) throws LisaException {
        //nothing to do here
    }
    /**
     * Reports the generic factory type whatever domain the subclass uses.
     */
    @Override
    public String getType() {
        return "javax.jms.ConnectionFactory";
    }
    /**
     * Each accessor pair reads or writes one setter entry by its field-spec tag, so these are the
     * values createInstance, runDiscovery and writeToTestNode use.
     */
    public String getUrl() {
        return (String) getSetters().getValueInstance(TAG_URL);
    }
    public void setUrl(String url) {
        getSetters().setValueInstance(TAG_URL, url);
    }
    public String getUsername() {
        return (String) getSetters().getValueInstance(TAG_USERNAME);
    }
    public void setUsername(String username) {
        getSetters().setValueInstance(TAG_USERNAME, username);
    }
    public String getPassword() {
        return (String) getSetters().getValueInstance(TAG_PASSWORD);
    }
    public void setPassword(String password) {
        getSetters().setValueInstance(TAG_PASSWORD, password);
    }
    public String getClientId() {
        return (String) getSetters().getValueInstance(TAG_CLIENTID);
    }
    public void setClientId(String clientId) {
        getSetters().setValueInstance(TAG_CLIENTID, clientId);
    }
    /**
     * Fixed prefix for this asset type, independent of the context.
     */
    public String getPrefix(AssetContext ctx) {
        return "tibcocon";
    }
    /**
     * Imports only from a TibcoDirectJMSStep that passes the type check and whose evaluated JNDI
     * server URL is not null; that URL goes into the setters. Missing or empty custom props still
     * count as success. A failure reading them is logged and returns false, with the URL already
     * set.
     */
    @Override
    public boolean readFromTestNode(AssetContext ctx, TestNode tn, TestExec exec) {
        if (!isCorrectType(ctx, tn, exec)) return false;
        if (!(tn instanceof TibcoDirectJMSStep)) return false;
        TibcoDirectJMSStep jms = (TibcoDirectJMSStep) tn;
        String url = AssetUtils.evaluateValue(exec, jms.getJndiServerURL());
        if (url == null) return false;
        setUrl(url);
        //add all of the custom connection props
        ParameterList custProps = jms.getCustomConnectionProps();
        if (custProps == null || custProps.size() <= 0) return true;
        try {
            connectionProps.readFromMap(ctx, custProps.getAllKeyValuePairs());
        } catch (LisaException le) {
            logger.error("Error reading from test node: " + le.getMessage());
            return false;
        }
        return true;
    }
    @Override
    public TestNode createTestNode(AssetContext ctx) {
        // Creates the step type that readFromTestNode and writeToTestNode both work with.
        return new TibcoDirectJMSStep();
    }
    @Override
    @NonNls
    public void writeToTestNode(
            AssetContext ctx, TestNode node, ParameterList config, ParameterList input)
            throws LisaException {
        // The base class writes first; then the step gets the URL through getPropertyOrValue under
        // this asset's registered prefix plus a dot, with key "url".
        super.writeToTestNode(ctx, node, config, input);
        String pfx = ctx.getAssetPrefixRegistry().getPrefix(ctx, this) + ".";
        TibcoDirectJMSStep step =
                AssetUtils.ensureClass(node, TibcoDirectJMSStep.class);
        step.setJndiServerURL(
                AssetUtils.getPropertyOrValue(getUrl(), pfx, "url", config));
        //replace any existing custom props
        if (!connectionProps.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            connectionProps.writeToMap(ctx, map);
            // Existing step props with matching keys are overwritten and others stay; when the
            // step has none, a new list is filled and attached to the step.
            ParameterList custProps = step.getCustomConnectionProps();
            if (custProps == null)
                custProps = new ParameterList();
            for (Map.Entry<String, ?> mapEntry : map.entrySet()) {
                // Null values stay null and others go through toString; each is passed with the
                // base prefix plus "prop." and its key, so a prefix "p" gives base "p.prop." for
                // every key.
                String origVal = mapEntry.getValue() == null ? null : mapEntry.getValue().toString();
                custProps.setParameterValue(
                        mapEntry.getKey(), AssetUtils.getPropertyOrValue(origVal, pfx + "prop.", mapEntry.getKey(), config));
            }
            step.setCustomConnectionProps(custProps);
        }
    }
    @Override
    public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList config)
            throws LisaException {
        //add all of the setters
        for (KeyValuePair<SpecObjectSetterMap.ReflectionTemplateEntry, SpecPayload<Object>> mapEntry : setters.getMapList()) {
            // Every setter entry, including user name and password, goes under "Tibco." plus its
            // key, converted through a String payload. Connection props are not written to the
            // carrier.
            String key = PROP_KEY_PFX + mapEntry.getKey().getKey();
            Payload<?> val = AssetUtils.createPayloadToSpec(
                    ctx, mapEntry.getValue().getValue(), String.class.getName());
            // Building the payload with a null callback yields the string form that
            // readFromVseCarrier later sets back.
            String strVal = (String) val.createInstance(ctx, null);
            carrier.getMetaData().setParameterValue(key, strVal);
        }
    }
    @Override
    public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec) {
        // Reverse of writeToVseCarrier: a metadata key such as "Tibco.Foo" has the prefix cut and
        // sets setter "Foo". Returns true if at least one key was set; a failing key is logged and
        // skipped, so the others still apply.
        boolean setVal = false;
        for (Parameter par : carrier.getMetaData()) {
            if (par.getKey().startsWith(PROP_KEY_PFX)) {
                String trunc = par.getKey().substring(PROP_KEY_PFX.length());
                String origVal = par.getValue();
                try {
                    setters.setValueInstance(ctx, trunc, origVal);
                    setVal = true;
                } catch (LisaException le) {
                    logger.error("Error setting key: " + trunc + " to value: " + origVal + " in carrier", le);
                }
            }
        }
        return setVal;
    }
    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext ctx, boolean readOnly) {
        setters.getSpecParameter(TAG_URL);
        // Wraps the grid manager so that the parameter whose tag matches the setter template is
        // shown embedded in the grid; every other parameter keeps the mode the wrapped manager
        // gives.
        return new SpecPayloadEditorPluginImpl(ctx, this, readOnly) {
            @Override
            public void addToGrid(MutableGridManager gm) {
                super.addToGrid(new DelegateMutableGridManager(gm) {
                    @Override
                    public GridDisplayMode getDisplayMode(
                            SpecParameter sp, SpecParameterContainer cont, GridDisplayMode prevResult) {
                        if (MAP_SPEC_CONNECTIONFACTORY.getTag().equals(sp.getTag()))
                            return GridDisplayMode.EMBEDDED;
                        else
                            return super.getDisplayMode(sp, cont, prevResult);
                    }
                });
            }
        };
    }
    /**
     * Instance equality is the same as equals.
     */
    public boolean equalsInstance(Object obj) {
        return equals(obj);
    }
    @Override
    public boolean equals(Object o) {
        // Equal only for the same concrete class, equal base state, equal connection props and
        // equal setters.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AbstractTibcoDirectConnectionFactoryAsset<?> that = (AbstractTibcoDirectConnectionFactoryAsset<?>) o;
        if (!connectionProps.equals(that.connectionProps)) return false;
        if (!setters.equals(that.setters)) return false;
        return true;
    }
    @Override
    public int hashCode() {
        // Combines the base hash with setters and then connection props using the usual 31
        // multiplier, matching the fields equals compares.
        int result = super.hashCode();
        result = 31 * result + setters.hashCode();
        result = 31 * result + connectionProps.hashCode();
        return result;
    }
}
