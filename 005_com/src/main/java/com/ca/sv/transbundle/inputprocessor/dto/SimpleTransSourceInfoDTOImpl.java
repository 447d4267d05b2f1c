package com.ca.sv.transbundle.inputprocessor.dto;

/**
 * Content info that carries only the content id and its info text; the source and the type are
 * not known (null).
 */
public class SimpleTransSourceInfoDTOImpl implements TransSourceInfoDTO {
	private static final long serialVersionUID = 1L;

	private String id;
	private String info;

	public SimpleTransSourceInfoDTOImpl(String id, String info) {
		this.id = id;
		this.info = info;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public String getInfo() {
		return info;
	}

	@Override
	public String getSourceType() {
		return null;
	}

	@Override
	public String getSource() {
		return null;
	}

}
