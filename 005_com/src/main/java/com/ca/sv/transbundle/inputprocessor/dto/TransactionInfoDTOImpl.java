/*
 * Implements TransactionInfoDTO by storing the id given to the constructor.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

public class TransactionInfoDTOImpl implements TransactionInfoDTO {

	private String id;
	
	public TransactionInfoDTOImpl(String id) {
		this.id = id;
	}
	
	@Override
	public String getId() {
		return id;
	}

}
