/*
 * Describes an IBM MQ JMS connection factory as an asset, built from a map of reflective setters
 * plus an optional SSL context asset. createInstance picks the factory class for the runtime JMS
 * domain, constructs it by reflection, applies the setters and then the SSL socket factory. The
 * same setter map is copied to and from IBMMQStep test nodes and VSE carrier metadata. Host, port,
 * channel, queue manager, CCSID and the three exits travel in dedicated fields, while every other
 * setter is forwarded under a name prefix. The typed accessors all read and write that map through
 * getSetters().
 */
package com.obvelor.lisa.messaging.providers.ibmmq.jms;

import com.ca.lisa.core.ssl.asset.SslAssetConstants;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecAsset;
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
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.asset.AbstractJmsMultiVersionAsset;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.jms.ConnectionFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * IBM MQ JMS Connection Factory Interception Point Description
 */
public abstract class AbstractIbmMqJmsConnectionFactoryAsset<C extends ConnectionFactory> extends AbstractJmsMultiVersionAsset<C> implements PortableAsset<C> {

	/**
	 * Used only by readFromVseCarrier, to log a carrier key that could not be applied to the
	 * setter map.
	 */
	private static final Log logger = LogFactory.getLog(AbstractIbmMqJmsConnectionFactoryAsset.class);
	
	/**
	 * Tags are taken from the field specs, so these keys match the entries the setter map holds.
	 */
	@NonNls private static final String TAG_HOSTNAME = IbmMqJmsAssetConstants.FIELD_SPEC_HOSTNAME.getTag();
	@NonNls private static final String TAG_PORT = IbmMqJmsAssetConstants.FIELD_SPEC_PORT.getTag();
	@NonNls private static final String TAG_CHANNEL = IbmMqJmsAssetConstants.FIELD_SPEC_CHANNEL.getTag();
	@NonNls private static final String TAG_QUEUEMANAGER = IbmMqJmsAssetConstants.FIELD_SPEC_QUEUEMANAGER.getTag();
	@NonNls private static final String TAG_CCSID = IbmMqJmsAssetConstants.FIELD_SPEC_CCSID.getTag();
	@NonNls private static final String TAG_SECURITYEXIT = IbmMqJmsAssetConstants.FIELD_SPEC_SECURITYEXIT.getTag();
	@NonNls private static final String TAG_SENDEXIT = IbmMqJmsAssetConstants.FIELD_SPEC_SENDEXIT.getTag();
	@NonNls private static final String TAG_RECEIVEEXIT = IbmMqJmsAssetConstants.FIELD_SPEC_RECEIVEEXIT.getTag();
	
	/**
	 * Put in front of each forwarded setter key in carrier metadata, and stripped again on read,
	 * so a setter key K travels as "IbmMqJms.K".
	 */
	@NonNls private static final String VSEPROP_PREFIX = "IbmMqJms.";
	/**
	 * Added to the key of a byte-array setter whose value is carried as hex text, so byte-array
	 * key K becomes "IbmMqJms.K.bytes".
	 */
	@NonNls private static final String BINARYPROP_SUFFIX = ".bytes";
	
	/**
	 * Standard fields already written under their own dest.* keys, so the generic forwarding loop
	 * in writeToVseCarrier skips them instead of sending them twice.
	 */
	private static final Set<String> SKIP_VSE_PROPS = new HashSet<String>(Arrays.asList(new String[] {
			TAG_HOSTNAME, TAG_PORT, TAG_CHANNEL, TAG_QUEUEMANAGER, TAG_CCSID,
			TAG_SECURITYEXIT, TAG_SENDEXIT, TAG_RECEIVEEXIT,
	}));

	@NonNls private static final String TAG_SETTERS = "Setters";
    
	/**
	 * Shared prototype for the setter map. Its XML reader accepts an element with a nested Setters
	 * child, which is read into a map first, and otherwise falls back to the inherited reader.
	 */
	private static final SpecObjectSetterMap MAP_SPEC_CONNECTIONFACTORY = new SpecObjectSetterMap(IbmMqJmsAssetConstants.MAP_SPEC_CONNECTIONFACTORY) {
		public void readFromXml(AssetContext context, Element xmlElem) throws LisaException {
			Element setters = XMLUtils.findChildElement(xmlElem, TAG_SETTERS);
			if (setters != null) {
				// LinkedHashMap keeps the entries in the order the XML lists them when they are
				// handed to readFromMap.
				Map<String,Object> map = new LinkedHashMap<String,Object>();
				AssetUtils.readXmlSetters(setters, map);
				readFromMap(context, map);
			} else {
				// just a plain <Setters> XML
				super.readFromXml(context, xmlElem);
			}
		};
	};
	
	/**
	 * Each asset works on a clone of the static prototype's metadata rather than on the shared map
	 * itself.
	 */
	private final SpecObjectSetterMap setters = MAP_SPEC_CONNECTIONFACTORY.cloneMetaData();
	/**
	 * Optional; when it holds no value, createInstance sets no SSL socket factory.
	 */
	private final SpecAsset<SSLContext> sslContext = SslAssetConstants.SPEC_SSLCONTEXT.cloneMetaData();

	protected AbstractIbmMqJmsConnectionFactoryAsset(JmsDomain... dm) {
        super(dm);
        // start with the default transport type
        this.setters.setValueInstance(IbmMqJmsAssetConstants.FIELD_SPEC_TRANSPORTTYPE.getTag(), IbmMqJmsAssetConstants.FIELD_SPEC_TRANSPORTTYPE.getDefaultFieldValue().getValue());
    }
    
    public SpecPayloadMap<?,?> getSetters() {
    	return setters;
    }
    
    /**
     * Exposes the setter map and the SSL context, in that order, as this asset's parameters.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
    	return Arrays.asList(setters, sslContext);
	}
	
	/**
	 * Maps the runtime domain to the factory class spec: COMMON to the generic factory,
	 * POINT_TO_POINT to the queue factory, PUB_SUB to the topic factory. Any other domain throws,
	 * which is why callers need no default case of their own.
	 */
	private ReflectionClassSpec getClassSpec() throws LisaException {
		JmsDomain jmsDomain = getRuntimeDomain();
		final ReflectionClassSpec classSpec;
		switch(jmsDomain) {
			case COMMON:
				classSpec = IbmMqJmsAssetConstants.CLASS_SPEC_CONNECTIONFACTORY;
				break;
			case POINT_TO_POINT:
				classSpec = IbmMqJmsAssetConstants.CLASS_SPEC_QUEUECONNECTIONFACTORY;
				break;
			case PUB_SUB:
				classSpec = IbmMqJmsAssetConstants.CLASS_SPEC_TOPICCONNECTIONFACTORY;
				break;
			default:
				throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.2", jmsDomain), null);
		}
		return classSpec;
	}

    public void verifyEnvironment(AssetContext context, ProgressCallback pc) throws LisaException {
		// Only checks that the domain's factory class can be loaded; no instance is built.
		getClassSpec().loadClass();
	}

	/**
	 * Resolves and loads the factory class, reports progress, constructs the factory and writes
	 * the setters onto it. It then opens the SSL context asset, if one is set, and passes its
	 * socket factory in. Any failure becomes a LisaException.
	 */
	public C createInstance(AssetContext context, ProgressCallback pc) throws LisaException {
		ReflectionClassSpec classSpec = getClassSpec();
		Class<?> cfClass = classSpec.loadClass();
		
		// Progress reporting is optional. The switch needs no default because getClassSpec has
		// already rejected every other domain.
		if (pc != null) {
			switch (getRuntimeDomain()) {
				case COMMON:
					pc.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.3"));
					break;
				case POINT_TO_POINT:
					pc.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.4"));
					break;
				case PUB_SUB:
					pc.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.5"));
					break;
			}
		}
		Object cf;
		try {
			// Needs a public no-argument constructor. A missing one is reported with its own
			// message, apart from construction or access failures.
			cf = cfClass.getConstructor().newInstance();
		} catch (final InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.0", cfClass, e.getMessage()), e);
		} catch (final NoSuchMethodException e) {
			throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.1", cfClass, e.getMessage()), e);
		}
		// The setter map is written by reflection only when it has entries; an empty map leaves
		// the factory with its constructor defaults.
		if (!setters.isEmpty())
			setters.writeToObject(context, cf);
		
		{
			Asset<? extends SSLContext> value = sslContext.getValue();
			if (value != null) {
				// The SSL asset is opened with pc wrapped to the 0.5 to 1.0 range of progress.
				SSLContext sslc = (SSLContext) context.getAssetRuntime().openAsset(context, value, ProgressUtils.wrap(pc, 0.5, 1.0));
				// The socket factory setter is looked up and invoked by reflection
				try {
					// setSSLSocketFactory(Object) is resolved on the loaded class at run time. A
					// missing method or a failing call is wrapped into a LisaException.
					cfClass.getMethod("setSSLSocketFactory", Object.class).invoke(cf, sslc.getSocketFactory());
				} catch (Exception e) {
					throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.AbstractIbmMqJmsConnectionFactoryAsset.str.6", e.getMessage()), e);
				}
			}
		}
		// The cast to C is unchecked at run time because of type erasure.
		return (C) cf;
	}
    
	/**
	 * Always true, and closeInstance does nothing, since there is no instance state to check or
	 * release.
	 */
	public boolean isInstanceOpen(AssetContext context, C instance, ProgressCallback pc) throws LisaException {
		// ConnectionFactories are stateless so there's no way this can be anything but true.
		return true;
	}
	
	public void closeInstance(AssetContext context, C instance, ProgressCallback pc) throws LisaException {
		// Do nothing - ConnectionFactories are stateless
	}
	
	/**
	 * Reports the base ConnectionFactory interface whatever the runtime domain.
	 */
	public String getType() {
		return "javax.jms.ConnectionFactory";
	}

	/*** STANDARD PROPERTIES ***/
	
	public String getHostname() {
		return (String) getSetters().getValueInstance(TAG_HOSTNAME);
	}
	public void setHostname(String hostname) {
		getSetters().setValueInstance(TAG_HOSTNAME, hostname);
	}
	
	public Integer getPort() {
		return (Integer) getSetters().getValueInstance(TAG_PORT);
	}
	/**
	 * Uses toString, so it works whether the port was stored as an Integer or as raw text by
	 * setPortString.
	 */
	private String getPortString() {
		Object port = getSetters().getValueInstance(TAG_PORT);
		return (port == null ? null : port.toString());
	}
	public void setPort(Integer port) {
		getSetters().setValueInstance(TAG_PORT, port);
	}
	/**
	 * Stores the text unparsed, unlike setCcsidString, so the map may hold a String under the port
	 * tag.
	 */
	private void setPortString(String port) {
		getSetters().setValueInstance(TAG_PORT, port);
	}
	
	public String getChannel() {
		return (String) getSetters().getValueInstance(TAG_CHANNEL);
	}
	public void setChannel(String channel) {
		getSetters().setValueInstance(TAG_CHANNEL, channel);
	}

	public String getQueueManager() {
		return (String) getSetters().getValueInstance(TAG_QUEUEMANAGER);
	}
	public void setQueueManager(String queuemanager) {
		getSetters().setValueInstance(TAG_QUEUEMANAGER, queuemanager);
	}

	public Integer getCcsid() {
		return (Integer) getSetters().getValueInstance(TAG_CCSID);
	}
	/**
	 * Uses toString, so it covers both an Integer value and the RefPayload form that
	 * setCcsidString may store.
	 */
	private String getCcsidString() {
		Object ccsid = getSetters().getValueInstance(TAG_CCSID);
		return (ccsid == null ? null : ccsid.toString());
	}
	public void setCcsid(Integer ccsid) {
		getSetters().setValueInstance(TAG_CCSID, ccsid);
	}
	/**
	 * Empty text or "-1" leaves the current value untouched. "1208" is parsed and stored as
	 * Integer 1208. Non-numeric text is kept as a RefPayload typed as java.lang.Integer rather
	 * than rejected.
	 */
	private void setCcsidString(String ccsid) {
		if (!StrUtil.isEmpty(ccsid) && ! "-1".equals(ccsid)) {
			try {
				setCcsid(Integer.parseInt(ccsid));
			} catch (NumberFormatException e) {
				getSetters().setValue(TAG_CCSID, new RefPayload(ccsid, "java.lang.Integer"));
			}
		}
	}

	public String getSecurityExit() {
		return (String) getSetters().getValueInstance(TAG_SECURITYEXIT);
	}
	/**
	 * Empty text is ignored here, as in the send and receive exit setters, so the previous value
	 * remains.
	 */
	public void setSecurityExit(String securityexit) {
		if (!StrUtil.isEmpty(securityexit))
			getSetters().setValueInstance(TAG_SECURITYEXIT, securityexit);
	}
	
	public String getSendExit() {
		return (String) getSetters().getValueInstance(TAG_SENDEXIT);
	}
	public void setSendExit(String sendexit) {
		if (!StrUtil.isEmpty(sendexit))
			getSetters().setValueInstance(TAG_SENDEXIT, sendexit);
	}
	
	public String getReceiveExit() {
		return (String) getSetters().getValueInstance(TAG_RECEIVEEXIT);
	}
	public void setReceiveExit(String receiveexit) {
		if (!StrUtil.isEmpty(receiveexit))
			getSetters().setValueInstance(TAG_RECEIVEEXIT, receiveexit);
	}
	
	@NonNls
    public String getPrefix(AssetContext context) {
        return "ibmmqjms";
    }
	
	/**
	 * Accepts only an IBMMQStep that passes the type check, and evaluates each field through exec,
	 * which may be null. A null hostname makes it return false.
	 */
	public boolean readFromTestNode(AssetContext context, TestNode testNode, @Nullable TestExec exec) {
		if (!isCorrectType(context, testNode, exec)) {
			return false;
		}
		if (!(testNode instanceof IBMMQStep))
			return false;
		
		IBMMQStep step = (IBMMQStep)testNode;
		
		setHostname(AssetUtils.evaluateValue(exec, step.getMqHost()));
		// By this point the hostname has already been overwritten, so a false return can still
		// leave it set to null.
		if (getHostname() == null)
			return false;
		
		setPortString(AssetUtils.evaluateValue(exec, step.getMqPort()));
		setChannel(AssetUtils.evaluateValue(exec, step.getMqChannel()));
		setQueueManager(AssetUtils.evaluateValue(exec, step.getMqQManager()));
		setCcsidString(AssetUtils.evaluateValue(exec, step.getMqCCID()));
		setSecurityExit(AssetUtils.evaluateValue(exec, step.getMqSecurityExit()));
		setSendExit(AssetUtils.evaluateValue(exec, step.getMqSendExit()));
		setReceiveExit(AssetUtils.evaluateValue(exec, step.getMqReceiveExit()));
		return true;
	}

	public TestNode createTestNode(AssetContext context) {
		return new IBMMQStep();
	}
	
	/**
	 * The prefix comes from the asset prefix registry plus ".", and each value goes through
	 * getPropertyOrValue with config. The exit fields are written only when at least one exit is
	 * set; otherwise the step's exit fields are left as they were.
	 */
	@NonNls
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList props) throws LisaException {
		super.writeToTestNode(context, testNode, config, props);
		String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
		
		IBMMQStep step = AssetUtils.ensureClass(testNode, IBMMQStep.class);
		// Forces the step into MQ JMS mode, so it connects through JMS rather than another MQ
		// mode.
		step.setMqConnectionMode(JMSNode.MQ_JMS_MODE);
		step.setMqHost(AssetUtils.getPropertyOrValue(getHostname(), prefix, "hostname", config));
		step.setMqPort(AssetUtils.getPropertyOrValue(getPortString(), prefix, "port", config));
		step.setMqChannel(AssetUtils.getPropertyOrValue(getChannel(), prefix, "channel", config));
		step.setMqQManager(AssetUtils.getPropertyOrValue(getQueueManager(), prefix, "queueManager", config));
		step.setMqCCID(AssetUtils.getPropertyOrValue(getCcsidString(), prefix, "ccsid", config));
		if (getSecurityExit() != null || getSendExit() != null || getReceiveExit() != null) {
			step.setMqSecurityExit(AssetUtils.getPropertyOrValue(getSecurityExit(), prefix, "securityExit", config));
			step.setMqSendExit(AssetUtils.getPropertyOrValue(getSendExit(), prefix, "sendExit", config));
			step.setMqReceiveExit(AssetUtils.getPropertyOrValue(getReceiveExit(), prefix, "receiveExit", config));
		}
	}

	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		super.writeToVseCarrier(context, carrier, config);
		String dest;
		String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
		ParameterList md = carrier.getMetaData();
		// A reply-to action only needs the queue manager that owns the reply queue.
		if (JmsAssetConstants.isReplyToActionType(context)) {
			// Set the queue manager used for the reply queue
			md.setParameterValue("msg.replyToQueueManagerName", AssetUtils.getPropertyOrValue(getQueueManager(), prefix, "msg.replyToQueueManagerName", config));
		} else {
			// Set all the properties which may be used to create JMS connection to this provider
			md.setParameterValue("dest.connectionMode", JMSNode.MQ_JMS_MODE);
			// These dest.* keys are the ones readFromVseCarrier reads back, so renaming one on
			// either side breaks the round trip.
			md.setParameterValue("dest.host", AssetUtils.getPropertyOrValue(getHostname(), prefix, "dest.host", config));
			md.setParameterValue("dest.port", AssetUtils.getPropertyOrValue(getPortString(), prefix, "dest.port", config));
			md.setParameterValue("dest.queueManager", AssetUtils.getPropertyOrValue(getQueueManager(), prefix, "dest.queueManager", config));
			md.setParameterValue("dest.channel", AssetUtils.getPropertyOrValue(getChannel(), prefix, "dest.channel", config));
			md.setParameterValue("dest.ccid", AssetUtils.getPropertyOrValue(getCcsidString(), prefix, "dest.ccid", config));
			md.setParameterValue("dest.sendExit", AssetUtils.getPropertyOrValue(getSendExit(), prefix, "dest.sendExit", config));
			md.setParameterValue("dest.receiveExit", AssetUtils.getPropertyOrValue(getReceiveExit(), prefix, "dest.receiveExit", config));
			md.setParameterValue("dest.securityExit", AssetUtils.getPropertyOrValue(getSecurityExit(), prefix, "dest.securityExit", config));
			
			// Copy user, password and destination fields already on this carrier
			// to their "dest." counterparts
			copyProperty(md, "jmsUser", "dest.user");
			// copyProperty only writes the target when the source key is present, so an absent
			// jmsPassword leaves dest.password as it was.
			copyProperty(md, "jmsPassword", "dest.password");
			copyProperty(md, "destination", "dest.destination");
			copyProperty(md, "destinationType", "dest.destinationType");

			// strip the "session://" prefix from the destination and the request operation
			dest = md.getParameterValue("dest.destination");
			if (dest != null && dest.startsWith("session://"))
				md.setParameterValue("dest.destination", dest.substring("session://".length()));
			// Request carriers also carry the destination as their operation, so it is stripped in
			// the same way.
			if (carrier instanceof Request) {
				dest = ((Request) carrier).getOperation();
				if (dest != null && dest.startsWith("session://"))
					((Request) carrier).setOperation(dest.substring("session://".length()));
			}
			
			// extract all the setters/properties and copy them over
			for(KeyValuePair<SpecObjectSetterMap.ReflectionTemplateEntry, SpecPayload<Object>> pair : setters.getMapList()) {
				// The template key is the setter name, checked against SKIP_VSE_PROPS and then
				// prefixed.
				String templateKey = pair.getKey().getKey();
                // avoid non-forwarded properties
				if (SKIP_VSE_PROPS.contains(templateKey))
					continue;
				
				String key = VSEPROP_PREFIX + templateKey;
				String data;
                SpecPayload<Object> spec = pair.getValue();

				// "[B" is the JVM class name of byte[]. Such values are sent as hex text under a
				// ".bytes" key, and a null array is sent as an empty string.
				if (spec.getType().equals("[B")) {
					// special byte-array handling
					key += BINARYPROP_SUFFIX;
					// Use binary hex data here rather than String data
					byte[] b = (byte[]) spec.getValueInstance();
					data = (b == null ? "" : BinaryUtil.toHex(b));
				} else {
					// convert the data to a string
					Payload<?> value = AssetUtils.createPayloadToSpec(context, spec.getValue(), "java.lang.String");
					// Any other value is converted to a String payload and instantiated, so the
					// carrier holds only text.
					data = (String)value.createInstance(context, null);
				}
				carrier.getMetaData().setParameterValue(key, data);
			}
		}
	}
	
	/**
	 * Copies a metadata value between keys only when the source key exists.
	 */
	private static void copyProperty(ParameterList pl, String fromKey, String toKey) {
		if (pl.containsKey(fromKey)) {
			pl.setParameterValue(toKey, pl.getParameterValue(fromKey));
		}
	}
	
	/**
	 * Only carriers whose dest.connectionMode equals MQ_JMS_MODE are accepted. In reply-to mode it
	 * succeeds only if the queue manager evaluates to non-null; otherwise it always returns true
	 * after reading.
	 */
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec exec) {
		ParameterList md = carrier.getMetaData();
		String s = md.getParameterValue("dest.connectionMode");
		if (s != null && JMSNode.MQ_JMS_MODE.equals(s)) {
			if (JmsAssetConstants.isReplyToActionType(context)) {
				setQueueManager(AssetUtils.evaluateValue(exec, md.get("msg.replyToQueueManagerName")));
				return (getQueueManager() != null);
			} else {
				// Look for all the fields that could be used to construct this ConnectionFactory
				// and try to set them.
				for (final Parameter param : carrier.getMetaData()) {
					// Reverses the write side: the prefix is removed, and a ".bytes" suffix is
					// removed with its value decoded from hex. For example, "IbmMqJms.K.bytes"
					// sets key K to a byte array.
					if (param.getKey().startsWith(VSEPROP_PREFIX)) {
						String key = param.getKey().substring(VSEPROP_PREFIX.length());
						Object value = param.getValue();
						if (key.endsWith(BINARYPROP_SUFFIX)) {
							// Special handling for binary data
							key = key.substring(0, key.length() - BINARYPROP_SUFFIX.length());
							if (value != null)
								value = BinaryUtil.fromHex((String) value);
						}
						try {
							// A key that cannot be set is logged and skipped, so one bad entry
							// does not stop the rest.
							setters.setValueInstance(context, key, value);
						} catch (LisaException e) {
							logger.error("Error setting key: " + key + " to value: " + value + " in carrier", e);
						}
					}
				}
				
				// Override any setter properties with more specific fields
				setHostname(AssetUtils.evaluateValue(exec, md.get("dest.host")));
				// The dest.* fields are applied after the prefixed loop, so they take precedence.
				// Host, port, queue manager and channel are overwritten even with null, while an
				// empty CCSID or exit keeps the existing value.
				setPortString(AssetUtils.evaluateValue(exec, md.get("dest.port")));
				setQueueManager(AssetUtils.evaluateValue(exec, md.get("dest.queueManager")));
				setChannel(AssetUtils.evaluateValue(exec, md.get("dest.channel")));
				setCcsidString(AssetUtils.evaluateValue(exec, md.get("dest.ccid")));
				setSendExit(AssetUtils.evaluateValue(exec, md.get("dest.sendExit")));
				setReceiveExit(AssetUtils.evaluateValue(exec, md.get("dest.receiveExit")));
				setSecurityExit(AssetUtils.evaluateValue(exec, md.get("dest.securityExit")));
				return true;
			}
		} else {
			return false;
		}
	}
	
	public PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
			
		// Ensure all important fields are modifiable table rows
		setters.getSpecParameter(TAG_HOSTNAME);
		setters.getSpecParameter(TAG_PORT);
		setters.getSpecParameter(TAG_CHANNEL);
		setters.getSpecParameter(TAG_QUEUEMANAGER);
		
		// The editor puts the connection-factory setter map into the grid in EMBEDDED mode; every
		// other parameter keeps the mode the delegate chooses.
		return new SpecPayloadEditorPluginImpl(context, this, readOnly) {
			public void addToGrid(MutableGridManager manager) {
			    super.addToGrid(new DelegateMutableGridManager(manager) {
					public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer group, GridDisplayMode currentGridDisplayMode) {
						// Compared by tag with the static prototype; the per-instance clone
						// carries the same tag.
						if (MAP_SPEC_CONNECTIONFACTORY.getTag().equals(parameter.getTag()))
							return GridDisplayMode.EMBEDDED;
						return super.getDisplayMode(parameter, group, currentGridDisplayMode);
					};
				});
			}
		};
	}
	
	/**
	 * Delegates to equals, so instance equality means equal setter maps on the same class.
	 */
	public boolean equalsInstance(Object o) {
		// only one instance so equality is simple.
		return this.equals(o);
	}

	/**
	 * Requires the same runtime class, equality in the superclass and equal setter maps; the SSL
	 * context is not compared.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		final AbstractIbmMqJmsConnectionFactoryAsset<?> that = (AbstractIbmMqJmsConnectionFactoryAsset<?>) o;

		return !(setters != null ? !setters.equals(that.setters) : that.setters != null);
	}

	/**
	 * Combines the same two inputs as equals, the superclass hash and the setters, so equal assets
	 * hash alike.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (setters != null ? setters.hashCode() : 0);
		return result;
	}
}
