/*
 * Builds a JCAPS JMS connection factory by reflection and keeps its settings as two spec maps:
 * `setters` holds host, port and other bean setters, and `properties` holds key/value properties.
 * `createInstance` picks the factory class from the runtime JMS domain and picks a constructor
 * from which values are set. It then applies the remaining setters, skipping host and port. The
 * same settings move between the asset and XML, a `JCapsNativeMessagingStep` test node and a VSE
 * carrier's metadata. `equals` and `hashCode` combine the superclass state with both maps.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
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
import com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStep;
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
import java.util.Properties;

import javax.jms.ConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Abstract asset for configuring a JCAPS direct connection factory.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractJcapsDirectConnectionFactoryAsset<C extends ConnectionFactory> extends AbstractJmsMultiVersionAsset<C> implements PortableAsset<C> {

    /**
     * Used only by readFromVseCarrier, which logs entries it cannot apply instead of failing.
     */
    private static final Log logger = LogFactory.getLog(AbstractJcapsDirectConnectionFactoryAsset.class);
    /**
     * Host and port are kept as ordinary entries of the setters map under these tags; getHost,
     * setHost, getPort and setPort read and write them there.
     */
    @NonNls private static final String TAG_HOST = JcapsAssetConstants.FIELD_SPEC_HOST.getTag();
    @NonNls private static final String TAG_PORT = JcapsAssetConstants.FIELD_SPEC_PORT.getTag();

    /**
     * A setter entry with key K is written to carrier metadata as "jcaps.K" and a property as
     * "jcapsprops.K". Because of the trailing dot, "jcapsprops.x" does not start with "jcaps.", so
     * the two prefixes never match the same key.
     */
    @NonNls private static final String VSEPROP_PREFIX_SETTERS = "jcaps.";
    @NonNls private static final String VSEPROP_PREFIX_PROPS = "jcapsprops.";

    /**
     * These keys get special treatment by {@link #createInstance(AssetContext, com.obvelor.lisa.asset.ProgressCallback)}:
     */ 
    private static final HashSet<String> OMIT_KEYS = new HashSet<String>(Arrays.asList(TAG_HOST, TAG_PORT));

    /**
     * Names of the two child elements whose contents are both loaded into the properties map.
     */
    @NonNls private static final String TAG_PROPERTIES = "Properties";
    @NonNls private static final String TAG_PROTOCOLMGRPROPERTIES = "ProtocolMgrProperties";

    /**
     * Object setters, used for setting host and port, for example
     */
    private final SpecObjectSetterMap setters =
            new SpecObjectSetterMap(JcapsAssetConstants.MAP_SPEC_CONNECTIONFACTORY) {
                // read host & port and set directly; omit from parent processing
                @Override
                public void readFromXml(AssetContext context, Element element) throws LisaException {
                    // Set when a host or port child element is found; it decides whether the
                    // parent's normal setter parsing runs.
                    boolean old = false;
                    String host = XMLUtils.findChildGetItsText(element, TAG_HOST);
                    if (host != null) {
                        setHost(host);
                        old = true;
                    }
                    String port = XMLUtils.findChildGetItsText(element, TAG_PORT);
                    if (port != null) {
                        // Non-numeric port text throws NumberFormatException, which is unchecked
                        // and so leaves readFromXml uncaught.
                        setPort( Integer.parseInt(port) );
                        old = true;
                    }
                    // If either host or port was present, the parent parse is skipped, so no other
                    // setter entries are read from this element.
                    if (old)
                        return;
                    super.readFromXml(context, element);
                }
            };

    /**
     * Properties of the connection factory
     */
    private final SpecKeyConstantMap properties =
            new SpecKeyConstantMap(JcapsAssetConstants.MAP_SPEC_CONNECTIONFACTORY_PROPERTIES) {
                // Properties and ProtocolMgrProperties blocks are each read into a fresh ordered
                // map and fed into this same properties map, in that order, before the parent's
                // own parsing runs.
                @Override
                public void readFromXml(AssetContext context, Element element) throws LisaException {
                    Element propertiesElement = XMLUtils.findChildElement(element, TAG_PROPERTIES);
                    if (propertiesElement != null) {
                        Map<String, Object> map = new LinkedHashMap<String, Object>();
                        AssetUtils.readXmlProperties(propertiesElement, map);
                        // getProperties() returns this very map object, so this calls readFromMap
                        // on the enclosing properties field.
                        AbstractJcapsDirectConnectionFactoryAsset.this.getProperties().readFromMap(context, map);
                    }

                    Element protocolMgrPropertiesElement = XMLUtils.findChildElement(element, TAG_PROTOCOLMGRPROPERTIES);
                    if (protocolMgrPropertiesElement != null) {
                        Map<String, Object> map = new LinkedHashMap<String, Object>();
                        AssetUtils.readXmlProperties(protocolMgrPropertiesElement, map);
                        AbstractJcapsDirectConnectionFactoryAsset.this.getProperties().readFromMap(context, map);
                    }
                    super.readFromXml(context, element);
                }
            };

    /**
     * The domains passed here are the ones the multi-version superclass supports; getRuntimeDomain
     * later picks one of them for getClassSpec.
     */
    protected AbstractJcapsDirectConnectionFactoryAsset(JmsDomain... domains) {
        super(domains);
    }

    /**
     * Override createSpecParameterList / getSpecParameterList to add JMS SpecParamters.
     *
     * @return JMS spec parameters
     */
    protected List<? extends SpecParameter<?,?>> createSpecParameterList() {
        // Setters come first, then properties; this is the list of spec parameters the superclass
        // works with.
        return Arrays.asList(setters, properties);
    }

    public SpecPayloadMap<?, ?> getSetters() {
        return setters;
    }

    /**
     * Used for setting properties on the JCaps Connection Factory
     * @return the properties
     */
    public SpecPayloadMap<?, ?> getProperties() {
        return properties;
    }

    /**
     * Maps the current runtime domain to the factory class spec: COMMON to the plain factory,
     * POINT_TO_POINT to the queue factory, PUB_SUB to the topic factory. Any other value throws
     * LisaException, so both callers fail before doing any work.
     */
    private ReflectionClassSpec getClassSpec() throws LisaException {
        JmsDomain jmsDomain = getRuntimeDomain();
        ReflectionClassSpec classSpec;
        switch (jmsDomain) {
            case COMMON:
                classSpec = JcapsAssetConstants.CLASS_SPEC_CONNECTIONFACTORY;
                break;
            case POINT_TO_POINT:
                classSpec = JcapsAssetConstants.CLASS_SPEC_QUEUECONNECTIONFACTORY;
                break;
            case PUB_SUB:
                classSpec = JcapsAssetConstants.CLASS_SPEC_TOPICCONNECTIONFACTORY;
                break;
            default:
                throw new LisaException("Unknown JMS domain: " + jmsDomain, null);
        }
        return classSpec;
    }

    public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
        // Only checks that the domain's factory class can be loaded; no instance is created.
        getClassSpec().loadClass();
    }

    public C createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        ReflectionClassSpec classSpec = getClassSpec();
        Class<?> cfClass = classSpec.loadClass();
        // Host and port are read before construction because they decide which constructor is
        // chosen below.
        String host = getHost();
        Integer port = getPort();
        Map<String,Object> properties = new LinkedHashMap<String, Object>();
        // Filled fresh on each call from the properties spec map; its emptiness drives the first
        // branch below.
        this.properties.writeToMap(context, properties);

        // Progress is optional. The switch has no default, since getClassSpec has already thrown
        // for any unknown domain.
        if (progress != null) {
            JmsDomain jmsDomain = getRuntimeDomain();
            switch (jmsDomain) {
                case COMMON:
                    progress.setStatus( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.8") );
                    break;
                case POINT_TO_POINT:
                    progress.setStatus( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.9") );
                    break;
                case PUB_SUB:
                    progress.setStatus( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.10") );
                    break;
            }
        }
                
        Object cf;
        // Constructor choice follows a fixed priority: any property set, then port set, then host
        // set, then none. Example: host "h1" and port 1234 with no properties uses (String, int).
        // The same host and port with a single property uses the Properties constructor instead.
        if (!properties.isEmpty()) {
            // Use a <String,String> properties constructor:
            Properties props = new Properties();
            // Properties is a Hashtable, so a null key or value in the map makes putAll throw
            // NullPointerException.
            props.putAll(properties);
            try {
                // Needs a public constructor taking Properties. A missing constructor and a
                // constructor that fails each produce a LisaException with its own message, and
                // the same split is used in each branch below.
                cf = cfClass.getConstructor(Properties.class).newInstance(props);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.0", e.getMessage()), e);
            } catch (NoSuchMethodException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.1", e.getMessage()), e);
            }
        } else if (port != null) {
            // Use a <String,Integer> Host:Port constructor:
            try {
                // Reflection unboxes the Integer port into the int parameter. The host is passed
                // as is, so it is null here when only a port was set.
                cf = cfClass.getConstructor(String.class, int.class).newInstance(host, port);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.2", e.getMessage()), e);
            } catch (NoSuchMethodException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.3", e.getMessage()), e);
            }
        } else if (host != null) {
            // Use a String Host constructor:
            try {
                cf = cfClass.getConstructor(String.class).newInstance( host );
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.4", e.getMessage()), e);
            } catch (NoSuchMethodException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.5", e.getMessage()), e);
            }
        } else {
            // Use default bean constructor:
            try {
                // Needs a public no-argument constructor on the factory class.
                cf = cfClass.getConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.6", e.getMessage()), e);
            } catch (NoSuchMethodException e) {
                throw new LisaException( ModuleJcaps.resources.get("autogen.messaging.providers.jcaps.AbstractJcapsDirectConnectionFactoryAsset.str.7", e.getMessage()), e);
            }
        }

        // Set additional properties:
        setters.writeToObject(context, cf, OMIT_KEYS);
        // Before this return, writeToObject has applied every setter entry except the OMIT_KEYS
        // ones (host and port) to the new object. The cast to C is unchecked, so a type mismatch
        // only shows up where the caller uses the result.
        return (C) cf;
    }

    /**
     * The asset tracks no connection state for the factory, so an instance always counts as open
     * and closeInstance does nothing.
     */
    public boolean isInstanceOpen(AssetContext context, C instance, ProgressCallback progress) throws LisaException {
        return true;
    }

    public void closeInstance(AssetContext context, C instance, ProgressCallback progress) throws LisaException {
        // nothing
    }

    @Override
    public String getType() {
        // The same type name is reported whichever domain is active, including queue and topic
        // factories.
        return ConnectionFactory.class.getCanonicalName();
    }

    // --- Specific JMS ConnectionFactory properties ---

    /**
     * Get the host
     * @return host
     */
    public String getHost() {
        // Returns the stored value instance for the host tag cast to String, or null when none is
        // set.
        return ((String) (getSetters().getValueInstance(TAG_HOST)));
    }

    /**
     * Set the host
     * @param host the host to set
     */
    public void setHost(String host) {
        getSetters().setValueInstance(TAG_HOST, host);
    }

    /**
     * Get the port
     * @return port
     */
    public Integer getPort() {
        // Cast to Integer; createInstance treats null here as "no port" when choosing a
        // constructor.
        return ((Integer) (getSetters().getValueInstance(TAG_PORT)));
    }

    /**
     * Set the port
     * @param port the port to set
     */
    public void setPort(Integer port) {
        getSetters().setValueInstance(TAG_PORT, port);
    }

    @NonNls
    public String getPrefix(AssetContext context) {
        // The same prefix is returned whatever the context.
        return "jcapscon";
    }

    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        // Returns false without changing the asset if the node is of the wrong type or has no
        // host. The port is optional.
        if ( ! isCorrectType(context, testNode, testExec))
            return false;

        if ( ! (testNode instanceof JCapsNativeMessagingStep))
            return false;
        JCapsNativeMessagingStep step = (JCapsNativeMessagingStep) testNode;
        String host = AssetUtils.evaluateValue(testExec, step.getJCapsHost());
        if (host == null) {
            return false;
        }
        setHost(host);

        String port = AssetUtils.evaluateValue(testExec, step.getJCapsPort());
        if (port != null) {
            try {
                // A numeric port such as "7676" is stored as an Integer.
                setPort(Integer.parseInt(port));
            }
            catch (NumberFormatException e) {
                // Text that is not a number, e.g. "abc", is still kept, wrapped as a RefPayload
                // typed Integer, rather than being dropped.
                getSetters().setValue(TAG_PORT, new RefPayload(port, Integer.class.getCanonicalName()));
            }
        }
        return true;
    }

    public TestNode createTestNode(AssetContext context) {
        // A new, unconfigured step that writeToTestNode can later fill.
        return new JCapsNativeMessagingStep();
    }

    @NonNls
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        super.writeToTestNode(context, testNode, config, dataset);
        // The registry prefix plus a dot is combined with "host" and "port" below.
        // getPropertyOrValue uses it with config to set each step field.
        String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + '.';
        JCapsNativeMessagingStep step = AssetUtils.ensureClass(testNode, JCapsNativeMessagingStep.class);
        step.setJCapsHost( AssetUtils.getPropertyOrValue(getHost(), prefix, "host", config) ); // $NON-NLS-1$

        // Reads the raw stored value instead of getPort, so a RefPayload port set by
        // readFromTestNode is written via toString. A null port passes null.
        Object port = getSetters().getValueInstance(TAG_PORT);
        step.setJCapsPort( AssetUtils.getPropertyOrValue((port == null) ? null : port.toString(), prefix, "port", config) ); // $NON-NLS-1$
    }

    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {

        // Save setters:
        for (KeyValuePair<SpecObjectSetterMap.ReflectionTemplateEntry, SpecPayload<Object>> pair : setters.getMapList()) {
            // Every setter entry is saved, including host and port, since OMIT_KEYS only affects
            // createInstance.
            String key = VSEPROP_PREFIX_SETTERS + pair.getKey().getKey();
            // Each stored payload is converted to a String payload and instantiated, so the
            // carrier metadata holds plain strings only.
            Payload<?> value = AssetUtils.createPayloadToSpec(context, pair.getValue().getValue(), String.class.getCanonicalName());
            String data = (String) value.createInstance(context, null);
            carrier.getMetaData().setParameterValue(key, data);
        }
        
        // Save properties:
        for (KeyValuePair<SpecKeyConstantMap.KeyConstantTemplateEntry, SpecPayload<Object>> pair : properties.getMapList()) {
            // Same conversion as for setters, but keys use the properties prefix so
            // readFromVseCarrier can send them back to the right map.
            String key = VSEPROP_PREFIX_PROPS + pair.getKey().getKey();
            Payload<?> value = AssetUtils.createPayloadToSpec(context, pair.getValue().getValue(), String.class.getCanonicalName());
            String data = (String) value.createInstance(context, null);
            carrier.getMetaData().setParameterValue(key, data);
        }
    }

    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        boolean found = false;
        // Returns true if at least one prefixed entry was applied. An entry that throws is logged
        // and skipped, and other metadata keys are ignored.
        for (Parameter param : carrier.getMetaData()) {
            if (param.getKey().startsWith(VSEPROP_PREFIX_SETTERS)) {
                String key = param.getKey().substring(VSEPROP_PREFIX_SETTERS.length());
                String value = param.getValue();
                try {
                    setters.setValueInstance(context, key, value);
                    found = true;
                } catch (LisaException e) {
                    logger.error("Error setting key: " + key + " to value: " + value + " in carrier", e);
                }
            }
            else if (param.getKey().startsWith(VSEPROP_PREFIX_PROPS)) {
                String key = param.getKey().substring(VSEPROP_PREFIX_PROPS.length());
                String value = param.getValue();
                try {
                    properties.setValueInstance(context, key, value);
                    found = true;
                } catch (LisaException e) {
                    logger.error("Error setting property: " + key + " to value: " + value + " in carrier", e);
                }
            }
        }
        return found;
    }

    public PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
        setters.getSpecParameter(TAG_HOST);
        setters.getSpecParameter(TAG_PORT);
        // Wraps the grid manager so the setters parameter, which holds host and port, is shown
        // embedded in the main asset view. Every other parameter keeps the display mode chosen by
        // the delegate.
        return new SpecPayloadEditorPluginImpl(context, this, readOnly) {
            // Change the appearance of the Host & Port setters, so that they are in the main asset view
            @Override
            public void addToGrid(final MutableGridManager manager) {
                super.addToGrid(new DelegateMutableGridManager(manager) {
                    @Override
                    public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, GridDisplayMode previousResult) {
                        // Matches by tag: only the setters map's own tag gets EMBEDDED.
                        if (setters.getTag().equals(parameter.getTag()))
                            return GridDisplayMode.EMBEDDED;
                        return super.getDisplayMode(parameter, container, previousResult);
                    }
                });
            }
        };
    }

    public boolean equals(Object o)
    {
      // Two assets are equal only if they are the same concrete class, the superclass state
      // matches, and both the properties and setters maps are equal.
      if (this == o)
        return true;
      if ((o == null) || (getClass() != o.getClass()))
        return false;
      if (!super.equals(o))
        return false;

      AbstractJcapsDirectConnectionFactoryAsset that = (AbstractJcapsDirectConnectionFactoryAsset)o;

      if (!this.properties.equals(that.properties)) {
        return false;
      }
      if (!this.setters.equals(that.setters)) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      // Uses the same fields as equals, combined with the usual multiply-by-31 step, so equal
      // assets always hash alike.
      int result = super.hashCode();
      result = 31 * result + this.setters.hashCode();
      result = 31 * result + this.properties.hashCode();
      return result;
    }
}
