/*
 * Holds a container id and its transaction sources exactly as they were passed to the constructor.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

import java.util.Collection;
import java.util.Collections;

public class InputContainerDTOImpl implements InputContainerDTO {
	private String id;
	private Collection<TransSourceInfoDTO> transSources;
	
	public InputContainerDTOImpl(String id,Collection<TransSourceInfoDTO> transSources) {
		this.id = id;
		this.transSources = transSources;
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public Collection<TransSourceInfoDTO> getTransSources() {
		// Returns a read-only view, so callers cannot change the stored collection through it; a
		// null collection is returned as null.
		return transSources != null ? Collections.unmodifiableCollection(transSources) : null;
	}

}
