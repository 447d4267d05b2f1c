package com.obvelor.lisa.ext.vse;

/**
 * The format-preserving encryption formats of the protected fields; the name is the format name
 * handed to the toolkit (formatName=NAME). B64_GENERIC values are Base64 encoded before encryption.
 */
public enum VoltageEfpeFormatType {
	DRIVER_LIC_NUM, ALPHANUM_SSN, ALLNUM_SSN, BIRTH_DATE, ALLNUM_PIN, ALPHANUM_PIN, BANK_NUM, PSWD_HINT, MOBILITY_LOC, CC_NUM, CC_VARNUM, GENERIC_STRING_PCI, GENERIC_STRING, B64_GENERIC
}
