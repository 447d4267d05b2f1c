/*
 * Fallback processor for protocols without a dedicated one. It gives no resource URI, makes no
 * dynamic changes and starts from an empty default map. Each map entry becomes a child element of
 * a config element.
 */
package com.obvelor.lisa.vse.byop.utils.servicegen.config;

import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

class GenericConfigProcessor implements ConfigProcessor
{
	private final DomHelper domHelper = DomHelper.newInstance();

	@Override
	public String getResourceURI(TransportProtocol tph, String resourceHost)
	{
		return null;
	}

	@Override
	public void handleDynamicConfig(Map<String, String> config, VirtualServiceEnvironment vse)
	{
		// no-op
	}

	@Override
	public Element buildConfigElementFromMap(Map<String, String> configMap)
	{
		Element configEl = domHelper.getEmptyElement("config");
		// Each key becomes the child element's name and its value the text. Children follow the
		// map's iteration order, which for a HashMap is unspecified.
		for (Map.Entry<String, String> configEntry : configMap.entrySet())
		{
			Element child = domHelper.getEmptyElement(configEntry.getKey());
			child.setTextContent(configEntry.getValue());
			configEl.appendChild(child);
		}
		return configEl;
	}

	@Override
	public Map<String, String> getDefaultConfigMap()
	{
		return new HashMap<>();
	}
}
