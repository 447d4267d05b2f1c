/*
 * Holds the delimited-text protocol's settings as named string entries in the inherited store;
 * each entry is kept in raw form and read back either raw or resolved for a given TestExec. The
 * constructor seeds every key so each entry exists from the start. The Unparsed accessors read and
 * write the raw text, and the Parsed accessors resolve it through getParsed, turning fixed width
 * into an int and the request-args flag into a boolean. The protocol class calls
 * setEncodingUnparsed with each message's charset before reading other settings, so the stored
 * encoding follows the last message it handled.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.DelimitedTextType;

public final class DelimitedTextDataProtocolConfiguration extends DataProtocolConfiguration
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";  //$NON-NLS-1$

	/**
	 * Keys that name each entry in the store; several share their text with the parameter names
	 * the protocol writes into request attributes, such as "pattern" and "fieldNamesPath".
	 */
	@NonNls
	static final String FIELD_NAMES_PATH = "fieldNamesPath";  //$NON-NLS-1$
	@NonNls
	static final String PATTERN = "pattern";  //$NON-NLS-1$
	@NonNls
    static final String FIXED_WIDTH = "fixedWidth";  //$NON-NLS-1$
	@NonNls
    static final String LIST_OF_VALUES_DELIMITER = "listOfValuesDelimiter";  //$NON-NLS-1$
	@NonNls
	static final String NAME_VALUE_DELIMITER = "nameValueDelimiter";  //$NON-NLS-1$
	@NonNls
	static final String NAME_VALUE_TOKEN_DELIMITER = "nameValueTokenDelimiter";  //$NON-NLS-1$
	@NonNls
	static final String PAYLOAD_TYPE = "payloadType";  //$NON-NLS-1$
	@NonNls
	static final String ENCODING = "encoding";  //$NON-NLS-1$
	@NonNls
	static final String XML_ELEMENTS_TO_REQUEST_ARGS = "xmlElementsToRequestArgs";  //$NON-NLS-1$
	@NonNls
	static final String DELIMITER_TYPE = "delimiterType";  //$NON-NLS-1$

    /**
     * The payload type defaults to the NV_PAIRS key, turning XML elements into request arguments
     * defaults to the string "true", and delimiter type defaults to "delimiterTypeText". The other
     * seven entries start as null until something sets them.
     */
    public DelimitedTextDataProtocolConfiguration() {
    	// default is nv pairs
    	putUnparsed(PAYLOAD_TYPE, DelimitedTextType.NV_PAIRS.getKey());
    	putUnparsed(NAME_VALUE_TOKEN_DELIMITER, null);
    	putUnparsed(NAME_VALUE_DELIMITER, null);
    	putUnparsed(LIST_OF_VALUES_DELIMITER, null);
    	putUnparsed(FIXED_WIDTH, null);
    	putUnparsed(PATTERN, null);
    	putUnparsed(FIELD_NAMES_PATH, null);
    	putUnparsed(ENCODING, null);
		putUnparsed(XML_ELEMENTS_TO_REQUEST_ARGS, Boolean.TRUE.toString());
		putUnparsed(DELIMITER_TYPE, "delimiterTypeText");
    }

    /**
     * Raw accessors store and return the text as entered, without resolving it against a test run.
     */
    public String getPayloadTypeUnparsed() {
        return getUnparsed(PAYLOAD_TYPE);
    }

    public void setPayloadTypeUnparsed(String payloadTypeUnparsed) {
        putUnparsed(PAYLOAD_TYPE, payloadTypeUnparsed);
    }

    public String getNameValueTokenDelimiterUnparsed() {
        return getUnparsed(NAME_VALUE_TOKEN_DELIMITER);
    }

    public void setNameValueTokenDelimiterUnparsed(String nameValueTokenDelimiterUnparsed) {
        putUnparsed(NAME_VALUE_TOKEN_DELIMITER, nameValueTokenDelimiterUnparsed);
    }

    public String getNameValueDelimiterUnparsed() {
        return getUnparsed(NAME_VALUE_DELIMITER);
    }

    public void setNameValueDelimiterUnparsed(String nameValueDelimiterUnparsed) {
        putUnparsed(NAME_VALUE_DELIMITER, nameValueDelimiterUnparsed);
    }

    public String getListOfValuesDelimiterUnparsed() {
        return getUnparsed(LIST_OF_VALUES_DELIMITER);
    }

    public void setListOfValuesDelimiterUnparsed(String listOfValuesDelimiterUnparsed) {
        putUnparsed(LIST_OF_VALUES_DELIMITER, listOfValuesDelimiterUnparsed);
    }

    public String getFixedWidthUnparsed() {
        return getUnparsed(FIXED_WIDTH);
    }

    public void setFixedWidthUnparsed(String fixedWidthUnparsed) {
        putUnparsed(FIXED_WIDTH, fixedWidthUnparsed);
    }

    public String getPatternUnparsed() {
        return getUnparsed(PATTERN);
    }

    public void setPatternUnparsed(String patternUnparsed) {
        putUnparsed(PATTERN, patternUnparsed);
    }

    public String getFieldNamesPathUnparsed() {
        return getUnparsed(FIELD_NAMES_PATH);
    }

    public void setFieldNamesPathUnparsed(String fieldNamesPathUnparsed) {
        putUnparsed(FIELD_NAMES_PATH, fieldNamesPathUnparsed);
    }

    /**
     * The protocol overwrites this with the current message's charset on every request or response
     * it processes.
     */
    public String getEncodingUnparsed() {
		return getUnparsed(ENCODING);
	}

	public void setEncodingUnparsed(String encodingUnparsed) {
		putUnparsed(ENCODING, encodingUnparsed);
	}

	public String getXmlElementsToRequestArgsUnparsed() {
		return getUnparsed(XML_ELEMENTS_TO_REQUEST_ARGS);
	}

	public void setXmlElementsToRequestArgsUnparsed(String xmlElementsToRequestArgsUnparsed) {
		putUnparsed(XML_ELEMENTS_TO_REQUEST_ARGS, xmlElementsToRequestArgsUnparsed);
	}

	public String getDelimiterTypeUnparsed() {
		return getUnparsed(DELIMITER_TYPE);
	}

	public void setDelimiterTypeUnparsed(String delimiterTypeUnparsed) {
		putUnparsed(DELIMITER_TYPE, delimiterTypeUnparsed);
	}

	/**
	 * Parsed accessors resolve the stored text for the given TestExec through getParsed; the
	 * protocol uses them while converting payloads and recording attributes.
	 */
	public String getPayloadTypeParsed(TestExec testExec) {
        return getParsed(PAYLOAD_TYPE, testExec);
    }

    public String getNameValueTokenDelimiterParsed(TestExec testExec) {
        return getParsed(NAME_VALUE_TOKEN_DELIMITER, testExec);
    }

    public String getNameValueDelimiterParsed(TestExec testExec) {
        return getParsed(NAME_VALUE_DELIMITER, testExec);
    }

    public String getListOfValuesDelimiterParsed(TestExec testExec) {
        return getParsed(LIST_OF_VALUES_DELIMITER, testExec);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the resolved text is not a decimal int:
     * "12" gives 12, but "12px" fails.
     */
    public int getFixedWidthParsed(TestExec testExec) {
        return Integer.parseInt(getParsed(FIXED_WIDTH, testExec));
    }

    public String getPatternParsed(TestExec testExec) {
        return getParsed(PATTERN, testExec);
    }

    public String getFieldNamesPathParsed(TestExec testExec) {
        return getParsed(FIELD_NAMES_PATH, testExec);
    }

    public String getEncodingParsed(TestExec testExec) {
        return getParsed(ENCODING, testExec);
    }

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so the default "true" or
	 * "TRUE" turns on parsing XML into request arguments, while null, "yes" or "1" turns it off.
	 */
	public boolean isXmlElementsToRequestArgsParsed(TestExec testExec) {
		return Boolean.parseBoolean(getParsed(XML_ELEMENTS_TO_REQUEST_ARGS, testExec));
	}

	public String getDelimiterTypeParsed(TestExec testExec) {
		return getParsed(DELIMITER_TYPE, testExec);
	}
}
