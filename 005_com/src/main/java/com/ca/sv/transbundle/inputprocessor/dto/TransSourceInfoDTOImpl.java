/*
 * Stores five strings that describe a transaction source; each is set once by the constructor and
 * returned unchanged.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

public class TransSourceInfoDTOImpl implements TransSourceInfoDTO {
	private String id;
	private String sourceType;
	private String source;
	private String type;
	private String info;
	
	/**
	 * Arguments come in the order id, sourceType, source, type, info, which is not the order of
	 * the interface's getters.
	 */
	public TransSourceInfoDTOImpl(String id,String sourceType,String source,String type,String info) {
		this.id = id;
		this.sourceType = sourceType;
		this.source = source;
		this.type = type;
		this.info = info;
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}
	@Override
	public String getSource() {
		return source;
	}
	@Override
	public String getType() {
		return type;
	}
	@Override
	public String getInfo() {
		return info;
	}

}
