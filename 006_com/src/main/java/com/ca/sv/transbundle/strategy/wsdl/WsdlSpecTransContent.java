/*
 * Carries one WSDL message body and its header map, as built by WsdlSpecProcessor for requests and
 * responses.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.strategy.SpecTransContent;

import java.util.Map;

/**
 * Implementation of the SpecTransContent for WSDL
 */
public class WsdlSpecTransContent implements SpecTransContent {
	private String body;
	private Map<String, String> metaData;	// headers list
	
	public WsdlSpecTransContent(String body, Map<String, String> metaData){ 
		this.body = body;
		this.metaData = metaData;
	}

	public String getBody() {
		return body;
	}

	public Map<String, String> getMetaData() {
		return metaData;
	}

	/**
	 * Arguments and attributes are not produced for WSDL; both getters return null, not an empty
	 * map.
	 */
	@Override
	public Map<String, String> getArguments() {
		return null;
	}

	@Override
	public Map<String, String> getAttributes() {
		return null;
	}
}
