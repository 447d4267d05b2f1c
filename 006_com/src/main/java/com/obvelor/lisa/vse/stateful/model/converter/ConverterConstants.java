/*
 * Element and attribute names shared by the converters for writing and reading the model XML; the
 * readers compare against these exact strings.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Converter Constants.
 * Contains elements and attributes names that will be used for marshall/unmarshal.
 */

@NonNls
public interface ConverterConstants {

	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";

	/**  Lisa Model Format Elements and Attributes Constants */
	public static final String SINGLE = "single";
	public static final String ENCRYPTED = "encrypted";
	public static final String ENABLE_VALIDATION = "enableValidation";
	public static final String KEY = "key";
	public static final String PARAM_LIST_ALIAS = "pl";
	public static final String UNIQUE_KEYS_PARAM_LIST_ALIAS = "upl";
	/**
	 * ParameterListConverter writes each Parameter under this element name and, when reading,
	 * converts only children with this name.
	 */
	public static final String PARAMETER_ALIAS = "p";
	public static final String ARGUMENT_TYPE_ALIAS = "arg";
	public static final String RUNTIME = "runtime";
	public static final String DUPES_ALLOWED = "dupesAllowed";
	public static final String MERGE_DUPES_DELIMITER = "mergeDupesDelimiter";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String REQUEST_ALIAS = "Request";
	/**
	 * Lower-case variant; createCorrectChild in BodyCarrierConverter accepts both spellings to
	 * build a Request.
	 */
	public static final String REQUEST_ALIAS2 = "request";
	public static final String RESPONSE_ALIAS = "Response";
	public static final String TRANSIENT_RESPONSE_ALIAS = "TransientResponse";
	public static final String DATASET_ALIAS = "DataSet";
	/**
	 * Request and Response marshal put MODEL_NAMESPACE under this attribute name on their root
	 * element.
	 */
	public static final String DEFAULT_NAMESPACE_DECLARATION = "xmlns";
	public static final String MODEL_NAMESPACE = "http://www.vendor.example/com/obvelor/lisa/vse/stateful/model/v1.0";
}
