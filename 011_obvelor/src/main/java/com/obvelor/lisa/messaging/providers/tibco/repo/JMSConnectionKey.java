/*
 * Parses one JMS connection definition from a TIBCO repository XML element and later turns it into
 * connection assets. readFromXml fills the fields from optional child sections. toAssets then
 * builds either JNDI-lookup factories or direct-URL factories, registers each in the asset context
 * and wraps it in a queue or topic connection asset that carries the username and password.
 * readFromXml must run first, because until then every field is null or false and toAssets would
 * take the direct path with a null URL.
 */
package com.obvelor.lisa.messaging.providers.tibco.repo;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsJndiQueueConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiTopicConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsQueueConnectionFromFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsTopicConnectionFromFactoryAsset;
import com.obvelor.lisa.jndi.asset.JndiInitialContextAsset;
import com.obvelor.lisa.messaging.providers.tibco.TibcoDirectQueueConnectionFactoryAsset;
import com.obvelor.lisa.messaging.providers.tibco.TibcoDirectTopicConnectionFactoryAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Class holding the connection information we find for JMS
 *
 */
class JMSConnectionKey implements TibcoRepoObject {

	private String description;

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setDescription(String string) {
		this.description = string;
	}

	/**
	 * Chooses between JNDI lookup and direct TIBCO factories; it stays false, and so direct, when
	 * the NamingEnvironment section is absent.
	 */
	private boolean useJNDI;
	private String providerURL;
	private String namingURL;
	private String namingInitialContextFactory;
	private String topicFactoryName;
	private String queueFactoryName;
	private String namingPrincipal;
	private String namingCredential;
	/**
	 * Filled from JNDIProperties rows and copied only into an inline JNDI context asset; the
	 * shared-configuration path ignores it.
	 */
	private ParameterList jndiProperties = new ParameterList();
	/**
	 * Only consulted when useJNDI is true; then the context comes from the repository resource
	 * named by jndiSharedConfiguration instead of the naming fields.
	 */
	private boolean useSharedJndiConfig;
	private String jndiSharedConfiguration;

	private String username;
	private String password;
	private String clientID;
	/**
	 * When true, the direct factories are left without a client ID; JNDI factories never receive
	 * clientID either way.
	 */
	private boolean autoGenClientID;

	private boolean trace;
	private boolean debugTrace;
	private boolean verifyHostName;
	private boolean strongCipherSuitesOnly;
	@SuppressWarnings("unused")
	private String cert;
	@SuppressWarnings("unused")
	private String identity;
	@SuppressWarnings("unused")
	private String expectedHostName;

	@SuppressWarnings("unused")
	private boolean useXACF;
	private boolean useSsl;

	@SuppressWarnings("unused")
	private String admFactorySslPassword;


	/**
	 * Return a list of assets from the connection key
	 */
	public List<? extends Asset<?>> toAssets(TibcoRepo repo, AssetContext assetContext) throws LisaException {
		// Both start null; on the JNDI path each stays null unless its factory name was read,
		// while the direct path always builds both.
		Asset<? extends QueueConnectionFactory> queueCF = null;
		Asset<? extends TopicConnectionFactory> topicCF = null;

		if (useJNDI) {
			Asset<? extends Context> jndiAsset = null;
			if (useSharedJndiConfig) {
				jndiAsset = findJndiAsset(repo, assetContext);
			} else {
				jndiAsset = createJndiAsset(assetContext);
			}
			// The null passed in comes back unchanged when no factory name exists, so with only
			// QueueFactoryName set the result holds just one queue connection.
			queueCF = createQueueJndiAsset(jndiAsset, queueCF);
			topicCF = createTopicJndiAsset(jndiAsset, topicCF);
		} else { // direct connection asset
			queueCF = createDirectQueueAsset();
			topicCF = createDirectTopicAsset();
		}

		// Returns null rather than an empty list; this can only happen on the JNDI path with
		// neither factory name set, so callers must handle null.
		if (queueCF == null && topicCF == null)
			return null;

		// Capacity 2 because there is at most one queue and one topic connection.
		List<Asset<?>> list = new ArrayList<Asset<?>>(2);

		if (queueCF != null) {
			JmsQueueConnectionFromFactoryAsset queueconn = new JmsQueueConnectionFromFactoryAsset();
			queueconn.setUsername(username);
			queueconn.setPassword(password);
			// The factory is registered in the context, and the asset returned by addAsset is the
			// one the connection refers to.
			queueconn.setConnectionFactoryAsset(assetContext.addAsset(queueCF));
			list.add(queueconn);
		}
		
		if (topicCF != null) {
			JmsTopicConnectionFromFactoryAsset topicconn = new JmsTopicConnectionFromFactoryAsset();
			topicconn.setUsername(username);
			topicconn.setPassword(password);
			topicconn.setConnectionFactoryAsset(assetContext.addAsset(topicCF));
			list.add(topicconn);
		}
		
		return list;
	}

	private Asset<? extends TopicConnectionFactory> createDirectTopicAsset() {
		Asset<? extends TopicConnectionFactory> topicCF;
		TibcoDirectTopicConnectionFactoryAsset tdTopicCF = new TibcoDirectTopicConnectionFactoryAsset();
		tdTopicCF.setUrl(providerURL);
		// A null clientID is passed through as is when auto-generation is off.
		if (!autoGenClientID)
			tdTopicCF.setClientId(clientID);
		topicCF = tdTopicCF;
		return topicCF;
	}

	private Asset<? extends QueueConnectionFactory> createDirectQueueAsset() {
		Asset<? extends QueueConnectionFactory> queueCF;
		TibcoDirectQueueConnectionFactoryAsset tdQueueCF = new TibcoDirectQueueConnectionFactoryAsset();
		tdQueueCF.setUrl(providerURL);
		if (!autoGenClientID)
			tdQueueCF.setClientId(clientID);
		queueCF = tdQueueCF;
		return queueCF;
	}

	private Asset<? extends TopicConnectionFactory> createTopicJndiAsset(Asset<? extends Context> jndiAsset, Asset<? extends TopicConnectionFactory> topicCF) {
		// A null name returns the incoming value untouched, which toAssets always passes as null.
		if (topicFactoryName != null) {
			JmsJndiTopicConnectionFactoryAsset jTopicCF = new JmsJndiTopicConnectionFactoryAsset();
			jTopicCF.getJndi().setJndiContextAsset(jndiAsset);
			jTopicCF.getJndi().setLookupName(topicFactoryName);
			topicCF = jTopicCF;
		}
		return topicCF;
	}

	private Asset<? extends QueueConnectionFactory> createQueueJndiAsset(Asset<? extends Context> jndiAsset, Asset<? extends QueueConnectionFactory> queueCF) {
		if (queueFactoryName != null) {
			JmsJndiQueueConnectionFactoryAsset jQueueCF = new JmsJndiQueueConnectionFactoryAsset();
			jQueueCF.getJndi().setJndiContextAsset(jndiAsset);
			jQueueCF.getJndi().setLookupName(queueFactoryName);
			queueCF = jQueueCF;
		}
		return queueCF;
	}

	@SuppressWarnings("unchecked")
	private Asset<? extends Context> findJndiAsset(TibcoRepo repo, AssetContext assetContext) throws LisaException {
		Asset<? extends Context> jndiAsset;
		// Resolves the shared resource through the repo; a null or empty result throws, so a
		// missing shared configuration fails the whole conversion.
		List<Asset<?>> assets = repo.getAssetsFromResource(assetContext, jndiSharedConfiguration);
		if (assets == null || assets.isEmpty())
			throw new LisaException("Could not get assets from shared JNDI configuration " + jndiSharedConfiguration, null);

		// Only the first asset is examined; its declared asset type must be a
		// javax.naming.Context, otherwise conversion fails.
		if (Context.class.isAssignableFrom(assets.get(0).getAssetType())) {
			jndiAsset = (Asset<? extends Context>) assets.get(0);
		} else
			throw new LisaException("Assets from shared configuration " + jndiSharedConfiguration + " were not JNDI assets.", null);
		return jndiAsset;
	}

	@SuppressWarnings("unchecked")
	private Asset<? extends Context> createJndiAsset(AssetContext assetContext) {
		Asset<? extends Context> jndiAsset;
		JndiInitialContextAsset jndi = new JndiInitialContextAsset();
		jndi.setContextFactory(namingInitialContextFactory);
		jndi.setUrl(namingURL);
		jndi.setUsername(namingPrincipal);
		jndi.setPassword(namingCredential);
		jndi.getParameters().addAll(jndiProperties);
		// Registered before the factory assets are built, so they point at the context's copy
		// returned by addAsset.
		jndiAsset = (Asset<? extends Context>) assetContext.addAsset(jndi);
		return jndiAsset;
	}

	/**
	 * Read this activity from the given DOM Element
	 */
	@Override
	public boolean readFromXml(String dbmdURI, Element node) throws SAXException {
		// Each section is optional and absent ones leave their fields at defaults; the helpers as
		// shown always return true, so false is returned only if a helper changes.
		Element tmp = XMLUtils.findChildElement(node, "NamingEnvironment");
		if (tmp != null) {
			if (!readNamingEnvironmentFromXml(tmp))
				return false;
		}

		tmp = XMLUtils.findChildElement(node, "ConnectionAttributes");
		if (tmp != null) {
			if (!readConnectionAttributesFromXml(tmp))
				return false;
		}

		tmp = XMLUtils.findChildElement(node, "JNDIProperties");
		if (tmp != null) {
			if (!readJNDIPropertiesFromXml(tmp))
				return false;
		}

		// Unlike the other sections, ssl is matched by namespace as well as local name.
		tmp = XMLUtils.findChildElement(node, "http://www.tibco.com/xmlns/aemeta/services/2002", "ssl");
		if (tmp != null) {
			if (!readSslFromXml(tmp))
				return false;
		}

		// Boolean.valueOf gives false for a missing element (null text) and for any text other
		// than "true" in any letter case.
		useXACF = Boolean.valueOf(XMLUtils.findChildGetItsText(node, "UseXACF")).booleanValue();
		useSsl = Boolean.valueOf(XMLUtils.findChildGetItsText(node, "UseSsl")).booleanValue();
		
		useSharedJndiConfig = Boolean.valueOf(XMLUtils.findChildGetItsText(node, "UseSharedJndiConfig")).booleanValue();
		jndiSharedConfiguration = XMLUtils.findChildGetItsText(node, "JndiSharedConfiguration");

		// Secret values pass through TibcoRepoUtils.decrypt before being stored, here and in the
		// naming and connection sections.
		admFactorySslPassword = TibcoRepoUtils.decrypt(XMLUtils.findChildGetItsText(node, "AdmFactorySslPassword"));

		return true;
	}

	private boolean readNamingEnvironmentFromXml(Element node) throws SAXException {
		useJNDI = Boolean.valueOf(XMLUtils.findChildGetItsText(node, "UseJNDI")).booleanValue();
		providerURL = XMLUtils.findChildGetItsText(node, "ProviderURL");
		namingURL = XMLUtils.findChildGetItsText(node, "NamingURL");
		namingInitialContextFactory = XMLUtils.findChildGetItsText(node, "NamingInitialContextFactory");
		topicFactoryName = XMLUtils.findChildGetItsText(node, "TopicFactoryName");
		queueFactoryName = XMLUtils.findChildGetItsText(node, "QueueFactoryName");
		namingPrincipal = XMLUtils.findChildGetItsText(node, "NamingPrincipal");
		// The credential is stored after decrypt and later handed to the inline JNDI context asset
		// as its password.
		namingCredential = TibcoRepoUtils.decrypt(XMLUtils.findChildGetItsText(node, "NamingCredential"));
		return true;
	}

	private boolean readConnectionAttributesFromXml(Element node) throws SAXException {
		username = XMLUtils.findChildGetItsText(node, "username");
		password = TibcoRepoUtils.decrypt(XMLUtils.findChildGetItsText(node, "password"));
		clientID = XMLUtils.findChildGetItsText(node, "clientID");
		autoGenClientID = Boolean.valueOf(XMLUtils.findChildGetItsText(node, "autoGenClientID")).booleanValue();

		return true;
	}

	private boolean readSslFromXml(Element node) throws SAXException {
		// Child elements are looked up in the ssl element's own namespace, so unqualified children
		// would not match.
		trace = Boolean.valueOf(XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "trace")).booleanValue();
		debugTrace = Boolean.valueOf(XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "debugTrace")).booleanValue();
		verifyHostName = Boolean.valueOf(XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "verifyHostName")).booleanValue();
		strongCipherSuitesOnly = Boolean.valueOf(XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "strongCipherSuitesOnly")).booleanValue();
		cert = XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "cert");
		identity = XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "identity");
		expectedHostName = XMLUtils.findChildGetItsText(node, node.getNamespaceURI(), "expectedHostName");

		return true;
	}

	private boolean readJNDIPropertiesFromXml(Element node) throws SAXException {
		// each "row" child holds a Name, Type and Value
		Element[] nodes = XMLUtils.findChildElements(node, "row");
		// A null result or no rows leaves jndiProperties as it was.
		if (nodes != null) {
			for (Element n : nodes) {
				String name = XMLUtils.findChildGetItsText(n, "Name");
				String type = XMLUtils.findChildGetItsText(n, "Type");
				String value = XMLUtils.findChildGetItsText(n, "Value");
				// The explicit Object cast fixes which Parameter constructor overload is chosen at
				// compile time; removing it could bind a different overload.
				jndiProperties.addParameter(new Parameter(name, value, (Object) type));
			}
		}
		return true;
	}
}
