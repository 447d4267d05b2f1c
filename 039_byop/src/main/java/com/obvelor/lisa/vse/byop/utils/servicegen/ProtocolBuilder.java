package com.obvelor.lisa.vse.byop.utils.servicegen;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.vse.byop.ModuleVseByop;
import com.obvelor.lisa.vse.byop.utils.servicegen.config.ProtocolConfigHelper;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A class used to build instances of TransportProtocol based on a class and an
 * optional configuration.
 * 
 * This makes use of a static factory method as an easy way to ensure the
 * presence of a required input without using a long constructor chain.
 * 
 * 
 * <pre>
 * Usage:
 * 
 * ProtocolBuilder b = ProtocolBuilder.newBuilder(someClassName);
 * TransportProtocol tph = b.build();
 * 
 * // OR
 * 
 * TransportProtocol tph = ProtocolBuilder.newBuilder(someClassName).build();
 * TransportProtocol tph2 = ProtocolBuilder.newBuilder(someClassName).vse(vse).build();
 * TransportProtocol tph3 = ProtocolBuilder.newBuilder(someClassName).config(myConfigElement).build();
 * TransportProtocol tph4 = ProtocolBuilder
 * 		.newBuilder(someClassName)
 *      .config(protocolObjectWithAMap.getConfigAsMap())
 *      .vse(vse)
 *      .build();
 * 
 * // shortcuts exist for some typed options
 * 
 * // this will produce the RESOURCE_URI value out of the tph
 * ProtocolBuilder.getResourceURI(tph, vse.getServiceName().getHost());
 * 
 * </pre>
 * 
 */
public class ProtocolBuilder {

	private String tphClass;
	private ProtocolInfo tphInfo;
	private Map<String, String> configMap;
	private Element configEl;
	private VirtualServiceEnvironment vse;

	static String getResourceURI(TransportProtocol tph, String resourceHost) {
		return ProtocolConfigHelper.getResourceURI(tph, resourceHost);
	}

	/**
	 * Fails fast with IllegalStateException if the class is null, not a known protocol, or a DATA
	 * protocol rather than a transport protocol.
	 */
	public synchronized static ProtocolBuilder newBuilder(String protocolClass) {
		return new ProtocolBuilder(protocolClass);
	}

	private ProtocolBuilder(String tphClass) {
		Preconditions.checkState(tphClass != null, ModuleVseByop.resources.get("ProtocolBuilder.ISE.protocolRequired"));
		ProtocolInfo tphInfo = ProtocolInfo.getProtocolInfo(tphClass);
		Preconditions.checkState(tphInfo != null,
		        ModuleVseByop.resources.get("ProtocolBuilder.ISE.notAProtocol"), tphClass);
		Preconditions.checkState(tphInfo.getType() != ProtocolInfo.Type.DATA,
		        ModuleVseByop.resources.get("ProtocolBuilder.ISE.notATPH"), tphClass,
		        tphInfo.getType());
		this.tphClass = tphClass;
		this.tphInfo = tphInfo;
	}

	public ProtocolBuilder vse(VirtualServiceEnvironment vse) {
		this.vse = vse;
		return this;
	}

	public ProtocolBuilder config(Element config) {
		this.configEl = config;
		return this;
	}

	public ProtocolBuilder config(Map<String, String> protocolConfig) {
		// Copied so later changes to the caller's map do not affect this builder.
		this.configMap = new HashMap<>(protocolConfig);
		return this;
	}

	public TransportProtocol build() {
		TransportProtocol tph = tphInfo.createTransportProtocol();
		tph.initialize(getConfigToUse());
		return tph;
	}

	private Element getConfigToUse() {
		// An element config takes precedence over a map; with neither, defaults are generated for
		// the class and VSE.
		if (configEl != null) {
			// use config element
			return configEl;
		} else if (configMap == null) {
			// build defaults
			return ProtocolConfigHelper.buildDefaultConfigElement(tphClass, vse);
		} else {
			// use map
			return ProtocolConfigHelper.buildConfigElementFromMap(tphClass, configMap, vse);
		}
	}

}
