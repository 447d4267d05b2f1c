/*
 * Models a queue manager connection as an asset whose settings live in three spec parameters: the
 * queue manager name, an environment key map holding host, port, channel, credentials, CCSID,
 * transport, exits and extra properties, and an optional SSL context asset. createInstance
 * resolves these settings into a map and passes it to IbmMqUtils to open an MQQueueManager, and
 * closing and open checks go through the same helper. The remaining methods convert the same
 * settings to and from XML, IBMMQStep test nodes and VSE carrier metadata, with a reply-to mode
 * that carries only the queue manager name. A shared runtime policy refuses to reuse an open
 * instance when a queue above either the current or the new owner is opened for input.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ca.lisa.core.ssl.asset.SslAssetConstants;
import com.ibm.mq.MQQueueManager;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DiscoveryAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecKeyConstantMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This asset represents an IBM MQ queue manager connection.
 */
@AssetClass(
        tag = IbmMqQueueManagerAsset.TAG,
        type = IbmMqQueueManagerAsset.TYPE,
        usages = AssetClassUsage.SELECTABLE,
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq",
        typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.type.ibmmq.queue.manager",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.queue.manager",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.queue.manager")
public class IbmMqQueueManagerAsset extends AbstractSpecRuntimeAsset<MQQueueManager> implements PortableAsset<MQQueueManager>, DiscoveryAsset<MQQueueManager> {
	/**
	 * Failures while resolving or copying environment properties are logged here and not rethrown,
	 * so callers see null, a skipped property or a normal return.
	 */
	private static final Log logger = LogFactory.getLog(IbmMqQueueManagerAsset.class);

	/**
	 * TAG and TYPE feed the AssetClass annotation, and TYPE is also the value getType reports.
	 */
	@NonNls
	public static final String TAG = "QueueManager";
	@NonNls
	public static final String TYPE = "com.ibm.mq.MQQueueManager";
	/**
	 * Same text as TAG, but used as the element name for the queue manager name in readFromXml's
	 * skip check and in writeToPathfinderXml.
	 */
	@NonNls
	private static final String TAG_QUEUEMANAGER = "QueueManager";
	/**
	 * Static prototype in the basic category; each asset works on a metadata clone made in the
	 * field initialisers below rather than on this object.
	 */
	private static final SpecPayload<String> SPEC_QUEUEMANAGER = (SpecPayload)new SpecStringPayload(
			TAG_QUEUEMANAGER,
			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.129"),
			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqQueueManagerAsset.str.1"), Spec.CATEGORY_BASIC);

	private final SpecPayload<String> queueManager = SPEC_QUEUEMANAGER.cloneMetaData();
	private final SpecAsset<SSLContext> sslContext = SslAssetConstants.SPEC_SSLCONTEXT.cloneMetaData();
	/**
	 * Key map behind most getters and setters: named keys such as Host, Port, Channel and
	 * Transport sit beside any extra properties, and its templates define which flat XML elements
	 * readFromXml accepts.
	 */
	private final SpecKeyConstantMap environment = IbmMqAssetConstants.MAP_SPEC_MQENVIRONMENT.cloneMetaData();

	/**
	 * Hands the base class the three spec parameters it manages, in the order name, environment,
	 * SSL context.
	 */
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return Arrays.<SpecParameter<?, ?>>asList(new AbstractSpecParameterImpl[]{queueManager, environment, sslContext});
	}

	@Override
	public Asset<MQQueueManager> deepClone() {
		// copyTo fills a fresh asset from this one's spec values and returns it, so each clone
		// starts from a new set of metadata clones.
		return super.copyTo(new IbmMqQueueManagerAsset());
	}

	public String getHost() {
		return (String)environment.getValueInstance("Host");
	}

	public void setHost(final String host) {
		environment.setValueInstance("Host", host);
	}

	/**
	 * Returns 0 unless the stored value reads back as an Integer, so an absent port yields 0, and
	 * the writers below then pass the text "0".
	 */
	public int getPort() {
		final Object port = environment.getValueInstance("Port");
		return port instanceof Integer ? (Integer)port : 0;
	}

	public void setPort(final int port) {
		environment.setValueInstance("Port", port);
	}

	/**
	 * Stores the text as given; readFromTestNode uses this overload with the evaluated node value.
	 */
	public void setPort(final String port) {
		environment.setValueInstance("Port", port);
	}

	public String getQueueManagerName() {
		return queueManager.getValueInstance();
	}

	public void setQueueManagerName(final String queueManagerName) {
		queueManager.setValueInstance(queueManagerName);
	}

	public String getChannelName() {
		return (String)environment.getValueInstance("Channel");
	}

	public void setChannelName(final String channelName) {
		environment.setValueInstance("Channel", channelName);
	}

	public String getTransport() {
		return (String)environment.getValueInstance("Transport");
	}

	public void setTransport(final String transport) {
		environment.setValueInstance("Transport", transport);
	}

	public String getUsername() {
		return (String)environment.getValueInstance("Username");
	}

	public void setUsername(final String username) {
		environment.setValueInstance("Username", username);
	}

	public String getPassword() {
		return (String)environment.getValueInstance("Password");
	}

	public void setPassword(final String password) {
		environment.setValueInstance("Password", password);
	}

	/**
	 * Returns the whole environment map, named keys such as Host included, not only the extra
	 * properties.
	 */
	public Map<String, ?> getProperties() {
		return environment.getValueInstance();
	}

	/**
	 * Replaces the whole environment map, so named keys missing from the argument are dropped as
	 * well.
	 */
	public void setProperties(final Map<String, Object> properties) {
		environment.setValueInstance(properties);
	}

	/**
	 * Same rule as getPort: a missing or non-Integer value gives 0, which every writer below
	 * treats as no CCSID.
	 */
	public int getCcsid() {
		final Object ccsid = environment.getValueInstance("Ccsid");
		return ccsid instanceof Integer ? (Integer)ccsid : 0;
	}

	public void setCcsid(final int ccsid) {
		environment.setValueInstance("Ccsid", ccsid);
	}

	public void setCcsid(final String ccsid) {
		environment.setValueInstance("Ccsid", ccsid);
	}

	public String getSendExit() {
		return getExitClassName("SendExit");
	}

	public void setSendExit(final String sendExit) {
		setExitClassName("SendExit", sendExit);
	}

	public String getReceiveExit() {
		return getExitClassName("ReceiveExit");
	}

	public void setReceiveExit(final String receiveExit) {
		setExitClassName("ReceiveExit", receiveExit);
	}

	public String getSecurityExit() {
		return getExitClassName("SecurityExit");
	}

	public void setSecurityExit(final String securityExit) {
		setExitClassName("SecurityExit", securityExit);
	}

	/**
	 * Returns null when the key holds no value; otherwise reads the string form through the key's
	 * spec, which must be a SpecSimplePayload.ObjectSpec or the cast fails.
	 */
	private String getExitClassName(final String key) {
		if (environment.getValue(key) == null) return null;

		final SpecSimplePayload.ObjectSpec sp = (SpecSimplePayload.ObjectSpec)environment.getSpecParameter(key);
		return sp.getStringValue();
	}

	/**
	 * A null exit removes the key so the getter returns null again; any other value is written as
	 * a string through the key's ObjectSpec.
	 */
	private void setExitClassName(final String key, final String exit) {
		if (exit == null) {
			environment.removeValue(key);
		} else {
			((SpecSimplePayload.ObjectSpec)environment.getSpecParameter(key)).setStringValue(exit);
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public MQQueueManager createInstance(final AssetContext context, @Nullable final ProgressCallback progress) throws LisaException {
		// Progress is reported through sub-ranges of the progress range: 0 to 0.25 for the
		// environment and 0.25 to 0.5 for the SSL context.
		final String queueManager = this.queueManager.getValueInstance(context);
		// Resolving against the context yields the map that is extended below and handed to
		// IbmMqUtils, so the asset's own values are not modified.
		final Map<String, Object> environment = this.environment.createInstance(context, ProgressUtils.wrap(progress, 0.0, 0.25));
		// The SSL asset is opened only when one is assigned, and only its socket factory is passed
		// on, under the "SSL Socket Factory" environment key.
		if (this.sslContext.getValue() != null) {
			final SSLContext sslContext = context.getAssetRuntime().openAsset(context, this.sslContext.getValue(), ProgressUtils.wrap(progress, 0.25, 0.5));
			environment.put("SSL Socket Factory", sslContext.getSocketFactory());
		}
		return IbmMqUtils.createQueueManager(queueManager, environment);
	}

	@Override
	public void closeInstance(final AssetContext context, final MQQueueManager instance, @Nullable final ProgressCallback progress) throws LisaException {
		// Context and progress are not used; closing is left entirely to IbmMqUtils.
		IbmMqUtils.closeMqQueueManager(instance);
	}

	@Override
	public boolean isInstanceOpen(final AssetContext context, final MQQueueManager instance, @Nullable final ProgressCallback progress) throws LisaException {
		return IbmMqUtils.isMqQueueManagerOpen(instance);
	}

	@Override
	public void readFromXml(final AssetContext context, final Element element) throws LisaException {
		// Accepts two forms: an Environment element whose nested properties replace the whole
		// environment map, and flat elements named after template keys that each set one key from
		// their text.
		for (final Node child : XMLUtils.getChildNodeList(element, true)) {
			// Text and comment nodes are skipped; only element children carry settings.
			if (!(child instanceof Element)) continue;

			final Element childElement = (Element)child;
			final String tag = childElement.getTagName();
			if ("Environment".equals(tag)) {
				final Map<String, Object> properties = new LinkedHashMap<String, Object>();
				AssetUtils.readXmlProperties(childElement, properties);
				environment.setValueInstance(context, properties);
			} else if (!environment.getTag().equals(tag) &&
						!queueManager.getTag().equals(tag) &&
						!sslContext.getTag().equals(tag) &&
						environment.getTemplates().keySet().contains(tag))
			{
				// An element with no text leaves its key untouched instead of clearing it.
				final String text = XMLUtils.getChildText(childElement);
				if (text != null) environment.setValueInstance(context, tag, text);
			}
		}
		// Runs after the loop, so anything the base class reads for the three spec tags is applied
		// last.
		super.readFromXml(context, element);
	}

	/**
	 * Writes each named setting as a flat element, skipping null ones and encrypting the password
	 * through AssetUtils, then writes the remaining environment properties in one Environment
	 * block.
	 */
	public void writeToPathfinderXml(final AssetContext context, final PrintWriter ps) {
		final String host = getHost();
		// An unset port is written as 0, because getPort never returns null.
		final String port = Integer.toString(getPort());
		final String queueManagerName = getQueueManagerName();
		final String channelName = getChannelName();
		final String username = getUsername();
		final String password = getPassword();
		// A CCSID of 0 becomes null here, so no Ccsid element is written.
		final String ccsid = getCcsid() == 0 ? null : Integer.toString(getCcsid());
		final String sendExit = getSendExit();
		final String receiveExit = getReceiveExit();
		final String securityExit = getSecurityExit();
		final String transport = getTransport();

		if (queueManagerName != null) XMLUtils.streamTagAndChild(ps, TAG_QUEUEMANAGER, queueManagerName);
		if (host != null) XMLUtils.streamTagAndChild(ps, "Host", host);
		if (port != null) XMLUtils.streamTagAndChild(ps, "Port", port);
		if (channelName != null) XMLUtils.streamTagAndChild(ps, "Channel", channelName);
		if (username != null) XMLUtils.streamTagAndChild(ps, "Username", username);
		if (password != null) AssetUtils.streamTagAndEncryptedChild(ps, "Password", password);
		if (transport != null) XMLUtils.streamTagAndChild(ps, "Transport", transport);
		if (ccsid != null) XMLUtils.streamTagAndChild(ps, "Ccsid", ccsid);
		if (sendExit != null) XMLUtils.streamTagAndChild(ps, "SendExit", sendExit);
		if (receiveExit != null) XMLUtils.streamTagAndChild(ps, "ReceiveExit", receiveExit);
		if (securityExit != null) XMLUtils.streamTagAndChild(ps, "SecurityExit", securityExit);

		// Keys in OMIT_ENVIRONMENT_KEYS are stripped first; if nothing is left, or resolving
		// failed, no Environment element is written.
		final Map<String, Object> properties = getReducedProperties(context);
		if (properties != null && !properties.isEmpty()) {
			XMLUtils.streamOpenTag(ps, "Environment");
			AssetUtils.streamXmlProperties(ps, properties);
			XMLUtils.streamCloseTag(ps, "Environment");
		}
	}

	/**
	 * Resolves the environment against the context and removes the omitted keys from the returned
	 * map; on a LisaException it logs and returns null, which every caller checks together with
	 * emptiness.
	 */
	private Map<String, Object> getReducedProperties(final AssetContext context) {
		try {
			final Map<String, Object> properties = environment.getValueInstance(context);
			properties.keySet().removeAll(IbmMqAssetConstants.OMIT_ENVIRONMENT_KEYS);
			return properties;
		} catch (final LisaException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Always "qm", whatever the context.
	 */
	public String getPrefix(final AssetContext context) {
		return "qm";
	}

	@Override
	public TestNode createTestNode(final AssetContext context) {
		return new IBMMQStep();
	}

	@Override
	public void writeToTestNode(final AssetContext context, final TestNode testNode, final ParameterList config, final ParameterList dataset) throws LisaException {
		// ensureClass makes sure the node is an IBMMQStep before any setter is called.
		final IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
		// The registry prefix plus a dot is passed, with each property name and config, to
		// getPropertyOrValue, which decides whether a configured property or the asset's own value
		// is set on the node.
		final String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
		final String host = getHost();
		final String port = Integer.toString(getPort());
		final String queueManagerName = getQueueManagerName();
		final String channelName = getChannelName();
		final String username = getUsername();
		final String password = getPassword();
		final String ccsid = getCcsid() == 0 ? null : Integer.toString(getCcsid());
		final String sendExit = getSendExit();
		final String receiveExit = getReceiveExit();
		final String securityExit = getSecurityExit();
		final String transport = getTransport();

		// In reply-to mode only the reply-to queue manager name is set; the connection fields on
		// the node are left as they are.
		if (IbmMqAssetConstants.isReplyToActionType(context)) {
			if (queueManagerName != null) node.setMqReplyToQueueManagerName(AssetUtils.getPropertyOrValue(queueManagerName, prefix, "msg.replyToQueueManagerName", config));
			return;
		}

		if (host != null) node.setMqHost(AssetUtils.getPropertyOrValue(host, prefix, "dest.host", config));
		if (port != null) node.setMqPort(AssetUtils.getPropertyOrValue(port, prefix, "dest.port", config));
		if (queueManagerName != null) node.setMqQManager(AssetUtils.getPropertyOrValue(queueManagerName, prefix, "dest.queueManager", config));
		if (channelName != null) node.setMqChannel(AssetUtils.getPropertyOrValue(channelName, prefix, "dest.channel", config));

		// "MQSeries Client" maps to Java mode and "MQSeries Bindings" to native mode; any other
		// transport, null included, also gives Java mode.
		if ("MQSeries Client".equals(transport))          node.setMqConnectionMode(JMSNode.MQ_JAVA_MODE);
		else if ("MQSeries Bindings".equals(transport))   node.setMqConnectionMode(JMSNode.MQ_NATIVE_MODE);
		else                                              node.setMqConnectionMode(JMSNode.MQ_JAVA_MODE);

		if (username != null) node.setUser(AssetUtils.getPropertyOrValue(username, prefix, "dest.user", config));
		if (password != null) node.setPassword(AssetUtils.getPropertyOrValue(password, prefix, "dest.password", config));
		if (ccsid != null) node.setMqCCID(AssetUtils.getPropertyOrValue(ccsid, prefix, "dest.ccid", config));
		if (sendExit != null) node.setMqSendExit(AssetUtils.getPropertyOrValue(sendExit, prefix, "dest.sendExit", config));
		if (receiveExit != null) node.setMqReceiveExit(AssetUtils.getPropertyOrValue(receiveExit, prefix, "dest.receiveExit", config));
		if (securityExit != null) node.setMqSecurityExit(AssetUtils.getPropertyOrValue(securityExit, prefix, "dest.securityExit", config));

		// The extra properties go to the node as a ParameterList; when there are none, the node's
		// existing environment properties are not replaced.
		final Map<String, Object> properties = getReducedProperties(context);
		if (properties != null && !properties.isEmpty()) {
			final ParameterList pl = new ParameterList();
			pl.addAll(properties);
			node.setMqEnvironmentProperties(pl);
		}
	}

	@Override
	public boolean readFromTestNode(final AssetContext context, final TestNode testNode, final TestExec testExec) {
		// checkClass yields null for any other node type, and the asset then reports that it could
		// not read the node.
		final IBMMQStep node = AssetUtils.checkClass(testNode, IBMMQStep.class);
		if (node == null) return false;

		// Only Java and native modes are accepted; any other mode returns false before anything is
		// copied, but a later reply-to refusal returns false with the transport already changed.
		final String s = node.getMqConnectionMode();
		if (JMSNode.MQ_JAVA_MODE.equals(s)) setTransport("MQSeries Client");
		else if (JMSNode.MQ_NATIVE_MODE.equals(s)) setTransport("MQSeries Bindings");
		else return false;

		if (IbmMqAssetConstants.isReplyToActionType(context)) {
			if (!node.isReplyToEnabled()) return false;
		}

		// Entries whose value equals MQJavaEngine.defSet are skipped; a property that cannot be
		// stored is logged and the loop moves on.
		for (final Parameter param : node.getMqEnvironmentProperties()) {
			if (MQJavaEngine.defSet.equals(param.getValue())) continue;
			try {
				environment.setValueInstance(context, param.getKey(), param.getValue());
			} catch (final LisaException e) {
				logger.warn("Unable to copy property to IBM MQ Queue Manager asset: " + param.getKey() + " = " + param.getValue());
			}
		}

		// Each value is evaluated against testExec before it is stored; these six are always
		// overwritten, while the four below are conditional.
		setHost(AssetUtils.evaluateValue(testExec, node.getMqHost()));
		setPort(AssetUtils.evaluateValue(testExec, node.getMqPort()));
		setQueueManagerName(AssetUtils.evaluateValue(testExec, node.getMqQManager()));
		setChannelName(AssetUtils.evaluateValue(testExec, node.getMqChannel()));
		setUsername(AssetUtils.evaluateValue(testExec, node.getUser()));
		setPassword(AssetUtils.evaluateValue(testExec, node.getPassword()));
		// A CCID of "-1" is not copied, so the asset keeps its previous CCSID.
		if (!"-1".equals(node.getMqCCID())) setCcsid(AssetUtils.evaluateValue(testExec, node.getMqCCID()));
		// Empty exit names are skipped, leaving any exit the asset already held.
		if (!StrUtil.isEmpty(node.getMqSendExit())) setSendExit(AssetUtils.evaluateValue(testExec, node.getMqSendExit()));
		if (!StrUtil.isEmpty(node.getMqReceiveExit())) setReceiveExit(AssetUtils.evaluateValue(testExec, node.getMqReceiveExit()));
		if (!StrUtil.isEmpty(node.getMqSecurityExit())) setSecurityExit(AssetUtils.evaluateValue(testExec, node.getMqSecurityExit()));

		return true;
	}

	@Override
	@NonNls
	public void writeToVseCarrier(final AssetContext context, final IBodyCarrier carrier, final ParameterList config) throws LisaException {
		// Same prefix scheme as writeToTestNode, but values go into the carrier metadata under
		// fixed keys.
		final String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
		final ParameterList md = carrier.getMetaData();
		final String host = getHost();
		final String port = Integer.toString(getPort());
		final String queueManagerName = getQueueManagerName();
		final String channelName = getChannelName();
		final String username = getUsername();
		final String password = getPassword();
		final String ccsid = getCcsid() == 0 ? null : Integer.toString(getCcsid());
		final String sendExit = getSendExit();
		final String receiveExit = getReceiveExit();
		final String securityExit = getSecurityExit();
		final String transport = getTransport();

		// In reply-to mode only msg.replyToQueueManagerName is written, even when the name is
		// null.
		if (IbmMqAssetConstants.isReplyToActionType(context)) {
			md.setParameterValue("msg.replyToQueueManagerName", AssetUtils.getPropertyOrValue(queueManagerName, prefix, "msg.replyToQueueManagerName", config));
			return;
		}

		// Unlike writeToTestNode, an unknown or null transport leaves dest.connectionMode unset
		// rather than defaulting to Java mode.
		if ("MQSeries Client".equals(transport))          md.setParameterValue("dest.connectionMode", JMSNode.MQ_JAVA_MODE);
		else if ("MQSeries Bindings".equals(transport))   md.setParameterValue("dest.connectionMode", JMSNode.MQ_NATIVE_MODE);

		// Every field is written here, null values included, rather than being skipped as in the
		// other writers.
		md.setParameterValue("dest.host", AssetUtils.getPropertyOrValue(host, prefix, "dest.host", config));
		md.setParameterValue("dest.port", AssetUtils.getPropertyOrValue(port, prefix, "dest.port", config));
		md.setParameterValue("dest.queueManager", AssetUtils.getPropertyOrValue(queueManagerName, prefix, "dest.queueManager", config));
		md.setParameterValue("dest.channel", AssetUtils.getPropertyOrValue(channelName, prefix, "dest.channel", config));
		md.setParameterValue("dest.user", AssetUtils.getPropertyOrValue(username, prefix, "dest.user", config));
		md.setParameterValue("dest.password", AssetUtils.getPropertyOrValue(password, prefix, "dest.password", config));
		// An unset CCSID is written as an empty string; for example, getCcsid() of 0 gives a null
		// ccsid, which becomes "".
		md.setParameterValue("dest.ccid", AssetUtils.getPropertyOrValue((ccsid == null || ccsid.equals("0") ? "" : ccsid), prefix, "dest.ccid", config));
		md.setParameterValue("dest.sendExit", AssetUtils.getPropertyOrValue(sendExit, prefix, "dest.sendExit", config));
		md.setParameterValue("dest.receiveExit", AssetUtils.getPropertyOrValue(receiveExit, prefix, "dest.receiveExit", config));
		md.setParameterValue("dest.securityExit", AssetUtils.getPropertyOrValue(securityExit, prefix, "dest.securityExit", config));

		final Map<String, Object> properties = getReducedProperties(context);
		if (properties != null && !properties.isEmpty()) {
			// Each extra property gets its own key: a property named Timeout is written as
			// mq.dest.env.Timeout, with its value's toString, or null.
			for (final Map.Entry<String, Object> entry : properties.entrySet()) {
				final String key = "mq.dest.env." + entry.getKey();
				final String value = entry.getValue() == null ? null : entry.getValue().toString();
				md.setParameterValue(key, AssetUtils.getPropertyOrValue(value, prefix, key, config));
			}
		}
	}

	@Override
	public boolean readFromVseCarrier(final AssetContext context, final IBodyCarrier carrier, final TestExec testExec) {
		final ParameterList md = carrier.getMetaData();

		// An unrecognised connection mode leaves the transport unchanged instead of failing.
		final String s = md.getParameterValue("dest.connectionMode");
		if (JMSNode.MQ_JAVA_MODE.equals(s)) setTransport("MQSeries Client");
		else if (JMSNode.MQ_NATIVE_MODE.equals(s)) setTransport("MQSeries Bindings");

		// In reply-to mode only the name is read, and success means the evaluated name is
		// non-null.
		if (IbmMqAssetConstants.isReplyToActionType(context)) {
			setQueueManagerName(AssetUtils.evaluateValue(testExec, md.get("msg.replyToQueueManagerName")));
			return getQueueManagerName() != null;
		}

		// A missing queue manager name ends the read with false, after the transport and name have
		// already been set.
		setQueueManagerName(AssetUtils.evaluateValue(testExec, md.get("dest.queueManager")));
		if (getQueueManagerName() == null) return false;

		// Only non-empty values are copied, so an empty metadata field keeps the asset's existing
		// setting.
		copyFromVseField(testExec, md, "dest.host", "Host");
		copyFromVseField(testExec, md, "dest.port", "Port");
		copyFromVseField(testExec, md, "dest.channel", "Channel");
		copyFromVseField(testExec, md, "dest.user", "Username");
		copyFromVseField(testExec, md, "dest.password", "Password");
		copyFromVseField(testExec, md, "dest.ccid", "Ccsid");
		copyFromVseField(testExec, md, "dest.sendExit", "SendExit");
		copyFromVseField(testExec, md, "dest.receiveExit", "ReceiveExit");
		copyFromVseField(testExec, md, "dest.securityExit", "SecurityExit");

		// Reverses the mq.dest.env. naming: the prefix is stripped and the evaluated value is
		// stored under the rest of the key, and a failure is logged without stopping the loop.
		for (final Parameter prop : md) {
			if (prop.getKey().startsWith("mq.dest.env.")) {
				try {
					environment.setValueInstance(context, prop.getKey().substring("mq.dest.env.".length()), AssetUtils.evaluateValue(testExec, prop.getValue()));
				} catch (final LisaException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return true;
	}

	/**
	 * Stores the evaluated text directly, so port and CCSID arrive as strings rather than
	 * Integers; null or empty results are ignored.
	 */
	private void copyFromVseField(final TestExec testExec, final ParameterList md, final String vseKey, final String envKey) {
		final String value = AssetUtils.evaluateValue(testExec, md.get(vseKey));
		if (!StrUtil.isEmpty(value)) environment.setValueInstance(envKey, value);
	}

	@Override
	public String generateName(final AssetContext context) {
		// The localised name template is filled with the queue manager name, host and port, where
		// an unset port shows as 0.
		return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqQueueManagerAsset.str.0", getQueueManagerName(), getHost(), getPort());
	}

	@Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext context, final boolean readOnly) {
		// The return values are discarded; these calls are made only for whatever they do to the
		// environment map before the editor reads it.
		environment.getSpecParameter("Host");
		environment.getSpecParameter("Port");
		environment.getSpecParameter("Channel");

		return new SpecPayloadEditorPluginImpl(context, this, readOnly) {

			@Override
			public void addToGrid(final MutableGridManager manager) {
				// The wrapper changes only the display mode for the environment map parameter;
				// every other call is delegated to the original manager.
				super.addToGrid(new DelegateMutableGridManager(manager) {

					// The environment map is shown inline in the grid.
					@Override
					public GridDisplayMode getDisplayMode(final SpecParameter parameter, final SpecParameterContainer container, final GridDisplayMode previousResult) {
						if (IbmMqAssetConstants.MAP_SPEC_MQENVIRONMENT.getTag().equals(parameter.getTag())) {
							return GridDisplayMode.EMBEDDED;
						}
						return super.getDisplayMode(parameter, container, previousResult);
					}
				});
			}
		};
	}

	@Override
	public void runDiscovery(final AssetContext context, final ProgressCallback progress, final MQQueueManager instance) throws LisaException, InterruptedException {
		// Discovery runs against the instance already opened by createInstance, with progress
		// passed through unchanged.
		IbmMqUtils.runDiscovery(context, this, instance, progress);
	}

	@Override
	public RuntimePolicy getRuntimePolicy() {
		// All assets of this class share the one static policy below.
		return MQQUEUEMANGER_RUNTIME_POLICY;
	}

	/**
	 * A queue manager instance may only be shared when neither the current nor the new
	 * owning queue is opened for input.
	 */
	private static final RuntimePolicy MQQUEUEMANGER_RUNTIME_POLICY = new RuntimePolicyAdapter() {
		// Finds the nearest MQQueue asset above the current node and above the new parent, and
		// allows reuse only if neither is an input queue; for example, an output queue now and an
		// input queue as the new parent gives false, and a missing queue counts as not input.
		public <C> boolean canReuseInstance(final AssetContext context, final Asset<? extends C> asset, final RuntimeScope runtimeScope, final C instance, final int activeCount, final AssetNode currentNode, final AssetNode newParent) {
			final AssetNode currentQueue = findFirstParent(currentNode, "com.ibm.mq.MQQueue");
			final AssetNode newQueue = findFirstParent(newParent, "com.ibm.mq.MQQueue");
			return !isOpenForInput(currentQueue) && !isOpenForInput(newQueue);
		}

		// Depth-first search that checks the node itself before its parents and returns the first
		// match in parent order, or null when none is found or the node is null.
		private AssetNode findFirstParent(final AssetNode node, final String type) {
			if (node == null) return null;
			if (type.equals(node.getAsset().getType())) return node;
			for (final AssetNode parent : node.getParents()) {
				final AssetNode found = findFirstParent(parent, type);
				if (found != null) return found;
			}
			return null;
		}

		// A missing node or an asset that is not an AbstractIbmMqQueueAsset counts as not open for
		// input.
		private boolean isOpenForInput(final AssetNode queueNode) {
			if (queueNode == null) return false;
			final Asset<?> asset = queueNode.getAsset();
			return asset instanceof AbstractIbmMqQueueAsset ? ((AbstractIbmMqQueueAsset)asset).isInput() : false;
		}
	};
}
