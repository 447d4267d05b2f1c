/*
 * Holds the settings of a copybook data protocol and converts them to and from a flat JSON object,
 * overriding the empty config hooks of the base protocol config. getConfigJson writes all eleven
 * settings under the key constants, and setConfig reads back only keys that are present and not
 * null, so absent keys keep the current values. The base toJsonObject nests this object under its
 * config key, and the base initialize passes that nested object back here as text.
 */
package com.obvelor.lisa.vse;

import org.json.JSONException;
import org.json.JSONObject;

public class CopybookDataProtocolConfig extends DataProtocolConfig
{
	/**
	 * JSON key names shared by getConfigJson and setConfig; renaming one stops configs written
	 * under the old name from being read back.
	 */
	public static final String BUNDLE_NAME = "bundleName";
	public static final String MAPPING = "mapping";
	public static final String COPYBOOK_TEXT = "copybooks";
	/**
	 * This key carries the createRequestArguments flag, just as COPYBOOK_TEXT carries the
	 * copybooks field.
	 */
	public static final String XML_ELEMENTS_TO_REQUEST_ARGS = "xmlElementsToRequestArgs";
	public static final String VALIDATE_FIELD_LENGTHS = "validateFieldLengths";
	public static final String CB2_XML_COLUMN_END = "cb2XmlColumnEnd";
	public static final String CB2_XML_COLUMN_START = "cb2XmlColumnStart";
	public static final String COPYBOOK_CACHE_TTL = "copybookCacheTTL";
	public static final String ENCODING = "encoding";
	public static final String FILE_DEFINITION_MAP_PATH = "fileDefinitionMapPath";
	public static final String COPYBOOK_FILE_DEFINITION_FOLDER = "copybookFileDefinitionFolder";

	/**
	 * String settings start as null; JSONObject.put with a null value removes the key, so an unset
	 * string is left out of the JSON.
	 */
	private String bundleName;
	private String mapping;
	private String copybooks;
	private String fileDefinitionFolder;
	private String fileDefinitionMapPath;
	private String encoding;
	/**
	 * Numbers default to 0 and flags to false until set, and getConfigJson writes those defaults
	 * like any other value.
	 */
	private int cacheTTL;
	private int colStart;
	private int colEnd;
	private boolean validateFieldLengths;
	private boolean createRequestArguments;

	@Override
	public String getConfig()
	{
		// Serializes the object getConfigJson builds, so the text and object forms match.
		return getConfigJson().toString();
	}

	@Override
	public JSONObject getConfigJson()
	{
		// A new object is built per call, so a caller may change the result without touching this
		// config.
		JSONObject ret = new JSONObject();
		ret.put(BUNDLE_NAME,bundleName);
		ret.put(MAPPING,mapping);
		ret.put(COPYBOOK_TEXT,copybooks);
		ret.put(COPYBOOK_FILE_DEFINITION_FOLDER,fileDefinitionFolder);
		ret.put(FILE_DEFINITION_MAP_PATH,fileDefinitionMapPath);
		ret.put(ENCODING,encoding);
		ret.put(COPYBOOK_CACHE_TTL,cacheTTL);
		ret.put(CB2_XML_COLUMN_START,colStart);
		ret.put(CB2_XML_COLUMN_END,colEnd);
		ret.put(VALIDATE_FIELD_LENGTHS,validateFieldLengths);
		ret.put(XML_ELEMENTS_TO_REQUEST_ARGS,createRequestArguments);
		return ret;
	}

	@Override
	public void setConfig(final String config) throws JSONException
	{
		// A null, empty or whitespace-only string leaves every setting unchanged instead of
		// failing to parse.
		if((config == null) || (config.trim().length() == 0))
			return;
		// Malformed text throws JSONException here before any field is assigned, so a bad string
		// changes nothing.
		JSONObject json = new JSONObject(config);
		// Each key is copied only when present and not JSON null, so this merges onto the current
		// settings rather than resetting them.
		if(json.has(BUNDLE_NAME) && !json.isNull(BUNDLE_NAME))
			bundleName = json.optString(BUNDLE_NAME);
		if(json.has(MAPPING) && !json.isNull(MAPPING))
			mapping = json.optString(MAPPING);
		if(json.has(COPYBOOK_TEXT) && !json.isNull(COPYBOOK_TEXT))
			copybooks = json.optString(COPYBOOK_TEXT);
		if(json.has(COPYBOOK_FILE_DEFINITION_FOLDER) && !json.isNull(COPYBOOK_FILE_DEFINITION_FOLDER))
			fileDefinitionFolder = json.optString(COPYBOOK_FILE_DEFINITION_FOLDER);
		if(json.has(FILE_DEFINITION_MAP_PATH) && !json.isNull(FILE_DEFINITION_MAP_PATH))
			fileDefinitionMapPath = json.optString(FILE_DEFINITION_MAP_PATH);
		if(json.has(ENCODING) && !json.isNull(ENCODING))
			encoding = json.optString(ENCODING);
		// optInt gives 0 when the value cannot be read as a number, so a non-numeric TTL or column
		// value becomes 0 rather than failing.
		if(json.has(COPYBOOK_CACHE_TTL) && !json.isNull(COPYBOOK_CACHE_TTL))
			cacheTTL = json.optInt(COPYBOOK_CACHE_TTL);
		if(json.has(CB2_XML_COLUMN_START) && !json.isNull(CB2_XML_COLUMN_START))
			colStart = json.optInt(CB2_XML_COLUMN_START);
		if(json.has(CB2_XML_COLUMN_END) && !json.isNull(CB2_XML_COLUMN_END))
			colEnd = json.optInt(CB2_XML_COLUMN_END);
		// optBoolean gives false for a value that is neither a boolean nor the word true or false,
		// so an unreadable flag turns off.
		if(json.has(VALIDATE_FIELD_LENGTHS) && !json.isNull(VALIDATE_FIELD_LENGTHS))
			validateFieldLengths = json.optBoolean(VALIDATE_FIELD_LENGTHS);
		if(json.has(XML_ELEMENTS_TO_REQUEST_ARGS) && !json.isNull(XML_ELEMENTS_TO_REQUEST_ARGS))
			createRequestArguments = json.optBoolean(XML_ELEMENTS_TO_REQUEST_ARGS);
	}

	/**
	 * Bundle name, mapping and copybooks have getters but no setters; they change only through
	 * setConfig.
	 */
	public String getBundleName()
	{
		return bundleName;
	}

	public String getMapping()
	{
		return mapping;
	}

	public String getCopybooks()
	{
		return copybooks;
	}



	public String getFileDefinitionFolder()
	{
		return fileDefinitionFolder;
	}



	public void setFileDefinitionFolder(String fileDefinitionFolder)
	{
		this.fileDefinitionFolder = fileDefinitionFolder;
	}



	public String getFileDefinitionMapPath()
	{
		return fileDefinitionMapPath;
	}



	public void setFileDefinitionMapPath(String fileDefinitionMapPath)
	{
		this.fileDefinitionMapPath = fileDefinitionMapPath;
	}



	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public int getCacheTTL()
	{
		return cacheTTL;
	}

	public void setCacheTTL(int cacheTTL)
	{
		this.cacheTTL = cacheTTL;
	}

	public int getColStart()
	{
		return colStart;
	}

	public void setColStart(int colStart)
	{
		this.colStart = colStart;
	}

	public int getColEnd()
	{
		return colEnd;
	}

	public void setColEnd(int colEnd)
	{
		this.colEnd = colEnd;
	}

	public boolean isValidateFieldLengths()
	{
		return validateFieldLengths;
	}

	public void setValidateFieldLengths(boolean validateFieldLengths)
	{
		this.validateFieldLengths = validateFieldLengths;
	}

	public boolean isCreateRequestArguments()
	{
		return createRequestArguments;
	}

	public void setCreateRequestArguments(boolean createRequestArguments)
	{
		this.createRequestArguments = createRequestArguments;
	}
}
