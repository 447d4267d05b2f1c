/*
 * Turns HTTP handler settings into a LISA config element and picks listen ports. Settings travel
 * as a map keyed by Field map keys. cleanupDefaults fills empty values, and handleDynamicConfig
 * assigns a random free port when none is set. buildConfigElementFromMap then filters the map and
 * writes non-SSL fields as child elements and SSL fields as attributes of a trailing ssl element.
 * The port range is fixed once per class load in the static block and shared by all instances.
 */
package com.obvelor.lisa.vse.byop.utils.servicegen.config;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.byop.ModuleVseByop;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.util.StrUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Provides the XML logic for handling HTTP (and HTTPS) resource creation for LISA
 * 
 */
class HTTPConfigProcessor implements ConfigProcessor
{
	private static final Logger log = LoggerFactory.getLogger(HTTPConfigProcessor.class);
	private static final String MIN_DYNAMIC_PORT_PROPERTY = "lisa.vseasy.http.min.dynamic.port"; //$NON-NLS-1$
	private static final String MAX_DYNAMIC_PORT_PROPERTY = "lisa.vseasy.http.max.dynamic.port"; //$NON-NLS-1$
	private static final int minDynamicPortDefault = 8000;
	private static final int maxDynamicPortDefault = 65535;
	private static int minDynPort;
	private static int maxDynPort;
	@NonNls
	private static final String uriScheme = "http://";
	@NonNls
	private static final String defaultBasePath = "/";

	/**
	 * Fields for use with XML config
	 */
	@NonNls
	private enum Field
	{
		/**
		 * Map key and XML name are the same unless a second name is given; for example,
		 * SSL_TO_CLIENT is read from sslToClient but written as toClient. Declaration order sets
		 * the output order.
		 */
		LISTEN_PORT("listenPort"), BASE_PATH("basePath"), GATEWAY("useGateway"), TARGET_HOST("targetHost"), TARGET_PORT("targetPort"),
		SSL_TO_CLIENT("sslToClient", "toClient"), SSL_TO_SERVER("sslToServer", "toServer"), SSL_CLIENT_AUTH_TYPE("sslClientAuthType"),
		KEYSTORE("keystoreFile"), KEYSTORE_PASS("keystorePW"), CLIENT_KEYSTORE("clientKeystoreFile", "sslClientKeystoreFile"),
		CLIENT_KEYSTORE_PASS("clientKeystorePW", "sslClientKeystorePW"), BIND("needSeparateBind");

		private final String mapKey, xmlName;

		/**
		 * Matches map keys only, so an XML name such as toServer used as a key counts as invalid.
		 */
		static boolean isValid(String mapKey)
		{
			for (Field field : values())
			{
				if (field.mapKey().equals(mapKey))
					return true;
			}
			return false;
		}

		Field(String mapKey)
		{
			this.mapKey = mapKey;
			this.xmlName = mapKey;
		}

		Field(String mapKey, String xmlName)
		{
			this.mapKey = mapKey;
			this.xmlName = xmlName;
		}

		public String mapKey()
		{
			return this.mapKey;
		}

		public String xmlName()
		{
			return this.xmlName;
		}
	}

	/**
	 * Bounds come from the two properties, with 8000 and 65535 as defaults, and are then clamped.
	 * An equal or inverted pair (min 9000, max 8000) resets both to the defaults, max is capped at
	 * 65535, and min is raised to 1024, so 500..2000 becomes 1024..2000.
	 */
	static
	{
		minDynPort = Rules.getPositiveInt(MIN_DYNAMIC_PORT_PROPERTY, minDynamicPortDefault);
		maxDynPort = Rules.getPositiveInt(MAX_DYNAMIC_PORT_PROPERTY, maxDynamicPortDefault);
		if (maxDynPort <= minDynPort)
		{
			minDynPort = minDynamicPortDefault;
			maxDynPort = maxDynamicPortDefault;
		}
		if (maxDynPort > maxDynamicPortDefault)
			maxDynPort = maxDynamicPortDefault;
		if (minDynPort < 1024)
			minDynPort = 1024;
	}

	@Override
	@NonNls
	public String getResourceURI(TransportProtocol tph, String resourceHost)
	{
		Preconditions.checkArgument(tph instanceof HttpProtocolHandler);
		HttpProtocolHandler http = (HttpProtocolHandler) tph;
		StringBuilder uri = new StringBuilder();
		uri.append("http://").append(resourceHost); //$NON-NLS-1$
		if (!StrUtil.isEmpty(http.getConfig().getListenPortUnparsed()))
		{
			uri.append(":").append(http.getConfig().getListenPortUnparsed()); //$NON-NLS-1$
		}
		if (!StrUtil.isEmpty(http.getConfig().getBasePathUnparsed()))
		{
			uri.append(http.getConfig().getBasePathUnparsed());
		}
		return uri.toString();
	}

	private final DomHelper domHelper = DomHelper.newInstance();

	@Override
	public void handleDynamicConfig(Map<String, String> config, VirtualServiceEnvironment vse)
	{
		// Runs first so that an empty listen port becomes null and is treated as unset. It also
		// writes defaults into the caller's map.
		cleanupDefaults(config);
		if (config.get(Field.LISTEN_PORT.mapKey()) == null)
		{
			int port = findOpenPort(config, vse);

			config.put(Field.LISTEN_PORT.mapKey(), String.valueOf(port));
		}
	}

	private int findOpenPort(Map<String, String> config, VirtualServiceEnvironment vse)
	{
		String basePath = config.containsKey(Field.BASE_PATH.mapKey()) ? config.get(Field.BASE_PATH.mapKey()) : defaultBasePath;
		int tries = 0;
		Random rand = new Random();
		do
		{
			try
			{
				// Draws uniformly from minDynPort to maxDynPort inclusive; with the defaults,
				// nextInt(57536)+8000 gives 8000..65535. Ports may repeat, and only ports the
				// environment refuses count as tries.
				int portToTry = rand.nextInt(maxDynPort - minDynPort + 1) + minDynPort;
				URI resource = new URI(uriScheme + "localhost:" + portToTry + basePath);
				if (vse.canDeployResource(resource))
				{
					return portToTry;
				}
				tries++;

			} catch (URISyntaxException e)
			{
				log.error(e.getMessage(), e);
				// A malformed base path is replaced by / and the loop retries without counting a
				// try.
				if (defaultBasePath.equals(basePath))
				{
					// the root base path already failed, so there is nothing left to try
					break;
				}
				log.debug("Base path ({}) seems to be bad... trying '{}'", basePath, defaultBasePath);
				basePath = defaultBasePath;
			} catch (RemoteException e)
			{
				log.error(e.getMessage(), e);
				break;
			}
		} while (tries < (maxDynPort - minDynPort));
		throw new RuntimeException(ModuleVseByop.resources.get("HTTPConfigProcessor.RE.dynamicPort")); //$NON-NLS-1$
	}


	@NonNls
	@Override
	public Element buildConfigElementFromMap(Map<String, String> configMap)
	{
		Element configEl = domHelper.getEmptyElement("config");
		Element ssl = domHelper.getEmptyElement("ssl");
		Map<String, String> toUse = computeGoodMapFromProvidedAndDefaults(configMap);
		// Fields whose enum name starts with SSL become attributes of the ssl element. All others
		// become child elements named by xmlName; for example, CLIENT_KEYSTORE is written as
		// sslClientKeystoreFile.
		for (Field field : Field.values())
		{
			if (field.name().startsWith("SSL"))
			{
				ssl.setAttribute(field.xmlName(), toUse.get(field.mapKey()));
			} else
			{
				Element el = domHelper.getEmptyElement(field.xmlName());
				el.setTextContent(toUse.get(field.mapKey()));
				configEl.appendChild(el);
			}
		}
		configEl.appendChild(ssl);
		return configEl;
	}

	private Map<String, String> computeGoodMapFromProvidedAndDefaults(Map<String, String> configMap)
	{
		// Works on a copy, so unlike handleDynamicConfig it leaves the caller's map untouched.
		// Unknown keys are dropped before defaults are added.
		Map<String, String> config = new HashMap<>(configMap);

		removeUnrecognizedKeys(config);

		cleanupDefaults(config);
		return config;
	}

	private void removeUnrecognizedKeys(Map<String, String> config)
	{
		Iterator<String> keys = config.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (!Field.isValid(key))
			{
				keys.remove();
			}
		}
	}

	private void cleanupDefaults(Map<String, String> config)
	{
		// An empty listen port is stored as null rather than removed, so the key stays present but
		// reads as unset.
		if (StrUtil.isEmpty(config.get(Field.LISTEN_PORT.mapKey())))
		{
			config.put(Field.LISTEN_PORT.mapKey(), null);
		}
		if (StrUtil.isEmpty(config.get(Field.BASE_PATH.mapKey())))
		{
			config.put(Field.BASE_PATH.mapKey(), defaultBasePath);
		}
		if (StrUtil.isEmpty(config.get(Field.GATEWAY.mapKey())))
		{
			config.put(Field.GATEWAY.mapKey(), String.valueOf(true));
		}
		if (StrUtil.isEmpty(config.get(Field.SSL_CLIENT_AUTH_TYPE.mapKey)))
		{
			config.put(Field.SSL_CLIENT_AUTH_TYPE.mapKey(), SSLClientAuthType.NONE.getType());
		}
	}

	@Override
	public Map<String, String> getDefaultConfigMap()
	{
		Map<String, String> httpConfig = new HashMap<>();

		cleanupDefaults(httpConfig);

		return httpConfig;
	}
}
