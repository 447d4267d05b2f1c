/*
 * Defines a serializable container that has an id and a collection of transaction sources.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

import java.io.Serializable;
import java.util.Collection;

public interface InputContainerDTO extends Serializable {

	//container id
	String getId();
	
	Collection<TransSourceInfoDTO> getTransSources();
}
