/*
 * Defines a serializable processor status made of a state enum, status text, transactions and
 * ignored strings.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

import java.io.Serializable;
import java.util.Collection;

public interface InputProcessorStatusDTO extends Serializable {

	InputProcessorStatusEnumDTO getStatusEnum();
	String getStatusInfo();
	Collection<TransactionInfoDTO> getTransactions();
	Collection<String> getIgnored();
}
