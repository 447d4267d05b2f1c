/*
 * Defines a serializable transaction source described by its id, type, info, source type and
 * source.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

import java.io.Serializable;

public interface TransSourceInfoDTO extends Serializable {

	String getId();
	String getType();
	String getInfo();
	
	String getSourceType();
	String getSource();
}
