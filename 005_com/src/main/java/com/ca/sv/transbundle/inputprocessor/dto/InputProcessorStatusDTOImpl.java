/*
 * Holds a status enum, a status text, transaction infos and ignored strings, each set once in the
 * constructor and returned unchanged.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

import java.util.Collection;

public class InputProcessorStatusDTOImpl implements InputProcessorStatusDTO {

	private Collection<TransactionInfoDTO> transactionInfos;
	private Collection<String> ignored;
	private String statusInfo;
	private InputProcessorStatusEnumDTO statusEnum;
	
	/**
	 * The status argument becomes statusInfo, and the enum comes last in the argument list.
	 */
	public InputProcessorStatusDTOImpl(String status,Collection<TransactionInfoDTO> transactionInfos,Collection<String> ignored,InputProcessorStatusEnumDTO statusEnum){
		this.statusInfo = status;
		this.transactionInfos = transactionInfos;
		this.ignored = ignored;
		this.statusEnum = statusEnum;
	}
	
	@Override
	public InputProcessorStatusEnumDTO getStatusEnum() {
		return statusEnum;
	}

	@Override
	public String getStatusInfo() {
		return statusInfo;
	}

	@Override
	public Collection<TransactionInfoDTO> getTransactions() {
		// Returns the stored collection itself, so changes made by a caller reach this object,
		// unlike the read-only view in InputContainerDTOImpl.
		return transactionInfos;
	}

	@Override
	public Collection<String> getIgnored() {
		return ignored;
	}

}
