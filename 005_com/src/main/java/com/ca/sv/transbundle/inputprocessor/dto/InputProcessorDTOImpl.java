package com.ca.sv.transbundle.inputprocessor.dto;

public class InputProcessorDTOImpl implements InputProcessorDTO {
	private static final long serialVersionUID = 1L;

	private String id;

	public InputProcessorDTOImpl(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

}
