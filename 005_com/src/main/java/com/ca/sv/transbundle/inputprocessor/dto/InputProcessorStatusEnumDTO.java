/*
 * Lists the states a processor status can report, from not started through completed, plus error.
 */
package com.ca.sv.transbundle.inputprocessor.dto;

public enum InputProcessorStatusEnumDTO {
	ERROR,
	NOT_STARTED,
	PROCESSING,
	COMPLETED
}
