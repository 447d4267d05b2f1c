/*
 * Wraps exactly one WsdlSpecTransContent in a list, the form in which WsdlSpecProcessor returns
 * response content.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransContent;
import com.ca.sv.transbundle.strategy.SpecTransContents;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the SpecTransContents for WSDL
 */
public class WsdlSpecTransContents implements SpecTransContents {
	Logger log = LoggerFactory.getLogger(WsdlSpecTransContents.class);

	private List<SpecTransContent> transContents = new ArrayList<SpecTransContent>();
	
	public WsdlSpecTransContents(WsdlSpecTransContent contentInfos){ 
		// A null content is logged and rejected, so the list never starts with a null entry.
		if (contentInfos == null) {
			String msg = "Instantiation of WsdlSpecTransContents has failed. WsdlSpecTransContent is null ";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}
		
		transContents.add(contentInfos);
	}

	/**
	 * Returns the internal list itself, not a copy, so changes a caller makes are seen by everyone
	 * holding this object.
	 */
	public List<SpecTransContent> getContents() {
		return transContents;
	}
}
