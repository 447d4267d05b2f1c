/*
 * Models a JMS connection factory asset that builds the vendor factory by reflection from one map
 * of setter values. The broker URL is either taken directly or assembled from host, port and
 * protocol entries. createInstance picks the factory class from the runtime JMS domain, passes
 * that URL to a String constructor or uses the no-argument one, and then writes every other setter
 * onto the object. The same map is copied to and from test nodes, where the URL is split back into
 * host and port. It is also copied to and from virtual-service carrier metadata under a fixed key
 * prefix, and it takes part in equality and hashing.
 */
package com.obvelor.lisa.messaging.providers.sonicmq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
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
import com.obvelor.lisa.esb.sonic.SonicMQStep;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class AbstractSonicMqDirectConnectionFactoryAsset<C extends ConnectionFactory> extends AbstractJmsMultiVersionAsset<C> implements PortableAsset<C> {

    /**
     * Used only to report carrier metadata keys that the setter map refuses in readFromVseCarrier.
     */
    private final static Log logger = LogFactory.getLog(AbstractSonicMqDirectConnectionFactoryAsset.class);
    
    /**
     * Tags of the four broker-address entries; the setter map is keyed by these, and the accessors
     * below read and write through them.
     */
    @NonNls
    private static final String SETTER_BROKERURL = SonicMqAssetConstants.FIELD_SPEC_BROKERURL.getTag();

    @NonNls
    private static final String SETTER_BROKERPROTOCOL = SonicMqAssetConstants.FIELD_SPEC_BROKERPROTOCOL.getTag();

    @NonNls
    private static final String SETTER_BROKERHOSTNAME = SonicMqAssetConstants.FIELD_SPEC_BROKERHOSTNAME.getTag();

    @NonNls
    private static final String SETTER_BROKERPORT = SonicMqAssetConstants.FIELD_SPEC_BROKERPORT.getTag();

    /** Prefix of the setter keys in the VSE carrier metadata */
    @NonNls
    private static final String VSEPROP_PREFIX_SETTERS = "sonicmq.";

	/** Setters left out when writing to the connection factory; they make up the broker URL instead */
	private static final HashSet<String> OMIT_KEYS = new HashSet<>(Arrays.asList(new String[] {
			SETTER_BROKERURL,
			SETTER_BROKERHOSTNAME,
			SETTER_BROKERPORT,
			SETTER_BROKERPROTOCOL}));

	/**
	 * Name of the child element used by the nested XML layout that SPEC_MAP_SETTERS still reads.
	 */
	@NonNls
	private static final String TAG_SETTERS = "Setters";

	/**
	 * Template for the setter map, built from the constant connection-factory map spec; each asset
	 * calls cloneMetaData on it instead of using it directly.
	 */
	private static final SpecObjectSetterMap SPEC_MAP_SETTERS = new SpecObjectSetterMap(SonicMqAssetConstants.MAP_SPEC_CONNECTIONFACTORY) {
        // Accepts the older format with a nested Setters element
        @Override
        public void readFromXml(AssetContext ctx, Element e) throws LisaException {
            // The nested entries go into a LinkedHashMap, so readFromMap sees them in document
            // order; without the child element the element itself is read the standard way.
            Element setters = XMLUtils.findChildElement(e, TAG_SETTERS);
            if(setters != null) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                AssetUtils.readXmlSetters(setters, map);
                readFromMap(ctx, map);
            } else {
                super.readFromXml(ctx, e);
            }
        }
    };

    /**
     * The connection factory specific methods.
     */
    private final SpecObjectSetterMap setters = SPEC_MAP_SETTERS.cloneMetaData();

    /**
     * Build the asset properties
     *
     * @param domain Domain
     */
    protected AbstractSonicMqDirectConnectionFactoryAsset(JmsDomain... domain){
        // domain lists the JMS domains this asset supports, while getClassSpec and createInstance
        // act on getRuntimeDomain.
        super(domain);
    }

    /**
     * The setter map is the single spec parameter this asset exposes.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Collections.singletonList(setters);
    }

    public SpecPayloadMap<?, ?> getSetters() {
        return setters;
    }
    
    /**
     * Maps the runtime domain to a factory class spec: COMMON to the generic factory,
     * POINT_TO_POINT to the queue factory and PUB_SUB to the topic factory; any other value throws
     * a LisaException.
     */
    private ReflectionClassSpec getClassSpec() throws LisaException {
        ReflectionClassSpec cfClassSpec;
        JmsDomain domain = getRuntimeDomain();
        switch(domain) {
        case COMMON:
            cfClassSpec = SonicMqAssetConstants.CLASS_SPEC_CONNECTIONFACTORY;
            break;
        case POINT_TO_POINT:
            cfClassSpec = SonicMqAssetConstants.CLASS_SPEC_QUEUECONNECTIONFACTORY;
            break;
        case PUB_SUB:
            cfClassSpec = SonicMqAssetConstants.CLASS_SPEC_TOPICCONNECTIONFACTORY;
            break;
        default:
            throw new LisaException("Unknown JMS domain: "+domain, null);
        }
        return cfClassSpec;
    }
    
    @Override
    public void verifyEnvironment(AssetContext ctx, ProgressCallback progress) throws LisaException {
        // Only checks that the factory class for the current domain can be loaded; no factory is
        // created and no connection is attempted.
        ReflectionClassSpec spec = getClassSpec();
        spec.loadClass();
    }
    
    @Override
    public C createInstance(AssetContext ctx, ProgressCallback progress) throws LisaException {

        // Class resolution comes first, so a class that cannot be loaded fails before the URL is
        // built or progress is reported.
        ReflectionClassSpec cfClassSpec = getClassSpec();
        Class<?> cfClass = cfClassSpec.loadClass();

        // Null when neither a broker URL nor a host is set, and a null value selects the
        // no-argument constructor below.
        String brokerUrl = buildBrokerUrl();

        // Progress is optional; the status message depends on the domain, and a domain outside the
        // three cases sets no status.
        if(progress != null) {
            switch(getRuntimeDomain()) {
            case COMMON:
                progress.setStatus(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.AbstractSonicMqDirectConnectionFactoryAsset.str.3"));
                break;
            case POINT_TO_POINT:
                progress.setStatus(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.AbstractSonicMqDirectConnectionFactoryAsset.str.4"));
                break;
            case PUB_SUB:
                progress.setStatus(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.AbstractSonicMqDirectConnectionFactoryAsset.str.5"));
                break;
            }
        }
        
        // Create a connection factory with the host, port, and protocol
        Object cf = null;
        if(brokerUrl != null) { 
            // Create connection factory with the Broker URL            
            try {
                // Requires the factory class to have a public constructor taking one String;
                // reflection failures are rethrown as LisaException with the cause attached.
                cf = cfClass.getConstructor(String.class).newInstance(brokerUrl);
            } catch(InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new LisaException("Error creating new SonicMQ connection factory with Broker URL: "+e.getMessage(), e);
            } catch(NoSuchMethodException e) {
                throw new LisaException("No constructor found for SonicMQ connection factory with Broker URL: "+e.getMessage(), e);
            }
        } else {
            // Create connection factory w/ default constructor
            try {
                // With no address at all, the factory keeps its own defaults apart from the
                // setters written next.
                cf = cfClass.getConstructor().newInstance();
            } catch(InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new LisaException("Error creating new SonicMQ connection factory: "+e.getMessage(), e);
            } catch(NoSuchMethodException e) {
                throw new LisaException("No constructor found for SonicMQ connection factory: "+e.getMessage(), e);
            }
        }
        
        // Now establish the setters
        setters.writeToObject(ctx, cf, OMIT_KEYS);
        
        // The four address entries were skipped in the write above because they are already in the
        // constructor URL; the cast is unchecked and assumes the loaded class is a C.
        return (C) cf;
    }

    protected String buildBrokerUrl() {
        String brokerUrl = getBrokerUrl();
        if (brokerUrl == null) {
            brokerUrl = getHost();
            if(brokerUrl != null) {
                Integer port = getPort();
                if(port != null) {
                    brokerUrl += ":"+port;
                }
                String protocol = getProtocol();
                if(protocol != null) {
                    brokerUrl = protocol +"://" + brokerUrl;
                }
            }
        }
        return brokerUrl;
    }
    
    /**
     * A connection factory holds no open resource here, so an instance always counts as open and
     * closeInstance does nothing.
     */
    @Override
    public boolean isInstanceOpen(AssetContext ctx, C instance, ProgressCallback progress) throws LisaException {
        return true;
    }
    
    @Override
    public void closeInstance(AssetContext ctx, C instance, ProgressCallback progress) throws LisaException {
    }
    
    @Override
    public String getType() {
        // Reports the generic JMS interface name whatever the domain, matching the type given in
        // the concrete asset's annotation.
        return ConnectionFactory.class.getName();
    }
    
    /** Get the broker URL */
    public String getBrokerUrl() {
        // These accessors read and write setter-map entries, so any change here is what
        // buildBrokerUrl, createInstance and writeToTestNode see.
        return (String) getSetters().getValueInstance(SETTER_BROKERURL);
    }
    
    /** Set the broker URL */
    public void setBrokerUrl(String brokerUrl) {
        getSetters().setValueInstance(SETTER_BROKERURL, brokerUrl);
    }
    
    /** Get the broker host */
    public String getHost() {
        return (String) getSetters().getValueInstance(SETTER_BROKERHOSTNAME);
    }
    
    /** Set the broker host */
    public void setHost(String host) {
        getSetters().setValueInstance(SETTER_BROKERHOSTNAME, host);
    }
    
    /** Get the broker protocol */
    public String getProtocol() {
        return (String) getSetters().getValueInstance(SETTER_BROKERPROTOCOL);
    }
    
    /** Set the broker protocol */
    public void setProtocol(String protocol) {
        getSetters().setValueInstance(SETTER_BROKERPROTOCOL, protocol);
    }
    
    /** Get the broker port */
    public Integer getPort() {
        return (Integer) getSetters().getValueInstance(SETTER_BROKERPORT);
    }
    
    /** Set the broker port */
    public void setPort(Integer port) {
        getSetters().setValueInstance(SETTER_BROKERPORT, port);
    }
    
    public String getPrefix(AssetContext ctx) {
        return "sonicmqcon";
    }

    @Override
    public boolean readFromTestNode(AssetContext ctx, TestNode testNode, TestExec exec) {
        // Reads only steps of the right type; the evaluated host is required, and when it is null
        // the method returns false before the asset is changed.
        if(!isCorrectType(ctx, testNode, exec)) {
            return false;
        }
        if(!(testNode instanceof SonicMQStep)){
            return false;
        }
        SonicMQStep step = (SonicMQStep) testNode;
        String brokerHost = step.getSonicBrokerHost();
        brokerHost = AssetUtils.evaluateValue(exec, brokerHost);
        if(brokerHost == null){
            return false;
        }
        setHost(brokerHost);
        // The port is optional: "2506" is stored as the Integer 2506, while text that does not
        // parse is kept as a RefPayload of Integer type instead of failing the read.
        String brokerPort = step.getSonicBrokerPort();
        brokerPort = AssetUtils.evaluateValue(exec, brokerPort);
        if (brokerPort != null) {
            try {
                setPort(Integer.parseInt(brokerPort));
            } catch(NumberFormatException ex) {
                getSetters().setValue(SETTER_BROKERPORT, new RefPayload(brokerPort, Integer.class.getName()));
            }
        }
        
        return true;
    }

    @Override
    public TestNode createTestNode(AssetContext ctx) {
        return new SonicMQStep();
    }
    
    @Override
    public void writeToTestNode(AssetContext ctx, TestNode node, ParameterList config, ParameterList rowData) throws LisaException {
        // Base-class fields are written first; the host and port are then worked out here.
        super.writeToTestNode(ctx, node, config, rowData);
        
        // The registry prefix plus a dot is passed with the names "host" and "port" to
        // getPropertyOrValue when the step fields are set.
        String prefix = ctx.getAssetPrefixRegistry().getPrefix(ctx, this)+".";
        
        SonicMQStep sparseNode = AssetUtils.ensureClass(node, SonicMQStep.class);
        
        String host = null;
        String port = null;
        
        // If the Broker URL is formated host:port, convert to the separate fields
        String brokerUrl = getBrokerUrl();
        if(brokerUrl != null) {
            int start = brokerUrl.indexOf("://");
            if(start >= 0) {
                brokerUrl = brokerUrl.substring(start + 3);
            }
            int pos = brokerUrl.indexOf(":");
            if(pos > 0) {
                host = brokerUrl.substring(0, pos);
                port = brokerUrl.substring(pos+1);
            }
        }
        
        // Falls back to the separate host and port entries only when the URL gave no host.
        if(host == null) {
            host = getHost();
            port = getPort() == null ? null : getPort().toString();
        }
        
        // The step stores host and port separately, so missing either one is an error.
        if(host == null || port == null) {
            throw new LisaException(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.AbstractSonicMqDirectConnectionFactoryAsset.str.0"), null);
        }
        
        // Only checks that the port text is numeric; a split such as "2506/x" fails here, and the
        // step still receives the text, not a number.
        try {
            Integer.parseInt(port);
        } catch(NumberFormatException ex) {
            throw new LisaException(ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.AbstractSonicMqDirectConnectionFactoryAsset.str.1", port), null);
        }
        
        sparseNode.setSonicBrokerHost(AssetUtils.getPropertyOrValue(host, prefix, "host", config));
        sparseNode.setSonicBrokerPort(AssetUtils.getPropertyOrValue(port, prefix, "port", config));
    }

    @Override
    public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList config) throws LisaException {

        // Each setter, the address entries included, is written under "sonicmq." plus its key,
        // with the value turned into a String payload and then instantiated.
        for(KeyValuePair<SpecObjectSetterMap.ReflectionTemplateEntry, SpecPayload<Object>> cur : setters.getMapList()) {
            String key = VSEPROP_PREFIX_SETTERS + cur.getKey().getKey();

            // All the values should be strings currently. (_should_).. 
            Payload<?> carrierPayload = AssetUtils.createPayloadToSpec(ctx, cur.getValue().getValue(), String.class.getName());
            String value = (String) carrierPayload.createInstance(ctx, null);

            carrier.getMetaData().setParameterValue(key, value);
        }
    }

    @Override
    public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec) {
        boolean isRead = false;
        // Each metadata entry with the prefix is applied to the setter map with the prefix
        // removed; a refused key is logged and skipped, and the result is true when at least one
        // key was applied.
        for (Parameter param : carrier.getMetaData()) {
            if (param.getKey().startsWith(VSEPROP_PREFIX_SETTERS)) {
                String key = param.getKey().substring(VSEPROP_PREFIX_SETTERS.length());
                String value = param.getValue();
                try {
                    setters.setValueInstance(ctx, key, value);
                    isRead = true;
                } catch (LisaException e) {
                    logger.error("Error setting key: " + key + " to value: " + value + " in carrier", e);
                }
            }
        }
        return isRead;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext ctx, boolean readOnly) {
        setters.getSpecParameter(SETTER_BROKERHOSTNAME);
        setters.getSpecParameter(SETTER_BROKERPORT);

        // The wrapped grid manager changes only the display mode; every parameter other than the
        // setter map keeps the delegate's decision.
        return new SpecPayloadEditorPluginImpl(ctx, this, readOnly) {
            @Override
            public void addToGrid(MutableGridManager manager) {
                super.addToGrid(new DelegateMutableGridManager(manager) {
                    @Override
                    public GridDisplayMode getDisplayMode(SpecParameter param, SpecParameterContainer spContainer, GridDisplayMode currentMode) {
                        if (setters.getTag().equals(param.getTag())) {
                            // We always want to force the embedded view for this
                            // parameter, regardless of any other settings, otherwise
                            // you cannot save the asset
                            return GridDisplayMode.EMBEDDED;
                        } else {
                            return super.getDisplayMode(param, spContainer, currentMode);
                        }
                    }
                });
            }
        };
    }
    
    @Override
    public boolean equals(Object o) {
        // Equal assets need the same concrete class, equal base-class state and equal setter maps.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AbstractSonicMqDirectConnectionFactoryAsset<?> that = (AbstractSonicMqDirectConnectionFactoryAsset<?>) o;

        if (!setters.equals(that.setters)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the setter map's hash, so assets that are equal under equals
        // also hash alike.
        int result = super.hashCode();
        result = 31 * result + setters.hashCode();
        return result;
    }

}
