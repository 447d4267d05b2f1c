package com.obvelor.lisa.vse.byop.utils.servicegen.config;

import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Provides a strategy for handling the XML config element of the LISA service XML.
 * 
 */
interface ConfigProcessor
{
	/**
	 * Extract the resource URI from the config element of the TPH for active resources.
	 * @param tph the TPH for this resource
	 * @param resourceHost the name of the host and port.
	 * @return the resource's operation base URI
	 */
	String getResourceURI(TransportProtocol tph, String resourceHost);

	/**
	 * Handle any dynamic config details of a subclass within the passed configuration values.
	 * For example dynamic ports in the case of {@code com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolConfig}.
	 * @param config the configuration values, adjusted in place
	 * @param vse the environment the service will be deployed to
	 */
	void handleDynamicConfig(Map<String, String> config, VirtualServiceEnvironment vse);

	/**
	 * Return the default configuration.
	 * @return the default configuration map
	 */
	Map<String, String> getDefaultConfigMap();

	/**
	 * Build a {@link org.w3c.dom.Element} based on a Map that may contain some of the data required to build this config
	 * @param configMap the provided configuration values
	 * @return the config element
	 */
	Element buildConfigElementFromMap(Map<String, String> configMap);

}
