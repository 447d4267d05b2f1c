/*
 * Defines a serializable processor that is identified only by a string id.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

import java.io.Serializable;

public interface InputProcessorDTO extends Serializable {

	String getId();
	
}
